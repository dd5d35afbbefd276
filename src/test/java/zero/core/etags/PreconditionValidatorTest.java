/*
 * Checks PreconditionValidator.validate against conditional request headers. The helper clears the
 * request zone, writes the method and one header into it, and calls validate with the resource's
 * etag and modification date. The boolean result says whether the request may proceed, and the
 * status validate sets is read from /request/status.
 */
package zero.core.etags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.After;
import org.junit.Test;

import zero.core.context.GlobalContext;

public class PreconditionValidatorTest {

    @After
    public void end() {
        // Clearing the request zone after each test keeps its entries from reaching later tests on
        // this thread.
        GlobalContext.getContext().getZoneRegistry().getZoneHandler("request").deactivate();
    }

    private static boolean validate(String method, String header, String value, String etag, Date modified) {
        // Clearing first ensures each call sees only the one header it sets.
        GlobalContext.getContext().getZoneRegistry().getZoneHandler("request").deactivate();
        GlobalContext.zput("/request/method", method);
        GlobalContext.zput("/request/headers/in/" + header, value);
        return PreconditionValidator.validate(etag, modified);
    }

    @Test
    public void conditionalHeadersGiveTheStatus() {
        // A matching If-None-Match on GET gives 304, and the same header with * on PUT gives 412.
        assertFalse(validate("GET", "If-None-Match", "\"t1\"", "t1", null));
        assertEquals(304, (int) GlobalContext.<Integer>zget("/request/status"));
        assertFalse(validate("PUT", "If-None-Match", "*", "t1", null));
        assertEquals(412, (int) GlobalContext.<Integer>zget("/request/status"));
        // If-Match fails with 412 when no listed tag equals t1, and it passes when the matching
        // tag carries the weak W/ prefix.
        assertFalse(validate("PUT", "If-Match", "\"t0\", \"t2\"", "t1", null));
        assertEquals(412, (int) GlobalContext.<Integer>zget("/request/status"));
        assertTrue(validate("PUT", "If-Match", "W/\"t1\"", "t1", null));
        assertEquals(200, (int) GlobalContext.<Integer>zget("/request/status"));
        // A modification time equal to the header date counts as not modified; a time one second
        // later makes the resource newer, so validation passes.
        assertFalse(validate("GET", "If-Modified-Since", "Thu, 01 Jan 2015 00:00:00 GMT", "t1", new Date(1420070400000L)));
        assertTrue(validate("GET", "If-Modified-Since", "Thu, 01 Jan 2015 00:00:00 GMT", "t1", new Date(1420070401000L)));
    }
}
