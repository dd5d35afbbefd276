/*
 * Starts an app with one Java handler at /echo, then calls connection_get and connection_post
 * against it over HTTP from a separate PHP runtime. Each successful call returns an array holding
 * status, body and headers, which the test reads as maps. A failed call returns null and prints a
 * warning to the runtime's output, which is captured here in a byte stream.
 */
package zero.php;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.phpj.sapi.RuntimeFactory;
import com.ibm.phpj.xapi.RuntimeContext;
import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.array.XAPIArray;

import zero.core.Main;
import zero.core.context.GlobalContext;
import zero.util.MapFactory;

/** The engine's part: a script calling connection_get and connection_post on a handler of the running app. */
public class ConnectionExtensionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The app's handler at /echo. */
    public static class Echo {
        /**
         * Copies the incoming X-Test header to the outgoing X-Echo header and writes got, so the
         * GET checks headers in both directions.
         */
        public void onGET() throws Exception {
            GlobalContext.zput("/request/headers/out/X-Echo", GlobalContext.zget("/request/headers/in/X-Test"));
            ((Writer) GlobalContext.zget("/request/writer")).write("got");
        }

        public void onPOST() throws Exception {
            // Reads the whole request body and answers with posted followed by that body.
            String body = new String(((InputStream) GlobalContext.zget("/request/input")).readAllBytes(), StandardCharsets.UTF_8);
            ((Writer) GlobalContext.zget("/request/writer")).write("posted " + body);
        }
    }

    @Test
    public void getAndPostReachAHandlerAndABadUrlWarns() throws Exception {
        File app = tmp.newFolder("capp");
        new File(app, "config").mkdirs();
        Files.writeString(new File(app, "config/zero.config").toPath(), "{\"/config/http/port\": 0, \"/config/handlers\": "
                + "[{\"events\": [\"GET\", \"POST\"], \"path\": \"/echo\", \"handler\": \"zero.php.ConnectionExtensionTest$Echo\"}]}");
        Main running = Main.start(app);
        try {
            RuntimeServices rs = RuntimeFactory.createRuntime(RuntimeFactory.createConfigurationService(), true).getRuntimeServices();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The stream flushes automatically, so warnings are in out before the test reads it.
            rs.getOutputService().setOutputStream(new PrintStream(out, true));
            String url = "http://localhost:" + running.getPort() + "/echo";

            // The extra array is sent as request headers, here X-Test set to t1.
            Map<?, ?> got = php(rs, "connection_get", url, MapFactory.create("X-Test", "t1")).getMap();
            assertEquals("200", got.get("status"));
            assertEquals("got", got.get("body"));
            assertEquals("t1", ((XAPIArray) got.get("headers")).getMap().get("X-echo")); // the JDK server's spelling

            Map<?, ?> posted = php(rs, "connection_post", url, MapFactory.create("Content-Type", "text/plain"), "hello").getMap();
            assertEquals("posted hello", posted.get("body"));

            // The test expects nothing to answer on port 1, so the call fails and returns null.
            assertNull(php(rs, "connection_get", "http://localhost:1/none"));
            assertTrue(out.toString(), out.toString().contains("Warning: connection_get of http://localhost:1/none failed"));
        } finally {
            running.stop();
        }
    }

    private static XAPIArray php(RuntimeServices rs, String function, Object... args) {
        RuntimeContext ctx = rs.getInvocationService().createRuntimeContext(args, null);
        rs.getInvocationService().invokeFunction(function, ctx);
        return (XAPIArray) ctx.getReturnValue();
    }
}
