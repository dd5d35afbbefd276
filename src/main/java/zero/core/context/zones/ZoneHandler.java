package zero.core.context.zones;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One zone of the global context. An application-wide zone keeps one store; a scoped zone keeps one
 * store per thread (a request, an event, a call, a user's session) while it is active.
 */
public class ZoneHandler {

    private final String name;
    private final Map<String, Object> shared;
    private final ThreadLocal<Map<String, Object>> local = new ThreadLocal<Map<String, Object>>();

    public ZoneHandler(String name, boolean scoped) {
        this.name = name;
        this.shared = scoped ? null : newStore();
    }

    public static Map<String, Object> newStore() {
        return Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    }

    public String getName() {
        return name;
    }

    public boolean isAvailable() {
        return shared != null || local.get() != null;
    }

    /** Opens a new store for this thread, unless one is open. */
    public void activate() {
        if (!isAvailable()) {
            local.set(newStore());
        }
    }

    /** Binds this thread to the given store, such as a session's. */
    public void activate(Map<String, Object> store) {
        local.set(store);
    }

    public void deactivate() {
        local.remove();
    }

    /** The store in force, opened on first write. */
    public Map<String, Object> getStore(boolean create) {
        if (shared != null) {
            return shared;
        }
        if (create) {
            activate();
        }
        return local.get();
    }
}
