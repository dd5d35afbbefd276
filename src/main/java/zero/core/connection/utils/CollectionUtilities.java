package zero.core.connection.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.util.FirstElementList;

/** Multi-valued header maps (name to list of values) and their place in the context. */
public class CollectionUtilities {

    /** The headers under a context key (one multi-valued entry per name), or an empty map. */
    public static Map<String, List<Object>> getHeadersFromContext(String key) {
        Map<String, List<Object>> headers = new LinkedHashMap<String, List<Object>>();
        for (String name : GlobalContext.zlist(key, false)) {
            List<Object> values = GlobalContext.zget(key + "/" + name + "#*");
            headers.put(name, new ArrayList<Object>(values));
        }
        return headers;
    }

    public static void addToHeaders(Map<String, List<Object>> headers, String name, Object value) {
        headers.computeIfAbsent(name, k -> new ArrayList<Object>()).add(value);
    }

    /** Puts the headers under a context key: replacing a name's values, or adding to them. */
    public static void mergeIntoContext(String key, Map<String, List<Object>> headers, boolean overwrite) {
        for (Map.Entry<String, List<Object>> header : headers.entrySet()) {
            String path = key + "/" + header.getKey();
            if (overwrite || !GlobalContext.zcontains(path)) {
                GlobalContext.zput(path, new FirstElementList<Object>(header.getValue()));
            } else {
                GlobalContext.zpost(path, header.getValue());
            }
        }
    }
}
