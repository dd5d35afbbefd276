/*
 * Supplies PHP superglobal values to a PHP runtime from the request data held in GlobalContext.
 * The constructor registers this object as the value callback for every name in PHPSuperGlobals,
 * and resolveValue builds the matching value when asked. $_SERVER is assembled from request path,
 * headers and remote and server metadata. HTTP_RAW_POST_DATA is read from the request input stream
 * under a size cap and cached in GlobalContext, so that copy can seed another runtime. The public
 * getters turn cookies, query string and form parameters into key/value pairs, running values
 * through addslashes when magic quotes are on; that flag is looked up once per instance and
 * reused.
 */
package zero.p8.sapi;

import com.ibm.phpj.reflection.XAPIPassSemantics;
import com.ibm.phpj.sapi.RuntimeManager;
import com.ibm.phpj.xapi.InvocationService;
import com.ibm.phpj.xapi.RuntimeContext;
import com.ibm.phpj.xapi.ScriptVariables;
import com.ibm.phpj.xapi.VariableScope;
import com.ibm.phpj.xapi.VariableService;
import com.ibm.phpj.xapi.types.XAPIString;
import com.ibm.phpj.xapi.types.XAPIValueCallback;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;
import zero.core.events.HandlerInfo;
import zero.core.logging.LogHelper;
import zero.util.FirstElementList;

/**
 * PHP SuperGlobals Callback Implementation.
 */
public class SuperGlobals implements XAPIValueCallback
{
    private static final String CLASS_NAME = SuperGlobals.class.getCanonicalName();
    /**
     * Log calls that pass message keys such as ZERO_RAW_POST_DATA_LIMIT_EXCEEDED have them
     * resolved through this logger's resource bundle.
     */
    private static final Logger	logger	= Logger.getLogger(CLASS_NAME, "zero.p8.sapi.messages");

    /**
     * Largest raw POST body accepted, in bytes. The read buffer is one byte larger so that a
     * longer body can be detected.
     */
    private static final int MAX_RAW_POST_DATA_LEN = 8192;
	/**
	 * GlobalContext prefix under which resolveValue caches a resolved superglobal; copy reads the
	 * raw post data back from the same path.
	 */
	private static final String  SUPER_GLOBAL_URL = "/request/phpsuperglobal/";
	private static final String  SERVER_SOFTWARE_NAME = "ProjectZero";
	private static final String  RAW_POST_DATA_VARIABLE_NAME = "HTTP_RAW_POST_DATA";
	
    /**
     * Supplies the handler path reported as SCRIPT_FILENAME.
     */
    private HandlerInfo       handlerInfo;

    /**
     * Each constant's name is registered as a superglobal in the constructor and parsed back with
     * valueOf in resolveValue, so the names must match the PHP variable names exactly.
     */
    private enum PHPSuperGlobals {
        _SERVER,
        _ENV,
        HTTP_RAW_POST_DATA,
        //TODO: Not Implemented (support for file uploads)
        _FILES,
    }
    
    /*
     * Constant values enum for _SERVER
     */
    public enum ServerKeys {
        /**
         * Each constant's name() becomes a $_SERVER key verbatim, including the lower-case argv.
         */
        PHP_SELF,
        argv,
        SERVER_ADDR,
        SERVER_NAME,
        SERVER_SOFTWARE,
        SERVER_PROTOCOL,
        REQUEST_METHOD,
        REQUEST_TIME,
        QUERY_STRING,
        DOCUMENT_ROOT,
        HTTP_ACCEPT,
        HTTP_ACCEPT_CHARSET,
        HTTP_ACCEPT_ENCODING,
        HTTP_ACCEPT_LANGUAGE,
        HTTP_CONNECTION,
        HTTP_HOST,
        HTTP_REFERER,
        HTTP_USER_AGENT,
        HTTP_CONTENT_TYPE,
        HTTP_SOAPACTION,
        HTTPS,
        REMOTE_ADDR,
        REMOTE_HOST,
        REMOTE_PORT,
        SCRIPT_FILENAME,
        SERVER_PORT,
        SCRIPT_NAME,
        REQUEST_URI,
    }
    /*
     * VariableService instance
     */
    private VariableService variableSvc = null; 
    
    /*
     * PHP InvocationService
     */
    private InvocationService invocationSvc = null;
    
    /*
     * Magic Quotes
     */
    private boolean bMagicQuotes = false;
    /**
     * Set once the magic-quotes lookup has been attempted, even when it could not produce a
     * result; bMagicQuotes then stays false for the life of this instance.
     */
    private boolean setMagicQuotes = false;
    
    /**
     * Seconds since the epoch, taken when this object is built and reported as REQUEST_TIME.
     */
    private long requestTime;
    
    public SuperGlobals(RuntimeManager rm, HandlerInfo handlerInfo) {
        this.handlerInfo = handlerInfo;
        requestTime = System.currentTimeMillis() / 1000;
        variableSvc = rm.getRuntimeServices().getVariableService();
        invocationSvc = rm.getRuntimeServices().getInvocationService();
		
        ScriptVariables superGlobalVariables =
            variableSvc.getVariables(VariableScope.SuperGlobal);
		for (PHPSuperGlobals sg : PHPSuperGlobals.values()) {
			// Registers this object, rather than a fixed value, for each superglobal name, so the
			// variable service can call resolveValue for that name.
			superGlobalVariables.set(sg.name(), this, false, 0);
		}
    }
    
    /**
     * Calls the PHP function get_magic_quotes_gpc with no arguments. Only an Integer result turns
     * escaping on, and only when it is above zero; a null service or any other result type leaves
     * bMagicQuotes unchanged.
     */
    void SetMagicQuotes()
    {
        // Ensure the Magic Quotes values are up-to-date
        Object [] arguments = { }; 
        setMagicQuotes = true;
        if (invocationSvc != null) {
            RuntimeContext cxt = invocationSvc.createRuntimeContext(arguments, null);
            invocationSvc.invokeFunction("get_magic_quotes_gpc", cxt);
            Object result = cxt.getReturnValue();
            if (result != null && result instanceof Integer) {
                bMagicQuotes = ((Integer)result > 0);
            }
        }
    }

    /**
     * Returns val unchanged when magic quotes are off. Otherwise it passes val as a PHP string by
     * value to addslashes and returns that result's text. For example, a value of O'Neil becomes
     * O\'Neil.
     */
    String handleStringEscape(String val)
    {
        // Get Magic_Quotes
        if (!setMagicQuotes) SetMagicQuotes();

        // Escape the String if Magic Quotes is true
        if (bMagicQuotes)
        {
            int argcnt = 1;
            Object [] arguments = new Object[argcnt]; 
            arguments[0] = variableSvc.createString(val);

            XAPIPassSemantics [] passBy = new XAPIPassSemantics[argcnt];
            for (int p=0; p < argcnt; p++) {
                passBy[p] = XAPIPassSemantics.ByValue;
            }

            RuntimeContext cxt = invocationSvc.createRuntimeContext(arguments, passBy);
            invocationSvc.invokeFunction("addslashes", cxt);
            XAPIString addslashes = (XAPIString)cxt.getReturnValue();
            return addslashes.getString();
        }

        // Nothing to do just return the value
        return val;
    }
    
    /**
     * Rewrites each non-null cookie's value in place inside the given map, so the caller's Cookie
     * objects carry the escaped text afterwards. When magic quotes are off nothing is touched.
     */
    void handleListEscape(Map<String, List<Cookie>> list)
    {
        // Get Magic_Quotes
        if (!setMagicQuotes) SetMagicQuotes();

        // Escape all values if Magic Quotes is true
        if (bMagicQuotes)
        {
            // Process all of the keys
            Set<String> keys = list.keySet();
            Iterator<String> keyiter = keys.iterator(); 
            while (keyiter.hasNext()) {
                Object key = keyiter.next();
                List<Cookie> values = list.get(key);

                // Escape each cookie value in place
                Iterator<Cookie> niter = values.iterator();
                while (niter.hasNext()) {
                    Cookie newval = niter.next();
                    // Skip null entries
                    if(newval != null) {
                        newval.setValue(handleStringEscape(newval.getValue()));
                    }
                }
            }
        }
    }
    
    /*
     * Gets HTTP POST Raw Data from the Request's Inputstream
     */
    private static byte[] getHttpRawPostData() 
    {
        // The buffer holds 8193 bytes, which is one more than the limit.
        byte[] rawBytes = new byte[MAX_RAW_POST_DATA_LEN + 1]; 
        Arrays.fill(rawBytes, (byte) 0);
        int postDataLen = 0;
		InputStream requestIs = (InputStream) GlobalContext.zget("/request/input");
        logger.logp(Level.FINE, CLASS_NAME, "getHttpRawPostData", "Setting up $HTTP_RAW_POST_DATA");
        // No input stream yields null, the same result as an oversized or unreadable body.
        if (null == requestIs) {
            return null;
        }
        try {
            int readLen;
            // The loop reads until end of stream or until 8193 bytes are held. A 5000-byte body
            // ends with postDataLen 5000 after read returns -1. A 9000-byte body stops at 8193
            // bytes and is rejected below.
            while (postDataLen <= MAX_RAW_POST_DATA_LEN) {
                readLen = 0;
                // At most one byte more than MAX_RAW_POST_DATA_LEN is read, enough to tell an
                // oversized body. Anything beyond that stays unread in the stream.
                readLen = requestIs.read(rawBytes, postDataLen, MAX_RAW_POST_DATA_LEN + 1 - postDataLen);
                if (readLen < 0) {
                    break;
                }
                postDataLen += readLen;
            }

        } catch (Exception ex) {  
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
                    "getHttpRawPostData", "ZERO_RAW_POST_DATA_READ_FAILED",
                    ex);
            return null;
        }

        // Reaching 8193 bytes means the body is larger than the limit, so nothing is returned and
        // the rest is never read.
        if (postDataLen > MAX_RAW_POST_DATA_LEN) {
             logger.logp(Level.SEVERE, CLASS_NAME, 
                    "getHttpRawPostData", "ZERO_RAW_POST_DATA_LIMIT_EXCEEDED",
                    MAX_RAW_POST_DATA_LEN);
            return null;
        }

        logger.logp(Level.FINE, CLASS_NAME, 
                "getHttpRawPostData", "Returning bytes " + postDataLen);
        // We need to return 'right' number of bytes. 
        byte[] retBytes = new byte[postDataLen];
        // The copy trims the buffer to the bytes actually read, so callers see the body's true
        // length.
        System.arraycopy(rawBytes, 0, retBytes, 0, postDataLen);
        return retBytes; 
    }

    /**
     * Builds a new map on each call. Keys whose headers are absent are left out rather than set to
     * null; the path, server, remote and method entries are stored as whatever GlobalContext
     * returns.
     */
    private Map<String, Object> getServerGlobal()
    {	
        HashMap<String, Object> serverMap = new HashMap<String, Object>();

        // Getting PHP_SELF (Current script filename being executed)
		Object phpSelf = GlobalContext.zget("/request/path");
		serverMap.put(ServerKeys.PHP_SELF.name(), phpSelf);

		String queryString = (String) GlobalContext.zget("/request/queryString", null);
		// Getting the Argv (Query String)
		if(queryString != null) {
			// argv and QUERY_STRING both hold the raw, undecoded query string as a single string.
			serverMap.put(ServerKeys.argv.name(), GlobalContext.zget("/request/queryString", null));
			serverMap.put(ServerKeys.QUERY_STRING.name(), GlobalContext.zget("/request/queryString", null));
		}

        // Getting Various HTTP headers
		String value;
		serverMap.put(ServerKeys.SERVER_NAME.name(), GlobalContext.zget("/request/serverName"));
		// DOCUMENT_ROOT is taken from the configured application root, not from the request.
		serverMap.put(ServerKeys.DOCUMENT_ROOT.name(), GlobalContext.zget("/config/root"));

        GlobalContext.zlist("/request/headers/in");

        value = (String) GlobalContext.zget("/request/headers/in/Accept", null);
        if (value != null) {
            serverMap.put(ServerKeys.HTTP_ACCEPT.name(), value);
        }

        value = (String) GlobalContext.zget("/request/headers/in/Accept-Charset", null);
        if (value != null) {
            serverMap.put(ServerKeys.HTTP_ACCEPT_CHARSET.name(), value);
        }

        value = (String) GlobalContext.zget("/request/headers/in/Accept-Encoding", null);
        if (value != null) {
            serverMap.put(ServerKeys.HTTP_ACCEPT_ENCODING.name(), value);
        }

        value = (String) GlobalContext.zget("/request/headers/in/Accept-Language", null);
        if (value != null) { 
            serverMap.put(ServerKeys.HTTP_ACCEPT_LANGUAGE.name(), value);
        }

        value = (String) GlobalContext.zget("/request/headers/in/Connection", null);
        if (value != null) {
            serverMap.put(ServerKeys.HTTP_CONNECTION.name(), value);
        }

        value = (String) GlobalContext.zget("/request/headers/in/Host", null);
        if (value != null) {
            serverMap.put(ServerKeys.HTTP_HOST.name(), value);
		}

        value = (String) GlobalContext.zget("/request/headers/in/Referer", null);
        if (value != null) {
            serverMap.put(ServerKeys.HTTP_REFERER.name(), value);
        }

        value = (String) GlobalContext.zget("/request/headers/in/User-Agent", null);
        if (value != null) {
            serverMap.put(ServerKeys.HTTP_USER_AGENT.name(), value);
        }
        value = (String) GlobalContext.zget("/request/headers/in/Content-Type", null);
        if (value != null) {
            serverMap.put(ServerKeys.HTTP_CONTENT_TYPE.name(), value);
        }

        value = (String) GlobalContext.zget("/request/headers/in/SoapAction", null);
        if (value != null) {
            serverMap.put(ServerKeys.HTTP_SOAPACTION.name(), value);
        }

        value = (String) GlobalContext.zget("/request/scheme");
        // The scheme must be present, or this call fails with a NullPointerException. HTTPS is set
        // to the scheme text itself, for example "https", and is absent for plain HTTP.
        if (value.equalsIgnoreCase("HTTPS")) {
            serverMap.put(ServerKeys.HTTPS.name(), value);
        }

        // Get Server Protocol
        value = (String) GlobalContext.zget("/request/protocol", null);
        if (value != null) {
            serverMap.put(ServerKeys.SERVER_PROTOCOL.name(), 
                               value);
        }

        // Get the request's remote Metadata
        serverMap.put(ServerKeys.REMOTE_ADDR.name(), GlobalContext.zget("/request/remoteAddress"));
        serverMap.put(ServerKeys.REMOTE_HOST.name(), GlobalContext.zget("/request/remoteHost"));
        serverMap.put(ServerKeys.REMOTE_PORT.name(), GlobalContext.zget("/request/remotePort"));


        // Set filename of the current executing Script
        serverMap.put(ServerKeys.SCRIPT_FILENAME.name(),
                           handlerInfo.handler);

        // Set Script_name, Server_Port
        serverMap.put(ServerKeys.SCRIPT_NAME.name(), 
                           GlobalContext.zget("/request/path"));
        serverMap.put(ServerKeys.SERVER_PORT.name(),
                		   GlobalContext.zget("/request/serverPort"));

        
        serverMap.put(ServerKeys.REQUEST_METHOD.name(),
					GlobalContext.zget("/request/method"));
        serverMap.put(ServerKeys.REQUEST_URI.name(),
					GlobalContext.zget("/request/uri"));

        // Set Request dispatch time
        serverMap.put(ServerKeys.REQUEST_TIME.name(),
                           requestTime);
        serverMap.put(ServerKeys.SERVER_SOFTWARE.name(),
                           SERVER_SOFTWARE_NAME);
        return serverMap;
    }

    /**
     * Returns null when the value cannot be decoded. Callers then keep the raw text. A "+"
     * decodes to a space.
     */
    private String decodeURLParameter(String value) {
        String parsedValue = null;
        try {
            // Decode the value as UTF-8
            parsedValue = URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            String logMessage = "unable to decode parameter from request header";
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "addParam",
                    "DECODE_ERROR", logMessage, e);

            } catch (IllegalArgumentException e) {
                return null;
            }

        return parsedValue;
    }
    
    /**
     * Only HTTP_RAW_POST_DATA is carried over, and only if a resolveValue call earlier in this
     * request cached it under SUPER_GLOBAL_URL; otherwise dest is left untouched.
     */
    public static void copy(RuntimeManager dest, RuntimeManager src) {
        logger.logp(Level.FINE, CLASS_NAME, "copy", "Copying superglobals from " + src + " to " + dest);
        String post_data = (String) GlobalContext.zget(SUPER_GLOBAL_URL + PHPSuperGlobals.HTTP_RAW_POST_DATA.name(), null);
        if (null != post_data) {
            dest.getRuntimeServices().getVariableService().setString(VariableScope.SuperGlobal, RAW_POST_DATA_VARIABLE_NAME, post_data, 0);
        }
    }
    
    public Object resolveValue(String variableName) {
        // valueOf throws IllegalArgumentException for any name that is not a PHPSuperGlobals
        // constant.
        PHPSuperGlobals superGlob = PHPSuperGlobals.valueOf(variableName);
        switch(superGlob) {
        case  HTTP_RAW_POST_DATA:
            byte[] rawData = getHttpRawPostData();
            if (null != rawData && rawData.length > 0) {
                // Bytes are decoded with the platform default charset. An empty or missing body
                // falls through to return null and caches nothing.
                String value = new String(rawData);
                GlobalContext.zput(SUPER_GLOBAL_URL + superGlob.name(), value);
                return value;
            }
            break;
        case _SERVER:
            return getServerGlobal();
            
        case _FILES:  // TODO: implement _FILES
        	// _FILES and _ENV always resolve to new empty maps.
        	return new HashMap<String,HashMap<String,Object>>();
        
        case _ENV:  // TODO: implement _ENV
        	return new HashMap<String,String>();
        }
        return null;
    }
    
    
    /*
     * Get HTTP Cookie data (Name value pairs)
     */
    public List<String[]> getHttpCookieData()
    {
        Map<String,List<Cookie>> input = (Map<String,List<Cookie>>)GlobalContext.zget("/request/cookies/in", null);
        List<String[]> cookies = new ArrayList<String[]>();

        // Get Magic_Quotes
        if (!setMagicQuotes) SetMagicQuotes();
        

            if (input == null) {
                return cookies;
            }
            // Process all of the keys
            Set<String> keys = input.keySet();
            Iterator<String> keyiter = keys.iterator(); 
            while (keyiter.hasNext()) {
                String key = keyiter.next();

                List<Cookie> values = input.get(key);
                // Add each value to the list
                Iterator<Cookie> niter = values.iterator();
                while (niter.hasNext()) {
                    Cookie newval = niter.next();
                    // Skip null entries
                    if(newval != null) {
                    String newvalStr= newval.getValue();

                    // Escapes only when magic quotes are on; handleStringEscape checks the flag
                    // again, so the outer test only avoids the call.
                    if (bMagicQuotes) {
                        newvalStr = handleStringEscape(newvalStr);
	                    }
                    String[] cookieEntry = { key, newvalStr}; 
                    cookies.add(cookieEntry);
                    }
                    
                }
            }


        return cookies;
    }
    /*
     * GET Http Input Data
     **/
    public List<String[]> getHttpGetData() 
    {
        String queryString = (String) GlobalContext.zget("/request/queryString", null);
        List<String[]> values = null;

        if (queryString != null) {
            StringTokenizer st = new StringTokenizer(queryString, "&");

            while (st.hasMoreTokens()) {
                // Each element is a key=value fragment
                String element = st.nextToken(); 

                // Split the element into key and value
                String key, value;
                int delimPosition = element.indexOf("=");
                if (delimPosition > -1) {
                    // value is present
                    key = element.substring(0, delimPosition);
                    value = element.substring(delimPosition + 1);
                } else {
                    // no value is present 
                    key = value = element;
                }

                // Get rid of % escaping
                String parsedKey = decodeURLParameter(key);
                if (parsedKey != null) {
                    key = parsedKey;
                }

                String parsedValue = decodeURLParameter(value);
                if (parsedValue != null) {
                    value = parsedValue;
                }
                // Escape values
                value = handleStringEscape(value);

                if (values == null) {
                	values = new ArrayList<String[]>();
                }
                String[] valueEntry = { key, value };
                values.add(valueEntry);
            }
        }
        return values;
    }
    

    /*
     * Get HTTP Post Data
     **/
    public List<String[]> getHttpPostData()
    {
    	if (!"POST".equals(GlobalContext.zget("/request/method"))) {
    		return null;
    	}
    	List<String[]> postList = new ArrayList<String[]>();
    	List<String> requestParamKeys = GlobalContext.zlist("/request/params", false);
        List<String[]> getData = getHttpGetData();

        // Walk through a list of indexed form keys and fill the post array

		for (String key : requestParamKeys) {
			if(key.startsWith("/"))
				key = key.substring(1); // zlist returns keys prefixed by a '/',
										// remove it
			int keyCount = 0;

			// Avoid keys overlapped with GET

			if (getData != null) {
				Iterator<String[]> getIterator = getData.iterator();

				while (getIterator.hasNext()) {
					String[] getValue = getIterator.next();

					if (key.equals(getValue[0])) {
						keyCount++;
					}
				}
			}

			// The "#*" lookup must produce a FirstElementList; its values are read by position,
			// starting at keyCount.
			FirstElementList list = (FirstElementList) GlobalContext
					.zget("/request/params/" + key + "#*");
			// Process all of the values and add
			if (list.size() <= keyCount) {
				continue;
			}

			for (int listPosition = keyCount; listPosition < list.size(); listPosition++) {
				Object value = list.get(listPosition);

				// Escape strings
				if (value instanceof String) {
					value = handleStringEscape((String) value);
					String[] postEntry = { key, (String) value };
					postList.add(postEntry);
				}
			}
		}
    	return postList;
    }
}
