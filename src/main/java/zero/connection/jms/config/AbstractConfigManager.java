/*
 * Caches one connection configuration per name, each read from a map stored in the global context
 * under "<globalContextKey>/<name>". On a cache miss, getConnectionConfig asks the subclass's
 * createConnectionConfig to build a ConnectionConfig. That constructor reads the shared pooling
 * settings and throws ConnectionException if the entry is absent or not a map. Each config builds
 * its PoolingAwareConnectionFactory lazily on the first getConnectionFactory call, wrapping
 * whatever the subclass's buildConnectionFactory returns.
 */
package zero.connection.jms.config;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import zero.connection.jms.AbstractTransport;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public abstract class AbstractConfigManager {
	private static String CLASS_NAME = AbstractConfigManager.class.getCanonicalName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME,AbstractTransport.class.getPackage().getName()+".messages");

	public static final String CONNECTIONS_POOLED = "connectionsPooled";
	public static final String POOL_SIZE = "poolSize";
	public static final String POOL_EXPIRY_TIME = "poolExpiryTime";

	private String globalContextKey = null;
	/**
	 * Keyed by connection name and guarded by the synchronized getConnectionConfig; only configs
	 * whose construction succeeded are stored.
	 */
	private Map<String,ConnectionConfig> connectionConfigs = new HashMap<String,ConnectionConfig>();

	/**
	 * Inner, non-static class so its constructor and error messages can read the enclosing
	 * manager's globalContextKey.
	 */
	public abstract class ConnectionConfig {
		private String connectionName;
		private boolean isConnectionsPooled;
		private int poolSize;
		private int expiryTime;

		private PoolingAwareConnectionFactory connectionFactory;

		protected Map<String,Object> configMap;

		/**
		 * Pooling defaults to on, and pool size and expiry fall back to the
		 * PoolingAwareConnectionFactory defaults when their keys are absent. A missing entry
		 * always throws; silentIfMissing only suppresses the SEVERE log, so callers probing for
		 * optional configs still have to catch the exception.
		 */
		protected ConnectionConfig(String connectionName, boolean silentIfMissing) throws ConnectionException {
			this.connectionName = connectionName;

			if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"ConnectionConfig","this:{0}",new Object[] {this});
			Object config = GlobalContext.zget(globalContextKey+"/"+connectionName,(Object)null);
			if (config instanceof Map<?,?>) {
				// The cast is unchecked, so non-string keys pass unnoticed and are simply never
				// matched by the string lookups below.
				this.configMap = (Map<String,Object>) config;
				this.isConnectionsPooled = readBooleanProperty(configMap,CONNECTIONS_POOLED,true);
				this.poolSize = readIntegerProperty(configMap,POOL_SIZE,PoolingAwareConnectionFactory.DEFAULT_POOL_SIZE);
				this.expiryTime = readIntegerProperty(configMap,POOL_EXPIRY_TIME,PoolingAwareConnectionFactory.DEFAULT_CONNECTION_EXPIRY_TIME);
			} else if (config != null) {
				LogHelper.log(_logger,Level.SEVERE,CLASS_NAME,"ConnectionConfig","CWPZA2088",new Object[] {connectionName,config});
				throw new ConnectionException("Connection configuration for "+connectionName+" is not a valid map. Value: "+config);
			} else if (!silentIfMissing) {
				LogHelper.log(_logger,Level.SEVERE,CLASS_NAME,"ConnectionConfig","CWPZA2083",new Object[] {connectionName,globalContextKey});
				throw new ConnectionException("No connection configuration for "+connectionName+" defined.");
			} else {
				throw new ConnectionException("No connection configuration for "+connectionName+" defined.");
			}
		}

		public String toString() {
			return "ConnectionConfig{"+connectionName+"}";
		}

		public String getName() {
			return connectionName;
		}

		protected abstract ConnectionFactory buildConnectionFactory() throws ConnectionException, JMSException;

		/**
		 * Builds the factory once and then reuses it; synchronized so that concurrent first calls
		 * cannot create two. If buildConnectionFactory throws, the field stays null and the next
		 * call tries again.
		 */
		public synchronized PoolingAwareConnectionFactory getConnectionFactory() throws ConnectionException, JMSException {
			if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"getConnectionFactory","ENTRY this:{0}",new Object[] {this});
			if (connectionFactory == null) {
				// Pooled configs pass the configured size and expiry; non-pooled configs skip
				// those settings and pass false to the wrapper instead.
				if (isConnectionsPooled) connectionFactory = new PoolingAwareConnectionFactory(buildConnectionFactory(),poolSize,expiryTime);
				else connectionFactory = new PoolingAwareConnectionFactory(buildConnectionFactory(),false);
			}
			if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"getConnectionFactory","EXIT this:{0} connectionFactory:{1}",new Object[] {this,connectionFactory});
			return connectionFactory;
		}

		/**
		 * Returns the value's toString, so non-string values such as numbers are accepted; only an
		 * absent or null entry is an error.
		 */
		protected String readRequiredProperty(Map<String,Object> configMap, String property) throws ConnectionException {
			Object result = configMap.get(property);
			if (result == null) {
				LogHelper.log(_logger,Level.SEVERE,CLASS_NAME,"readRequiredProperty","CWPZA2084",new Object[] {property,connectionName,globalContextKey});
				throw new ConnectionException("Property "+property+" not supplied for connection configuration, "+connectionName+".");
			}
			return result.toString();
		}

		/**
		 * The value is stringified first, so an Integer 5 or the string "5" both give 5. " 5" or
		 * "5.0" make parseInt fail, which becomes a ConnectionException carrying the cause.
		 */
		protected final int readIntegerProperty(Map<String,Object> configMap, String property, int defaultValue) throws ConnectionException {
			Object result = configMap.get(property);
			if (result == null) return defaultValue;
			try {
				return Integer.parseInt(result.toString());
			} catch (NumberFormatException e) {
				LogHelper.log(_logger,Level.SEVERE,CLASS_NAME,"readIntegerProperty","CWPZA2087",new Object[] {property,connectionName,globalContextKey});
				throw new ConnectionException("Property "+property+" invalid for connection configuration, "+connectionName+".",e);
			}
		}

		/**
		 * Only the exact lower-case words are accepted after trimming: " true " gives true, but
		 * "TRUE", "yes" or "1" throw. A Boolean value works because its toString is "true" or
		 * "false".
		 */
		protected final boolean readBooleanProperty(Map<String,Object> configMap, String property, boolean defaultValue) throws ConnectionException {
			Object result = configMap.get(property);
			if (result == null) return defaultValue;
			String str = result.toString().trim();
			if ("true".equals(str)) return true; 
			if ("false".equals(str)) return false; 
			LogHelper.log(_logger,Level.SEVERE,CLASS_NAME,"readBooleanProperty","CWPZA2087",new Object[] {property,connectionName,globalContextKey});
			throw new ConnectionException("Property "+property+" invalid for connection configuration, "+connectionName+".");
		}
	}

	public AbstractConfigManager(String globalContextKey) {
		if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"AbstractConfigManager","this:{0} globalContextKey:{1}",new Object[] {this,globalContextKey});
		this.globalContextKey = globalContextKey;
	}

	protected abstract ConnectionConfig createConnectionConfig(String name, boolean silentIfMissing) throws ConnectionException;

	/**
	 * Synchronized so each name is created at most once per manager. A failed creation throws
	 * before put and leaves nothing cached, so a later call retries the global context lookup.
	 */
	public synchronized ConnectionConfig getConnectionConfig(String name, boolean silentIfMissing) throws ConnectionException {
		if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"getConnectionConfig","ENTRY this:{0} name:{1}",new Object[] {this,name});
		ConnectionConfig config = connectionConfigs.get(name);
		if (config == null) {
			config = createConnectionConfig(name,silentIfMissing);
			connectionConfigs.put(name,config);
		}
		if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"getConnectionConfig","ENTRY this:{0} config:{1}",new Object[] {this,config});
		return config;
	}
}
