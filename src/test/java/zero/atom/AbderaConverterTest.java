/*
 * Checks that a converter named in configuration lets Abdera model objects take part in Atom
 * encoding and decoding alongside plain maps. The test writes a config file into a temporary home
 * and loads it into the global context. It then decodes an entry straight to an Abdera Entry, and
 * encodes a feed that mixes that Entry with a map before decoding it back to maps. The
 * after-method deletes both config keys so later tests in the same JVM run without the converter.
 */
package zero.atom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.abdera.model.Entry;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.core.config.ConfigLoader;
import zero.core.context.GlobalContext;
import zero.util.MapFactory;

public class AbderaConverterTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @After
    public void clearConfig() {
        GlobalContext.zdelete("/config/xml/converters");
        GlobalContext.zdelete("/config/xml/derivedConverters");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void abderaElementsPassThroughTheConverterThatConfigNames() throws Exception {
        File config = new File(home.getRoot(), "config/zero.config");
        config.getParentFile().mkdirs();
        // The converters key maps the Entry class name to the converter class, and
        // derivedConverters lists Entry as well; the test loads both keys before any encoding.
        Files.write(config.toPath(), ("{\"/config/xml/converters\": {\"org.apache.abdera.model.Entry\": \"zero.atom.abdera.AbderaConverter\"},"
                + " \"/config/xml/derivedConverters\": [\"org.apache.abdera.model.Entry\"]}").getBytes("UTF-8"));
        ConfigLoader.initialize(home.getRoot().getPath(), GlobalContext.getContext());

        String entryXml = Atom.encode(MapFactory.create("id", "http://example.org/e/1", "title", "One", "content", "hi",
                "authors", AtomTest.list("Ann")), "entry");
        // Passing Entry.class asks decode for that type instead of the default map form; the
        // assertion message prints the actual class if it differs.
        Object decoded = Atom.decode(entryXml, "entry", null, Entry.class);
        assertTrue(decoded.getClass().getName(), decoded instanceof Entry);

        String feedXml = Atom.encode(AtomTest.list(decoded, MapFactory.create("id", "http://example.org/e/2", "title", "Two")));
        // Splitting on "<?xml" and subtracting one counts XML declarations, so exactly one means
        // the embedded Entry was written as an element and not as a document with its own prolog.
        assertEquals(1, feedXml.split("<\\?xml").length - 1);
        Map<String, Object> feed = (Map<String, Object>) Atom.decode(feedXml, "feed");
        List<Map<String, Object>> entries = (List<Map<String, Object>>) feed.get("entries");
        assertEquals("One", entries.get(0).get("title"));
        assertEquals(MapFactory.create("value", "hi", "type", "text"), entries.get(0).get("content"));
        assertEquals("Two", entries.get(1).get("title"));
    }
}
