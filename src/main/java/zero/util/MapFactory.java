package zero.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds an ordered map from alternating keys and values. */
public class MapFactory {

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> create(Object... keysAndValues) {
        Map<K, V> map = new LinkedHashMap<K, V>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }
}
