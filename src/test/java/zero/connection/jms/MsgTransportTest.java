/*
 * Tests the jms protocol of Connection against an embedded, non-persistent ActiveMQ broker started
 * once for the class. Before each test a config defines a connection "orders" whose JNDI settings
 * reach that broker over the vm transport and bind the name orders to the queue ORDERS.Q. The same
 * config registers the handler for the POSTJMSMessage flow activity. The call helper sends one
 * request through Connection with that config, and request headers travel as message properties
 * such as color.
 */
package zero.connection.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.core.Main;
import zero.core.connection.Connection;
import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.manager.FlowManager;

/** The jms protocol of Connection, on an embedded broker reached through JNDI (vm://). */
public class MsgTransportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by every test in the class; started in the BeforeClass method and stopped in the
     * AfterClass method.
     */
    static BrokerService broker;

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = new BrokerService();
        broker.setBrokerName("msgtransporttest");
        broker.setPersistent(false);
        // Without persistence or JMX the broker keeps messages in memory only and opens no
        // management connector.
        broker.setUseJmx(false);
        broker.start();
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.stop();
    }

    @Before
    public void configure() throws Exception {
        File home = tmp.newFolder("jmsapp");
        new File(home, "config").mkdirs();
        String config = "{\"/config/connection/jms/orders\": {"
            + "\"initialContextFactory\": \"org.apache.activemq.jndi.ActiveMQInitialContextFactory\","
            + "\"providerUrl\": \"vm://msgtransporttest?create=false\", \"connectionFactory\": \"ConnectionFactory\","
            + "\"jndiProperties\": {\"queue.orders\": \"ORDERS.Q\"}},\n"
            + "\"/config/handlers\": [{\"events\": [\"POSTJMSMessageActivity\"], \"handler\": \"zero.connection.jms.flow.POSTJMSMessageActivityHandler\"}]}";
        Files.write(new File(home, "config/zero.config").toPath(), config.getBytes(StandardCharsets.UTF_8));
        // Runs before every test, so each test uses the config just written into its own temporary
        // home.
        Main.configure(home);
    }

    static Connection.Response call(Connection.Operation operation, Object body, String header, Map<String, Object> protocol) throws Exception {
        Connection c = new Connection("jms:orders", operation);
        // The caller's map is copied into a new HashMap so connectionConfig can be added even when
        // the caller passes an immutable empty or singleton map.
        Map<String, Object> settings = new HashMap<String, Object>(protocol);
        settings.put("connectionConfig", "orders");
        c.setProtocolConfiguration("jms", settings);
        if (header != null) {
            // The header becomes a message property named color, which GET returns as a response
            // header and which a selector can match.
            c.addRequestHeader("color", header);
        }
        c.setRequestBody(body);
        return c.getResponse();
    }

    @Test
    public void postsTextAndBytesAndGetsThemBackAsContents() throws Exception {
        // A successful POST returns the sent message's JMSMessageID as a response header.
        assertNotNull(call(Connection.Operation.POST, "hello", "red", Collections.<String, Object>emptyMap()).getResponseHeader("JMSMessageID"));
        call(Connection.Operation.POST, new byte[] { 1, 2, 3 }, "blue", Collections.<String, Object>emptyMap());

        // The selector takes the later bytes message first; the message's contents are the body.
        Connection.Response bytes = call(Connection.Operation.GET, null, null, Collections.<String, Object>singletonMap("messageSelector", "color = 'blue'"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, bytes.getResponseBodyInputStream().readAllBytes());
        assertEquals(Arrays.asList("blue"), bytes.getResponseHeader("color"));

        // The text message is the one left in the queue; the timeout limits how long the GET waits
        // for it.
        Connection.Response text = call(Connection.Operation.GET, null, null, Collections.<String, Object>singletonMap("timeout", 2000));
        assertEquals("hello", text.getResponseBodyAsString());
        assertEquals(Arrays.asList("red"), text.getResponseHeader("color"));

        // The queue is empty now: the timeout expires and the body is null.
        assertNull(call(Connection.Operation.GET, null, null, Collections.<String, Object>singletonMap("timeout", 200)).getResponseBodyInputStream());
    }

    @Test
    public void anotherOperationLeavesItsConnectionExceptionAsTheBody() throws Exception {
        // An unsupported operation does not throw: the ConnectionException's string form becomes
        // the response body.
        assertEquals("zero.core.connection.ConnectionException: Operation PUT not supported by protocol",
            call(Connection.Operation.PUT, "x", null, Collections.<String, Object>emptyMap()).getResponseBodyAsString());
    }

    @Test
    public void theFlowActivityPostsItsFirstInput() throws Exception {
        File flow = tmp.newFile("send.flow");
        // The flow assigns a string expression to msg and passes it as the input of the
        // POSTJMSMessage activity, which names the same connection config and destination as the
        // call helper.
        Files.write(flow.toPath(), ("<flow><sequence><assign><copy to='msg' from='\"from the \" + \"flow\"'/></assign>"
            + "<POSTJMSMessage connectionConfig='orders' destination='jms:orders'><input from='msg'/></POSTJMSMessage>"
            + "</sequence></flow>").getBytes(StandardCharsets.UTF_8));
        // The flow instance is expected to have COMPLETED by the time startFlowInstance returns.
        assertEquals(FlowState.COMPLETED, FlowManager.instance.startFlowInstance("/send", flow).getFlowState());

        Connection.Response r = call(Connection.Operation.GET, null, null, Collections.<String, Object>singletonMap("timeout", 2000));
        assertEquals("from the flow", r.getResponseBodyAsString());
        // A message sent by the flow carries a contentType property, which GET returns as a
        // header.
        assertEquals(Arrays.asList("text/plain; charset=\"UTF-8\""), r.getResponseHeader("contentType"));
    }
}
