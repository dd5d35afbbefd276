/*
 * Runs a whole app with two FileKicker timers, one watching a file and one a directory, each
 * kicking the app's own FileReceiver over HTTP, and checks the fileUpdate events that follow. The
 * Listener handler records each event's kickData in kicks and throws while failures is above zero,
 * which forces a failed delivery. The test polls kicks until both timers have reported, then moves
 * the file's modification time and waits for a third kick. After each forced failure, a failures
 * value below zero shows the listener ran again, so the kick was retried.
 */
package zero.file.kicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.core.Main;
import zero.core.context.GlobalContext;

public class FileKickerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The app's handler threads write this list while the test thread reads it, so it is
     * synchronized.
     */
    static final List<Map<String, Object>> kicks = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    /**
     * volatile so the test thread sees the decrements the listener makes on other threads.
     */
    static volatile int failures;

    /** The fileUpdate listener: fails (the receiver answers 500) while failures remain. */
    public static class Listener {
        public void onFileUpdate() {
            // Post-decrement: with failures at 1, the first call sees 1, throws and leaves 0; the
            // next sees 0, records the kick and leaves -1, which the test checks.
            if (failures-- > 0) {
                throw new IllegalStateException("receiver down");
            }
            kicks.add(GlobalContext.<Map<String, Object>>zget("/event/kickData"));
        }
    }

    /**
     * Returns the first recorded kick whose kickerName equals the timer name, or null; the loop
     * holds the list's lock because iterating a synchronized list requires it.
     */
    static Map<String, Object> kickOf(String kicker) {
        synchronized (kicks) {
            for (Map<String, Object> kick : kicks) {
                if (kicker.equals(kick.get("kickerName"))) {
                    return kick;
                }
            }
        }
        return null;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void timersWatchAFileAndADirectoryAndRetryAReceiverThatIsDownEachTime() throws Exception {
        int port;
        // Binding port 0 and closing the socket finds a free port, which the app then binds
        // itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File file = tmp.newFile("a.txt");
        File dir = tmp.newFolder("d");
        new File(dir, "x.txt").createNewFile();
        File home = tmp.newFolder("app");
        new File(home, "config").mkdirs();
        String receiver = "http://localhost:" + port + "/receiver";
        String config = "{\"/config/http/port\": " + port + ", \"/config/handlers\": ["
                + "{\"events\": [\"POST\"], \"path\": \"/receiver\", \"handler\": \"zero.file.receiver.FileReceiver\"},"
                + "{\"events\": [\"fileUpdate\"], \"handler\": \"zero.file.kicker.FileKickerTest$Listener\"}],"
                + "\"/config/timers\": ["
                + "{\"name\": \"file\", \"task\": \"zero.file.kicker.FileKicker\", \"delay\": 1, \"values\": {\"fileName\": \"" + file.getPath() + "\", \"receiverURL\": \"" + receiver + "\", \"maxRetries\": 1}},"
                + "{\"name\": \"dir\", \"task\": \"zero.file.kicker.FileKicker\", \"delay\": 1, \"values\": {\"fileName\": \"" + dir.getPath() + "\", \"receiverURL\": \"" + receiver + "\", \"maxRetries\": 1}}]}";
        Files.write(new File(home, "config/zero.config").toPath(), config.getBytes(StandardCharsets.UTF_8));
        // The static fields are reset before the app starts, so entries left by an earlier run in
        // the same JVM cannot count.
        kicks.clear();
        failures = 1;
        Main main = Main.start(home);
        try {
            long end = System.currentTimeMillis() + 15000;
            // Waits up to 15 s for the first kick from each of the two timers.
            while ((kickOf("file") == null || kickOf("dir") == null) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertTrue("the failed kick was tried again", failures < 0);
            assertEquals("file found", ((Map<String, Object>) kickOf("file").get("fileData")).get("msg"));
            Map<String, Object> dirData = (Map<String, Object>) kickOf("dir").get("fileData");
            assertEquals("directory found", dirData.get("msg"));
            // The directory's fileData lists its files, and x.txt is the only one created.
            assertEquals("x.txt", ((List<Map<String, Object>>) dirData.get("files")).get(0).get("fileName"));
            failures = 1;
            // Moving the modification time 5 s forward lets the file timer detect a change on its
            // next run.
            file.setLastModified(file.lastModified() + 5000);
            // Waits for the third kick, the file update, allowing up to 10 s past the first
            // deadline.
            while (kicks.size() < 3 && System.currentTimeMillis() < end + 10000) {
                Thread.sleep(100);
            }
            assertTrue("a failed kick after a successful one is tried again", failures < 0);
            // Index 2 is the third recorded kick; the first two are the initial reports from the
            // two timers.
            assertEquals("file updated", ((Map<String, Object>) kicks.get(2).get("fileData")).get("msg"));
        } finally {
            // Stopping in finally ends the timers and the HTTP server even when an assertion
            // fails.
            main.stop();
        }
    }
}
