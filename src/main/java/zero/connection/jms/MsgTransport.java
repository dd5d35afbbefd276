/*
 * Supplies AbstractTransport with the JMS pieces of the jms protocol. The connection factory and
 * the destinations come from the JNDI connection configuration named by the connectionConfig
 * protocol parameter. That configuration is fetched again from a single static JNDIConfigManager
 * on each call.
 */
package zero.connection.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;

import zero.connection.jms.config.JNDIConfigManager;
import zero.connection.jms.config.PoolingAwareConnectionFactory;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;

/**
 * The "jms" protocol: the connection configuration named by the connectionConfig protocol
 * parameter is read from /config/connection/jms/&lt;name&gt; (JNDI settings); the destination is the
 * JNDI name given by the destination protocol parameter, else the URL after "jms:".
 */
public class MsgTransport extends AbstractTransport {
	public static final String PROTOCOL_NAME = "jms";
	public static final String CONFIG_KEY = "/config/connection/jms";

	/**
	 * Static, so every transport instance reads its configuration through this one manager under
	 * CONFIG_KEY.
	 */
	private static final JNDIConfigManager configManager = new JNDIConfigManager(CONFIG_KEY);

	protected String getProtocolName() {
		return PROTOCOL_NAME;
	}

	private JNDIConfigManager.JNDIConnectionConfig getConnectionConfig() throws ConnectionException {
		return configManager.getConnectionConfig(getProtocolParm(CONNECTION_CONFIG));
	}

	protected PoolingAwareConnectionFactory getConnectionFactory() throws ConnectionException, JMSException {
		return getConnectionConfig().getConnectionFactory();
	}

	protected Destination getDestination() throws ConnectionException, JMSException {
		String name = getProtocolParm(DESTINATION);
		if (name == null) {
			String url = GlobalContext.zget("/connection/request/url", "").toString();
			// The request URL "jms:jms/Queue1" gives "jms/Queue1". A URL without a colon gives
			// indexOf -1, so the whole URL is used, and with no URL set the name is empty.
			name = url.substring(url.indexOf(':') + 1).trim();
		}
		return getConnectionConfig().getDestination(name);
	}

	protected Destination getReplyToDestination() throws ConnectionException, JMSException {
		String name = getProtocolParm(REPLY_TO_DESTINATION);
		// Without the replyTo parameter, null is returned and no lookup is made.
		return name == null ? null : getConnectionConfig().getDestination(name);
	}

	protected Session getReusableSession() throws ConnectionException {
		// The session is read from the request's protocol parameters; an absent value or anything
		// that is not a Session ends in ConnectionException.
		Object session = GlobalContext.zget("/connection/request/protocol/" + SESSION, null);
		if (!(session instanceof Session)) {
			throw new ConnectionException("The " + SESSION + " protocol parameter is not a JMS session: " + session);
		}
		return (Session) session;
	}
}
