/*
 * Exercises the PHP engine's ZRMCollection and ZRMType classes on a task model synced into a
 * temporary app, invoking their methods from Java through the engine's reflection service. The
 * runtime is created after sync, with its output captured in a byte stream so warnings can be
 * checked. call and create run a PHP method or constructor by name, each with a fresh runtime
 * context that carries the arguments in and the return value out. Members come back as Member
 * objects, and field reads their values.
 */
package zero.resource.php;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.phpj.reflection.XAPIClass;
import com.ibm.phpj.reflection.XAPIMethod;
import com.ibm.phpj.sapi.RuntimeFactory;
import com.ibm.phpj.xapi.ObjectClassService;
import com.ibm.phpj.xapi.RuntimeContext;
import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.array.XAPIArray;
import com.ibm.phpj.xapi.types.XAPIObject;

import zero.core.Main;
import zero.resource.Member;
import zero.util.MapFactory;

/** The engine's part: a script using new ZRMCollection('task') and new ZRMType() on a model of the app. */
public class ZRMTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set in the test before any call or create, and both read it.
     */
    private RuntimeServices rs;

    /** $object->method(args) */
    private Object call(XAPIClass phpClass, XAPIObject object, String method, Object... args) {
        ObjectClassService classes = rs.getObjectClassService();
        RuntimeContext ctx = rs.getInvocationService().createRuntimeContext(args, null);
        // Constructors and methods are searched separately, and every entry whose name matches is
        // invoked on the same context. When none matches, nothing runs.
        for (XAPIMethod m : "__construct".equals(method) ? phpClass.getConstructors() : phpClass.getMethods()) {
            if (m.getName().equals(method)) {
                classes.invokeMethod(m, object, ctx);
            }
        }
        // The value comes back as the engine returns it, for example a Member, a boolean or an
        // XAPIArray.
        return ctx.getReturnValue();
    }

    private XAPIObject create(XAPIClass phpClass, Object... args) {
        // The object is allocated first and its __construct then run with args, as PHP new does.
        XAPIObject object = rs.getObjectClassService().createObject(phpClass);
        call(phpClass, object, "__construct", args);
        return object;
    }

    /**
     * The returned value must be a Member; the name is looked up in its values map, for example
     * "id" after a create.
     */
    private static Object field(Object member, String name) {
        return ((Member) member).getValues().get(name);
    }

    @Test
    public void scriptsListCreateRetrieveUpdateAndDeleteMembers() throws Exception {
        File app = tmp.newFolder("rapp");
        new File(app, "app/models").mkdirs();
        Files.writeString(new File(app, "app/models/task.json").toPath(),
                "{\"fields\": {\"title\": {\"type\": \"string\", \"required\": true}, \"done\": {\"type\": \"boolean\"}}}");
        assertEquals(0, Main.command(app, "model", "sync"));
        // The runtime is built after sync has made the task table; the PrintStream flushes
        // automatically, so out holds each warning once it is printed.
        rs = RuntimeFactory.createRuntime(RuntimeFactory.createConfigurationService(), true).getRuntimeServices();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        rs.getOutputService().setOutputStream(new PrintStream(out, true));

        XAPIClass collectionClass = rs.getObjectClassService().getXAPIClass("ZRMCollection");
        XAPIObject tasks = create(collectionClass, "task");
        // MapFactory.create pairs keys and values in order, and the returned Member carries the id
        // it was given.
        Object first = call(collectionClass, tasks, "createFromArray", MapFactory.create("title", "write", "done", false));
        call(collectionClass, tasks, "createFromArray", MapFactory.create("title", "test", "done", true));
        Object id = field(first, "id");
        assertEquals("write", field(call(collectionClass, tasks, "retrieve", id), "title"));

        // updateFromArray finds the member by the id inside the array.
        call(collectionClass, tasks, "updateFromArray", MapFactory.create("id", id, "title", "rewrite", "done", true));
        assertEquals("rewrite", field(call(collectionClass, tasks, "retrieve", id), "title"));

        XAPIClass typeClass = rs.getObjectClassService().getXAPIClass("ZRMType");
        XAPIObject type = create(typeClass);
        call(typeClass, type, "setTypeName", "task");
        // Two tasks exist at this point, counted through ZRMType once it has a type name.
        assertEquals(2, call(typeClass, type, "size"));

        // delete returns true, after which list holds one member keyed from 0 in the PHP array.
        assertEquals(true, call(collectionClass, tasks, "delete", id));
        Map<?, ?> left = ((XAPIArray) call(collectionClass, tasks, "list")).getMap();
        assertEquals(1, left.size());
        assertEquals("test", field(left.get(0), "title"));

        // a member that does not validate gives a warning and null
        assertNull(call(collectionClass, tasks, "createFromArray", MapFactory.create("done", true)));
        // The warning arrives through the output service, and the failed create added nothing, so
        // list still begins with "test".
        assertTrue(out.toString(), out.toString().contains("Warning: The member is not valid:"));
        assertEquals("test", field(((XAPIArray) call(typeClass, type, "list")).getMap().get(0), "title"));
    }
}
