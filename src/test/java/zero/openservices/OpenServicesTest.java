/*
 * Starts one app for the whole class in a temporary home and drives its storage service over real
 * HTTP. The start writes a config that chooses port 0, syncs the model, then starts the app. Every
 * test reaches the app through call, which sends one request and returns the status with either
 * the body or one header. The tests share the running app and its storage, so each uses its own
 * path under /storage/notes and does not depend on test order. Together they check conditional PUT
 * and DELETE, the Atom feed of revisions, and fetching one revision by its tag.
 */
package zero.openservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.core.Main;

/** The open services through zero.core.Main: storage, the revisions feed and one revision. */
public class OpenServicesTest {

    /**
     * A class-level rule, so the folder exists before start and is removed only after stop has
     * run; the app's home lives inside it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by all tests and by call, and null until start has run.
     */
    static Main app;

    @BeforeClass
    public static void start() throws Exception {
        File home = tmp.newFolder("app");
        new File(home, "config").mkdirs();
        // Port 0 lets the system pick a free port, and call reads the real one back through
        // getPort.
        Files.write(new File(home, "config/zero.config").toPath(), "{\"/config/http/port\": 0}".getBytes(StandardCharsets.UTF_8));
        // The sync must return 0 before the app starts; any other result fails the whole class at
        // setup.
        assertEquals(0, Main.command(home, "model", "sync"));
        app = Main.start(home);
    }

    @AfterClass
    public static void stop() {
        app.stop();
    }

    /** Status, then the named response header (or the body when null). */
    static String[] call(String method, String path, String header, String body, String... headers) throws Exception {
        // The URL is built from the port the running app reports, so it matches whatever port was
        // chosen at start.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + app.getPort() + path).openConnection();
        c.setRequestMethod(method);
        // headers holds names and values in turn, so it needs an even count: { "If-Match", "*" }
        // sets If-Match to *.
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        // Output is switched on only for a non-null body, so a GET or DELETE without a body sends
        // none.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // HttpURLConnection throws from getInputStream on error statuses, so codes from 400 up are
        // read from the error stream; that stream is null when the reply has no body, which gives
        // an empty text.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // With header null the second element is the body; otherwise it is that header's value, or
        // null when the header is absent, which the last test relies on.
        return new String[] { String.valueOf(status), header == null ? text : c.getHeaderField(header) };
    }

    @Test
    public void storesGetsAndDeletesWithValidators() throws Exception {
        String p = "/storage/notes/a.txt";
        assertEquals("404", call("GET", p, null, null)[0]);
        // A PUT with neither If-Match nor If-None-Match is refused with 400, even though nothing
        // is stored at the path yet.
        assertEquals("400", call("PUT", p, null, "one")[0]); // no conditional header
        // If-None-Match * creates the item only when nothing is stored there, and the creation
        // answers 201.
        assertEquals("201", call("PUT", p, null, "one", "Content-Type", "text/plain", "If-None-Match", "*")[0]);
        String[] etag = call("GET", p, "ETag", null);
        assertEquals("200", etag[0]);
        assertEquals("one", call("GET", p, null, null)[1]);
        // Content-Location names the current revision; oneRevisionByItsEtag fetches an older
        // revision through a URL of this form.
        assertTrue(call("GET", p, "Content-Location", null)[1].startsWith(p + "?revision="));
        // Sending back the tag just read makes the GET conditional, and it is answered 304 while
        // the content is unchanged.
        assertEquals("304", call("GET", p, null, null, "If-None-Match", etag[1])[0]);
        // A mismatched tag gives 409. The next PUT still succeeds with the first tag, which shows
        // the refused PUT changed nothing.
        assertEquals("409", call("PUT", p, null, "two", "Content-Type", "text/plain", "If-Match", "\"other\"")[0]);
        String[] put = call("PUT", p, "ETag", "two", "Content-Type", "text/plain", "If-Match", etag[1]);
        assertEquals("200", put[0]);
        assertEquals(call("GET", p, "ETag", null)[1], put[1]); // the new version's tag
        assertEquals("two", call("GET", p, null, null)[1]);
        assertEquals("405", call("POST", p, null, "x")[0]);
        assertEquals("200", call("DELETE", p, null, null, "If-Match", "*")[0]);
        // A deleted item answers 410 Gone, unlike the 404 it gave before it existed, and a second
        // DELETE also gets 410.
        assertEquals("410", call("GET", p, null, null)[0]);
        assertEquals("410", call("DELETE", p, null, null, "If-Match", "*")[0]);
    }

    @Test
    public void revisionsFeedLinksOlderAsPredecessor() throws Exception {
        String p = "/storage/notes/b.txt";
        call("PUT", p, null, "first", "Content-Type", "text/plain", "If-None-Match", "*");
        // The ETag arrives quoted; stripping the quotes leaves the revision id that appears in the
        // feed's URLs.
        String first = call("GET", p, "ETag", null)[1].replace("\"", "");
        // The pause makes the two writes happen at different milliseconds.
        Thread.sleep(5);
        // If-Match * replaces whatever is stored, whatever its tag.
        call("PUT", p, null, "second", "Content-Type", "text/plain", "If-Match", "*");
        String second = call("GET", p, "ETag", null)[1].replace("\"", "");
        String[] feed = call("GET", p + "?revisions", null, null);
        assertEquals("200", feed[0]);
        String feedText = feed[1];
        int newest = feedText.indexOf("<id>" + p + "?revision=" + second + "</id>");
        int oldest = feedText.indexOf("<id>" + p + "?revision=" + first + "</id>");
        // newest > 0 proves the id was found (indexOf gives -1 when it is not) and that text
        // precedes it; oldest > newest means the feed lists the newest revision first.
        assertTrue(newest > 0 && oldest > newest);
        // The text between the two ids is the newest entry, and it must link back to the first
        // revision as predecessor; the text after the older id must link forward to the second
        // revision as successor.
        String newestEntry = feedText.substring(newest, oldest);
        assertTrue(newestEntry, newestEntry.contains("href=\"" + p + "?revision=" + first + "\" rel=\"predecessor\""));
        assertTrue(feedText.substring(oldest).contains("href=\"" + p + "?revision=" + second + "\" rel=\"successor\""));
        assertEquals("application/atom+xml", call("GET", p + "?revisions", "Content-Type", null)[1]);
        // A feed for a path that was never stored gives 404, and the feed refuses PUT with 405.
        assertEquals("404", call("GET", "/storage/notes/none?revisions", null, null)[0]);
        assertEquals("405", call("PUT", p + "?revisions", null, "x")[0]);
    }

    @Test
    public void oneRevisionByItsEtag() throws Exception {
        String p = "/storage/notes/c.txt";
        call("PUT", p, null, "old", "Content-Type", "text/plain", "If-None-Match", "*");
        // Captures the URL of the first revision before that revision is replaced.
        String location = call("GET", p, "Content-Location", null)[1];
        Thread.sleep(5);
        call("PUT", p, null, "new", "Content-Type", "text/plain", "If-Match", "*");
        // After the second PUT the old URL still serves the old content, with its original type.
        assertEquals("old", call("GET", location, null, null)[1]);
        assertEquals("text/plain", call("GET", location, "Content-Type", null)[1]);
        // A revision id that matches no stored revision gives 404.
        assertEquals("404", call("GET", p + "?revision=1_1", null, null)[0]);
        // A single revision cannot be deleted through its URL and answers 405.
        assertEquals("405", call("DELETE", location, null, null)[0]);
        assertNull(call("GET", p + "?other", "X-HandledBy", null)[1]); // no handler takes that query
    }
}
