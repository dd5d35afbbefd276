/*
 * Checks EventEngine.fire against handlers listed in a zero.config written for the test. A handler
 * whose file extension has a registered interpreter runs through that Interpreter, with the fired
 * map, the handler's values and the named groups of a matched path all readable under /event. A
 * Java class handler that lacks a method for the event makes fire throw NoSuchMethodException. The
 * Script interpreter records what it sees in the static field seen, which each assertion reads
 * after a fire call.
 */
package zero.core.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.core.Main;
import zero.core.context.GlobalContext;
import zero.core.interpreter.Interpreter;

public class EventEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String seen;

    /**
     * Interpreter registered for the php extension; it joins the handler path, the event name and
     * several /event entries into seen.
     */
    public static class Script implements Interpreter {
        public void invoke(HandlerInfo info) {
            seen = info.handler + " " + GlobalContext.zget("/event/_name") + " " + GlobalContext.zget("/event/a") + " " + GlobalContext.zget("/event/v") + " " + GlobalContext.zget("/event/1") + " " + GlobalContext.zget("/event/id");
        }
    }

    @Test
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void scriptsGoToTheirInterpreterAndAMissingMethodIsReported() throws Exception {
        File home = tmp.newFolder("app");
        new File(home, "config").mkdirs();
        Files.write(new File(home, "config/zero.config").toPath(), ("{\"/config/interpreters\": {\"php\": \"zero.core.events.EventEngineTest$Script\"},"
                + "\"/config/handlers\": [{\"events\": [\"ping\"], \"handler\": \"app/scripts/p.php\", \"values\": {\"v\": 2}},"
                + "{\"events\": [\"ping\"], \"path\": \"/books/(?<id>[0-9]+)\", \"handler\": \"app/scripts/q.php\"},"
                + "{\"events\": [\"pong\"], \"handler\": \"zero.core.events.EventEngineTest\"}]}").getBytes(StandardCharsets.UTF_8));
        Main.configure(home);
        EventEngine.fire("ping", Collections.<String, Object>singletonMap("a", 1));
        // The fired map supplies a=1, the handler's values supply v=2, and no path matched, so id
        // is null.
        assertEquals("app/scripts/p.php ping 1 2 null null", seen);
        Map<Object, Object> indexed = new HashMap<Object, Object>(); // a PHP array with integer keys
        indexed.put(0, "K-9");
        indexed.put(1, 40);
        EventEngine.fire("ping", (Map) indexed);
        // Integer keys appear under /event as decimal strings, so /event/1 reads 40, and a is
        // absent in this event.
        assertEquals("app/scripts/p.php ping null 2 40 null", seen);
        GlobalContext.zput("/request/path", "/books/7"); // fired while a request for that path runs
        EventEngine.fire("ping", Collections.<String, Object>singletonMap("a", 1));
        // Removing the path afterwards stops later fires from matching the pattern.
        GlobalContext.zdelete("/request/path", false);
        // The named group id of the path pattern shows up as /event/id with value 7, and q.php has
        // no values entry, so v is null.
        assertEquals("app/scripts/q.php ping 1 null null 7", seen);
        try {
            // The pong handler is this test class, which has no method for the event, so fire
            // throws NoSuchMethodException.
            EventEngine.fire("pong", null);
            fail();
        } catch (NoSuchMethodException expected) {
        }
    }
}
