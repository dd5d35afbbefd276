/*
 * Holds the two cookie header names as shared string constants.
 */
package zero.network.vendor.http.channel;

/** HTTP header names. */
public class HttpConstants {

    public static final String HDR_SET_COOKIE = "Set-Cookie";

    public static final String HDR_COOKIE = "Cookie";
}
