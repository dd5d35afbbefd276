/*
 * Checks that pooled JMS connections are closed both by the timer that expires idle ones and when
 * the application stops. Each test starts a fresh embedded broker and starts the app with one
 * connection config. It posts one message to a dynamic queue and counts the broker's client
 * connections: one while pooled, zero once cleaned. The after-method stops the app if a test left
 * it running, resets the pool cleaner and stops the broker, in that order.
 */
package zero.connection.jms.config;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.core.Main;
import zero.core.connection.Connection;

/** PoolCleaner as the timer task and the stop listener that the module's defaults register for zero run. */
public class PoolCleanerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    BrokerService broker;
    Main app;

    @Before
    public void startBroker() throws Exception {
        PoolCleaner.resetPoolCleaner(); // an earlier app's stop in this JVM ended pooling
        broker = new BrokerService();
        broker.setBrokerName("poolcleanertest");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
    }

    @After
    public void stop() throws Exception {
        if (app != null) {
            app.stop();
        }
        // Resetting again after the stop leaves the cleaner ready for the next test's app.
        PoolCleaner.resetPoolCleaner();
        broker.stop();
    }

    int connections() throws Exception {
        // Counts the clients the broker currently holds, pooled connections included.
        return broker.getBroker().getClients().length;
    }

    void startAppAndPost(String name, String expiry) throws Exception {
        File home = tmp.newFolder("poolapp");
        new File(home, "config").mkdirs();
        String config = "{\"/config/http/port\": 0, \"/config/connection/jms/" + name + "\": {"
            + "\"initialContextFactory\": \"org.apache.activemq.jndi.ActiveMQInitialContextFactory\","
            + "\"providerUrl\": \"vm://poolcleanertest?create=false\", \"connectionFactory\": \"ConnectionFactory\""
            + expiry + "}}";
        Files.write(new File(home, "config/zero.config").toPath(), config.getBytes(StandardCharsets.UTF_8));
        app = Main.start(home);
        // The dynamicQueues/ JNDI prefix of ActiveMQ names the queue directly, so this config
        // needs no queue property.
        Connection c = new Connection("jms:dynamicQueues/POOL.Q", Connection.Operation.POST);
        c.setProtocolConfiguration("jms", Collections.<String, Object>singletonMap("connectionConfig", name));
        c.setRequestBody("x");
        c.getResponse();
        // One client after the response shows the connection went back to the pool instead of
        // being closed.
        assertEquals("the connection stays in the pool", 1, connections());
    }

    @Test
    public void theTimerClosesConnectionsIdleLongerThanTheExpiryTime() throws Exception {
        // A poolExpiryTime of 1 makes the connection count as expired almost at once, so the
        // timer's next run should close it.
        startAppAndPost("expiring", ", \"poolExpiryTime\": 1");
        // Polls every 100 ms for up to 10 seconds, since the timer runs on its own schedule.
        long end = System.currentTimeMillis() + 10000;
        while (connections() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(0, connections());
    }

    @Test
    public void stopClosesThePools() throws Exception {
        startAppAndPost("kept", "");
        app.stop();
        // Clearing app stops the after-method from stopping it a second time.
        app = null;
        // The pause gives the broker time to drop the closed client before the count.
        Thread.sleep(200);
        assertEquals(0, connections());
    }
}
