/*
 * Drives Main through its command entry point and through a full HTTP start and stop, using apps
 * built in a temporary folder. Nested handler classes are named in each config by binary name
 * (Outer$Inner). They pass results to the test through the global context and the static volatile
 * fields, which are written on server or listener threads and read on the test thread. The HTTP
 * test covers a handler's JSON and template views, session cookies and their timeout, error and
 * not-found responses, a file receiver raising a fileUpdate event, and a stop listener whose
 * delayed shutdown Main.stop must wait for.
 */
package zero.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.core.context.GlobalContext;

public class MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by the fileUpdate listener on another thread, so volatile makes the value visible to the
     * test thread.
     */
    static volatile Object received;

    public static class Task {
        public void onCliSubTask() {
            List<String> args = GlobalContext.zget("/event/args");
            File home = GlobalContext.zget("/event/apphome");
            // The exit code is the first argument plus 100 when apphome is not a directory, so 7
            // shows both that the arguments begin after the matched command words and that the
            // home was passed.
            GlobalContext.zput("/config/exitCode", Integer.parseInt(args.get(0)) + (home.isDirectory() ? 0 : 100));
        }
    }

    public static class Hello {
        public void onGET() {
            if (GlobalContext.zget("/request/params/fail") != null) {
                throw new IllegalStateException("asked to fail");
            }
            if (GlobalContext.zget("/request/params/page") != null) {
                // Selecting hello.gt renders the template written to app/views, which reads
                // request.params.name.
                GlobalContext.zput("/request/view", "hello.gt");
                return;
            }
            // name#* reads every value of the repeated name parameter as a list, so ?name=a&name=b
            // gives ["a","b"].
            GlobalContext.zput("/request/json/output", new java.util.ArrayList<Object>(GlobalContext.<List<Object>>zget("/request/params/name#*")));
            GlobalContext.zput("/request/view", "JSON");
        }
    }

    static volatile boolean closed;

    public static class Listener {
        public void onFileUpdate() {
            received = GlobalContext.zget("/event/kickData");
        }

        /** A stop listener that closes on a thread of its own, as the JMS pool cleaner does. */
        public void onStop() {
            // Registering the shutdown before the thread starts makes stop wait; shutdownFinished
            // on the thread releases it only after closed is set.
            ShutdownCounter.startShutdown();
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                closed = true;
                ShutdownCounter.shutdownFinished();
            }).start();
        }
    }

    File app(String config) throws Exception {
        File home = tmp.newFolder("app");
        new File(home, "config").mkdirs();
        Files.write(new File(home, "config/zero.config").toPath(), config.getBytes(StandardCharsets.UTF_8));
        return home;
    }

    @Test
    public void commandRunsTheLongestMatchAndReturnsTheExitCode() throws Exception {
        // Both "a" and "a b" match the arguments; the longer "a b" wins, so the no.Such task is
        // never used.
        File home = app("{\"/config/commands\": [{\"command\": \"a\", \"task\": \"no.Such\"},"
                + " {\"command\": \"a b\", \"task\": \"zero.core.MainTest$Task\"}]}");
        // The leftover argument "7" reaches the task, and home is a directory, so nothing is
        // added.
        assertEquals(7, Main.command(home, "a", "b", "7"));
        // An unknown command gives a nonzero exit code instead of throwing.
        assertTrue(Main.command(home, "nothing") != 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void httpHandlersViewsTemplatesErrorsFileReceiverEventsAndStop() throws Exception {
        // A session timeout of 1, with the 1100 ms wait below, lets the test see a session expire.
        File home = app("{\"/config/http/port\": 0, \"/config/session/timeout\": 1, \"/config/handlers\": ["
                + "{\"events\": [\"GET\"], \"path\": \"/hello\", \"handler\": \"zero.core.MainTest$Hello\"},"
                + "{\"events\": [\"POST\"], \"path\": \"/receiver\", \"handler\": \"zero.file.receiver.FileReceiver\"},"
                + "{\"events\": [\"fileUpdate\", \"stop\"], \"handler\": \"zero.core.MainTest$Listener\"}]}");
        new File(home, "app/views").mkdirs();
        Files.write(new File(home, "app/views/hello.gt").toPath(), "Hello ${request.params.name}".getBytes(StandardCharsets.UTF_8));
        Main main = Main.start(home);
        try {
            String base = "http://localhost:" + main.getPort();
            HttpURLConnection c = (HttpURLConnection) new URL(base + "/hello?name=a&name=b").openConnection();
            assertEquals(200, c.getResponseCode());
            assertEquals("[\"a\",\"b\"]", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            c = (HttpURLConnection) new URL(base + "/hello?page=1&name=Bob").openConnection();
            assertEquals("Hello Bob", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            // Keeps only the name=value part of the cookie, dropping its attributes, to send back.
            String session = c.getHeaderField("Set-Cookie").split(";")[0];
            c = (HttpURLConnection) new URL(base + "/hello?name=Bob").openConnection();
            c.setRequestProperty("Cookie", session);
            // No new Set-Cookie means the server accepted the existing session.
            assertNull("the session is kept", c.getHeaderField("Set-Cookie"));
            Thread.sleep(1100);
            c = (HttpURLConnection) new URL(base + "/hello?name=Bob").openConnection();
            c.setRequestProperty("Cookie", session);
            assertNotNull("a session unused for its timeout is dropped", c.getHeaderField("Set-Cookie"));
            c = (HttpURLConnection) new URL(base + "/hello?fail=1").openConnection();
            // An exception thrown by the handler becomes a 500 response.
            assertEquals(500, c.getResponseCode());
            c = (HttpURLConnection) new URL(base + "/elsewhere").openConnection();
            // A path with no handler gives 404.
            assertEquals(404, c.getResponseCode());

            c = (HttpURLConnection) new URL(base + "/receiver").openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            try (OutputStream out = c.getOutputStream()) {
                // The posted JSON reaches the fileUpdate listener as the event's kickData, which
                // it stores in received.
                out.write("{\"fileName\": \"x.txt\"}".getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, c.getResponseCode());
            assertEquals("x.txt", ((Map<String, Object>) received).get("fileName"));
        } finally {
            main.stop();
        }
        // Checked after the finally block: closed is set only after the listener's 300 ms sleep,
        // so true shows that stop waited for it.
        assertTrue("stop waited for the listener's shutdown", closed);
    }
}
