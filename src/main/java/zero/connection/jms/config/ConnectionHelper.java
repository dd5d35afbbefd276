/*
 * Static helpers for opening JMS connections from a PoolingAwareConnectionFactory and for creating
 * and closing sessions. Credentials come either as strings or from a config map's "userid" and
 * "password" entries. Each new connection is given a generated client ID unless one is already
 * set.
 */
package zero.connection.jms.config;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

import zero.connection.jms.AbstractTransport;
import zero.core.logging.LogHelper;

public class ConnectionHelper {
	private static String CLASS_NAME = ConnectionHelper.class.getCanonicalName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME,AbstractTransport.class.getPackage().getName()+".messages");

	public static final String USERID = "userid";
	public static final String PASSWORD = "password";

	/**
	 * Joins the current time in milliseconds, the calling thread's ID and the object's hash code
	 * with dashes; for example, 1234, 7 and 42 give "1234-7-42".
	 */
	public static final String generateClientID(Object object) {
		return System.currentTimeMillis()+"-"+Thread.currentThread().getId()+"-"+object.hashCode();
	}

	public static final Connection createConnection(PoolingAwareConnectionFactory connectionFactory, String userid, String password) throws JMSException {
		if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"createConnection","ENTRY connectionFactory:{0} userid:{1}",new Object[] {connectionFactory,userid});
		Connection connection;

		// A null userid selects the factory's no-argument createConnection; any non-null userid
		// uses the credential form, even with a null password.
		if (userid == null) connection = connectionFactory.createConnection();
		else connection = connectionFactory.createConnection(userid,password);
		try {
			// JMS throws IllegalStateException when a client ID is already configured or the
			// connection has been used; that case is tolerated, while other JMSExceptions
			// propagate.
			connection.setClientID(generateClientID(connection));
		} catch (javax.jms.IllegalStateException e) {
			// Client ID already set; keep the existing one.
		}
		if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"createConnection","EXIT connection:{0} clientID:{1}",new Object[] {connection,connection.getClientID()});
		return connection;
	}

	public static final Connection createConnection(PoolingAwareConnectionFactory connectionFactory, Map<String,Object> configMap) throws JMSException {
		if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"createConnection","ENTRY connectionFactory:{0} userid:{1}",new Object[] {connectionFactory,(configMap == null ? null : configMap.get(USERID))});
		// A null map or missing entries mean no credentials; present values are converted with
		// toString.
		Object userid = (configMap == null ? null : configMap.get(USERID));
		Object password = (configMap == null ? null : configMap.get(PASSWORD));

		Connection connection = createConnection(connectionFactory,(userid == null ? null : userid.toString()),(password == null ? null : password.toString()));
		if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"createConnection","EXIT connection:{0}",new Object[] {connection});
		return connection;
	}

	private static final Object SESSION_LOCK = new Object();

	/**
	 * Every session creation and close made through these helpers shares one static lock, so only
	 * one such call runs at a time across all connections in the process.
	 */
	public static final Session createSession(Connection connection, boolean isTransacted, int acknowledgeMode) throws JMSException {
		synchronized(SESSION_LOCK) {
			return connection.createSession(isTransacted,acknowledgeMode);
		}
	}

	public static final void closeSession(Session session) throws JMSException {
		synchronized(SESSION_LOCK) {
			session.close();
		}
	}
}
