package zero.core.events;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zero.core.context.GlobalContext;
import zero.core.context.zones.ZoneHandler;
import zero.core.interpreter.Interpreter;

/**
 * Fires events to the handlers that /config/handlers registers for them. Each handler runs on a new
 * instance of its class (or, for a script whose extension /config/interpreters names, through that
 * interpreter), in an /event zone of its own holding _name, the fired data and the entry's values.
 */
public class EventEngine {

    /** The registrations of /config/handlers that take the event. */
    @SuppressWarnings("unchecked")
    public static List<HandlerInfo> handlersFor(String event) {
        List<HandlerInfo> found = new ArrayList<HandlerInfo>();
        List<Map<String, Object>> entries = (List<Map<String, Object>>) GlobalContext.zget("/config/handlers", null);
        if (entries != null) {
            for (Map<String, Object> entry : entries) {
                HandlerInfo info = new HandlerInfo(entry);
                if (info.takes(event)) {
                    found.add(info);
                }
            }
        }
        return found;
    }

    /**
     * Calls the handlers of the event whose path and query, where given, match the request's
     * (/request/path, and /request/queryString, "" when none). The fired data, the named groups that
     * matched and the entry's groups go under /event. Returns whether a handler was called.
     */
    @SuppressWarnings("unchecked")
    public static boolean fire(String event, Map<String, Object> data) throws NoSuchMethodException {
        String path = GlobalContext.zget("/request/path", "");
        String query = GlobalContext.zget("/request/queryString", "");
        boolean handled = false;
        for (HandlerInfo info : handlersFor(event)) {
            Matcher p = info.path == null ? null : Pattern.compile(info.path).matcher(path);
            Matcher q = info.query == null ? null : Pattern.compile(info.query).matcher(query);
            if ((p == null || p.matches()) && (q == null || q.matches())) {
                handled = true;
                Map<String, Object> all = new LinkedHashMap<String, Object>();
                if (data != null) {
                    all.putAll(data);
                }
                all.putAll(pathGroups(info.path, p));
                all.putAll(pathGroups(info.query, q));
                Object groups = fromGroups(info.groups, p, q);
                if (groups instanceof Map) {
                    all.putAll((Map<String, Object>) groups);
                }
                invoke(info, event, all);
            }
        }
        return handled;
    }

    /** The named groups of a handler's path (or query), such as (?<flowId>[^/]+), that matched: they go under /event. */
    private static Map<String, Object> pathGroups(String regex, Matcher matcher) {
        Map<String, Object> groups = new LinkedHashMap<String, Object>();
        Matcher names = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>").matcher(regex == null ? "" : regex);
        while (names.find()) {
            if (matcher.group(names.group(1)) != null) {
                groups.put(names.group(1), matcher.group(names.group(1)));
            }
        }
        return groups;
    }

    /** The entry's groups structure with each group name replaced by its value in path or query. */
    @SuppressWarnings("unchecked")
    private static Object fromGroups(Object spec, Matcher path, Matcher query) {
        if (spec instanceof Map) {
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) spec).entrySet()) {
                values.put(e.getKey(), fromGroups(e.getValue(), path, query));
            }
            return values;
        }
        if (spec instanceof List) {
            List<Object> values = new ArrayList<Object>();
            for (Object o : (List<Object>) spec) {
                values.add(fromGroups(o, path, query));
            }
            return values;
        }
        if (spec instanceof String) {
            String value = group(path, (String) spec);
            return value != null ? value : group(query, (String) spec);
        }
        return spec;
    }

    private static String group(Matcher matcher, String name) {
        try {
            return matcher == null ? null : matcher.group(name);
        } catch (IllegalArgumentException e) {
            return null; // no group of that name
        }
    }

    /**
     * Calls a handler for an event in a new /event zone (the zone in force before is restored after).
     * A handler class without the method gives NoSuchMethodException; what the handler throws is
     * rethrown, unchecked. Returns the handler's /event store.
     */
    public static Map<String, Object> invoke(HandlerInfo info, String event, Map<String, Object> data) throws NoSuchMethodException {
        ZoneHandler zone = GlobalContext.getContext().getZoneRegistry().getZoneHandler("event");
        Map<String, Object> outer = zone.getStore(false);
        Map<String, Object> store = ZoneHandler.newStore();
        zone.activate(store);
        try {
            GlobalContext.zput("/event/_name", event);
            putAll(data);
            putAll(info.values);
            Map<String, Object> interpreters = GlobalContext.zget("/config/interpreters", null);
            String extension = info.handler.substring(info.handler.lastIndexOf('.') + 1);
            if (interpreters != null && interpreters.get(extension) != null) {
                try {
                    ((Interpreter) Class.forName((String) interpreters.get(extension)).getDeclaredConstructor().newInstance()).invoke(info);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create the interpreter of " + info.handler + ": " + e, e);
                }
                return store;
            }
            Object target;
            Method method;
            try {
                Class<?> type = Class.forName(info.handler, true, Thread.currentThread().getContextClassLoader());
                method = type.getMethod(info.methodFor(event));
                target = type.getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException("Cannot create the handler " + info.handler + ": " + e, e);
            }
            try {
                method.invoke(target);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            }
            return store;
        } finally {
            if (outer != null) {
                zone.activate(outer);
            } else {
                zone.deactivate();
            }
        }
    }

    private static void putAll(Map<?, ?> values) {
        if (values != null) {
            for (Map.Entry<?, ?> e : values.entrySet()) {
                GlobalContext.zput("/event/" + e.getKey(), e.getValue());
            }
        }
    }
}
