package zero.core.security.util;

/** Base64 text of bytes and back; decode throws IllegalArgumentException on text that is not Base64. */
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getDecoder().decode(text);
    }
}
