package zero.core.context.zones;

import java.util.LinkedHashMap;
import java.util.Map;

/** The zones of a context by name: config, app, tmp, storage, request, event, connection, user. */
public class ZoneRegistry {

    private final Map<String, ZoneHandler> handlers = new LinkedHashMap<String, ZoneHandler>();

    public ZoneRegistry() {
        for (String name : new String[] { "config", "app", "tmp", "storage" }) {
            handlers.put(name, new ZoneHandler(name, false));
        }
        handlers.put("request", new RequestZoneHandler());
        for (String name : new String[] { "event", "connection", "user" }) {
            handlers.put(name, new ZoneHandler(name, true));
        }
    }

    public ZoneHandler getZoneHandler(String name) {
        return handlers.get(name);
    }
}
