package zero.core.etags;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

import zero.core.context.GlobalContext;

/**
 * Evaluates a request's conditional headers (If-Match, If-Unmodified-Since, If-None-Match,
 * If-Modified-Since, in that order) against a resource's entity tag and last-modified date, either
 * of which may be null for a missing resource. Sets /request/status: 200 when the request may
 * proceed, 412 when a precondition fails, 304 for a GET or HEAD whose cached copy is current.
 */
public class PreconditionValidator {

    public static boolean validate(String etag, Date lastModified) {
        String method = GlobalContext.zget("/request/method", "GET");
        boolean read = "GET".equals(method) || "HEAD".equals(method);
        String ifMatch = GlobalContext.zget("/request/headers/in/If-Match", null);
        String ifUnmodified = GlobalContext.zget("/request/headers/in/If-Unmodified-Since", null);
        String ifNoneMatch = GlobalContext.zget("/request/headers/in/If-None-Match", null);
        String ifModified = GlobalContext.zget("/request/headers/in/If-Modified-Since", null);
        int status = 200;
        if (ifMatch != null) {
            if (!matches(ifMatch, etag)) {
                status = 412;
            }
        } else if (ifUnmodified != null && lastModified != null) {
            Date since = date(ifUnmodified);
            if (since != null && seconds(lastModified) > seconds(since)) {
                status = 412;
            }
        }
        if (status == 200) {
            if (ifNoneMatch != null) {
                if (matches(ifNoneMatch, etag)) {
                    status = read ? 304 : 412;
                }
            } else if (ifModified != null && read && lastModified != null) {
                Date since = date(ifModified);
                if (since != null && seconds(lastModified) <= seconds(since)) {
                    status = 304;
                }
            }
        }
        GlobalContext.zput("/request/status", status);
        return status == 200;
    }

    /** Whether a list of entity tags (or *) names the tag; weak and strong tags compare alike. */
    private static boolean matches(String header, String etag) {
        if (etag == null) {
            return false;
        }
        for (String tag : header.split(",")) {
            String t = tag.trim();
            if (t.equals("*")) {
                return true;
            }
            if (t.startsWith("W/")) {
                t = t.substring(2);
            }
            if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
                t = t.substring(1, t.length() - 1);
            }
            if (t.equals(etag)) {
                return true;
            }
        }
        return false;
    }

    private static Date date(String httpDate) {
        try {
            return Date.from(ZonedDateTime.parse(httpDate.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static long seconds(Date date) {
        return date.getTime() / 1000;
    }
}
