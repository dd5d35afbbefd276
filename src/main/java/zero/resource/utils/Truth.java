package zero.resource.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Groovy-style truth: null, false, zero, the empty string and empty collections, maps and arrays
 * are false; everything else is true.
 */
public class Truth {

  public static boolean check(Object value) {
    if (value == null) return false;
    if (value instanceof Boolean) return ((Boolean) value).booleanValue();
    if (value instanceof Number) return ((Number) value).doubleValue() != 0;
    if (value instanceof CharSequence) return ((CharSequence) value).length() > 0;
    if (value instanceof Collection) return !((Collection<?>) value).isEmpty();
    if (value instanceof Map) return !((Map<?, ?>) value).isEmpty();
    if (value.getClass().isArray()) return Array.getLength(value) > 0;
    return true;
  }

  public static boolean ensureNotNull(Object value) {
    return value != null;
  }

  public static void checkNotNull(Object value) {
    if (value == null) throw new NullPointerException();
  }
}
