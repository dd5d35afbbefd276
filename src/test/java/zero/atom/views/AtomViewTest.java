/*
 * Runs the application end to end. A handler stores a list of entry maps and selects the atom
 * view, and the test fetches the page over HTTP and parses the response as an Atom feed. The
 * config sets port 0, so the actual port is read back through getPort, and the app is stopped in
 * finally.
 */
package zero.atom.views;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Feed;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.atom.AtomTest;
import zero.core.Main;
import zero.core.context.GlobalContext;
import zero.util.MapFactory;

public class AtomViewTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Named in the config by class name; its onGET runs for GET requests on /books.
     */
    public static class BooksHandler {
        public void onGET() {
            // The atom view takes the list under /request/atom/output as the entries of the feed
            // it renders.
            GlobalContext.zput("/request/atom/output", AtomTest.list(
                    MapFactory.create("id", "http://example.org/books/1", "title", "Emma", "authors", AtomTest.list("Jane")),
                    MapFactory.create("id", "http://example.org/books/2", "title", "Ulysses", "authors", AtomTest.list("James"))));
            GlobalContext.zput("/request/view", "atom");
        }
    }

    @Test
    public void aHandlerThatSetsTheAtomViewGetsAnAtomFeed() throws Exception {
        File config = new File(home.getRoot(), "config/zero.config");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("{\"/config/http/port\": 0, \"/config/handlers\": [{\"events\": [\"GET\"], \"handler\": \""
                + BooksHandler.class.getName() + "\", \"path\": \"/books\"}], \"/config/views\": {\"other\": \"none.Other\"}}").getBytes("UTF-8"));
        Main app = Main.start(home.getRoot());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + app.getPort() + "/books").openConnection();
            assertEquals(200, connection.getResponseCode());
            assertEquals("application/atom+xml", connection.getContentType());
            Feed feed = (Feed) Abdera.getNewParser().parse(connection.getInputStream()).getRoot();
            assertEquals(2, feed.getEntries().size());
            assertEquals("Ulysses", feed.getEntries().get(1).getTitle());
            // The feed id is built from the request URL, host and port included.
            assertEquals("http://127.0.0.1:" + app.getPort() + "/books", feed.getId().toString());
        } finally {
            app.stop();
        }
    }
}
