/*
 * Supplies connection configs whose factory and destinations are found through JNDI. Each
 * JNDIConnectionConfig takes the settings map from the base constructor, then requires
 * initialContextFactory and connectionFactory names and optionally a providerUrl and a nested
 * jndiProperties map. One InitialContext per config is built lazily from these settings and shared
 * by two callers. buildConnectionFactory, which the base class calls when wrapping the factory,
 * uses it, and so does getDestination, which looks a name up on every call.
 */
package zero.connection.jms.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import zero.connection.jms.AbstractTransport;
import zero.core.connection.ConnectionException;
import zero.core.logging.LogHelper;
import zero.core.security.util.XOREncoder;

public class JNDIConfigManager extends AbstractConfigManager {
	private static String CLASS_NAME = JNDIConfigManager.class.getCanonicalName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME,AbstractTransport.class.getPackage().getName()+".messages");

	public static final String PROVIDER_URL = "providerUrl";
	public static final String INITIAL_CONTEXT_FACTORY = "initialContextFactory";
	public static final String CONNECTION_FACTORY = "connectionFactory";
	public static final String JNDI_PROPERTIES = "jndiProperties";

	public class JNDIConnectionConfig extends ConnectionConfig {
		private String connectionFactoryName;
		private String providerURL;
		private String initialContextFactory;
		/**
		 * Copy of the configured jndiProperties entries, or null when that key is absent.
		 */
		private Map<String,Object> jndiProperties;

		/**
		 * Created on first use by getContext and kept for the life of this config.
		 */
		private Context context;

		protected JNDIConnectionConfig(String connectionName, boolean silentIfMissing) throws ConnectionException {
			// The base constructor throws first if the entry is missing or malformed, so configMap
			// is non-null for the reads below.
			super(connectionName, silentIfMissing);
			if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"JNDIConnectionConfig","ENTRY this:{0}",new Object[] {this});
			// Both names are mandatory and a missing one throws; the provider URL may be omitted
			// and then stays null.
			this.initialContextFactory = readRequiredProperty(configMap,INITIAL_CONTEXT_FACTORY);
			this.connectionFactoryName = readRequiredProperty(configMap,CONNECTION_FACTORY);
			Object val = configMap.get(PROVIDER_URL);
			providerURL = (val == null ? null : val.toString());
			Object propsMap = configMap.get(JNDI_PROPERTIES);
			if (propsMap != null) {
				// The nested value must itself be a map; a string or list here throws
				// ConnectionException.
				if (!(propsMap instanceof Map<?,?>)) {
					LogHelper.log(_logger,Level.SEVERE,CLASS_NAME,"JNDIConnectionConfig","CWPZA2082",new Object[] {JNDI_PROPERTIES,connectionName,propsMap});
					throw new ConnectionException("Invalid "+JNDI_PROPERTIES+" properties for configuration "+connectionName+".");
				}
				jndiProperties = new HashMap<String,Object>();
				jndiProperties.putAll((Map<String,Object>)propsMap);
			}
			if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"JNDIConnectionConfig","EXIT this:{0}",new Object[] {this});
		}

		/**
		 * Each call performs a fresh lookup. A non-factory result or a NamingException is turned
		 * into ConnectionException, so callers only handle that type and JMSException.
		 */
		protected synchronized ConnectionFactory buildConnectionFactory() throws ConnectionException, JMSException {
			if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"buildConnectionFactory","ENTRY this:{0}",new Object[] {this});
			try {
				Object result = getContext().lookup(connectionFactoryName);
				if (result instanceof ConnectionFactory) {
					ConnectionFactory connectionFactory = (ConnectionFactory)result;
					if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"buildConnectionFactory","EXIT this:{0} connectionFactory:{1}",new Object[] {this,connectionFactory});
					return connectionFactory;
				}
				LogHelper.log(_logger,Level.SEVERE,CLASS_NAME,"buildConnectionFactory","CWPZA2085",new Object[] {connectionFactoryName,result});
				throw new ConnectionException("Object, "+connectionFactoryName+", is not a connection factory. Value:"+result);
			} catch (NamingException e) {
				LogHelper.log(_logger,Level.SEVERE,CLASS_NAME,"buildConnectionFactory","CWPZA2080",new Object[] {connectionFactoryName,e},e);
				throw new ConnectionException("Unable to find connection factory, "+connectionFactoryName+". Exception: "+e.toString(),e);
			}
		}

		/**
		 * Not cached: every call looks the name up again in the shared context. The result must be
		 * a javax.jms.Destination, such as a Queue or Topic.
		 */
		public Destination getDestination(String destinationName) throws ConnectionException, JMSException {
			if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"getDestination","ENTRY this:{0} destinationName:{1}",new Object[] {this,destinationName});
			Object result;
			try {
				result = getContext().lookup(destinationName);
			} catch (NamingException e) {
				LogHelper.log(_logger,Level.SEVERE,CLASS_NAME,"getDestination","CWPZA2081",new Object[] {destinationName,e},e);
				throw new ConnectionException("Unable to find destination, "+destinationName+". Exception: "+e.toString(),e);
			}
			if (!(result instanceof Destination)) {
				LogHelper.log(_logger,Level.SEVERE,CLASS_NAME,"getDestination","CWPZA2086",new Object[] {destinationName,result});
				throw new ConnectionException("Object, "+destinationName+", is not a destination. Value: "+result);
			}
			if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"getDestination","EXIT this:{0} result:{1}",new Object[] {this,result});
			return (Destination)result;
		}

		/**
		 * Synchronized on the config so that concurrent first calls build only one context. If the
		 * InitialContext constructor throws, the field stays null and the next call retries.
		 */
		private synchronized Context getContext() throws NamingException {
			if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"getContext","ENTRY this:{0} context:{1}",new Object[] {this,context});
			if (context == null) {
				Properties jndiEnv = new Properties();
				if (providerURL != null) jndiEnv.put(Context.PROVIDER_URL,providerURL);
				if (initialContextFactory != null) jndiEnv.put(Context.INITIAL_CONTEXT_FACTORY,initialContextFactory);
				// These entries go in after the two standard keys, so an entry named
				// Context.PROVIDER_URL or Context.INITIAL_CONTEXT_FACTORY replaces the value set
				// above. Each non-null value is stringified and passed through XOREncoder.decode
				// before being stored.
				if (jndiProperties != null) {
					for(Map.Entry<String,Object> property : jndiProperties.entrySet()) {
						String name = property.getKey();
						Object value = property.getValue();
						jndiEnv.put(name,(value == null ? null : XOREncoder.decode(value.toString())));
					}
				}
				context = new InitialContext(jndiEnv);
			}
			if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"getContext","EXIT this:{0} context:{1}",new Object[] {this,context});
			return context;
		}

		public String getConnectionFactoryName() {
			return connectionFactoryName;
		}

		public String getProviderURL() {
			return providerURL;
		}

		public String getInitialContextFactory() {
			return initialContextFactory;
		}

		public Map<String,Object> getJndiProperties() {
			return jndiProperties;
		}
	}

	public JNDIConfigManager(String globalContextKey) {
		super(globalContextKey);
		if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"JNDIConfigManager","this:{0} globalContextKey:{1}",new Object[] {this,globalContextKey});
	}

	/**
	 * The cast holds because createConnectionConfig below only ever builds JNDIConnectionConfig
	 * instances.
	 */
	public JNDIConnectionConfig getConnectionConfig(String name, boolean silentIfMissing) throws ConnectionException {
		return (JNDIConnectionConfig)super.getConnectionConfig(name,silentIfMissing);
	}

	/**
	 * The strict form: a missing config is logged at SEVERE before the exception is thrown.
	 */
	public synchronized JNDIConnectionConfig getConnectionConfig(String name) throws ConnectionException {
		return getConnectionConfig(name,false);
	}

	protected ConnectionConfig createConnectionConfig(String name, boolean silentIfMissing) throws ConnectionException {
		if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"createConnectionConfig","this:{0} name:{1}",new Object[] {this,name});
		return new JNDIConnectionConfig(name,silentIfMissing);
	}
}
