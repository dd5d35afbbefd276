/*
 * Runs flow definitions through FlowManager with no HTTP server. It checks activity semantics,
 * suspension at a timed pause, resumption by a direct call or by TimeoutManager, failure records,
 * parser errors, the persist policy and reading a stored instance back. Each test points
 * /config/root at a fresh temporary folder and clears all instances first, so db/flow under it
 * holds only that test's writes.
 */
package zero.assemble.flow.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.manager.impl.FlowContextManagerImpl;
import zero.core.context.GlobalContext;

public class FlowEngineTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Before
    public void emptyStore() {
        // Set before the store is cleared, so the clearing and every later write use this test's
        // folder.
        GlobalContext.zput("/config/root", home.getRoot().getPath());
        FlowManager.instance.deleteAllFlowIntances();
    }

    private static File flow(String name) throws Exception {
        return new File(FlowEngineTest.class.getResource("/flows/" + name + ".flow").toURI());
    }

    private static FlowContext start(String name) throws Exception {
        // Started under "demo/", yet getFlowUri reports "/demo" and the other calls use "/demo",
        // so the manager normalizes the uri.
        return FlowManager.instance.startFlowInstance("demo/", flow(name));
    }

    @Test
    public void runsAssignSequenceForEachWhileAndParallelToCompleted() throws Exception {
        // The all flow finishes inside startFlowInstance. seen builds up "x.", "y.", "z.", and i,
        // l and r hold the loops' final values.
        FlowContext ctx = start("all");
        assertEquals(FlowState.COMPLETED, ctx.getFlowState());
        assertEquals("/demo", ctx.getFlowUri());
        assertEquals("x.y.z.", ctx.getVariable("seen"));
        assertEquals(3, (int) (Integer) ctx.getVariable("i"));
        assertEquals(6, (int) (Integer) ctx.getVariable("l"));
        assertEquals(9, (int) (Integer) ctx.getVariable("r"));
        // The loop's internal list variable is removed once the loop has finished.
        assertTrue(!ctx.getVariableResolver().hasVariable("_loop_list"));
        assertEquals(FlowState.COMPLETED, FlowManager.instance.retrieveInstanceInfo(ctx.getFlowID(), false).getState());
    }

    @Test
    public void suspendsAndResumesOnlyOnceItsTimeoutIsDue() throws Exception {
        FlowContext ctx = start("wait");
        // The wait flow stops at its "pause" activity and returns suspended.
        assertEquals(FlowState.SUSPENDED, ctx.getFlowState());
        assertEquals("pause", ctx.getCurrentActivity().getName());
        try {
            // Resuming before the timeout throws a FlowException mentioning "no activity" and
            // leaves the instance suspended.
            FlowManager.instance.resumeFlowInstance("/demo", ctx.getFlowID());
            fail("resumed before the timeout");
        } catch (FlowException ex) {
            assertTrue(ex.getMessage().contains("no activity"));
        }
        assertEquals(FlowState.SUSPENDED, ctx.getFlowState());
        Thread.sleep(1100);
        FlowManager.instance.resumeFlowInstance("/demo", ctx.getFlowID());
        assertEquals(FlowState.COMPLETED, ctx.getFlowState());
        assertEquals(2, (int) (Integer) ctx.getVariable("step"));
    }

    @Test
    public void fireTimeoutEventsResumesTheFlowsThatAreDue() throws Exception {
        FlowContext ctx = start("wait");
        // The first call finds nothing due. After the sleep, the same call resumes the instance to
        // completion.
        TimeoutManager.instance.fireTimeoutEvents();
        assertEquals(FlowState.SUSPENDED, ctx.getFlowState());
        Thread.sleep(1100);
        TimeoutManager.instance.fireTimeoutEvents();
        assertEquals(FlowState.COMPLETED, ctx.getFlowState());
    }

    @Test
    public void aFailingExpressionEndsTheFlowFailedWithItsError() throws Exception {
        try {
            // start throws the expression's error, yet the instance is still recorded as FAILED at
            // activity "broken", with the message in its logs.
            start("fail");
            fail("no error");
        } catch (FlowException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("Division by zero"));
        }
        List<FlowInstanceInfo> failed = FlowManager.instance.findInstances(FlowState.FAILED);
        assertEquals(1, failed.size());
        assertEquals("broken", failed.get(0).getCurrentActivityName());
        String logs = failed.get(0).getFlowLogs().toString();
        assertTrue(logs, logs.contains("Division by zero"));
    }

    /**
     * Writes the given XML to name.flow in the temporary root.
     */
    private File write(String name, String xml) throws Exception {
        File file = new File(home.getRoot(), name + ".flow");
        java.nio.file.Files.write(file.toPath(), xml.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void theParserRefusesUnknownElementsAndMissingAttributes() throws Exception {
        // Each row pairs a bad definition with the text its error must contain: an unknown child
        // element, a missing condition attribute and a duplicate activity name.
        String[][] cases = { { "<flow><receive name='r'><copy/></receive></flow>", "Unknown element <copy> in <receive>" },
                { "<flow><while name='w'><empty/></while></flow>", "needs the attribute 'condition'" },
                { "<flow><sequence><empty name='a'/><empty name='a'/></sequence></flow>", "Duplicate activity name \"a\"" } };
        for (int i = 0; i < cases.length; i++) {
            try {
                FlowManager.instance.startFlowInstance("/bad", write("bad" + i, cases[i][0]));
                fail(cases[i][0]);
            } catch (FlowException ex) {
                assertTrue(ex.getMessage(), ex.getMessage().contains(cases[i][1]));
            }
        }
        // Rejected definitions leave no instance behind.
        assertTrue(FlowManager.instance.findAllInstances(false).isEmpty());
    }

    @Test
    public void thePersistPolicyDecidesWhichInstancesAreWritten() throws Exception {
        // A completed flow leaves no file, whether persist is 'off' or 'failed'. Only the 'failed'
        // flow whose copy fails is written, so db/flow holds one file, named by its flow id.
        String off = FlowManager.instance.startFlowInstance("/p", write("off", "<flow persist='off'><empty/></flow>")).getFlowID();
        String ok = FlowManager.instance.startFlowInstance("/p", write("ok", "<flow persist='failed'><empty/></flow>")).getFlowID();
        try {
            FlowManager.instance.startFlowInstance("/p", write("ko", "<flow persist='failed'><assign><copy to='x' from='y'/></assign></flow>"));
            fail("no error");
        } catch (FlowException ex) {
        }
        String[] written = new File(home.getRoot(), "db/flow").list();
        assertEquals(1, written.length);
        assertEquals(FlowState.FAILED, FlowManager.instance.retrieveInstanceInfo(written[0], false).getState());
        // Instances without a file are still found as COMPLETED, so this lookup does not depend on
        // the files alone.
        assertEquals(FlowState.COMPLETED, FlowManager.instance.retrieveInstanceInfo(off, false).getState());
        assertEquals(FlowState.COMPLETED, FlowManager.instance.retrieveInstanceInfo(ok, false).getState());
    }

    @Test
    public void aPersistedInstanceIsReadBackWithItsXMLVariable() throws Exception {
        FlowContext ctx = start("xml");
        // A separate FlowContextManagerImpl reads the instance from the store, showing that the
        // suspended xml flow was persisted and its order variable rebuilt as a Document.
        FlowContextManager store = new FlowContextManagerImpl();
        FlowContext read = store.retrieveInstance("/demo", ctx.getFlowID());
        assertEquals(FlowState.SUSPENDED, read.getFlowState());
        assertEquals("7", ((Document) read.getVariable("order")).getDocumentElement().getAttribute("id"));
    }
}
