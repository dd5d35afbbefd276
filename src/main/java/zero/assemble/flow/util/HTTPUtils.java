/*
 * Sends HTTP requests through the framework's Connection, follows 301, 302 and 303 redirects by
 * calling itself again, and turns 4xx and 5xx statuses into a FlowConnectionException. The public
 * invoke starts a redirect count at zero. The protected overload adds one for each hop and checks
 * it against a maximum read from the global context.
 */
package zero.assemble.flow.util;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;

public class HTTPUtils {
	private static final String CLASS_NAME = HTTPUtils.class.getCanonicalName();     
    private static final Logger logger = Logger.getLogger(CLASS_NAME, HTTPUtils.class.getPackage().getName() + ".messages");
    private static final String CONFIG_MAX_REDIRECT = "/config/assemble/flow/http/max-redirect";
    
    public static Connection.Response invoke(final Connection.Operation operation, final String url, final Map<String, List<Object>> headers, final Object body) throws Exception {
		return invoke(operation, url, headers, body, 0);
	}

    protected static Connection.Response invoke(final Connection.Operation operation, final String url, 
    		final Map<String, List<Object>> headers, final Object body, int redirectCount) throws Exception {
		Connection connection = new Connection(url, operation);
		// A default User-Agent is set only when the new connection has none; the caller's headers
		// are applied after this.
		if(connection.getRequestHeader("User-Agent") == null){
			connection.addRequestHeader("User-Agent", "Mozilla/5.0");
		}

		if(headers != null){
			for(Map.Entry<String, List<Object>> entry : headers.entrySet()){
				connection.setRequestHeader(entry.getKey(), entry.getValue());
			}
		}

		if(body != null){
			connection.setRequestBody(body);
		}

		logger.logp(Level.INFO, CLASS_NAME, "invoke", "REST_INVOCATION_REQUEST", new Object[]{operation, url});

		Connection.Response response = connection.getResponse(); 

		logger.logp(Level.INFO, CLASS_NAME, "invoke", "REST_INVOCATION_RESPONSE", 
				new Object[]{operation, url, response.getResponseStatus()});

		String status = response.getResponseStatus();
		if(status != null){
			// Any status text that is not a number makes parseInt throw NumberFormatException.
			int statusCode = Integer.parseInt(status);
			if(statusCode == 301 || statusCode == 302 || statusCode == 303){				
				List<Object> locations = response.getResponseHeader("Location");
				// A redirect status without a Location header is not followed; the redirect
				// response itself is returned.
				if(locations != null){
					String newLocation = (String)locations.get(0);
					redirectCount ++;
					// The configured maximum is cast to Long, so it must be stored as a Long. For
					// example, with a maximum of 5, the sixth hop gives 6 > 5 and throws.
					if(redirectCount > (Long)GlobalContext.zget(CONFIG_MAX_REDIRECT)){
						throw new RuntimeException("Maximum redirect exception: please check the URL or modify the \"" + 
								CONFIG_MAX_REDIRECT + "\" in the zero.config");
					}
					// Every redirect, 303 included, resends the same operation, headers and body
					// to the new location.
					return invoke(operation, newLocation, headers, body, redirectCount);
				}
			}else if(statusCode >= 400 && statusCode <= 599){
				throw new FlowConnectionException(url, statusCode);
			}
		}
		
		return response;
    }
}
