/*
 * Exercises Atom.encode and Atom.decode between plain maps and Atom XML. Some tests check the
 * encoded output with the Abdera parser, and others decode it back to maps and compare shapes.
 * Text constructs given as plain strings come back as value/type maps, updated comes back as a
 * Date, and authors and categories keep the string or map form they were given. The static list
 * and books helpers are also used by the other Atom tests. The one configuration test writes a
 * zero.config into a temporary home and deletes the key it loaded in a finally block.
 */
package zero.atom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Content;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.core.config.ConfigLoader;
import zero.core.context.GlobalContext;
import zero.util.MapFactory;

public class AtomTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Atom's xhtml type wraps its markup in a div in the XHTML namespace, so this value is usable
     * as xhtml summary or content.
     */
    private static final String XHTML = "<div xmlns=\"http://www.w3.org/1999/xhtml\"><p>Read <i>this</i></p></div>";

    /**
     * Returns a resizable ArrayList, unlike the fixed-size view that Arrays.asList gives.
     */
    public static <T> List<T> list(T... items) {
        return new ArrayList<T>(Arrays.asList(items));
    }

    /** A feed with three entries: text, html (by contenttype) and xhtml content. */
    static Map<String, Object> books() {
        // Emma covers the plain forms: a string author, a full link map, a category given both as
        // a bare term and as a term/label map, and plain-string content that encodes as text.
        Map<String, Object> emma = MapFactory.create("id", "http://example.org/books/1", "title", "Emma",
                "updated", "2024-01-02T03:04:05Z", "authors", list("Jane"),
                "links", list(MapFactory.create("href", "http://example.org/emma.html", "rel", "alternate",
                        "type", "text/html", "title", "Emma online")),
                "categories", list("novel", MapFactory.create("term", "classic", "label", "Classic")),
                "content", "Plain text");
        // Ulysses uses a typed title map and a contenttype key that marks its string content as
        // html.
        Map<String, Object> ulysses = MapFactory.create("id", "http://example.org/books/2",
                "title", MapFactory.create("value", "<b>Ulysses</b>", "type", "html"), "updated", "2024-02-01T00:00:00Z",
                "authors", list(MapFactory.create("name", "James", "email", "james@example.org")),
                "content", "<p>Some <b>html</b></p>", "contenttype", "html");
        // Dubliners gives its content as a value/type map with type xhtml.
        Map<String, Object> dubliners = MapFactory.create("id", "http://example.org/books/3", "title", "Dubliners",
                "updated", "2024-03-01T00:00:00Z", "content", MapFactory.create("value", XHTML, "type", "xhtml"));
        return MapFactory.create("id", "http://example.org/books", "title", "Books",
                "links", list(MapFactory.create("href", "http://example.org/books", "rel", "self")),
                "entries", list(emma, ulysses, dubliners));
    }

    @Test
    public void encodesAFeedOfEntries() throws Exception {
        String xml = Atom.encode(books());
        // Parsing with Abdera's own parser checks the output as Atom without relying on
        // Atom.decode.
        Feed feed = (Feed) Abdera.getNewParser().parse(new StringReader(xml)).getRoot();
        assertEquals("http://example.org/books", feed.getId().toString());
        assertEquals("Books", feed.getTitle());
        List<Entry> entries = feed.getEntries();
        assertEquals(3, entries.size());

        Entry emma = entries.get(0);
        assertEquals("Emma", emma.getTitle());
        assertEquals("Jane", emma.getAuthor().getName());
        assertEquals("Emma online", emma.getAlternateLink().getTitle());
        assertEquals("text/html", emma.getAlternateLink().getMimeType().toString());
        // Index 1 is the term/label category; the bare "novel" string is index 0.
        assertEquals("Classic", emma.getCategories().get(1).getLabel());
        assertEquals(Content.Type.TEXT, emma.getContentType());
        assertEquals("Plain text", emma.getContent());
        // 1704164645000 ms is 2024-01-02T03:04:05Z, the updated string given for Emma: 1704067200
        // s at the start of 2024, plus 86400 for one day, plus 11045 for 03:04:05.
        assertEquals(new Date(1704164645000L), emma.getUpdated());

        // The html-typed title keeps its markup as the element's text value.
        assertEquals("<b>Ulysses</b>", entries.get(1).getTitleElement().getValue());
        assertEquals(Content.Type.HTML, entries.get(1).getContentType());
        assertEquals("<p>Some <b>html</b></p>", entries.get(1).getContent());
        assertEquals(Content.Type.XHTML, entries.get(2).getContentType());
        // Xhtml content comes back as serialized markup, so only a contains check is made; the
        // message prints the actual content on failure.
        assertTrue(entries.get(2).getContent(), entries.get(2).getContent().contains("Read <i>this</i>"));
    }

    @Test
    public void encodesASingleEntry() throws Exception {
        String xml = Atom.encode(MapFactory.create("id", "http://example.org/books/9", "title", "Persuasion",
                "authors", list("Jane"), "content", "Text"), "entry");
        Entry entry = (Entry) Abdera.getNewParser().parse(new StringReader(xml)).getRoot();
        assertEquals("http://example.org/books/9", entry.getId().toString());
        assertEquals("Persuasion", entry.getTitle());
        assertEquals("Jane", entry.getAuthor().getName());
        // Encoding a single entry adds a self link equal to its id, even though the input map had
        // no links.
        assertEquals("http://example.org/books/9", entry.getSelfLink().getHref().toString());
        assertEquals("Text", entry.getContent());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void decodesAFeedAndAnEntryBackToMaps() throws Exception {
        String xml = Atom.encode(books());
        Map<String, Object> feed = (Map<String, Object>) Atom.decode(xml, "feed");
        // Decoding a byte stream without an element name gives the same map as decoding the string
        // as "feed".
        assertEquals(feed, Atom.decode(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8"))));
        assertEquals("http://example.org/books", feed.get("id"));
        assertEquals("Books", feed.get("title"));
        List<Map<String, Object>> entries = (List<Map<String, Object>>) feed.get("entries");
        assertEquals(3, entries.size());

        Map<String, Object> emma = entries.get(0);
        assertEquals("Emma", emma.get("title"));
        // A string author decodes back to a string, while the name/email author of Ulysses decodes
        // back to a map.
        assertEquals(Arrays.asList("Jane"), emma.get("authors"));
        assertEquals(Arrays.asList("novel", MapFactory.create("term", "classic", "label", "Classic")), emma.get("categories"));
        assertEquals(MapFactory.create("href", "http://example.org/emma.html", "rel", "alternate", "type", "text/html",
                "title", "Emma online"), ((List<?>) emma.get("links")).get(0));
        // Content comes back as a value/type map even though it was encoded from a plain string.
        assertEquals(MapFactory.create("value", "Plain text", "type", "text"), emma.get("content"));
        assertEquals(new Date(1704164645000L), emma.get("updated"));

        Map<String, Object> ulysses = entries.get(1);
        assertEquals(MapFactory.create("value", "<b>Ulysses</b>", "type", "html"), ulysses.get("title"));
        assertEquals(Arrays.asList(MapFactory.create("name", "James", "email", "james@example.org")), ulysses.get("authors"));
        assertEquals(MapFactory.create("value", "<p>Some <b>html</b></p>", "type", "html"), ulysses.get("content"));
        assertEquals("xhtml", ((Map<?, ?>) entries.get(2).get("content")).get("type"));

        String entryXml = Atom.encode(MapFactory.create("id", "http://example.org/books/9", "title", "Persuasion",
                "authors", list("Jane"), "content", "Text"), "entry");
        Map<String, Object> entry = (Map<String, Object>) Atom.decode(entryXml, "entry");
        assertEquals("Persuasion", entry.get("title"));
        assertEquals(MapFactory.create("value", "Text", "type", "text"), entry.get("content"));
        // An entry encoded without a summary has no summary value after decoding.
        assertNull(entry.get("summary"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void xhtmlSummaryAndContentDecodeToTheFormEncodeTakes() throws Exception {
        Map<String, Object> xhtml = MapFactory.create("value", XHTML, "type", "xhtml");
        // Summary and content each get their own copy of the xhtml map, so the original stays as
        // the expected value below.
        String xml = Atom.encode(MapFactory.create("id", "http://example.org/e/1", "title", "T",
                "summary", new HashMap<>(xhtml), "content", new HashMap<>(xhtml)), "entry");
        Map<String, Object> entry = (Map<String, Object>) Atom.decode(xml, "entry");
        assertEquals(xhtml, entry.get("summary"));
        assertEquals(xhtml, entry.get("content"));
        // Re-encoding the decoded map reproduces the XML exactly, so decode yields the same form
        // that encode takes.
        assertEquals(xml, Atom.encode(entry, "entry"));

        // Hand-written XML, not produced by encode, checks that xhtml from elsewhere settles to
        // the same value/type form after one encode and decode.
        String outside = "<entry xmlns=\"http://www.w3.org/2005/Atom\"><id>urn:x</id><summary type=\"xhtml\">" + XHTML
                + "</summary><content type=\"xhtml\">" + XHTML + "</content></entry>";
        xml = Atom.encode(Atom.decode(outside, "entry"), "entry");
        entry = (Map<String, Object>) Atom.decode(xml, "entry");
        assertEquals(xhtml, entry.get("summary"));
        assertEquals(xhtml, entry.get("content"));
        assertEquals(xml, Atom.encode(entry, "entry"));
    }

    @Test
    public void entriesGetAPlaceholderAuthorOnlyWhenTheFeedHasNone() throws Exception {
        // The first entry has its own author and the second has none.
        Map<String, Object> feed = MapFactory.create("id", "http://example.org/f", "title", "F",
                "entries", list(MapFactory.create("id", "http://example.org/f/1", "authors", list("Ann")),
                        MapFactory.create("id", "http://example.org/f/2")));
        Feed parsed = (Feed) Abdera.getNewParser().parse(new StringReader(Atom.encode(feed))).getRoot();
        assertEquals("Ann", parsed.getEntries().get(0).getAuthor().getName());
        // With no feed-level author, an entry without authors gets a "No Author" placeholder.
        assertEquals("No Author", parsed.getEntries().get(1).getAuthor().getName());

        feed.put("authors", list("Editor"));
        parsed = (Feed) Abdera.getNewParser().parse(new StringReader(Atom.encode(feed))).getRoot();
        assertEquals("Editor", parsed.getAuthor().getName());
        // Once the feed has an author, the entry without one is left without; the feed-level
        // author covers it.
        assertNull(parsed.getEntries().get(1).getAuthor());
    }

    @Test
    public void singleElementsEncodeAndDecodeOnTheirOwn() throws Exception {
        // Each element name encodes a bare value as just that element, and decoding with the same
        // name returns the bare value.
        assertEquals("T", Atom.decode(Atom.encode("T", "title"), "title"));
        assertEquals("Ann", Atom.decode(Atom.encode("Ann", "author"), "author"));
        assertEquals(new Date(0), Atom.decode(Atom.encode(new Date(0), "updated"), "updated"));
        assertEquals("http://example.org/l.png", Atom.decode(Atom.encode("http://example.org/l.png", "logo"), "logo"));
        // For "content" the map's content key gives the text, and a plain string takes type text.
        assertTrue(Atom.encode(MapFactory.create("content", "hi"), "content").endsWith("type=\"text\">hi</content>"));
    }

    @Test
    public void configuredTypesShapeDecodedValues() throws Exception {
        File config = new File(home.getRoot(), "config/zero.config");
        config.getParentFile().mkdirs();
        // The content_type, title_type and updated_type keys under /config/atom/entry choose the
        // Java form that decode returns for each element.
        Files.write(config.toPath(), "{\"/config/atom/entry\": {\"content_type\": \"String\", \"title_type\": \"Map\", \"updated_type\": \"String\"}}".getBytes("UTF-8"));
        ConfigLoader.initialize(home.getRoot().getPath(), GlobalContext.getContext());
        try {
            Map<?, ?> entry = (Map<?, ?>) Atom.decode(Atom.encode(MapFactory.create("id", "http://example.org/e/1", "title", "T",
                    "updated", "2024-01-02T03:04:05Z", "content", "Text"), "entry"), "entry");
            assertEquals("Text", entry.get("content"));
            assertEquals(MapFactory.create("value", "T", "type", "text"), entry.get("title"));
            // As a String, updated comes back in the encoder's format with milliseconds, not as
            // the input string.
            assertEquals("2024-01-02T03:04:05.000Z", entry.get("updated"));
        } finally {
            // Deleting the key in finally stops the config from reshaping values in other tests,
            // even when an assertion fails.
            GlobalContext.zdelete("/config/atom/entry");
        }
    }
}
