package zero.resource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import zero.core.Main;
import zero.core.context.GlobalContext;

/**
 * A temporary application with two models (person, note) and their initial data, its
 * configuration loaded into the context; each one has a database of its own.
 */
public class TestApp {

    public static final String PERSON = "{\"fields\": {"
            + "\"given\": {\"type\": \"string\", \"max_length\": 20},"
            + "\"family\": {\"type\": \"string\", \"required\": true},"
            + "\"age\": {\"type\": \"integer\"}},"
            + "\"calculated_fields\": {\"full_name\": \"${member.given} ${member.family}\"}}";
    public static final String NOTE = "{\"fields\": {"
            + "\"title\": {\"type\": \"string\"},"
            + "\"body\": {\"type\": \"string\", \"format\": \"text\"},"
            + "\"done\": {\"type\": \"boolean\"}}}";
    public static final String INITIAL = "["
            + "{\"type\": \"person\", \"fields\": {\"given\": \"Ada\", \"family\": \"Lovelace\", \"age\": 36}},"
            + "{\"type\": \"person\", \"fields\": {\"given\": \"Alan\", \"family\": \"Turing\", \"age\": 41}},"
            + "{\"type\": \"person\", \"fields\": {\"given\": \"Grace\", \"family\": \"Hopper\", \"age\": 85}},"
            + "{\"type\": \"note\", \"fields\": {\"title\": \"given\", \"body\": \"hello\", \"done\": false}}]";

    public static File create(String name) throws IOException {
        File home = Files.createTempDirectory(name).toFile();
        write(new File(home, "app/models/person.json"), PERSON);
        write(new File(home, "app/models/note.json"), NOTE);
        write(new File(home, "app/models/fixtures/initial_data.json"), INITIAL);
        return home;
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Loads the app's configuration, as a command does, for calls of the model library. */
    public static void open(File home) {
        Main.configure(home);
        GlobalContext.getContext().getZoneRegistry().getZoneHandler("request").deactivate();
        TypeCollection.purge();
    }

    /** Runs "zero model <words>" in the app; returns the exit code. */
    public static int model(File home, String... words) {
        String[] command = new String[words.length + 1];
        command[0] = "model";
        System.arraycopy(words, 0, command, 1, words.length);
        return Main.command(home, command);
    }

    /** Shuts the app's Derby database down and deletes the app. */
    public static void delete(File home) throws IOException {
        File db = new File(home, "db/resource");
        if (db.isDirectory()) {
            try {
                java.sql.DriverManager.getConnection("jdbc:derby:" + db.getPath() + ";shutdown=true").close();
            } catch (java.sql.SQLException e) {
                // the expected report of a database shut down
            }
        }
        try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(home.toPath())) {
            paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
