/*
 * Runs the model commands (sync, reset, dumpdata, loaddata and sql) against a fresh temporary app
 * for each test and checks their exit codes and the rows they leave behind. setUp builds the app
 * with TestApp and loads its configuration, so TypeCollection can be called directly between
 * commands; tearDown shuts the database down and deletes the folder. Row checks go through the
 * Type returned for a model name, and rows drops the updated timestamp so a dump and its reload
 * compare equal.
 */
package zero.resource.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import zero.resource.Member;
import zero.resource.TestApp;
import zero.resource.Type;
import zero.resource.TypeCollection;
import zero.util.MapFactory;

/** The "zero model ..." commands on an app with two models and initial data, on embedded Derby. */
public class ModelCommandsTest {

    /**
     * A new home for each test, so every test starts with no database and no tables.
     */
    private File home;

    @Before
    public void setUp() throws Exception {
        home = TestApp.create("model");
        TestApp.open(home);
    }

    @After
    public void tearDown() throws Exception {
        TestApp.delete(home);
    }

    private Type person() {
        return TypeCollection.retrieve("person");
    }

    private static List<Map<String, Object>> rows(Type type) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        // Rows keep the order list returns; the dump test's comparison needs the same order after
        // a reload.
        for (Member member : type.list()) {
            Map<String, Object> row = member.toJson();
            // updated is dropped, so two reads compare equal when only that timestamp differs.
            row.remove("updated");
            rows.add(row);
        }
        return rows;
    }

    @Test
    public void syncCreatesTablesAndLoadsInitialDataOnce() throws Exception {
        // sync creates both tables and loads initial_data.json, which holds three persons and one
        // note.
        assertEquals(0, TestApp.model(home, "sync"));
        assertEquals(3, person().size().intValue());
        assertEquals(1, TypeCollection.retrieve("note").size().intValue());
        assertTrue(new File(home, "db/resource").isDirectory());
        // A second sync adds no rows, so there are still three persons; an extra argument makes
        // sync exit with 1.
        assertEquals(0, TestApp.model(home, "sync"));
        assertEquals(3, person().size().intValue());
        assertEquals(1, TestApp.model(home, "sync", "extra"));
    }

    @Test
    public void syncReportsAFieldErrorWithAFailureExitCode() throws Exception {
        // A field of an unknown type makes sync exit with 1.
        TestApp.write(new File(home, "app/models/broken.json"), "{\"fields\": {\"size\": {\"type\": \"nosuchtype\"}}}");
        assertEquals(1, TestApp.model(home, "sync"));
    }

    @Test
    public void resetDropsTheTablesAndReloadsTheInitialData() throws Exception {
        assertEquals(0, TestApp.model(home, "sync"));
        // Only family is required, so this row is valid; reset then drops and recreates the tables
        // and reloads the initial data, back to three.
        person().create(MapFactory.<String, Object>create("family", "Extra"));
        assertEquals(4, person().size().intValue());
        assertEquals(0, TestApp.model(home, "reset"));
        assertEquals(3, person().size().intValue());
    }

    @Test
    public void aDumpLoadsBackToTheSameRows() throws Exception {
        assertEquals(0, TestApp.model(home, "sync"));
        person().create(MapFactory.<String, Object>create("given", "Edsger", "family", "Dijkstra", "age", 72));
        List<Map<String, Object>> before = rows(person());
        File dump = new File(home, "all.json");
        // The first dump writes the file, and a second dump to the same existing path exits with
        // 1.
        assertEquals(0, TestApp.model(home, "dumpdata", dump.getPath()));
        assertEquals(1, TestApp.model(home, "dumpdata", dump.getPath()));

        // Every person and note is deleted so that loaddata starts from empty tables; the dump
        // holds both models.
        for (Member member : person().list()) {
            person().delete(member.getProperty("id"));
        }
        for (Member member : TypeCollection.retrieve("note").list()) {
            TypeCollection.retrieve("note").delete(member.getProperty("id"));
        }
        assertEquals(0, person().size().intValue());
        assertEquals(0, TestApp.model(home, "loaddata", dump.getPath()));
        // The reloaded persons equal the earlier rows in every field except updated.
        assertEquals(before, rows(person()));
        assertEquals(1, TypeCollection.retrieve("note").size().intValue());
    }

    @Test
    public void dumpOneModelOrOneFilePerModel() throws Exception {
        assertEquals(0, TestApp.model(home, "sync"));
        File one = new File(home, "people.json");
        // --model limits the dump to one type; no "note" text means no note entries were written.
        assertEquals(0, TestApp.model(home, "dumpdata", "--model=person", one.getPath()));
        String text = new String(Files.readAllBytes(one.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("Lovelace"));
        assertFalse(text.contains("\"note\""));

        File dir = new File(home, "split");
        // --split writes one file per model, named prefix_model.json, into the directory. Without
        // --prefix the prefix is fixture, and --prefix with no value exits with 1.
        assertEquals(0, TestApp.model(home, "dumpdata", "--split", "--prefix=app", dir.getPath()));
        assertTrue(new File(dir, "app_person.json").isFile());
        assertTrue(new File(dir, "app_note.json").isFile());
        assertEquals(0, TestApp.model(home, "dumpdata", "--split", new File(home, "split2").getPath()));
        assertTrue(new File(home, "split2/fixture_person.json").isFile());
        assertEquals(1, TestApp.model(home, "dumpdata", "--split", "--prefix", dir.getPath()));
    }

    @Test
    public void loaddataFindsFixturesInTheAppAndRefusesMissingOnes() throws Exception {
        assertEquals(0, TestApp.model(home, "sync"));
        TestApp.write(new File(home, "app/models/fixtures/more.json"),
                "[{\"type\": \"person\", \"fields\": {\"given\": \"Barbara\", \"family\": \"Liskov\"}}]");
        // A bare name is looked up in app/models/fixtures. With one file missing, the command
        // exits with 1 and loads nothing, not even from the file that exists.
        assertEquals(1, TestApp.model(home, "loaddata", "more.json", "missing.json"));
        assertEquals(3, person().size().intValue());
        assertEquals(0, TestApp.model(home, "loaddata", "more.json"));
        // filter matches on field values; exactly one matching row shows the file loaded once.
        assertEquals(1, person().filter(MapFactory.<String, Object>create("family", "Liskov")).size().intValue());
    }

    @Test
    public void sqlWritesTheStatementsOfEachCommand() throws Exception {
        File sync = new File(home, "sync.sql");
        File reset = new File(home, "reset.sql");
        File drop = new File(home, "drop.sql");
        // sql runs here without any prior sync and writes each command's statements to the given
        // file.
        assertEquals(0, TestApp.model(home, "sql", "sync", sync.getPath()));
        assertEquals(0, TestApp.model(home, "sql", "reset", reset.getPath()));
        assertEquals(0, TestApp.model(home, "sql", "drop", drop.getPath()));
        String syncSql = new String(Files.readAllBytes(sync.toPath()), StandardCharsets.UTF_8);
        String resetSql = new String(Files.readAllBytes(reset.toPath()), StandardCharsets.UTF_8);
        String dropSql = new String(Files.readAllBytes(drop.toPath()), StandardCharsets.UTF_8);
        assertTrue(syncSql.contains("CREATE TABLE person (") && syncSql.contains("CREATE TABLE note ("));
        assertFalse(syncSql.contains("DROP"));
        // reset drops each table before creating it again; drop lists note before person with no
        // CREATE; an unknown command name such as create exits with 1.
        assertTrue(resetSql.indexOf("DROP TABLE person;") < resetSql.indexOf("CREATE TABLE person"));
        assertTrue(dropSql.contains("DROP TABLE note;\nDROP TABLE person;\n") && !dropSql.contains("CREATE"));
        assertEquals(1, TestApp.model(home, "sql", "create", sync.getPath()));
    }
}
