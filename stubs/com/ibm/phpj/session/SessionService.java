/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.phpj.xapi.ConfigurationService;
import com.ibm.phpj.xapi.RuntimeContext;

/**
 * The session handlers by name. session_start() and session_write_close() call the handler that
 * session.save_handler names; with no PHP to (de)serialize $_SESSION, the encoded session data is
 * what session_start returns and what session_write_close takes.
 */
public class SessionService {
    private final Map<String, SessionHandler> handlers = new ConcurrentHashMap<String, SessionHandler>();
    private final ConfigurationService config;

    public SessionService(ConfigurationService config) {
        this.config = config;
    }

    public SessionHandler getHandler(String name) {
        return handlers.get(name);
    }

    public void registerHandler(SessionHandler handler) {
        handlers.put(handler.getHandlerName(), handler);
    }

    public SessionConfiguration getSessionConfiguration() {
        return new SessionConfiguration(config);
    }

    private SessionHandler current() {
        return handlers.get(config.getSetting("session.save_handler", "files"));
    }

    /** session_start(): starts the session and returns its data, or false. */
    public void sessionStart(RuntimeContext ctx) {
        SessionHandler handler = current();
        if (handler == null || !handler.startSession()) {
            ctx.setReturnValue(Boolean.FALSE);
            return;
        }
        ctx.setReturnValue(handler.readSession());
    }

    /** session_write_close($data): writes the session data and ends the session. */
    public void sessionWriteClose(RuntimeContext ctx) {
        SessionHandler handler = current();
        if (handler == null) {
            return;
        }
        handler.writeSession(ctx.getStringArgument(0));
        handler.endSession();
    }

    /** session_destroy(). */
    public void sessionDestroy(RuntimeContext ctx) {
        SessionHandler handler = current();
        ctx.setReturnValue(handler != null && handler.destroySession());
    }
}
