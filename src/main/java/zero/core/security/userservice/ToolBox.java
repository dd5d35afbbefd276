/*
 * Computes a message digest of a string and renders digest bytes as lowercase hex, so the two
 * together give a text fingerprint.
 */
package zero.core.security.userservice;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest helpers.
 */
public class ToolBox {

    public static final String DEFAULT_ALGORITHM = "SHA-256";

    /** The digest of the text's UTF-8 bytes, by the named algorithm or, for null, SHA-256. */
    public static byte[] getDigest(String algorithm, String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm == null ? DEFAULT_ALGORITHM : algorithm);
        // Encoding as UTF-8 keeps the digest the same whatever the platform's default charset is.
        return digest.digest(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String convertDigestToHexString(byte[] digest) {
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Each byte gives two digits, high nibble first; masking with 0xf drops sign
            // extension, so byte -1 gives "ff".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
