/*
 * Checks that Connection sends a request with a non-HTTP URL scheme to the Transport class
 * registered for that scheme in the app's configuration, and that header values an HTTP server
 * repeats come back in the order sent. The first test writes a zero.config into a temporary app
 * home and calls Main.configure. It then drives a Connection through its request setters and
 * getResponse. The registered Echo transport reads the request from /connection/request in the
 * global context and writes its response under /connection/response.
 */
package zero.core.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import zero.core.Main;
import zero.core.connection.transports.Transport;
import zero.core.context.GlobalContext;

public class ConnectionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Transport that builds its response only from the request entries Connection puts in the
     * global context: status 200, a Via header copied from the protocol option via, and a body of
     * operation, URL, X-A header and request body joined by spaces.
     */
    public static class Echo implements Transport {
        public void connect() {
            GlobalContext.zput("/connection/response/status", 200);
            GlobalContext.zpost("/connection/response/headers/Via", GlobalContext.zget("/connection/request/protocol/via"));
            GlobalContext.zput("/connection/response/body", GlobalContext.zget("/connection/request/operation") + " "
                    + GlobalContext.zget("/connection/request/url") + " " + GlobalContext.zget("/connection/request/headers/X-A")
                    + " " + GlobalContext.zget("/connection/request/body"));
        }
    }

    @Test
    public void anotherProtocolGoesToItsRegisteredTransport() throws Exception {
        File home = tmp.newFolder("app");
        new File(home, "config").mkdirs();
        // The $ form is the binary name of the nested Echo class, which is the form needed to load
        // it by name, and echo becomes the scheme it serves.
        Files.write(new File(home, "config/zero.config").toPath(),
                "{\"/config/connection/transports\": {\"echo\": \"zero.core.connection.ConnectionTest$Echo\"}}".getBytes(StandardCharsets.UTF_8));
        Main.configure(home);
        Connection c = new Connection("echo:there", Connection.Operation.POST);
        // The via entry of this map is what Echo reads back from /connection/request/protocol/via.
        c.setProtocolConfiguration(null, Collections.<String, Object>singletonMap("via", "cfg"));
        c.addRequestHeader("X-A", "1");
        c.setRequestBody("hi");
        Connection.Response r = c.getResponse();
        assertEquals("200", r.getResponseStatus());
        // Echo stored the header as Via, and here it is looked up as via, so the lookup must
        // ignore case.
        assertEquals("cfg", r.getResponseHeader("via").get(0));
        assertEquals("POST echo:there 1 hi", r.getResponseBodyAsString());
        try {
            // A scheme with no registered transport must throw ConnectionException rather than
            // return a response.
            Connection.doGET("nothing:here");
            fail();
        } catch (ConnectionException expected) {
        }
    }

    @Test
    public void httpHeadersSentTwiceKeepTheirOrder() throws Exception {
        // Port 0 lets the system choose a free port, and the port actually bound is read back
        // through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("X-Multi", "one");
            exchange.getResponseHeaders().add("X-Multi", "two");
            // Status 204 with length -1 sends no body, so only the headers reach the client.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            Connection.Response r = Connection.doGET("http://localhost:" + server.getAddress().getPort() + "/");
            assertEquals(Arrays.asList("one", "two"), r.getResponseHeader("X-Multi"));
        } finally {
            server.stop(0);
        }
    }
}
