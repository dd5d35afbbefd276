package zero.kicker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Kick processing: use kick to trigger (hook) external systems
 * after events.
 */
public class Kicker {

    private static final String CLASS_NAME = Kicker.class.getName();
    private static Logger logger = Logger.getLogger(CLASS_NAME, Kicker.class.getPackage().getName() + ".messages");
    
    public static final int DEFAULT_RETRIES = 5;
    public static final int DEFAULT_MAX_DELAY = 5;

    
    /**
     * Initiate a kick-call for the current context using the listed param data.
     * Uses event-provided values for the kick-call retries count
     * and maximum per-call delay (from /event/maxRetries and /event/maxDelay).
     * Uses the (event) context values to determine: receiverURL, uniqueKickerName, connection configuration
     * @see #kick(String, String, Map, int, int, Map) kick(String receiverURL, String uniqueKickerName, Map(String,String) data, int maxRetries, int maxDelayInSeconds, Map(String,Object) connectionProps)
     * @param data
     * @return Whether the kick succeeded (HTTP Response code in HTTP OK range (200 <= status < 300).
     */
    public static boolean kick(Map<String,String> data) {
        String receiverURL = (String) GlobalContext.zget("/event/receiverURL");
        String kickerName = (String) GlobalContext.zget("/event/_taskName");
        Integer maxRetries = (Integer) GlobalContext.zget("/event/maxRetries");
        Integer maxDelay = (Integer) GlobalContext.zget("/event/maxDelay");
        Map<String,Object> connectionProps = (Map)GlobalContext.zget("/event/config");
        // Missing context values fall back to the defaults; a value of another type makes the cast
        // above throw.
        if (maxRetries == null) { maxRetries = DEFAULT_RETRIES; }
        if (maxDelay == null) { maxDelay = DEFAULT_MAX_DELAY; }
        return kick(receiverURL, kickerName, data, maxRetries.intValue(), maxDelay.intValue(), connectionProps);
    }
    

    /**
     * Initiate a kick-call for the current context using pure HTTP POST with the content and content-type of the Body.
     * Uses event-provided values for the kick-call tries count and maximum per-call delay 
     * (from /event/maxRetries and /event/maxDelay).
     * Uses the (event) context values to determine: receiverURL, uniqueKickerName, connection configuration
     * @param postContent
     * @param postContentType
     * @return Whether the kick succeeded (HTTP Response code in HTTP OK range (200 <= status < 300).
     */
    public static boolean kick(String postContent, String postContentType) {
        String receiverURL = (String) GlobalContext.zget("/event/receiverURL");
        String kickerName = (String) GlobalContext.zget("/event/_taskName");
        Integer maxRetries = (Integer) GlobalContext.zget("/event/maxRetries");
        Integer maxDelay = (Integer) GlobalContext.zget("/event/maxDelay");
        Map<String,Object> connectionProps = (Map)GlobalContext.zget("/event/config");
        if (maxRetries == null) { maxRetries = DEFAULT_RETRIES; }
        if (maxDelay == null) { maxDelay = DEFAULT_MAX_DELAY; }
        return kick(receiverURL, kickerName, postContent, postContentType, maxRetries.intValue(), maxDelay.intValue(), connectionProps);
    }
    
    
    /**
     * Initiate a kick-call with the passed-in information and the option to specify 
     * retries and the maximum delay in seconds between tries.
     * Posts the data as a URL-encoded form, with the added parameters "kickerName" and "appName".
     * @param receiverURL
     * @param uniqueKickerName
     * @param data
     * @param maxRetries
     * @param maxDelayInSeconds
     * @param connectionProps
     * @return Whether the kick succeeded (HTTP Response code in HTTP OK range (200 <= status < 300).
     */
    public static boolean kick(String receiverURL, String uniqueKickerName, Map<String,String> data, int maxRetries, int maxDelayInSeconds, Map<String,Object> connectionProps) {

        String kickData = null;
        try {
            kickData = produceEncodedKickData(uniqueKickerName, data);
        }
        catch (UnsupportedEncodingException e) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "kick", "CWPZA3000", new Object[] { e }, e);
            return false;
        }
        // URLEncoder writes form encoding, with spaces as '+', which matches this content type.
        return kick(receiverURL, uniqueKickerName, kickData, "application/x-www-form-urlencoded; charset=utf-8", maxRetries, maxDelayInSeconds, connectionProps);
        
    }
    
    /**
     * Initiate a kick-call with the passed-in information and the option to specify 
     * retries, the maximum permitted delay in seconds between tries, HTTP connection parameters, post content and content type.
     * @param receiverURL
     * @param uniqueKickerName
     * @param postContent
     * @param postContentType
     * @param maxRetries
     * @param maxDelayInSeconds
     * @param connectionProps
     * @return Whether the kick succeeded (HTTP Response code in HTTP OK range (200 <= status < 300).
     */
    public static boolean kick(String receiverURL, String uniqueKickerName, String postContent, String postContentType, int maxRetries, int maxDelayInSeconds, Map<String,Object> connectionProps) {

        // Starts at 0 so an attempt that throws before a status is parsed counts as a failure. It
        // is never reset, but it can only hold an earlier non-2xx value.
        int responseCode = 0;
        int retryNum = 0;
        long currentDelay = 0;
        // Multiplying by a long keeps large second counts from overflowing int; 5 seconds gives a
        // cap of 5000 ms.
        long maxDelay = maxDelayInSeconds * 1000L;
        boolean success = false;
        // maxRetries counts total attempts, the first one included, so the default of 5 makes at
        // most five calls. A value of zero or less makes no call and returns false.
        while(!success && retryNum < maxRetries) {
            // Delay retry (if there was an error previously--delay 0 otherwise).
            try {
                // An InterruptedException here ends the kick and keeps the thread's interrupt
                // status.
                Thread.sleep(currentDelay);
                Connection conn = new Connection(receiverURL, Connection.Operation.POST);
                conn.setProtocolConfiguration(null, connectionProps);
                conn.addRequestHeader("Content-Type", postContentType);
                conn.setRequestBody(postContent);
                Connection.Response resp = conn.getResponse();
                // A non-numeric status throws NumberFormatException, which is caught and counted
                // as a failed attempt.
                responseCode = Integer.parseInt( resp.getResponseStatus() );
    
                // The body is read and discarded; only the status decides success.
                resp.getResponseBodyAsString();
            }
            catch(InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            catch(Exception e) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "kick", "CWPZA3001", new Object[] { e }, e);
            }
    
            // Check for kick response code 200 <= responseCode < 300
            if(responseCode >= 200 && responseCode < 300) { 
                success = true;
                break;
            }
            
            // Limit by the number of retries and the configured max delay
            
            retryNum++;
            if(retryNum < maxRetries) {
    
                // Calculate delay and ensure it is less than the configured maximum
                
                long newDelay = (long) (500 * (2.0 * Math.pow(2, retryNum-1)));
    
                // If delay > maxDelay, keep the previous (largest allowed) delay.
                if(newDelay <= maxDelay) {
                  currentDelay = newDelay;
                }
                
                continue;
            }
            else {
              // retryNum >= maxRetries --> Close after last attempt
              break;
            }
        }
        return success;                
    }

    /**
     * Encode the kicker text data (includes name-value pairs, name and appName params added in code)
     * @param kickerName
     * @param data
     * @return the URL-encoded form data
     * @throws UnsupportedEncodingException
     */
    private static String produceEncodedKickData(String kickerName, Map<String,String> data) throws UnsupportedEncodingException {
        Map<String,String> defaultMap = new HashMap<String,String>();
        if (data != null) { 
            defaultMap.putAll(data);
        }
        // Added after the caller's data, so these two keys overwrite any entries of the same name.
        defaultMap.put("kickerName", kickerName);
        defaultMap.put("appName", (String) GlobalContext.zget("/config/name") );
        StringBuilder sb = new StringBuilder();
        int index = 0;
        // HashMap order is unspecified, so the parameter order in the body is not fixed.
        for (Map.Entry<String,String> ent : defaultMap.entrySet()) {  
            if (index > 0) { 
                sb.append("&"); 
            }
            sb.append(URLEncoder.encode(ent.getKey(), "UTF-8"));
            sb.append("=");
            // Keys and values must not be null, because URLEncoder.encode throws
            // NullPointerException. That exception is not caught by kick, which only handles
            // UnsupportedEncodingException.
            sb.append(URLEncoder.encode(ent.getValue(), "UTF-8"));
            index++;
        }
        return sb.toString();
    }

}
