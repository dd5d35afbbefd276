/*
 * Starts an app for each test whose only handler runs the wait flow on GET /orders. It then checks
 * the flow monitor and admin endpoints and the start-then-resume cycle over HTTP. Other instances
 * are started directly through FlowManager under "/demo" from flow resources. All stored instances
 * are deleted once the app is up, so listings and cleanups see only this test's instances.
 */
package zero.assemble.flow.management.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.manager.FlowManager;
import zero.core.Main;

public class FlowHandlersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Main app;

    @Before
    public void startApp() throws Exception {
        File home = tmp.newFolder("app");
        new File(home, "config").mkdirs();
        // A single route covers /orders and any subpath, so it both starts instances and, with an
        // id in the path, resumes them.
        Files.write(new File(home, "config/zero.config").toPath(), "{\"/config/http/port\": 0, \"/config/handlers\": [{\"events\": [\"GET\"], \"path\": \"/orders(/.*)?\", \"handler\": \"flows/wait.flow\"}]}".getBytes(StandardCharsets.UTF_8));
        app = Main.start(home);
        // Runs after the app starts so that instances left by earlier tests do not show up in the
        // monitor or get counted by cleanup.
        FlowManager.instance.deleteAllFlowIntances();
    }

    @After
    public void stopApp() {
        app.stop();
    }

    /**
     * Resolves the flow resource to a File, because startFlowInstance takes a file.
     */
    private static FlowContext start(String name) throws Exception {
        File file = new File(FlowHandlersTest.class.getResource("/flows/" + name + ".flow").toURI());
        return FlowManager.instance.startFlowInstance("/demo", file);
    }

    /** The status, body and Location header of a request. */
    private String[] call(String method, String pathAndQuery) throws Exception {
        // HttpURLConnection throws from getInputStream for status 400 and above, so those bodies
        // are read from the error stream. A null error stream becomes an empty body.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + app.getPort() + pathAndQuery).openConnection();
        c.setRequestMethod(method);
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new String[] { String.valueOf(status), body, c.getHeaderField("Location") };
    }

    private static FlowState state(FlowContext ctx) {
        // Looks the instance up by id in the manager and returns its recorded state.
        return FlowManager.instance.retrieveInstanceInfo(ctx.getFlowID(), false).getState();
    }

    @Test
    public void monitorListsInstancesAndShowsAnXMLVariable() throws Exception {
        // "all" runs to COMPLETED while "xml" stops SUSPENDED, and the listing must show both ids
        // along with those states.
        FlowContext done = start("all");
        FlowContext waiting = start("xml");
        String[] list = call("GET", "/flowmonitor");
        assertEquals("200", list[0]);
        assertTrue(list[1], list[1].contains(done.getFlowID()) && list[1].contains("COMPLETED"));
        assertTrue(list[1], list[1].contains(waiting.getFlowID()) && list[1].contains("SUSPENDED"));
        // The variable query returns the flow's XML variable serialized in the body.
        String[] variable = call("GET", "/flowmonitor/" + waiting.getFlowID() + "?variable=order");
        assertEquals("200", variable[0]);
        assertTrue(variable[1], variable[1].contains("<order id=\"7\"/>"));
    }

    @Test
    public void cancelCancelsASuspendedInstanceAndRefusesAFinishedOne() throws Exception {
        FlowContext waiting = start("xml");
        FlowContext done = start("all");
        String[] canceled = call("POST", "/flowadmin/cancel?flowURI=/demo&flowID=" + waiting.getFlowID());
        assertEquals("200", canceled[0]);
        assertTrue(canceled[1], canceled[1].contains("canceled"));
        assertEquals(FlowState.CANCELED, state(waiting));
        // Cancelling a completed instance is refused with 500 and leaves its state COMPLETED.
        assertEquals("500", call("POST", "/flowadmin/cancel?flowURI=/demo&flowID=" + done.getFlowID())[0]);
        assertEquals(FlowState.COMPLETED, state(done));
    }

    @Test
    public void cleanupDeletesOneFinishedInstanceOrAllCompletedAndCanceled() throws Exception {
        FlowContext one = start("all");
        FlowContext two = start("all");
        FlowContext waiting = start("xml");
        // Cleanup refuses the suspended instance and removes the named finished one. Without
        // parameters it answers 204, deletes the other completed instance and keeps the suspended
        // one.
        assertEquals("500", call("POST", "/flowadmin/cleanup?flowURI=/demo&flowID=" + waiting.getFlowID())[0]);
        String[] removed = call("POST", "/flowadmin/cleanup?flowURI=/demo&flowID=" + one.getFlowID());
        assertEquals("200", removed[0]);
        assertTrue(removed[1], removed[1].contains("removed"));
        assertEquals(null, FlowManager.instance.retrieveInstanceInfo(one.getFlowID(), false));
        assertEquals("204", call("POST", "/flowadmin/cleanup")[0]);
        assertEquals(null, FlowManager.instance.retrieveInstanceInfo(two.getFlowID(), false));
        assertEquals(FlowState.SUSPENDED, state(waiting));
    }

    @Test
    public void aFlowHandlerStartsAnInstanceAndItsIdPathResumesIt() throws Exception {
        String[] started = call("GET", "/orders");
        assertEquals("200", started[0]);
        // Extracts the flowID from the JSON body, and the next line checks that the body is
        // exactly that JSON with state SUSPENDED.
        String id = started[1].replaceAll(".*\"flowID\":\"([^\"]+)\".*", "$1");
        assertEquals("{\"flowID\":\"" + id + "\",\"state\":\"SUSPENDED\"}", started[1]);
        // The Location header is the instance's resume path, with a trailing slash.
        assertEquals("/orders/" + id + "/", started[2]);
        assertTrue(call("GET", "/flowmonitor")[1].contains(id));
        // Resuming at once answers 500 because the pause is not yet due. After the sleep below,
        // the same path completes the instance.
        assertEquals("500", call("GET", started[2])[0]);
        String instances = call("GET", "/flowmonitor")[1];
        // An unknown id also fails, and the monitor listing stays the same, so a resume path must
        // not start a new instance.
        assertEquals("500", call("GET", "/orders/id00aaaa-bbbb/")[0]);
        assertEquals(instances, call("GET", "/flowmonitor")[1]);
        // Waits 1.1 s, which is long enough for the pause to come due, as the final call expects.
        Thread.sleep(1100);
        assertEquals("{\"flowID\":\"" + id + "\",\"state\":\"COMPLETED\"}", call("GET", started[2])[1]);
    }
}
