/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.session;

import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.types.XAPIString;

/** A PHP session save handler, called by the session service. */
public interface SessionHandler {

    void initSessionHandler(RuntimeServices runtimeServices);

    /** The name session.save_handler selects it by. */
    String getHandlerName();

    boolean startSession();

    void endSession();

    boolean destroySession();

    boolean setSessionId(String sessionId);

    boolean generateSessionId();

    XAPIString readSession();

    void writeSession(XAPIString sessionData);

    void gcSessions(int gcMaxLifetime);
}
