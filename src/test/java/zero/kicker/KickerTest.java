/*
 * Checks Kicker.kick against a receiver handler in a running app. A form kick posts the kicker
 * name and values as url-encoded parameters. A raw kick takes its URL and name from the event zone
 * and posts the content with its own type. A kick to a closed port fails after its tries, with a
 * wait between them. The Receiver records the content type, parameters and body in the volatile
 * field got.
 */
package zero.kicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.core.Main;
import zero.core.context.GlobalContext;
import zero.core.context.zones.ZoneHandler;

public class KickerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static volatile String got;

    /**
     * POST handler for /in; it joins the Content-Type, two parameters and the raw body with
     * spaces.
     */
    public static class Receiver {
        public void onPOST() throws Exception {
            got = GlobalContext.zget("/request/headers/in/Content-Type") + " " + GlobalContext.zget("/request/params/kickerName")
                    + " " + GlobalContext.zget("/request/params/k") + " "
                    + new String(((InputStream) GlobalContext.zget("/request/input")).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void kicksPostFormDataAndRawContentAndGiveUpAfterTheRetries() throws Exception {
        File home = tmp.newFolder("app");
        new File(home, "config").mkdirs();
        Files.write(new File(home, "config/zero.config").toPath(), ("{\"/config/http/port\": 0, \"/config/handlers\": ["
                + "{\"events\": [\"POST\"], \"path\": \"/in\", \"handler\": \"zero.kicker.KickerTest$Receiver\"}]}").getBytes(StandardCharsets.UTF_8));
        Main main = Main.start(home);
        ZoneHandler event = GlobalContext.getContext().getZoneRegistry().getZoneHandler("event");
        try {
            String url = "http://localhost:" + main.getPort() + "/in";
            // The value a b is url-encoded in the body, and the receiver decodes it back into
            // parameter k.
            assertTrue(Kicker.kick(url, "k1", Collections.singletonMap("k", "a b"), 1, 1, null));
            assertTrue(got, got.startsWith("application/x-www-form-urlencoded; charset=utf-8 k1 a b "));
            // The form also carries appName, which matches the app home folder named app.
            assertTrue(got, got.contains("appName=app"));

            // A fresh event zone on this thread supplies the receiverURL and _taskName that the
            // two-argument kick reads.
            event.activate(ZoneHandler.newStore());
            GlobalContext.zput("/event/receiverURL", url);
            GlobalContext.zput("/event/_taskName", "k2");
            assertTrue(Kicker.kick("{\"x\":1}", "application/json"));
            // Raw content sends no form parameters, so kickerName and k read null, and the body is
            // the JSON exactly as given.
            assertEquals("application/json null null {\"x\":1}", got);

            int port;
            // The port is free and then closed, so nothing listens on it.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            long start = System.currentTimeMillis();
            assertFalse(Kicker.kick("http://localhost:" + port + "/in", "k3", "x", "text/plain", 2, 1, null));
            // At least 1000 ms passed, so kick waited between its two tries before returning
            // false.
            assertTrue("waited before the second try", System.currentTimeMillis() - start >= 1000);
        } finally {
            // Deactivating the event zone keeps it from reaching other tests on this thread.
            event.deactivate();
            main.stop();
        }
    }
}
