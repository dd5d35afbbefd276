/*
 * Runs one JMS send or receive each time connect is called, reading its inputs from the global
 * context under /connection/request and writing results under /connection/response. connect
 * chooses the operation, then uses either a session supplied by the subclass or a new pooled
 * connection with a transacted session. Both routes go through doOperation, which sends a message
 * made by buildMessage for POST or receives one and passes it to unpackMessage for GET. Protocol
 * parameters are read by getProtocolParm and checked by the parse helpers, which log and throw
 * ConnectionException on bad values. connect never lets an Exception escape: a failure is stored
 * as the response body.
 */
package zero.connection.jms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import zero.connection.jms.config.ConnectionHelper;
import zero.connection.jms.config.PoolingAwareConnectionFactory;
import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.connection.transports.Transport;
import zero.core.connection.utils.CollectionUtilities;
import zero.core.connection.utils.DataUtilities;
import zero.core.connection.utils.MIMEUtilities;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Subclasses supply the protocol name, connection factory, destinations and reusable session; this
 * class owns the connect flow and the message conversion.
 */
public abstract class AbstractTransport implements Transport {

	// Logger and messages
	private static String CLASS_NAME = AbstractTransport.class.getCanonicalName();
	/**
	 * The logger's resource bundle is the package's "messages" bundle, so the message keys passed
	 * to LogHelper are resolved there.
	 */
	private static String MESSAGES =
			AbstractTransport.class.getPackage().getName() + ".messages";
	private static Logger _logger = Logger.getLogger(CLASS_NAME, MESSAGES);

	// Zero transport protocol parms
	public static final String DESTINATION = "destination";
	/**
	 * Parameter names are appended to /connection/request/protocol/ by getProtocolParm.
	 */
	public static final String USERID = "userid";
	public static final String PASSWORD = "password";
	public static final String CONNECTION_CONFIG = "connectionConfig";
	public static final String RESUSE_SESSION = "reuseSession";
	public static final String SESSION = "session";
	public static final String TIMEOUT = "timeout";
	public static final String MESSAGE_SELECTOR = "messageSelector";
	public static final String DELIVERY_MODE = "deliveryMode";
	public static final String PRIORITY = "priority";
	public static final String TIME_TO_LIVE = "timeToLive";
	public static final String REPLY_TO_DESTINATION = "replyToDestination";

	// JMS headers treated uniquely
	private static final String JMS_CORRELATION_ID = "JMSCorrelationID";
	private static final String JMS_MESSAGE_ID = "JMSMessageID";

	protected abstract String getProtocolName();

	protected abstract PoolingAwareConnectionFactory getConnectionFactory() throws ConnectionException, JMSException;

	protected abstract Destination getDestination() throws ConnectionException, JMSException;

	/**
	 * May return null, in which case buildMessage leaves JMSReplyTo as it is.
	 */
	protected abstract Destination getReplyToDestination() throws ConnectionException, JMSException;

	/**
	 * This class neither commits nor closes this session, and doOperation starts no connection for
	 * it, so its connection must already be started for a GET to receive anything.
	 */
	protected abstract Session getReusableSession() throws ConnectionException;

	public AbstractTransport() {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "AbstractTransport", "this:{0}", new Object[]{this});
		}
	}

	/**
	 * Execute a JMS transaction connecting to an endpoint.
	 */
	public void connect() {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "ENTRY this:{0}", new Object[]{this});
		}

		try {
			// The operation comes from the context with a null default; any result other than POST
			// or GET takes the error branch below.
			Connection.Operation operation = Connection.toOperation(GlobalContext.zget("/connection/request/operation", null));
			if (_logger.isLoggable(Level.FINEST)) {
				LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "connect", "this:{0} operation:{1}", new Object[]{this, operation});
			}
			if (operation == Connection.Operation.POST || operation == Connection.Operation.GET) {
				String reuseSessionValue = getProtocolParm(RESUSE_SESSION);
				if (_logger.isLoggable(Level.FINEST)) {
					LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "connect", "this:{0} reuseSessionValue:{1}", new Object[]{this, reuseSessionValue});
				}
				// An absent parameter means false. A present value must be exactly "true" or
				// "false" after trimming; "TRUE" throws ConnectionException, which the catch turns
				// into the response body.
				boolean reuseSession = (reuseSessionValue == null) ? false :
						parseBooleanProtocolParm(RESUSE_SESSION, reuseSessionValue);
				if (reuseSession) {
					doUsingReusedSession(operation);
				} else {
					doUsingNewSession(operation);
				}
			} else {
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "connect", "CWPZA2052", new Object[]{
						operation, getProtocolName()});
				// Thrown only so the catch below records it as the response body like any other
				// failure.
				throw new ConnectionException("Operation " + operation + " not supported by protocol");
			}
		} catch (Exception e) {
			// Any failure is reported as the response body.
			if (_logger.isLoggable(Level.FINE)) {
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "connect", "this:{0} exception:{1}", new Object[]{this, e}, e);

				if (e instanceof JMSException) {
					logLinkedException(Level.FINE, CLASS_NAME, "connect", (JMSException) e);
				}
			}

			// The exception object itself becomes the body, so callers must check the body's type
			// to detect failure; connect returns normally for every Exception.
			GlobalContext.zput("/connection/response/body", e);
		}

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "EXIT this:{0}", new Object[]{this});
		}
	}

	public void respond() {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "respond", "this:{0}", new Object[]{this});
		}
	}

	public void discard() {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard", "this:{0}", new Object[]{this});
		}

	}

	/**
	 * Run the operation on the reusable session supplied by the subclass.
	 */
	private void doUsingReusedSession(Connection.Operation operation) throws ConnectionException, JMSException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doUsingReusedSession", "ENTRY this:{0} " +
					"reuseSessionValue:{1}", new Object[]{this});
		}

		Session session = getReusableSession();
		// A null connection tells doOperation that there is no connection to start.
		doOperation(operation,null, session);

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doUsingRequestSession", "EXIT this:{0}", new Object[]{this});
		}
	}

	/**
	 * Run the operation on a new transacted session, commit it and return the connection to the pool.
	 */
	private void doUsingNewSession(Connection.Operation operation) throws ConnectionException, JMSException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doUsingNewSession", "ENTRY this:{0}", new Object[]{this});
		}

		// Either value may be null when the parameter is absent; both are passed to
		// ConnectionHelper as they are.
		String userid = getProtocolParm(USERID);
		String password = getProtocolParm(PASSWORD);
		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doUsingNewSession", "this:{0} connectionName:{1} userid:{2}", new Object[]{this, userid});
		}

		PoolingAwareConnectionFactory connectionFactory = getConnectionFactory();
		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doUsingNewSession", "this:{0} connectionFactory:{1}", new Object[]{this, connectionFactory});
		}

		// Created outside the try, so a failure here leaves nothing to release.
		javax.jms.Connection connection = ConnectionHelper.createConnection(connectionFactory, userid, password);
		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "createConnection", "connection:{0}", new Object[]{connection});
		}
		try {
            // The session is transacted; under JMS the acknowledge mode is then ignored, and a
            // sent message or a received acknowledgement takes effect only at commit.
            Session session = ConnectionHelper.createSession(connection, true, Session.AUTO_ACKNOWLEDGE);
			if (_logger.isLoggable(Level.FINEST)) {
				LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doUsingNewSession", "this:{0} session:{1}", new Object[]{this, session});
			}
			try {
				doOperation(operation, connection,session);
				if (_logger.isLoggable(Level.FINEST)) {
					LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doUsingNewSession", "this:{0} session.commit()", new Object[]{this});
				}
				// Reached only if doOperation succeeded. On failure the session is closed without
				// commit, and under JMS closing a transacted session rolls back the work in
				// progress.
				session.commit();
			} finally {
				try {
					if (_logger.isLoggable(Level.FINEST)) {
						LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doUsingNewSession", "this:{0} session.close()", new Object[]{this});
					}
					// A close failure is logged and swallowed so it neither hides an exception
					// from doOperation nor stops the connection from being returned.
					ConnectionHelper.closeSession(session);
				} catch (JMSException e) {
					if (_logger.isLoggable(Level.FINER)) {
						LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doUsingNewSession", "this:{0} session.close(): {1}", new Object[]{this, e}, e);
						logLinkedException(Level.FINER, CLASS_NAME, "doUsingNewSession", e);
					}
				}
			}
			// Only reached when the session block completed. The connection goes back to the pool
			// and is nulled so the outer finally skips it; after any exception the connection is
			// closed instead of being pooled.
			connectionFactory.returnConnection(connection);
			connection = null;
		}finally {
			if (connection != null) {
				try {
					// Close failures are logged and swallowed so the original exception, if any,
					// propagates.
					connection.close();
				} catch (JMSException e) {
					if (_logger.isLoggable(Level.FINER)) {
						LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doUsingNewSession", "this:{0} session.close(): {1}", new Object[]{this, e}, e);
						logLinkedException(Level.FINER, CLASS_NAME, "doUsingNewSession", e);
					}
				}
			}
		}

	if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doUsingNewSession", "EXIT this:{0}", new Object[]{this});
		}
	}

	/**
	 * connection is null on the reused-session route and non-null on the new-session route; only
	 * its presence decides whether start is called.
	 */
	private void doOperation(Connection.Operation operation, javax.jms.Connection connection, Session session ) throws JMSException, ConnectionException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doOperation", "ENTRY this:{0} operation:{1} connection:{2} session:{3}", new Object[]{this, operation, connection, session});
		}

		Destination destination = getDestination();
		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doOperation", "this:{0} destination:{1}", new Object[]{this, destination});
		}

		if (operation == Connection.Operation.GET) {
			final String messageSelector = getProtocolParm(MESSAGE_SELECTOR);

			if (_logger.isLoggable(Level.FINEST)) {
				LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doOperation", "this:{0} messageSelector:{1}", new Object[]{this, messageSelector});
			}
			final MessageConsumer consumer;
			// The value is already trimmed by getProtocolParm, so a null or blank selector gives a
			// consumer with no selector.
			if (messageSelector == null || "".equals(messageSelector.trim())) {
				consumer = session.createConsumer(destination);
			} else {
				consumer = session.createConsumer(destination, messageSelector);
			}
			if (_logger.isLoggable(Level.FINEST)) {
				LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doOperation", "this:{0} consumer:{1}", new Object[]{this, consumer});
			}

			try {
				// A timeout of 0 makes receive block until a message arrives. A value such as
				// "5000" waits up to 5000 ms; a non-numeric value throws ConnectionException
				// before receive.
				long timeout = 0;
				final String timeoutString = getProtocolParm(TIMEOUT);
				if (timeoutString != null) {
					timeout = parseLongProtocolParm(TIMEOUT, timeoutString);
				}
				if (_logger.isLoggable(Level.FINEST)) {
					LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doOperation", "this:{0} timeout:{1}", new Object[]{this, timeout});
				}

				if (connection != null) {
					// A newly created JMS connection does not deliver messages until started, so
					// without this call receive would only wait out the timeout.
					connection.start();
				}
				// receive returns null when the timeout expires; unpackMessage then stores a null
				// body and no headers.
				final Message message = consumer.receive(timeout);
				unpackMessage(message);
				if (_logger.isLoggable(Level.FINEST)) {
					LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doOperation", "this:{0} message:{1}", new Object[]{this, message});
				}
			}finally{
				// The consumer is closed even if receive or unpacking fails; on the new-session
				// route this happens before commit.
				closeConsumer(consumer);
			}
		} else {

			// operation isn't GET, so send the message.
			final MessageProducer producer = session.createProducer(destination);
			if (_logger.isLoggable(Level.FINEST)) {
				LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doOperation", "this:{0} producer:{1}", new Object[]{this, producer});
			}
			try {
				final String timeToLiveString = getProtocolParm(TIME_TO_LIVE);
				final String priorityString = getProtocolParm(PRIORITY);
				final String deliveryModeString = getProtocolParm(DELIVERY_MODE);
				if (_logger.isLoggable(Level.FINEST)) {
					LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doOperation", "this:{0} timeToLiveString:{1} priorityString:{2} deliveryModeString:{3}", new Object[]{this, timeToLiveString, priorityString, deliveryModeString});
				}
				// Each setting is optional and an absent one keeps the producer default. An
				// unparsable value throws ConnectionException before anything is sent.
				if (timeToLiveString != null) {
					producer.setTimeToLive(parseLongProtocolParm(TIME_TO_LIVE, timeToLiveString));
				}
				if (priorityString != null) {
					producer.setPriority(parseIntProtocolParm(PRIORITY, priorityString));
				}
				if (deliveryModeString != null) {
					producer.setDeliveryMode(parseIntProtocolParm(DELIVERY_MODE, deliveryModeString));
				}

				// The message is built only after the producer is configured, so a parse error
				// never builds a message.
				final Message message = buildMessage(session, getReplyToDestination());
				producer.send(message);
				if (_logger.isLoggable(Level.FINEST)) {
					LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doOperation", "this:{0} message:{1}", new Object[]{this, message});
				}
				// Collect the messageID and correlationID into the response headers.
				collectMessageAndCorrelationID(message);
			} finally {
				closeProducer(producer);
			}
		}

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doOperation", "EXIT this:{0}", new Object[]{this});
		}
	}

	/**
	 * Protected so subclasses can change how consumers are released; called from a finally block.
	 */
	protected void closeConsumer(MessageConsumer consumer) throws JMSException {
		consumer.close();

	}

	protected void closeProducer(MessageProducer producer) throws JMSException {
		producer.close();
	}

	/**
	 * Convert the context content into a JMS message. Also sets replyTo if given.
	 * <p/>
	 * The body may be a JMS message or other content.
	 */
	protected static Message buildMessage(final Session session, final Destination replyTo) throws ConnectionException, JMSException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createMessage", "ENTRY session:{0} replyTo:{1}", new Object[]{session, replyTo});
		}
		// headers may be null when the context holds none; it is checked before use below.
		final Object body = GlobalContext.zget("/connection/request/body");
		final Map<String, List<Object>> headers =
				CollectionUtilities.getHeadersFromContext("/connection/request/headers");
		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "createMessage", "body:{0}", new Object[]{body});
		}

		final Message message;
		try {
			// A received JMS message has read-only properties. Copying them out, calling
			// clearProperties to make them writable, and setting them back lets the same message
			// be resent and take on request headers; JMSX properties that fail to reset are
			// dropped by setObjectProperty.
			if (body instanceof Message) {
				message = (Message) body;
				final HashMap<String, Object> props = new HashMap<String, Object>();
				for (Enumeration<String> names = message.getPropertyNames(); names.hasMoreElements(); ) {
					final String name = names.nextElement();
					Object val = message.getObjectProperty(name);
					props.put(name, val);
				}
				message.clearProperties();
				for (Map.Entry<String, Object> prop : props.entrySet()) {
					setObjectProperty(message, prop.getKey(), prop.getValue());
				}
			} else {
				if (   body instanceof byte[]
						|| body instanceof InputStream) {
					// A byte array is wrapped in a stream so both body types share one copy loop.
					InputStream in = body instanceof InputStream ? (InputStream) body : new ByteArrayInputStream((byte[]) body);
					try {
						BytesMessage bytesMsg = session.createBytesMessage();
						byte[] buffer = new byte[8192];
						int len;
						// Copies in 8192-byte chunks until read returns -1; for example, 20000
						// bytes are written as 8192, 8192 and 3616.
						while ((len = in.read(buffer)) > -1) {
							bytesMsg.writeBytes(buffer, 0, len);
						}
						// reset puts the BytesMessage body into read-only mode, positioned at the
						// start.
						bytesMsg.reset();
						message = bytesMsg;
					} finally {
						// The input stream is closed here even when the caller supplied it,
						// whether or not the copy succeeded.
						in.close();
					}
				} else if (   body instanceof Serializable
						      && !(   body instanceof String
										  || body instanceof Reader
										  || body instanceof StringBuffer
										  || body instanceof StringBuilder)) {
					// Serializable bodies other than character data become object messages.
					message = session.createObjectMessage((Serializable)body);
				} else {
					// All remaining bodies reach this branch: String, Reader, StringBuffer,
					// StringBuilder, non-serializable objects and null. The charset comes from the
					// request headers, with UTF-8 as the default.
					final String encoding = MIMEUtilities.getCharacterEncoding(headers, "UTF-8");
					final String str = DataUtilities.convertToString(body, encoding);
					message = session.createTextMessage(str);
				}
			}
		} catch (IOException e) {
			// Read or close failures on the body stream are logged and rethrown as
			// ConnectionException.
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "createMessage", "CWPZA2051", new Object[]{e}, e);
			throw new ConnectionException("Exception when building request message: " + e.toString(), e);
		}

		// Request headers are applied after the body is converted, so they override properties
		// copied from a reused Message. Each value in a list is set in turn, and for a repeated
		// key the last value wins.
		if (headers != null) {
			for (Map.Entry<String, List<Object>> entry : headers.entrySet()) {
				final String key = entry.getKey();
				for (Object value : entry.getValue()) {
					setObjectProperty(message, key, value);
				}
			}
		}
		if (replyTo != null) {
			// With no reply destination, any JMSReplyTo already on a reused Message stays.
			message.setJMSReplyTo(replyTo);
		}
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createMessage", "EXIT message:{0}", new Object[]{message});
		}
		return message;
	}

	/**
	 * Set the message object property using the key in the message.<br>
	 * Failures setting JMSX* properties are ignored; JMSCorrelationID is set as the message header.
	 */
	private static void setObjectProperty(Message message, String key, Object value) throws JMSException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "setObjectProperty", "ENTRY key:{0} value:{1}", new Object[]{key, value});
		}
		// The prefix match is case-sensitive. Keys other than JMSX ones and JMSCorrelationID go
		// through setObjectProperty, and under JMS a value that is not a primitive wrapper or
		// String raises a JMSException that propagates.
		if (key.startsWith("JMSX")) {
			try {
				message.setObjectProperty(key, value);
			} catch (JMSException e) {
				// Exception may be thrown if the JMSX property is not supported
				// (providers support only some JMSX properties).
				if (_logger.isLoggable(Level.FINE)) {
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "setObjectProperty", "key:{0} e:{1}", new Object[]{key, e}, e);
					logLinkedException(Level.FINE, CLASS_NAME, "setObjectProperty", e);
				}
			}
		} else if (key.equals(JMS_CORRELATION_ID)) {
			// A null value is skipped, leaving any existing correlation ID in place.
			if (value instanceof byte[]) {
				message.setJMSCorrelationIDAsBytes((byte[]) value);
			} else if (value != null) {
				message.setJMSCorrelationID(value.toString());
			}
		} else {
			message.setObjectProperty(key, value);
		}
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "setObjectProperty", "EXIT key:{0}", new Object[]{key});
		}
	}

	/**
	 * Convert the contents of the JMS message so that it can be passed to the server caller.
	 */
	protected static void unpackMessage(Message message) throws JMSException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "unpackMessage", "ENTRY message:{0}", new Object[]{message});
		}
		// These three entries are written even when message is null, as when a receive times out.
		GlobalContext.zput("/connection/response/body", message);
		GlobalContext.zput("/connection/response/valuePath", "contents");
		GlobalContext.zput("/connection/response/defaultCharset", "UTF-8");

		if (message != null) {
			final Map<String, List<Object>> headers = new HashMap<String, List<Object>>();

			// Every message property is copied into a new header map, which is then merged into
			// the response headers in one step.
			for (Enumeration<String> props = message.getPropertyNames(); props.hasMoreElements(); ) {
				final String name = props.nextElement();
				CollectionUtilities.addToHeaders(headers, name, message.getObjectProperty(name));
			}
			CollectionUtilities.mergeIntoContext("/connection/response/headers", headers, true);

			// Collect the messageID and correlationID into the response headers.
			collectMessageAndCorrelationID(message);
		}
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "unpackMessage", "EXIT");
		}
	}

	/**
	 * Collect messageID and correlationID from the message.
	 */
	protected static void collectMessageAndCorrelationID(Message message) throws JMSException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "collectMessageAndCorrelationID", "ENTRY message:{0}", new Object[]{message});
		}

		// The message ID is written even if null; the correlation ID is written only when present.
		final String messageID = message.getJMSMessageID();
		GlobalContext.zput("/connection/response/headers/JMSMessageID", messageID);
		final String correlationID = message.getJMSCorrelationID();
		if (correlationID != null) {
			GlobalContext.zput("/connection/response/headers/JMSCorrelationID", correlationID);
		}
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "collectMessageAndCorrelationID", "EXIT messageID:{0} correlationID:{1}", new Object[]{messageID, correlationID});
		}
	}

	/**
	 * Get the trimmed value of a protocol parameter.  If null, return null.
	 * <p/>
	 * Protocol parameter values are read from:<br>
	 * /connection/request/protocol/protocol-parm-name
	 */
	protected String getProtocolParm(final String parmName) {
        // Any context value is turned into a string and trimmed, so " 5000 " yields "5000"; an
        // absent entry yields null.
        final Object obj = GlobalContext.zget("/connection/request/protocol/" + parmName, null);
        return obj == null ? null : obj.toString().trim();
	}

	protected long parseLongProtocolParm(final String parmName, final String parmValue) throws ConnectionException {
		try {
		   // parseLong does not trim, but values from getProtocolParm are already trimmed; "5s"
		   // throws ConnectionException.
		   return Long.parseLong(parmValue);
		} catch (NumberFormatException e) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "parseLongProtocolParm", "CWPZA2050", new Object[]{getProtocolName(), parmName, parmValue});
			throw new ConnectionException("Invalid " + parmName + " configuration value. Value: " + parmValue, e);
		}
	}
	protected int parseIntProtocolParm(final String parmName, final String parmValue) throws ConnectionException {
		try {
		   return Integer.parseInt(parmValue);
		} catch (NumberFormatException e) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "parseIntProtocolParm", "CWPZA2050", new Object[]{getProtocolName(), parmName, parmValue});
			throw new ConnectionException("Invalid " + parmName + " configuration value. Value: " + parmValue, e);
		}
	}
	protected boolean parseBooleanProtocolParm(final String parmName, final String parmValue) throws ConnectionException {
		// The match is exact and case-sensitive after trimming, so "True" is rejected; a null
		// value also reaches the error branch.
		final String trimmed = parmValue == null ? null : parmValue.trim();
		if ("true".equals(trimmed)) {
			return true;
		} else if ("false".equals(trimmed)) {
			return false;
		}  else {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "parseBooleanProtocolParm", "CWPZA2050", new Object[]{getProtocolName(), parmName, parmValue});
			throw new ConnectionException("Invalid " + parmName + " configuration value. Value: " + parmValue);
		}
	}

	/**
	 * Log a linked exception at an appropriate level; SEVERE and WARNING are lowered to INFO.
	 */
	public static void logLinkedException(final Level level, String className, String methodName, JMSException jmsException) {
		// The linked exception is null when the provider attached none, and the else branch logs
		// it as the throwable.
		Exception linkedException = jmsException.getLinkedException();
		final Level appropriateLevel = (level == Level.SEVERE || level == Level.WARNING) ?
				Level.INFO : level;
		if (linkedException == null) {
			LogHelper.log(_logger, appropriateLevel, className, methodName, "CWPZA2061", new Object[]{jmsException});
		} else {
			LogHelper.log(_logger, appropriateLevel, className, methodName, "CWPZA2060", new Object[]{jmsException, linkedException}, linkedException);
		}
	}
}
