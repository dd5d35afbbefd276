/*
 * Drives the resource REST API over real HTTP against one server started for the whole class.
 * start builds an app folder with two identical models, shelves and novels, runs the model sync
 * command, then starts the server. Every test goes through call, which sends one request to the
 * port the server reports and returns the status plus either the body or one response header. post
 * and titles wrap call for the common create and list cases, asserting 201 and 200. All tests
 * share the one server and database, so members posted by one test stay visible to the others.
 */
package zero.resource.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.core.Main;
import zero.json.Json;

/** The resource REST API through zero.core.Main, on models of the test's own app. */
public class ResourceEventHandlerTest {

    /**
     * The folder lives for the whole class, so the app home and its database stay in place across
     * tests and are removed only after stop has run.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set once by start; call reads its port for every request.
     */
    static Main app;

    /**
     * Both collections use this model, with title a required string of at most 50 characters and
     * pages an integer; the 400 cases in the create and update tests rely on these rules.
     */
    static final String MODEL = "{\"fields\": {\"title\": {\"type\": \"string\", \"max_length\": 50, \"required\": true},"
            + " \"pages\": {\"type\": \"integer\"}}}";

    @BeforeClass
    public static void start() throws Exception {
        File home = tmp.newFolder("app");
        new File(home, "config").mkdirs();
        new File(home, "app/models").mkdirs();
        // Port 0 lets the server take any free port, so call reads the real one from app.getPort
        // instead of a fixed number.
        Files.write(new File(home, "config/zero.config").toPath(), "{\"/config/http/port\": 0}".getBytes(StandardCharsets.UTF_8));
        for (String model : new String[] { "shelves", "novels" }) {
            Files.write(new File(home, "app/models/" + model + ".json").toPath(), MODEL.getBytes(StandardCharsets.UTF_8));
        }
        // Sync must succeed with exit code 0 before the server starts, since it creates the tables
        // behind both collections.
        assertEquals(0, Main.command(home, "model", "sync"));
        app = Main.start(home);
    }

    @AfterClass
    public static void stop() {
        app.stop();
    }

    /** Status, then the named response header (or the body when null). */
    static String[] call(String method, String path, String header, String body, String contentType) throws Exception {
        // Each call opens a new connection to the running server, and path carries any query
        // string.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + app.getPort() + path).openConnection();
        c.setRequestMethod(method);
        // Only a non-null body sets the content type and turns on output, so GET and DELETE send
        // nothing and contentType is then ignored.
        if (body != null) {
            c.setRequestProperty("Content-Type", contentType);
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For a status of 400 or more getInputStream throws, so the body is read from the error
        // stream instead; that stream may be null, which yields "".
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // For example, a POST answered 201 with header "Location" gives {"201", the member URL},
        // and a GET with a null header gives {"200", the JSON body}.
        return new String[] { String.valueOf(status), header == null ? text : c.getHeaderField(header) };
    }

    /**
     * Returns the new member's absolute URL from Location. The title is spliced into the JSON
     * unescaped, so callers pass plain words.
     */
    static String post(String collection, String title, int pages) throws Exception {
        String[] r = call("POST", "/resources/" + collection, "Location",
                "{\"title\": \"" + title + "\", \"pages\": " + pages + "}", "application/json");
        assertEquals("201", r[0]);
        return r[1];
    }

    @SuppressWarnings("unchecked")
    static List<String> titles(String query) throws Exception {
        String[] r = call("GET", "/resources/shelves?" + query, null, null, null);
        // The body is the assertion message, so a failed query shows the server's error text.
        assertEquals(r[1], "200", r[0]);
        List<String> titles = new java.util.ArrayList<String>();
        // The response is a JSON array of member objects; only each title is kept, in response
        // order.
        for (Object m : (List<Object>) Json.decode(r[1])) {
            titles.add((String) ((Map<String, Object>) m).get("title"));
        }
        return titles;
    }

    @Test
    public void listsWithPagingOrderFiltersAndAtom() throws Exception {
        post("shelves", "b", 20);
        post("shelves", "a", 30);
        post("shelves", "c", 10);
        // Only this test posts to shelves, so the collection holds exactly these three members.
        assertEquals("[a, b, c]", titles("order_by=title").toString());
        // A leading minus sorts descending: pages 30, 20 and 10 give a, b, c, and count=2 keeps a
        // and b.
        assertEquals("[a, b]", titles("order_by=-pages&count=2").toString());
        // start is a zero-based offset: in the order a, b, c, start=1 with count=1 leaves b.
        assertEquals("[b]", titles("order_by=title&start=1&count=1").toString());
        // pages__gte=20 keeps pages 20 and 30, that is b and a, which are then ordered by title.
        assertEquals("[a, b]", titles("pages__gte=20&order_by=title").toString());
        assertEquals("[c]", titles("title=c").toString());
        String[] atom = call("GET", "/resources/shelves?format_as=atom", null, null, null);
        assertEquals("200", atom[0]);
        // The Atom feed renders field values as dd elements; 30 is the pages value of a.
        assertTrue(atom[1], atom[1].contains("<feed") && atom[1].contains("<dd>30</dd>"));
        // A negative start is refused as a bad request.
        assertEquals("400", call("GET", "/resources/shelves?start=-1", null, null, null)[0]);
    }

    @Test
    public void retrievesAMemberOr404() throws Exception {
        String location = post("novels", "Emma", 300);
        // Location is absolute, so only its path is passed back to call.
        String path = new URL(location).getPath();
        String[] r = call("GET", path, null, null, null);
        assertEquals("200", r[0]);
        assertTrue(r[1], r[1].contains("\"title\":\"Emma\""));
        assertTrue(call("GET", path + "?format_as=atom", null, null, null)[1].contains("<dd>Emma</dd>"));
        // The ETag of the current member is sent back as a condition: If-None-Match with a
        // matching tag gives 304, and If-Match gives the normal 200.
        String etag = call("GET", path, "ETag", null, null)[1];
        for (String condition : new String[] { "If-None-Match", "If-Match" }) {
            // The connection is opened directly because call sets no request headers other than
            // Content-Type.
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + app.getPort() + path).openConnection();
            c.setRequestProperty(condition, etag);
            assertEquals(condition, condition.equals("If-None-Match") ? 304 : 200, c.getResponseCode());
        }
        // An id taken to be absent; the error body must name it.
        String[] missing = call("GET", "/resources/novels/99999", null, null, null);
        assertEquals("404", missing[0]);
        assertTrue(missing[1], missing[1].contains("99999"));
    }

    @Test
    public void createsFromJsonAndAtomOr400() throws Exception {
        String location = post("novels", "Dune", 412);
        // Location carries the server's port and a numeric id.
        assertTrue(location, location.matches("http://localhost:\\d+/resources/novels/\\d+"));
        // The Atom entry carries the fields as a XOXO definition list inside an XHTML content div.
        String entry = "<entry xmlns=\"http://www.w3.org/2005/Atom\"><id>urn:x/0</id><title>t</title>"
                + "<updated>2026-01-01T00:00:00Z</updated><content type=\"xhtml\"><div xmlns=\"http://www.w3.org/1999/xhtml\">"
                + "<ol class=\"xoxo\"><li><dl><dt>title</dt><dd>Ubik</dd><dt>pages</dt><dd>200</dd></dl></li></ol></div></content></entry>";
        String[] atom = call("POST", "/resources/novels", "Location", entry, "application/atom+xml");
        assertEquals("201", atom[0]);
        assertTrue(call("GET", new URL(atom[1]).getPath(), null, null, null)[1].contains("\"title\":\"Ubik\""));
        // A missing required title gives 400 with the field name in the body, and a non-integer
        // pages also gives 400.
        String[] bad = call("POST", "/resources/novels", null, "{\"pages\": 1}", "application/json");
        assertEquals("400", bad[0]);
        assertTrue(bad[1], bad[1].contains("title"));
        assertEquals("400", call("POST", "/resources/novels", null, "{\"title\": \"x\", \"pages\": \"many\"}", "application/json")[0]);
    }

    @Test
    public void updatesAndDeletes() throws Exception {
        String path = new URL(post("novels", "Solaris", 204)).getPath();
        assertEquals("200", call("PUT", path, null, "{\"title\": \"Solaris II\", \"pages\": 210}", "application/json")[0]);
        assertTrue(call("GET", path, null, null, null)[1].contains("\"title\":\"Solaris II\""));
        // PUT takes the whole member, so a body without the required title is refused even though
        // the member exists.
        assertEquals("400", call("PUT", path, null, "{\"pages\": 210}", "application/json")[0]);
        assertEquals("200", call("DELETE", path, null, null, null)[0]);
        assertEquals("404", call("GET", path, null, null, null)[0]);
        // After deletion, both GET and a repeated DELETE answer 404.
        assertEquals("404", call("DELETE", path, null, null, null)[0]);
    }

    @Test
    public void unknownCollectionIs404AndAnUnservedEvent405() throws Exception {
        // An unknown collection gives 404 with its name in the body.
        String[] r = call("GET", "/resources/nosuch", null, null, null);
        assertEquals("404", r[0]);
        assertTrue(r[1], r[1].contains("nosuch"));
        // Methods a path does not serve give 405: PUT and DELETE on a collection, and POST on a
        // member.
        assertEquals("405", call("PUT", "/resources/novels", null, "{}", "application/json")[0]);
        assertEquals("405", call("DELETE", "/resources/novels", null, null, null)[0]);
        assertEquals("405", call("POST", "/resources/novels/100", null, "{}", "application/json")[0]);
    }
}
