/*
 * Finds the charset parameter in the first Content-Type value, matching the header name in any
 * case. For example, text/plain; charset="UTF-8" gives UTF-8 with the quotes dropped.
 */
package zero.core.connection.utils;

import java.util.List;
import java.util.Map;

/** The charset that a header map's Content-Type names. */
public class MIMEUtilities {

    public static String getCharacterEncoding(Map<String, List<Object>> headers, String defaultEncoding) {
        if (headers != null) {
            for (Map.Entry<String, List<Object>> header : headers.entrySet()) {
                // Only the first value is examined, and an empty list is skipped.
                if ("Content-Type".equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
                    for (String part : String.valueOf(header.getValue().get(0)).split(";")) {
                        String p = part.trim();
                        if (p.toLowerCase().startsWith("charset=")) {
                            return p.substring(8).replace("\"", "").trim();
                        }
                    }
                }
            }
        }
        // Returned when there is no Content-Type header or it has no charset.
        return defaultEncoding;
    }
}
