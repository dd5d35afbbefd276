/*
 * Checks, without a server, how SuperGlobals fills PHP's superglobals from request values held in
 * GlobalContext, and how GlobalContextUserZoneSessionHandler keeps a script's session in the user
 * zone. Each test writes its zone values first and only then creates the runtime and the object
 * under test. Results are read back through the runtime's variable service, the getters of
 * SuperGlobals, or PHP function calls made through php. After every test the request and user
 * zones are deactivated.
 */
package zero.p8.sapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.ibm.phpj.sapi.RuntimeFactory;
import com.ibm.phpj.sapi.RuntimeManager;
import com.ibm.phpj.session.SessionService;
import com.ibm.phpj.xapi.RuntimeContext;
import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.ScriptVariables;
import com.ibm.phpj.xapi.VariableScope;
import com.ibm.phpj.xapi.array.XAPIArray;

import zero.core.context.GlobalContext;
import zero.core.context.zones.ZoneHandler;
import zero.core.cookie.Cookie;
import zero.core.events.HandlerInfo;
import zero.util.MapFactory;

/** The engine's part: reading the superglobals of a request, and a script's session in /user. */
public class SuperGlobalsTest {

    @After
    public void tearDown() {
        GlobalContext.getContext().getZoneRegistry().getZoneHandler("request").deactivate();
        GlobalContext.getContext().getZoneRegistry().getZoneHandler("user").deactivate();
    }

    /** POST /form?q=1&x=a%20b with the form body x=2&y=3 and the cookie theme=dark, as the start fills it. */
    private static void request() {
        GlobalContext.zput("/request/method", "POST");
        GlobalContext.zput("/request/path", "/form");
        GlobalContext.zput("/request/uri", "/form");
        GlobalContext.zput("/request/queryString", "q=1&x=a%20b");
        GlobalContext.zput("/request/scheme", "http");
        GlobalContext.zput("/request/serverName", "localhost");
        // The port is stored as an Integer, not as a string.
        GlobalContext.zput("/request/serverPort", 8080);
        GlobalContext.zpost("/request/headers/in/Host", "localhost:8080");
        // zpost appends, so x ends up with two values: a b from the query and 2 from the body. The
        // last asserts of the first test still expect GET and POST data to keep them apart.
        for (String[] p : new String[][] { { "q", "1" }, { "x", "a b" }, { "x", "2" }, { "y", "3" } }) {
            GlobalContext.zpost("/request/params/" + p[0], p[1]);
        }
        // The raw body is held as a stream, and the first test reads it back as
        // HTTP_RAW_POST_DATA.
        GlobalContext.zput("/request/input", new ByteArrayInputStream("x=2&y=3".getBytes(StandardCharsets.UTF_8)));
        Map<String, List<Cookie>> cookies = new LinkedHashMap<String, List<Cookie>>();
        // Cookies are kept per name as a mutable list of Cookie objects.
        cookies.put("theme", new ArrayList<Cookie>(Arrays.asList(new Cookie("theme", "dark"))));
        GlobalContext.zput("/request/cookies/in", cookies);
    }

    /**
     * Wraps each String[] pair in a list so assertEquals compares contents; arrays compare only by
     * identity.
     */
    private static List<List<String>> pairs(List<String[]> data) {
        List<List<String>> result = new ArrayList<List<String>>();
        for (String[] pair : data) {
            result.add(Arrays.asList(pair));
        }
        return result;
    }

    @Test
    public void superGlobalsComeFromTheRequest() throws Exception {
        request();
        RuntimeManager rm = RuntimeFactory.createRuntime(RuntimeFactory.createConfigurationService(), true);
        // SCRIPT_FILENAME is taken from the handler path given here.
        SuperGlobals superGlobals = new SuperGlobals(rm, new HandlerInfo(MapFactory.create("handler", "app/scripts/form.php")));
        ScriptVariables vars = rm.getRuntimeServices().getVariableService().getVariables(VariableScope.SuperGlobal);

        Map<?, ?> server = ((XAPIArray) vars.get("_SERVER")).getMap();
        assertEquals("POST", server.get("REQUEST_METHOD"));
        assertEquals("q=1&x=a%20b", server.get("QUERY_STRING"));
        assertEquals("localhost:8080", server.get("HTTP_HOST"));
        assertEquals("app/scripts/form.php", server.get("SCRIPT_FILENAME"));
        assertEquals("x=2&y=3", String.valueOf(vars.get("HTTP_RAW_POST_DATA")));

        // x appears once in each set: a b, decoded from a%20b, in the GET data and 2 in the POST
        // data.
        assertEquals(Arrays.asList(Arrays.asList("q", "1"), Arrays.asList("x", "a b")), pairs(superGlobals.getHttpGetData()));
        assertEquals(Arrays.asList(Arrays.asList("x", "2"), Arrays.asList("y", "3")), pairs(superGlobals.getHttpPostData()));
        assertEquals(Arrays.asList(Arrays.asList("theme", "dark")), pairs(superGlobals.getHttpCookieData()));
    }

    @Test
    public void magicQuotesEscapeTheValues() throws Exception {
        // A temporary php.ini that turns magic_quotes_gpc on is passed to the configuration
        // service.
        java.io.File ini = java.io.File.createTempFile("php", ".ini");
        ini.deleteOnExit();
        java.nio.file.Files.writeString(ini.toPath(), "magic_quotes_gpc = On\n");
        // Only a method and a query string are set, which makes this a GET with no body.
        GlobalContext.zput("/request/method", "GET");
        GlobalContext.zput("/request/queryString", "name=O%27Brien");
        RuntimeManager rm = RuntimeFactory.createRuntime(RuntimeFactory.createConfigurationService(ini.getPath()), true);
        SuperGlobals superGlobals = new SuperGlobals(rm, new HandlerInfo(MapFactory.create("handler", "x.php")));
        // The query value is decoded from %27 to O'Brien, and then the quote is escaped with a
        // backslash.
        assertEquals(Arrays.asList(Arrays.asList("name", "O\\'Brien")), pairs(superGlobals.getHttpGetData()));
        // A request with no body gives null for the POST data, not an empty list.
        assertNull(superGlobals.getHttpPostData());
    }

    @Test
    public void theSessionOfAScriptIsKeptInTheUserZone() throws Exception {
        // Activates the user zone on a fresh store; the handler keeps the session data there.
        GlobalContext.getContext().getZoneRegistry().getZoneHandler("user").activate(ZoneHandler.newStore());
        GlobalContext.zput("/user/zsessionid", "s1");
        Cookie sessionCookie = new Cookie("zsessionid", "s1");
        // The session id s1 is in the user zone and a cookie of that name is already queued to go
        // out; the last assert checks that cookie's Set-Cookie form.
        GlobalContext.zput("/request/cookies/out", new ArrayList<Cookie>(Arrays.asList(sessionCookie)));
        RuntimeServices rs = RuntimeFactory.createRuntime(RuntimeFactory.createConfigurationService(), true).getRuntimeServices();
        // as PHPInterpreter registers it
        SessionService sessions = rs.getSessionService();
        GlobalContextUserZoneSessionHandler handler = new GlobalContextUserZoneSessionHandler();
        handler.initSessionHandler(rs);
        sessions.registerHandler(handler);

        // The first session_start finds nothing stored and returns empty data.
        assertEquals("", String.valueOf(php(rs, "session_start")));
        // session_write_close passes the serialized data to the handler, which stores it under
        // /user/phpSession#data, and the next session_start returns it.
        php(rs, "session_write_close", "visits|i:1;");
        assertEquals("visits|i:1;", GlobalContext.zget("/user/phpSession#data"));
        assertEquals("visits|i:1;", String.valueOf(php(rs, "session_start")));
        assertEquals("zsessionid=s1; Path=/", sessionCookie.toSetCookieHeader());
    }

    /**
     * Invokes the PHP function by name with args and returns the value the function set as its
     * result.
     */
    private static Object php(RuntimeServices rs, String function, Object... args) {
        RuntimeContext ctx = rs.getInvocationService().createRuntimeContext(args, null);
        rs.getInvocationService().invokeFunction(function, ctx);
        return ctx.getReturnValue();
    }
}
