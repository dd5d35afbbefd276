/*
 * Configures an app without starting a server and runs the PHP functions of ZeroExtension through
 * a fresh runtime, one call at a time via php. setUp gives each test its own app root with a
 * public file and a handler for the event noted. It also puts a writer in the request zone for
 * views, and tearDown deactivates the request zone. The tests cover context reads and writes,
 * conversion between PHP arrays and Java maps and lists, rendering a JSON view, firing an event,
 * and resolving files under the app root.
 */
package zero.php;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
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

/** The engine's part: a script calling the functions of ZeroExtension, in a request of its own. */
public class ZeroExtensionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RuntimeServices rs;
    /**
     * Collects the runtime's output, which is where warnings are printed.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Handler of the event "noted": keeps what it was fired with. */
    public static class Noted {
        /**
         * Static, so the test can read the value the last firing set.
         */
        static Object who;

        public void onNoted() {
            // The event's arguments appear under /event/ by key, so the who passed to fire_event
            // is read at /event/who.
            who = GlobalContext.zget("/event/who");
        }
    }

    @Before
    public void setUp() throws Exception {
        File app = tmp.newFolder("zapp");
        new File(app, "config").mkdirs();
        new File(app, "public").mkdirs();
        Files.writeString(new File(app, "config/zero.config").toPath(),
                "{\"/config/handlers\": [{\"events\": [\"noted\"], \"handler\": \"zero.php.ZeroExtensionTest$Noted\"}]}");
        Files.writeString(new File(app, "public/a.txt").toPath(), "a");
        Main.configure(app);
        rs = RuntimeFactory.createRuntime(RuntimeFactory.createConfigurationService(), true).getRuntimeServices();
        rs.getOutputService().setOutputStream(new PrintStream(out, true));
        // render_view writes here, and the JSON assert reads this writer's text.
        GlobalContext.zput("/request/writer", new StringWriter());
    }

    @After
    public void tearDown() {
        GlobalContext.getContext().getZoneRegistry().getZoneHandler("request").deactivate();
    }

    private Object php(String function, Object... args) {
        RuntimeContext ctx = rs.getInvocationService().createRuntimeContext(args, null);
        rs.getInvocationService().invokeFunction(function, ctx);
        return ctx.getReturnValue();
    }

    @Test
    public void scriptFunctionsWorkOnTheContextEventsViewsAndFiles() {
        php("zput", "/app/zext/greeting", "hi");
        php("zput", "/app/zext/count", 3);
        // zpost appends, so seen holds a then b; the #* suffix reads both back together.
        php("zpost", "/app/zext/seen", "a");
        php("zpost", "/app/zext/seen", "b");
        assertEquals("hi", php("zget", "/app/zext/greeting"));
        assertEquals(3, php("zget", "/app/zext/count"));
        // A missing key with a default given returns that default.
        assertEquals("dflt", String.valueOf(php("zget", "/app/zext/missing", "dflt")));
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(((XAPIArray) php("zget", "/app/zext/seen#*")).getMap().values().toArray()));
        assertEquals(true, php("zcontains", "/app/zext/greeting"));
        // zlist gives the child names in insertion order, while zlist_all with true gives their
        // full paths.
        assertEquals(Arrays.asList("greeting", "count", "seen"), Arrays.asList(((XAPIArray) php("zlist", "/app/zext")).getMap().values().toArray()));
        assertEquals(Arrays.asList("/app/zext/greeting", "/app/zext/count", "/app/zext/seen"),
                Arrays.asList(((XAPIArray) php("zlist_all", "/app/zext", true)).getMap().values().toArray()));
        assertTrue((String) php("zdump", "/app/zext"), ((String) php("zdump", "/app/zext")).contains("/app/zext/greeting = hi"));
        assertEquals(true, php("zdelete", "/app/zext/greeting"));
        assertEquals(false, php("zcontains", "/app/zext/greeting"));

        // a PHP array at /request/json/output becomes Java maps and lists for the JSON view
        php("zput", "/request/json/output", MapFactory.create("name", "ann", "tags", Arrays.asList("x", "y")));
        // Read from Java, the stored value is a map whose tags entry is a list.
        Map<?, ?> output = GlobalContext.zget("/request/json/output");
        assertEquals(Arrays.asList("x", "y"), output.get("tags"));
        XAPIArray back = (XAPIArray) php("zget", "/request/json/output");
        // Read back in PHP, the list becomes an array keyed 0 and 1, so key 1 holds y.
        assertEquals("y", ((XAPIArray) back.getMap().get("tags")).getMap().get(1));
        // With the view set to JSON, render_view serializes /request/json/output to the writer.
        php("zput", "/request/view", "JSON");
        php("render_view");
        assertEquals("{\"name\":\"ann\",\"tags\":[\"x\",\"y\"]}", GlobalContext.zget("/request/writer").toString());

        php("fire_event", "noted", MapFactory.create("who", "bob"));
        assertEquals("bob", Noted.who);

        // File results are checked against the configured root.
        File root = new File((String) GlobalContext.zget("/config/root"));
        assertEquals(new File(root, "public").getPath(), php("DOCROOT"));
        assertEquals(new File(root, "public/a.txt").getAbsolutePath(), php("getVFile", "public/a.txt"));
        // listFiles returns absolute paths, keyed from 0.
        assertEquals(new File(root, "public/a.txt").getAbsolutePath(), ((XAPIArray) php("listFiles", "public")).getMap().get(0));
    }

    @Test
    public void aMissingVirtualFileRaisesAWarning() {
        // A missing file gives null and a warning in the output, not an exception.
        assertNull(php("getVFile", "public/none.txt"));
        assertTrue(out.toString(), out.toString().contains("Warning: The file public/none.txt was not found"));
    }
}
