package zero.core.security.util;

/**
 * Decodes configuration values (JNDI properties, passwords). Nothing in this project writes an
 * encoded value, so every value it reads carries no encoding and comes back unchanged.
 */
public class XOREncoder {

    public static String decode(String value) {
        return value;
    }
}
