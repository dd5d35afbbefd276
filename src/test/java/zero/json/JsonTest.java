/*
 * Checks Json encoding and decoding. Values of every JSON kind survive a round trip through a
 * String, a Reader and a UTF-8 InputStream, including nested lists and maps, null, and a long
 * beyond int range. A Date is written as UTC ISO 8601 text with milliseconds, and malformed text
 * fails with IOException.
 */
package zero.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import zero.util.MapFactory;

public class JsonTest {

    @Test
    public void encodesAndDecodesBackTheSameValues() throws Exception {
        // The quotes need escaping and the accented letter needs UTF-8 handling; equality also
        // requires each number to decode to the Java type it was given as.
        Map<String, Object> value = MapFactory.create("name", "a \"quoted\" \u00e9", "count", 42, "ratio", 2.5,
                "big", 12345678901L, "ok", true, "no", false, "none", null,
                "list", Arrays.asList(1, "two", MapFactory.create("x", Arrays.asList())));
        String json = Json.encode(value);
        assertEquals(value, Json.decode(json));
        assertEquals(value, Json.decode(new StringReader(json)));
        assertEquals(value, Json.decode(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void aDateIsWrittenAsIso8601Text() throws Exception {
        assertEquals("{\"updated\":\"2024-04-20T10:15:30.250Z\"}",
                Json.encode(MapFactory.create("updated", new java.util.Date(1713608130250L))));
    }

    @Test
    public void malformedInputFailsWithIOException() {
        // Each string breaks JSON in a different way: a missing value, an unclosed array, a
        // missing colon, a cut-off literal, trailing text and an unclosed string.
        for (String bad : new String[] { "{\"a\": }", "[1, 2", "{\"a\" 1}", "tru", "[1] x", "\"open" }) {
            try {
                Json.decode(bad);
                fail("decoded " + bad);
            } catch (IOException expected) {
            }
        }
    }
}
