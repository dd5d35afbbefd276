/*
 * Round-trips nested maps and lists through the Xoxo XHTML form and checks that a malformed list
 * fails to decode.
 */
package zero.xoxo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import zero.util.MapFactory;
import zero.xml.codec.exceptions.XMLDecodeException;

public class XoxoTest {

    @Test
    public void encodesNestedMapsAndListsAndDecodesThemBack() throws Exception {
        Map<String, Object> value = MapFactory.create("title", "Books", "tags", Arrays.asList("a", "b"),
                "owner", MapFactory.create("name", "Ann", "langs", Arrays.asList("en", "fr")));
        String xhtml = Xoxo.encode(value);
        // A map becomes a dl of dt key and dd value pairs inside an ordered list of class xoxo.
        assertTrue(xhtml, xhtml.startsWith("<div xmlns=\"http://www.w3.org/1999/xhtml\"><ol class=\"xoxo\"><li><dl><dt>title</dt><dd>Books</dd>"));
        assertEquals(value, Xoxo.decode(xhtml));
        // A list encoded under another root element decodes when told to start from ol.
        assertEquals(Arrays.asList("x", "y"), Xoxo.decode(Xoxo.encode(Arrays.asList("x", "y"), "section"), "ol"));
    }

    @Test
    public void anEmptyValueDecodesToNullForItsKeyOnly() throws Exception {
        Map<String, Object> value = MapFactory.create("title", "Dune", "pages", null);
        String xhtml = Xoxo.encode(value);
        // A null value is written as an empty dd and decodes back to null for that key only.
        assertTrue(xhtml, xhtml.contains("<dd></dd>"));
        assertEquals(value, Xoxo.decode(xhtml));
    }

    @Test
    public void aValueThatCannotBeDecodedIsAnError() {
        try {
            // A dt with no following dd must raise XMLDecodeException.
            Xoxo.decode("<div><ol class=\"xoxo\"><li><dl><dt>title</dt><dd>Dune</dd><dt>pages</dt></dl></li></ol></div>", "ol");
            fail("a dt without its dd");
        } catch (XMLDecodeException expected) {
        }
    }
}
