/*
 * Splits a header value on semicolons into trimmed name=value items. For a Set-Cookie header,
 * matched by name case-insensitively, the first item makes the one cookie and each later item sets
 * an attribute on it. For any other header, every item makes a cookie of its own.
 */
package zero.network.internal.http.channel.cookies.impl;

import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import zero.core.cookie.Cookie;
import zero.network.vendor.http.channel.HttpConstants;

/**
 * Parses the cookies of a header value: a Set-Cookie value ("name=value; Path=/; Max-Age=60;
 * Secure; HttpOnly", an Expires date giving the max age) or a Cookie value ("a=1; b=2").
 */
public class CookieHeaderByteParser {

    public List<Cookie> parse(byte[] data, String header) {
        // ISO-8859-1 maps each byte to exactly one character, so every byte sequence decodes.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        List<Cookie> cookies = new ArrayList<Cookie>();
        Cookie current = null;
        for (String part : text.split(";")) {
            String item = part.trim();
            if (item.isEmpty()) {
                continue;
            }
            int eq = item.indexOf('=');
            // An item without '=' becomes a name with an empty value, which is how flags like
            // Secure arrive in a Set-Cookie value.
            String name = (eq < 0 ? item : item.substring(0, eq)).trim();
            String value = eq < 0 ? "" : unquote(item.substring(eq + 1).trim());
            // With Set-Cookie, "a=1; b=2" reads b=2 as an unknown attribute of a and drops it.
            // With a Cookie header, the same text gives a second cookie.
            if (current != null && HttpConstants.HDR_SET_COOKIE.equalsIgnoreCase(header)) {
                attribute(current, name, value);
                continue;
            }
            current = new Cookie(name, value);
            cookies.add(current);
        }
        return cookies;
    }

    private static void attribute(Cookie cookie, String name, String value) {
        // Attribute names match case-insensitively, and unknown attributes are ignored.
        String attr = name.toLowerCase();
        if (attr.equals("path")) {
            cookie.setPath(value);
        } else if (attr.equals("domain")) {
            cookie.setDomain(value);
        } else if (attr.equals("max-age")) {
            try {
                cookie.setMaxAge(Integer.valueOf(value));
            } catch (NumberFormatException e) {
                // an unreadable max age is ignored
            }
        } else if (attr.equals("expires")) {
            try {
                // Expires is turned into seconds from now and clamped at zero, e.g. a date 60
                // seconds ahead gives a max age of 60 and a past date gives 0.
                long seconds = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond()
                        - System.currentTimeMillis() / 1000;
                cookie.setMaxAge((int) Math.max(0, seconds));
            } catch (DateTimeParseException e) {
                // an unreadable date leaves the cookie a session cookie
            }
        } else if (attr.equals("secure")) {
            cookie.setSecure(true);
        } else if (attr.equals("httponly")) {
            cookie.setHttpOnly(true);
        }
    }

    private static String unquote(String value) {
        // Strips one pair of surrounding quotes. A value that is a single quote character is left
        // as it is.
        return value.length() > 1 && value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
    }
}
