/*
 * Turns a body into text by its type. Bytes and streams are decoded with the given charset name,
 * and readers are read to their end in blocks of 8192 characters. Any other object goes through
 * toString. Streams and readers are closed after reading.
 */
package zero.core.connection.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/** A body (text, characters, bytes or a stream) as a String. */
public class DataUtilities {

    public static String convertToString(Object body, String encoding) throws IOException {
        // A null body gives null, not an empty string.
        if (body == null) {
            return null;
        }
        if (body instanceof byte[]) {
            return new String((byte[]) body, encoding);
        }
        if (body instanceof InputStream) {
            try (InputStream in = (InputStream) body) {
                return new String(in.readAllBytes(), encoding);
            }
        }
        if (body instanceof Reader) {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[8192];
            try (Reader in = (Reader) body) {
                for (int n; (n = in.read(buffer)) > 0;) {
                    sb.append(buffer, 0, n);
                }
            }
            return sb.toString();
        }
        return body.toString();
    }
}
