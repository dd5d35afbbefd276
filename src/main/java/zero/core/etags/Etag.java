package zero.core.etags;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import zero.core.context.GlobalContext;

/** Entity tags: a hash of a resource's text, and the response's ETag header. */
public class Etag {

    /** The hex MD5 hash of the text. */
    public static String computeHashedValue(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the response's ETag header to the quoted tag. */
    public static void setEtagHeader(String etag) {
        GlobalContext.zput("/request/headers/out/ETag", "\"" + etag + "\"");
    }
}
