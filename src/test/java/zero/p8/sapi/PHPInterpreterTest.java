/*
 * Builds an app whose config maps GET /hello to a PHP script given by absolute path, then starts
 * it on a free port and requests the page twice. Each response must be 200 with the body Hello
 * world.
 */
package zero.p8.sapi;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.core.Main;

/** A request to a .php handler of a running app reaches PHPInterpreter and the (stand-in) engine. */
public class PHPInterpreterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aPhpHandlerAnswersThroughTheInterpreter() throws Exception {
        File app = tmp.newFolder("papp");
        new File(app, "config").mkdirs();
        new File(app, "app/scripts").mkdirs();
        File script = new File(app, "app/scripts/hello.php");
        Files.writeString(script.toPath(), "Hello <?php echo 'from PHP'; ?>\nworld");
        Files.writeString(new File(app, "config/zero.config").toPath(), "{\"/config/http/port\": 0, \"/config/handlers\": "
                + "[{\"events\": [\"GET\"], \"path\": \"/hello\", \"handler\": \"" + script.getAbsolutePath().replace("\\", "\\\\") + "\"}]}");
        Main running = Main.start(app);
        try {
            for (int i = 0; i < 2; i++) { // the second request runs on the runtime the first one freed
                HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + running.getPort() + "/hello").openConnection();
                assertEquals(200, c.getResponseCode());
                try (InputStream in = c.getInputStream()) {
                    assertEquals("Hello world", new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            running.stop();
        }
    }
}
