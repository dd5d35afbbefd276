package zero.core.events;

import java.util.List;
import java.util.Map;

/** One handler registration of /config/handlers: the handler, the events it takes, its path and values. */
public class HandlerInfo {

    /** The handler's class name (or script path). */
    public String handler;
    /** The method called, or null for on<Event>. */
    public String method;
    /** The regular expression a request path must match, or null for any path. */
    public String path;
    public List<String> events;
    public Map<String, Object> values;

    @SuppressWarnings("unchecked")
    public HandlerInfo(Map<String, Object> entry) {
        this.handler = (String) entry.get("handler");
        this.method = (String) entry.get("method");
        this.path = (String) entry.get("path");
        this.events = (List<String>) entry.get("events");
        this.values = (Map<String, Object>) entry.get("values");
    }

    public boolean takes(String event) {
        return events != null && events.contains(event);
    }

    public String methodFor(String event) {
        return method != null ? method : "on" + Character.toUpperCase(event.charAt(0)) + event.substring(1);
    }
}
