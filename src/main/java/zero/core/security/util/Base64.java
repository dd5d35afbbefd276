package zero.core.security.util;

/** Base64 text of bytes, and back. */
public class Base64 {

    public static String encode(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /** The bytes of Base64 text; IllegalArgumentException when the text is not Base64. */
    public static byte[] decode(String text) {
        return java.util.Base64.getDecoder().decode(text);
    }
}
