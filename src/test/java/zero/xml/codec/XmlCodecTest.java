/*
 * Checks the XML encoder against its decoder and against a converter named in configuration. The
 * first test encodes a map holding a list of beans, a string with an ampersand, an id attribute
 * and a null, compares the exact text, then decodes it back; every leaf returns as a string. The
 * second writes a config file that maps Point to PointConverter, loads it into the global context,
 * and checks that both encoding and decoding go through the converter, removing the key again in
 * finally.
 */
package zero.xml.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.core.config.ConfigLoader;
import zero.core.context.GlobalContext;
import zero.util.MapFactory;
import zero.xml.codec.exceptions.XMLDecodeException;
import zero.xml.codec.exceptions.XMLEncodeException;
import zero.xml.codec.internal.XmlDecoder;
import zero.xml.codec.internal.XmlEncoder;

public class XmlCodecTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Read through its getters; in the expected text its properties appear as pages, then title.
     */
    public static class Book {
        private final String title;
        private final int pages;

        public Book(String title, int pages) {
            this.title = title;
            this.pages = pages;
        }

        public String getTitle() {
            return title;
        }

        public int getPages() {
            return pages;
        }
    }

    /**
     * Has no getters; only the configured converter writes it here.
     */
    public static class Point {
        int x = 3, y = 4;
    }

    /** Writes a Point as an attribute pair, and reads it back as "x,y". */
    public static class PointConverter implements Converter {
        /**
         * Writes an empty element carrying x and y attributes and returns null; a stream error is
         * rethrown as XMLEncodeException.
         */
        public Object write(Object input, String elementName, Serializer encoder) throws XMLEncodeException {
            Point p = (Point) input;
            try {
                encoder.writeEmptyElement(elementName);
                encoder.writeAttribute("x", String.valueOf(p.x));
                encoder.writeAttribute("y", String.valueOf(p.y));
            } catch (javax.xml.stream.XMLStreamException e) {
                throw new XMLEncodeException(e);
            }
            return null;
        }

        /**
         * Ignores its input and returns a fixed string, so the decode assertion proves the
         * converter was used.
         */
        public Object toObject(Object input, String elementName) throws XMLDecodeException {
            return "decoded by converter";
        }
    }

    /**
     * Encodes into a string; the array case passes a null name.
     */
    private static String encode(Object value, String name) throws XMLEncodeException {
        StringWriter writer = new StringWriter();
        new XmlEncoder(writer).encode(value, name);
        return writer.toString();
    }

    @Test
    public void encodesAnObjectGraphThatXmlDecoderReadsBack() throws Exception {
        // The "#id" key becomes an id attribute on the root, & is escaped, each list item is
        // wrapped in _list, and null becomes an empty element.
        Map<String, Object> shelf = MapFactory.create("#id", "7", "name", "Fiction & more", "count", 2,
                "books", Arrays.asList(new Book("Emma", 320), new Book("Ulysses", 730)), "empty", null);
        String xml = encode(shelf, "shelf");
        // The replace accepts either form of the empty element.
        assertEquals("<shelf id=\"7\"><name>Fiction &amp; more</name><count>2</count><books>"
                + "<_list><pages>320</pages><title>Emma</title></_list>"
                + "<_list><pages>730</pages><title>Ulysses</title></_list></books><empty></empty></shelf>",
                xml.replace("<empty/>", "<empty></empty>"));
        // Decoding returns numbers as strings ("2", "730"), the id attribute as "#id", and the
        // empty element as null.
        Map<String, Object> back = (Map<String, Object>) new XmlDecoder(xml).decode();
        assertEquals("7", back.get("#id"));
        assertEquals("Fiction & more", back.get("name"));
        assertEquals("2", back.get("count"));
        assertNull(back.get("empty"));
        List<Object> books = (List<Object>) back.get("books");
        assertEquals(MapFactory.create("title", "Ulysses", "pages", "730"), books.get(1));
        // An array encoded without a name decodes to a list, and whitespace between elements is
        // ignored.
        assertEquals(Arrays.asList("a", "b"), new XmlDecoder(encode(new String[] { "a", "b" }, null)).decode());
        assertEquals(MapFactory.create("name", "Emma", "pages", "320"),
                new XmlDecoder("<book>\n  <name>Emma</name>\n  <pages>320</pages>\n</book>").decode());
    }

    @Test
    public void aConverterNamedInConfigWritesAndReadsItsClass() throws Exception {
        File config = new File(home.getRoot(), "config/zero.config");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("{\"/config/xml/converters\": {\"" + Point.class.getName() + "\": \""
                + PointConverter.class.getName() + "\"}}").getBytes("UTF-8"));
        // Loads the config from the folder into the global context; the converter mapping is keyed
        // by class name.
        ConfigLoader.initialize(home.getRoot().getPath(), GlobalContext.getContext());
        try {
            assertEquals("<p><at x=\"3\" y=\"4\"/></p>", encode(MapFactory.create("at", new Point()), "p"));
            assertEquals("decoded by converter", new XmlDecoder("<at x=\"3\" y=\"4\"/>").decode(Point.class));
        } finally {
            // Removed in finally so that later encodes do not pick up the converter.
            GlobalContext.zdelete("/config/xml/converters");
        }
    }
}
