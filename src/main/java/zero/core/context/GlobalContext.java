/*
 * Stores values in zone maps keyed by normalized path strings; the first path segment picks the
 * zone, and a scoped zone's store for this thread is opened only by a write. Reads go through
 * lookup, which finds the exact key or the nearest ancestor holding a Map or List, and then
 * through select, which walks the '#' value path, consuming it by moving the ParsedURI offset.
 * Writes either replace the key or use setInside to change a nested Map, List or type-handled
 * value. Locks are shared across threads in one map, keyed by path, store identity and value.
 */
package zero.core.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import zero.core.context.types.TypeHandler;
import zero.core.context.uri.ParsedURI;
import zero.core.context.zones.ZoneHandler;
import zero.util.FirstElementList;

/**
 * The global context: values under paths such as /request/params/id, in zones (/config, /app, /tmp
 * application-wide; /request, /event, /connection per thread; /user per session). A '#' in a path
 * selects inside the stored value: a map key, a list index, or '*' for all values of a
 * multi-valued entry, whose plain read gives its first value. Other types are navigated by the
 * TypeHandler that /config/context/typeHandlers names for their class.
 */
public class GlobalContext {

    /**
     * The single context behind every static method; its registry supplies the zone handlers.
     */
    private static final Context context = new Context();
    /**
     * Lock name to lock; an entry exists only while some lock call on it has no matching unlock.
     */
    private static final Map<String, CountedLock> locks = new ConcurrentHashMap<String, CountedLock>();
    /**
     * Handler instances cached by handler class name, so later lookups reuse the one already
     * built.
     */
    private static final Map<String, TypeHandler<Object>> typeHandlers = new ConcurrentHashMap<String, TypeHandler<Object>>();

    public static Context getContext() {
        return context;
    }

    // ---------------------------------------------------------------- reads

    @SuppressWarnings("unchecked")
    public static <T> T zget(String path) {
        // Reads pass create=false, so a scoped zone this thread has not opened yields a null store
        // and a null result without opening one.
        ParsedURI uri = new ParsedURI(path);
        Object[] found = lookup(uri.getPath(), false);
        if (found == null) {
            return null;
        }
        // The one-element array tells a stored null apart from an absent path, which lookup
        // reports as null.
        Object value = found[0];
        if (uri.getValuePath() == null) {
            return (T) (value instanceof FirstElementList ? ((FirstElementList<?>) value).first() : value);
        }
        // For '*', a FirstElementList is returned whole; any other value is wrapped in a new one,
        // and a stored null gives an empty list.
        if ("*".equals(uri.getValuePath())) {
            if (value instanceof FirstElementList) {
                return (T) value;
            }
            FirstElementList<Object> all = new FirstElementList<Object>();
            if (value != null) {
                all.add(value);
            }
            return (T) all;
        }
        Object result = select(uri, value);
        return (T) (result == Context.NO_VALUE ? null : result);
    }

    @SuppressWarnings("unchecked")
    public static <T> T zget(String path, Object defaultValue) {
        // The default replaces any null result, so a stored null also reads as the default; for
        // example, with no /request/method, zget("/request/method", "GET") gives "GET".
        Object value = zcontains(path) ? zget(path) : null;
        return (T) (value == null ? defaultValue : value);
    }

    public static boolean zcontains(String path) {
        ParsedURI uri = new ParsedURI(path);
        Object[] found = lookup(uri.getPath(), false);
        if (found == null) {
            return false;
        }
        // Plain and '*' paths count as present once lookup finds them, even when the value is
        // null; a '#' path must also resolve through select.
        return uri.getValuePath() == null || "*".equals(uri.getValuePath()) || select(uri, found[0]) != Context.NO_VALUE;
    }

    public static List<String> zlist(String path) {
        return zlist(path, true);
    }

    /** The names of a path's children, as full paths or as bare names. */
    public static List<String> zlist(String path, boolean includePrefix) {
        String base = normalize(path);
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        // Each key below base contributes only its next segment: with keys /app/a/b and /app/c,
        // base /app gives a and c, and the set drops repeats while keeping store order.
        for (String key : keysUnder(base)) {
            String rest = key.substring(base.length() + 1);
            int slash = rest.indexOf('/');
            names.add(slash < 0 ? rest : rest.substring(0, slash));
        }
        Object[] found = lookup(base, false);
        // A Map stored at the path itself also lists its keys, so children held inside a value
        // appear alongside stored paths.
        if (found != null && found[0] instanceof Map) {
            for (Object key : ((Map<?, ?>) found[0]).keySet()) {
                names.add(String.valueOf(key));
            }
        }
        return prefixed(base, names, includePrefix);
    }

    /** All paths below a path, as full paths or relative to it. */
    public static List<String> zlistAll(String path, boolean includePrefix) {
        String base = normalize(path);
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        // Only stored keys count here, as whole relative paths (/app/a/b under /app gives a/b);
        // contents of stored maps are not walked.
        for (String key : keysUnder(base)) {
            names.add(key.substring(base.length() + 1));
        }
        return prefixed(base, names, includePrefix);
    }

    public static String zdump(String path) {
        String base = normalize(path);
        StringBuilder sb = new StringBuilder();
        if (zcontains(path)) {
            sb.append(path).append(" = ").append(String.valueOf((Object) zget(path))).append('\n');
        }
        // Stored keys below a '#' path are not listed; when the store is null, keysUnder is empty,
        // so store.get is never reached.
        if (path.indexOf('#') < 0) {
            Map<String, Object> store = store(base, false);
            for (String key : keysUnder(base)) {
                sb.append(key).append(" = ").append(store.get(key)).append('\n');
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- writes

    public static boolean zput(String path, Object value) {
        ParsedURI uri = new ParsedURI(path);
        String base = normalize(uri.getPath());
        String selector = uri.getValuePath();
        // The '#lock' and '#unlock' selectors do not store anything; the value names the lock
        // taken on that path.
        if ("lock".equals(selector) || "unlock".equals(selector)) {
            lock(base, value, "lock".equals(selector));
            return true;
        }
        Map<String, Object> store = store(base, true);
        if (store == null) {
            return false;
        }
        if (selector == null) {
            store.put(base, value);
            return true;
        }
        // The container may sit inside an ancestor's map; when nothing is found, or null is
        // stored, a new map is stored at base, so zput("/app/u#name", "x") on an empty path stores
        // {name=x}.
        Object[] found = lookup(base, false);
        Object container = found == null ? null : found[0];
        if (container == null) {
            container = new LinkedHashMap<String, Object>();
            store.put(base, container);
        }
        return setInside(uri, container, value, false);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void zpost(String path, Object value) {
        ParsedURI uri = new ParsedURI(path);
        String base = normalize(uri.getPath());
        String selector = uri.getValuePath();
        if ("lock".equals(selector) || "unlock".equals(selector)) {
            lock(base, value, "lock".equals(selector));
            return;
        }
        // '#invalidate' removes the key at the path and every key below it, and leaves other keys
        // untouched.
        if ("invalidate".equals(selector)) {
            Map<String, Object> store = store(base, false);
            if (store != null) {
                store.keySet().removeIf(k -> k.equals(base) || k.startsWith(base + "/"));
            }
            return;
        }
        Map<String, Object> store = store(base, true);
        if (store == null) {
            return;
        }
        Object[] found = lookup(base, false);
        // With a selector, setInside runs in post mode, which appends to a list rather than
        // replacing.
        if (selector != null) {
            Object container = found == null ? null : found[0];
            if (container == null) {
                container = new LinkedHashMap<String, Object>();
                store.put(base, container);
            }
            setInside(uri, container, value, true);
            return;
        }
        // With no selector, the new value is appended: a plain List is copied into a fresh
        // ArrayList rather than changed in place, and anything else becomes a FirstElementList.
        // For example, /app/x holding "a" after zpost("/app/x", "b") holds [a, b]; zget gives "a"
        // and zget("/app/x#*") gives both.
        Object existing = found == null ? null : found[0];
        List list;
        if (existing instanceof List && !(existing instanceof FirstElementList)) {
            list = new ArrayList((List) existing);
        } else {
            list = new FirstElementList();
            if (existing instanceof FirstElementList) {
                list.addAll((List) existing);
            } else if (found != null) {
                list.add(existing);
            }
        }
        // A Collection value is added element by element, not as one element.
        if (value instanceof Collection) {
            list.addAll((Collection) value);
        } else {
            list.add(value);
        }
        store.put(base, list);
    }

    public static void zdelete(String path) {
        zdelete(path, true);
    }

    /** Deletes the value at a path, and with recursive the values below it. */
    @SuppressWarnings("rawtypes")
    public static boolean zdelete(String path, boolean recursive) {
        ParsedURI uri = new ParsedURI(path);
        String base = normalize(uri.getPath());
        Map<String, Object> store = store(base, false);
        if (store == null) {
            return false;
        }
        if (uri.getValuePath() != null) {
            Object[] found = lookup(base, false);
            Object value = found == null ? null : found[0];
            String valuePath = uri.getValuePath();
            int slash = valuePath.lastIndexOf('/');
            // The value path is split at its last slash: "/app/m#a/b" gives the parent "/app/m#a"
            // and the key "b" to remove from it.
            ParsedURI parent = new ParsedURI(base + (slash < 0 ? "" : "#" + valuePath.substring(0, slash)));
            Object container = slash < 0 ? value : select(parent, value);
            String last = valuePath.substring(slash + 1);
            if (container instanceof Map) {
                // Map.remove returns the old value, so removing a key mapped to null reports
                // false.
                return ((Map) container).remove(last) != null;
            }
            if (container instanceof List) {
                // The last segment is a list index; a non-numeric one throws
                // NumberFormatException, and one out of range throws IndexOutOfBoundsException.
                return ((List) container).remove(Integer.parseInt(last)) != null;
            }
            if (container != null && container != Context.NO_VALUE && typeHandler(container) != null) {
                // The offset points past the parent part, so the handler sees only the last
                // segment.
                uri.setValuePathOffset(slash + 1);
                return typeHandler(container).delete(uri, container) != Context.NO_VALUE;
            }
            return false;
        }
        // A path with no key of its own that resolves inside an ancestor's map or list is retried
        // as a '#' delete on its parent; for example, /app/m holding {a=1} turns
        // zdelete("/app/m/a") into zdelete("/app/m#a").
        if (!store.containsKey(base) && lookup(base, false) != null) {
            int slash = base.lastIndexOf('/');
            return zdelete(base.substring(0, slash) + "#" + base.substring(slash + 1), recursive);
        }
        boolean removed = store.containsKey(base);
        store.remove(base);
        if (recursive) {
            // removeIf iterates the key set of a synchronized map, which must be done while
            // holding the map's own lock.
            synchronized (store) {
                removed |= store.keySet().removeIf(k -> k.startsWith(base + "/"));
            }
        }
        return removed;
    }

    // ---------------------------------------------------------------- internals

    private static String normalize(String path) {
        // For example, " app/x/ " becomes "/app/x"; repeated inner slashes are kept.
        String p = path.trim();
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private static ZoneHandler zone(String base) {
        // The zone is the first segment ("/request/params/id" gives "request"); an unknown zone
        // throws, so every public call on such a path fails.
        int slash = base.indexOf('/', 1);
        String name = slash < 0 ? base.substring(1) : base.substring(1, slash);
        ZoneHandler handler = context.getZoneRegistry().getZoneHandler(name);
        if (handler == null) {
            throw new IllegalArgumentException("No zone for the path " + base);
        }
        return handler;
    }

    private static Map<String, Object> store(String base, boolean create) {
        return zone(base).getStore(create);
    }

    /** The value at a path, or inside the map or list stored at an ancestor; null when absent. */
    private static Object[] lookup(String path, boolean create) {
        String base = normalize(path);
        Map<String, Object> store = store(base, create);
        if (store == null) {
            return null;
        }
        if (store.containsKey(base)) {
            return new Object[] { store.get(base) };
        }
        // Ancestors are tried from nearest to farthest, stopping before the root: /app/a/b/c tries
        // /app/a/b, then /app/a, then /app. The first one stored decides the result, and a stored
        // value that is neither a Map nor a List hides every path below it.
        for (int slash = base.lastIndexOf('/'); slash > 0; slash = base.lastIndexOf('/', slash - 1)) {
            String ancestor = base.substring(0, slash);
            if (store.containsKey(ancestor)) {
                Object value = store.get(ancestor);
                if (!(value instanceof Map) && !(value instanceof List)) {
                    return null;
                }
                // The remaining segments become a value path; /app/a holding a map turns
                // /app/a/b/c into "/app/a#b/c".
                ParsedURI inside = new ParsedURI(ancestor + "#" + base.substring(slash + 1));
                Object result = select(inside, value);
                return result == Context.NO_VALUE ? null : new Object[] { result };
            }
        }
        return null;
    }

    private static Object select(ParsedURI uri, Object value) {
        String valuePath = uri.getValuePath();
        Object current = value;
        while (uri.hasRemainingValuePath()) {
            // A FirstElementList is entered through its first element unless the next segment
            // starts with a digit, in which case it is indexed as a list. For [{k=1}, {k=2}], "#k"
            // gives 1 and "#1/k" gives 2.
            if (current instanceof FirstElementList && !(isIndex(valuePath, uri.getValuePathOffset()))) {
                current = ((FirstElementList<?>) current).first();
            }
            if (current instanceof Map || current instanceof List) {
                int start = uri.getValuePathOffset();
                int slash = valuePath.indexOf('/', start);
                String key = slash < 0 ? valuePath.substring(start) : valuePath.substring(start, slash);
                // The offset moves past the segment and its slash before the step, so a type
                // handler met later sees only what remains.
                uri.setValuePathOffset(slash < 0 ? valuePath.length() : slash + 1);
                if (current instanceof Map) {
                    Map<?, ?> map = (Map<?, ?>) current;
                    // containsKey lets a key mapped to null resolve to null rather than NO_VALUE;
                    // keys are matched as Strings.
                    if (!map.containsKey(key)) {
                        return Context.NO_VALUE;
                    }
                    current = map.get(key);
                } else {
                    List<?> list = (List<?>) current;
                    int index;
                    try {
                        index = Integer.parseInt(key);
                    } catch (NumberFormatException e) {
                        return Context.NO_VALUE;
                    }
                    if (index < 0 || index >= list.size()) {
                        return Context.NO_VALUE;
                    }
                    current = list.get(index);
                }
            } else if (current != null && typeHandler(current) != null) {
                return typeHandler(current).get(uri, current);
            } else {
                return Context.NO_VALUE;
            }
        }
        return current;
    }

    /**
     * Only the first character is tested, so a segment such as "1x" still counts as an index.
     */
    private static boolean isIndex(String valuePath, int offset) {
        return offset < valuePath.length() && Character.isDigit(valuePath.charAt(offset));
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static boolean setInside(ParsedURI uri, Object container, Object value, boolean post) {
        String valuePath = uri.getValuePath();
        int slash = valuePath.lastIndexOf('/');
        Object target = container;
        if (slash >= 0) {
            // For "a/b/c", the parent "a/b" is selected first and "c" is the segment written.
            ParsedURI parent = new ParsedURI(uri.getPath() + "#" + valuePath.substring(0, slash));
            target = select(parent, container);
        }
        String last = valuePath.substring(slash + 1);
        if (target instanceof Map) {
            Map map = (Map) target;
            // In post mode, an existing List under the key gets the value appended in place;
            // otherwise the key is replaced.
            if (post && map.get(last) instanceof List) {
                ((List) map.get(last)).add(value);
            } else {
                map.put(last, value);
            }
            return true;
        }
        if (target instanceof List) {
            List list = (List) target;
            int index = Integer.parseInt(last);
            // For [x, y], put at "#1" replaces y and put at "#2" appends, while post at "#0"
            // inserts at the front; an index past the size throws.
            if (post || index == list.size()) {
                list.add(index, value);
            } else {
                list.set(index, value);
            }
            return true;
        }
        if (target != null && target != Context.NO_VALUE && typeHandler(target) != null) {
            uri.setValuePathOffset(slash + 1);
            Object result = post ? typeHandler(target).post(uri, value, target) : typeHandler(target).put(uri, value, target);
            return result != Context.NO_VALUE;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static TypeHandler<Object> typeHandler(Object value) {
        // The configuration is read on each call, so changes to it apply to the next lookup.
        Object configured = zgetConfigTypeHandlers();
        if (!(configured instanceof Map)) {
            return null;
        }
        // Entries map a value class name to a handler class name and are tried in map order; the
        // first class the value is an instance of wins, and an unloadable class reached before a
        // match throws.
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) configured).entrySet()) {
            try {
                Class<?> type = Class.forName(entry.getKey());
                if (type.isInstance(value)) {
                    String handlerName = String.valueOf(entry.getValue());
                    TypeHandler<Object> handler = typeHandlers.get(handlerName);
                    if (handler == null) {
                        handler = (TypeHandler<Object>) Class.forName(handlerName).getDeclaredConstructor().newInstance();
                        typeHandlers.put(handlerName, handler);
                    }
                    return handler;
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load the type handler " + entry.getValue(), e);
            }
        }
        return null;
    }

    private static Object zgetConfigTypeHandlers() {
        // Only the exact key /config/context/typeHandlers is read; a map nested under
        // /config/context is not consulted.
        Map<String, Object> config = context.getZoneRegistry().getZoneHandler("config").getStore(true);
        return config.get("/config/context/typeHandlers");
    }

    private static List<String> keysUnder(String base) {
        Map<String, Object> store = store(base, false);
        List<String> keys = new ArrayList<String>();
        if (store == null) {
            return keys;
        }
        // The trailing slash keeps /app/ab from counting as a key below /app/a.
        String prefix = base.equals("/") ? "/" : base + "/";
        synchronized (store) {
            for (String key : store.keySet()) {
                if (key.startsWith(prefix)) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    private static List<String> prefixed(String base, Collection<String> names, boolean includePrefix) {
        List<String> result = new ArrayList<String>();
        for (String name : names) {
            result.add(includePrefix ? base + "/" + name : name);
        }
        return result;
    }

    /** A lock is dropped from the map when no thread holds it or waits for it. */
    private static void lock(String base, Object value, boolean lock) {
        Map<String, Object> store = store(base, true);
        // Including the store's identity gives each thread's scoped store its own locks for the
        // same path and value.
        String name = base + "#" + System.identityHashCode(store) + "#" + value;
        if (lock) {
            // The count rises inside compute, before lock() is called outside it, so an unlock
            // cannot drop the entry while another thread waits for it.
            locks.compute(name, (k, l) -> {
                l = l == null ? new CountedLock() : l;
                l.users++;
                return l;
            }).lock();
        } else {
            CountedLock l = locks.get(name);
            // An unlock from a thread that does not hold the lock does nothing; a lock taken twice
            // needs two unlocks before its entry is dropped.
            if (l != null && l.isHeldByCurrentThread()) {
                l.unlock();
                locks.computeIfPresent(name, (k, held) -> --held.users == 0 ? null : held);
            }
        }
    }

    /** Counts the lock calls that no unlock has matched yet, those still waiting included. */
    @SuppressWarnings("serial")
    private static class CountedLock extends ReentrantLock {
        /**
         * Changed only inside locks.compute and computeIfPresent.
         */
        int users;
    }
}
