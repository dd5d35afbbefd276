/*
 * Stores PHP session state in the global context, with one entry per session id under a fixed root
 * path. startSession must run first: it makes sure an id exists, generating one if PHP supplied
 * none, and creates the entry with empty data and the current time. readSession, writeSession and
 * destroySession then address that same entry through key(). writeSession refreshes the time on
 * every write, and gcSessions compares that time against a cutoff to delete stale entries.
 */
package zero.p8.sapi;

import com.ibm.phpj.session.SessionHandlerBaseImpl;
import com.ibm.phpj.xapi.types.XAPIString;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;

/**
 * Keeps PHP sessions in the application zone under /app/phpSessions/&lt;id&gt;, with ids that PHP
 * gives or that this handler generates (unlike the user-zone handler, which uses the zsessionid).
 * Each entry holds the encoded session data and the time it was last written.
 */
public class GlobalContextSessionHandler extends SessionHandlerBaseImpl {
    private static final String NAME = "zeroglobalcontext";
    private static final String SESSIONS_KEY = "/app/phpSessions";

    private static final String CLASS_NAME = GlobalContextSessionHandler.class.getCanonicalName();
    private static final Logger LOGGER = Logger.getLogger(CLASS_NAME, "zero.p8.sapi.messages");

    public GlobalContextSessionHandler() {
        super(NAME);
    }

    public static String getName() {
        return NAME;
    }

    /**
     * The path is the root plus the current id, e.g. /app/phpSessions/ab12, so an id must already
     * be set; startSession ensures that before it is used.
     */
    private String key() {
        return SESSIONS_KEY + "/" + getSessionId();
    }

    @Override
    public boolean startSession() {
        // An id that PHP supplied is kept; a fresh one is generated only when none was given, and
        // before key() is first used below.
        if (getSessionId() == null) {
            generateSessionId();
        }
        LOGGER.logp(Level.FINE, CLASS_NAME, "startSession", "start PHP session " + getSessionId());
        // An existing entry is left as it is, so a restarted session keeps its stored data and
        // time.
        if (!GlobalContext.zcontains(key())) {
            Map<String, Object> session = new LinkedHashMap<String, Object>();
            session.put("data", "");
            session.put("time", System.currentTimeMillis());
            GlobalContext.zput(key(), session);
        }
        return true;
    }

    @Override
    public void endSession() {
        resetSessionHandler();
    }

    @Override
    public boolean destroySession() {
        return GlobalContext.zdelete(key(), true);
    }

    @Override
    public boolean generateSessionId() {
        // A random UUID without its four dashes gives a 32-character hexadecimal id.
        return super.setSessionId(UUID.randomUUID().toString().replace("-", ""));
    }

    @Override
    public XAPIString readSession() {
        String data = (String) GlobalContext.zget(key() + "#data");
        // A missing value reads as an empty string, so a new session decodes as empty.
        return getRuntimeServices().getVariableService().createString(data == null ? "" : data);
    }

    @Override
    public void writeSession(XAPIString sessionData) {
        GlobalContext.zput(key() + "#data", sessionData.getString());
        GlobalContext.zput(key() + "#time", System.currentTimeMillis());
    }

    /** Drops the sessions not written for more than gcMaxLifetime seconds. */
    @Override
    public void gcSessions(int gcMaxLifetime) {
        // Seconds become milliseconds in long arithmetic; e.g. 1440 gives a cutoff 1,440,000 ms
        // before now, and the 1000L keeps a large gcMaxLifetime from overflowing int.
        long oldest = System.currentTimeMillis() - gcMaxLifetime * 1000L;
        for (String key : GlobalContext.zlist(SESSIONS_KEY)) {
            Object time = GlobalContext.zget(key + "#time");
            // Entries whose time is absent or not a Long are kept.
            if (time instanceof Long && (Long) time < oldest) {
                GlobalContext.zdelete(key, true);
            }
        }
    }
}
