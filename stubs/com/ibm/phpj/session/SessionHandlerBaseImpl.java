/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.session;

import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.types.XAPIString;

public abstract class SessionHandlerBaseImpl implements SessionHandler {
    private final String handlerName;
    private RuntimeServices runtimeServices;
    private String sessionId;

    public SessionHandlerBaseImpl(String name) {
        this.handlerName = name;
    }

    public void initSessionHandler(RuntimeServices runtimeServices) {
        this.runtimeServices = runtimeServices;
    }

    public String getHandlerName() {
        return handlerName;
    }

    public RuntimeServices getRuntimeServices() {
        return runtimeServices;
    }

    public boolean setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return true;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void resetSessionHandler() {
        sessionId = null;
    }

    public abstract boolean startSession();

    public abstract void endSession();

    public abstract boolean destroySession();

    public abstract boolean generateSessionId();

    public abstract XAPIString readSession();

    public abstract void writeSession(XAPIString sessionData);

    public abstract void gcSessions(int gcMaxLifetime);
}
