package zero.core.events;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

    public static void fire(String event, Map<String, Object> data) throws NoSuchMethodException {
        for (HandlerInfo info : handlersFor(event)) {
            invoke(info, event, data);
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
