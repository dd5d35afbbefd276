/*
 * Posts the current event as a message over a JMS connection, taking every value it needs from the
 * global event context. onPOSTJMSMessageActivity passes the protocol name and the event's
 * connectionConfig attribute to postMessage. postMessage builds a POST Connection to the event's
 * destination and attaches the protocol settings, a content-type header and the body. It then
 * waits for the response status.
 */
package zero.connection.jms.flow;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.connection.jms.MsgTransport;
import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class POSTJMSMessageActivityHandler {

	private static String CLASS_NAME = POSTJMSMessageActivityHandler.class
			.getCanonicalName();

	/**
	 * Log messages are resolved from a resource bundle named after MsgTransport's package plus
	 * ".messages".
	 */
	private static Logger _logger = Logger
			.getLogger(CLASS_NAME,
					MsgTransport.class.getPackage().getName() + ".messages");

	public static final String DEFAULT_CONTENT_TYPE = "text/plain; charset=\"UTF-8\"";

	public static final String JMS_CONTENT_TYPE = "contentType";

	@SuppressWarnings("unchecked")
	public void onPOSTJMSMessageActivity() throws ConnectionException,
			IOException {

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME,
					"onPOSTJMSMessageActivity", "this:{0}", new Object[] { this });
		}

		// The protocol is fixed as "jms"; connectionConfig may be null.
		postMessage("jms",
				GlobalContext.zget("/event/attributes#connectionConfig"));
	}

	@SuppressWarnings("unchecked")
	protected void postMessage(String protocol, Object connectionConfig)
			throws ConnectionException, IOException {

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "postMessage",
					"ENTRY this:{0} protocol:{1} connectionConfig:{2}",
					new Object[] { this, protocol, connectionConfig });
		}

		// The destination attribute must be a String, or the cast throws ClassCastException.
		String destination = (String) GlobalContext
				.zget("/event/attributes#destination");

		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "postMessage",
					"this:{0} destination:{1}", new Object[] { this, destination });
		}

		Connection conn = new Connection(destination,
				Connection.Operation.POST);

		// With no connectionConfig, null protocol settings are passed; otherwise a one-entry map
		// holds the config under "connectionConfig".
		Map<String, Object> protocolConfig = null;
		if (connectionConfig != null) {
			protocolConfig = new HashMap<String, Object>();
			protocolConfig.put("connectionConfig", connectionConfig);
		}
		conn.setProtocolConfiguration(protocol, protocolConfig);

		// Falls back to DEFAULT_CONTENT_TYPE when the event has no content type.
		conn.addRequestHeader(
				JMS_CONTENT_TYPE,
				GlobalContext.zget("/event/contentType",
						DEFAULT_CONTENT_TYPE));

		List<Object> inputs = (List<Object>) GlobalContext.zget("/event/inputs");

		// Only the first event input becomes the message body; with a missing or empty input list, a
		// null body is sent.
		conn.setRequestBody(inputs != null && !inputs.isEmpty() ? inputs.get(0) : null);

		// Fetching the status sends the request and waits for the response
		conn.getResponse().getResponseStatus();

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "postMessage",
					"EXIT this:{0}", new Object[] { this });
		}
	}
}
