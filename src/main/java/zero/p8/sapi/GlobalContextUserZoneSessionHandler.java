/*
 * Keeps PHP session data in the user zone of the global context in place of PHP's own session
 * storage. startSession locks /user and creates /user/phpSession if it is absent, then unlocks and
 * adopts the existing zsessionid as the PHP session id. For a new session it also copies PHP's
 * cookie settings onto the outbound zsessionid cookie. readSession and writeSession move the
 * serialized data through the #data entry of that key, with writes made under the same lock.
 * Requests to set or generate ids are declined, and destroySession posts an invalidate to the user
 * zone.
 */
package zero.p8.sapi;

import com.ibm.phpj.session.SessionConfiguration;
import com.ibm.phpj.session.SessionHandlerBaseImpl;
import com.ibm.phpj.session.SessionService;
import com.ibm.phpj.xapi.VariableService;
import com.ibm.phpj.xapi.types.XAPIString;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;

public class GlobalContextUserZoneSessionHandler extends SessionHandlerBaseImpl {
    private static final String NAME = "zerouserzone";
	private static final String SESSION_PHP_RELATIVE_KEY = "/phpSession";
	private static final String SESSION_PHP_KEY = "/user/phpSession";
	private static final String SESSION_ID_KEY = "/user/zsessionid";
    private static final String ZERO_COOKIE_NAME = "zsessionid";

    private static final String CLASS_NAME = PHPInterpreter.class.getCanonicalName();
	private static final Logger LOGGER = Logger.getLogger(CLASS_NAME,"zero.p8.sapi.messages");

    /**
     * Registers under the handler name zerouserzone, the same value that getName returns.
     */
    public GlobalContextUserZoneSessionHandler() {
        super(NAME);
    }

    public static String getName() {
        return NAME;
    }

    @Override
    public boolean startSession() {
    	LOGGER.logp(Level.FINE, CLASS_NAME, "startSession", "start PHP session");

    	// Lock the User Section of GC so no concurrent writes could happen
		GlobalContext.zpost("/user#lock", "/");
		// An existing PHP session only needs its session id registered
		if(GlobalContext.zcontains(SESSION_PHP_KEY)) {
			// The id is read before unlocking on this path, so it belongs to the same user zone in
			// which the session key was just found.
			String sessionId = (String)GlobalContext.zget(SESSION_ID_KEY); 
			 // now ok to unlock
			GlobalContext.zpost("/user#unlock", "/");
			// The assert fires only when assertions are enabled. Otherwise the null check below
			// returns false.
			assert sessionId != null;
			if (sessionId == null) {
				LOGGER.logp(Level.FINE, CLASS_NAME, "startSession", "could not zsessionid value");
				return false;
			}
			// The superclass setter is called directly because this class's own setSessionId
			// override refuses every id.
			super.setSessionId(sessionId);
			LOGGER.logp(Level.FINE, CLASS_NAME, "startSession", "start session for an existing session");
			return true;
		}  else {
			// Create the path for putting PHP session information
			Map<String,String> sessionInformation = new HashMap<String,String>();
			// A false result means the key could not be created. The unlock is still posted before
			// returning, so that each lock is paired with an unlock.
			if (!GlobalContext.zput(SESSION_PHP_KEY,sessionInformation)) {
				GlobalContext.zpost("/user#unlock", "/");
				LOGGER.logp(Level.FINE, CLASS_NAME, "startSession", "Unable to add session information key to GC");
				return false;
			}
			// now ok to unlock
			GlobalContext.zpost("/user#unlock", "/");

			// Unlike the path for an existing session, this id is read after the lock has been
			// released.
			String sessionId = (String)GlobalContext.zget(SESSION_ID_KEY); 
			assert sessionId != null;
			if (sessionId == null) {
				LOGGER.logp(Level.FINE, CLASS_NAME, "startSession", "could not get zsessionid value");
				return false;
			}
			super.setSessionId(sessionId);
			// Only new sessions adjust the cookie. An existing session leaves its cookie as it
			// was.
			setCookieParameters();
			LOGGER.logp(Level.FINE, CLASS_NAME, "startSession", "start session for a new session");
			return true;
		}
    }

    /**
     * Copies the path, secure flag, domain, HttpOnly flag and lifetime from the PHP session
     * configuration onto the outbound zsessionid cookie, when one is queued for this response.
     */
    private void setCookieParameters() {
        Cookie cookie = getOutboundSessionCookie();
        if (cookie != null) {
        	
        	 SessionService sessionService = super.getRuntimeServices().getSessionService();
             SessionConfiguration configuration = sessionService.getSessionConfiguration();
        	
			String cookiePath = configuration.getCookiePath();
			boolean secure = configuration.getCookieSecure();
			String domain = configuration.getCookieDomain();
			boolean httpOnly = configuration.getCookieHttpOnly();
			int maxAge = configuration.getCookieLifeTime();
			// A PHP cookie lifetime of 0 means the cookie lasts until the browser closes. It is
			// passed on as -1 rather than 0, while a value such as 3600 is passed unchanged.
			if (0 == maxAge) {
				maxAge = -1;
			}
        	cookie.setPath(cookiePath);
        	cookie.setSecure(secure);
        	cookie.setDomain(domain);
        	cookie.setHttpOnly(httpOnly);
        	cookie.setMaxAge(maxAge);
        } else {
        	LOGGER.logp(Level.FINE, CLASS_NAME, "setCookieParameters", "unable to find a cookie for the session");
        }
    }

    /**
     * Returns the first cookie named zsessionid in the list at /request/cookies/out. It returns
     * null when the list or such a cookie is absent.
     */
    private Cookie getOutboundSessionCookie() {
        // Look at the request object in GC to find the zsessionid cookie
        List<Cookie> cookieList = (List<Cookie>)GlobalContext.zget("/request/cookies/out");
        if (cookieList != null) {
        	for (int i=0; i<cookieList.size(); i++) {
        		Cookie cookie = cookieList.get(i);
        		if(cookie.getName().equals(ZERO_COOKIE_NAME)) {
        			LOGGER.logp(Level.FINE, CLASS_NAME, "getOutboundSessionCookie", "found a cookie " + cookie.getName());
        			return cookie;
        		}
        	}

        }
        return null;
       }    

    @Override
    public void endSession() {
    	LOGGER.logp(Level.FINE, CLASS_NAME, "endSession", "Ending session");
        //Reset the session handler for the next session
        super.resetSessionHandler();
    }

    @Override
    public boolean destroySession() {
    	LOGGER.logp(Level.FINE, CLASS_NAME, "destroySession", "Destroy session");
       	// Invalidate the session 
    	GlobalContext.zpost("/user#invalidate", true);
    	return true;
    }

    @Override
    public boolean setSessionId(String sessionId) {
    	LOGGER.logp(Level.FINE, CLASS_NAME, "setSessionId", "Ignoring request to set session id");
    	return false;
    }

    @Override
    public boolean generateSessionId() {
    	LOGGER.logp(Level.FINE, CLASS_NAME, "generateSessionId", "Ignoring request to generate session id");
    	return true;
    }

    @Override
    public XAPIString readSession() {
    	LOGGER.logp(Level.FINE, CLASS_NAME, "readSession", "Reading session data");

    	VariableService variableService = super.getRuntimeServices().getVariableService();
    	// An absent session key yields an empty string, the same result as an existing key with no
    	// data written yet.
    	if (!GlobalContext.zcontains(SESSION_PHP_KEY)) {
        	LOGGER.logp(Level.FINE, CLASS_NAME, "readSession", "Strangely there is no PHP session info");
    		return variableService.createString("");
    	}
    	// The data lives under the #data entry of the session key, the address that writeSession
    	// uses.
    	String sessionData = (String)GlobalContext.zget(SESSION_PHP_KEY+"#data");
    	if (sessionData == null) 
    		sessionData = new String();
    	LOGGER.logp(Level.FINEST, CLASS_NAME, "readSession", "...Read session data");
    	return variableService.createString(sessionData);
    }

    @Override
    public void writeSession(XAPIString sessionData) {
    	LOGGER.logp(Level.FINEST, CLASS_NAME, "writeSession", "Writing session data");
    	
    	// Lock the User Section of GC so no concurrent writes could happen
		GlobalContext.zpost("/user#lock", "/");

		// Checked only after the lock has been taken. Every return path below posts the matching
		// unlock.
		if (!GlobalContext.zcontains(SESSION_PHP_KEY)) {
        	LOGGER.logp(Level.FINE, CLASS_NAME, "writeSession", "Strangely there is no PHP session info");
    		// remember to unlock
    		GlobalContext.zpost("/user#unlock", "/");
    		return;
    	}
    	
    	// Stored as a Java String, which readSession casts back when reading.
    	GlobalContext.zput(SESSION_PHP_KEY+"#data",sessionData.getString());
    	// Unlock the User Section of GC
		GlobalContext.zpost("/user#unlock", "/");

    	LOGGER.logp(Level.FINEST, CLASS_NAME, "writeSession", "Wrote session data");
    }

    @Override
    public void gcSessions(int gcMaxLifetime) {
        // No cleanup is done here
    }
 }
