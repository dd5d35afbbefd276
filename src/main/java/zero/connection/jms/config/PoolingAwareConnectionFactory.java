/*
 * Wraps another JMS ConnectionFactory and, when given a positive pool size, keeps stopped
 * connections handed back through returnConnection so that a later createConnection with the same
 * userid and password can reuse one instead of opening a new one. Pooled connections sit in a list
 * ordered by return time. Their owner and password digest are kept in a weak map keyed by
 * connection. Each createConnection and returnConnection first closes entries older than the
 * expiry time, and returnConnection then trims the list to the maximum size. After closePool runs,
 * or when PoolCleaner.registerPool returns false, every call goes straight to the wrapped factory
 * and returned connections are closed.
 */
package zero.connection.jms.config;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import zero.connection.jms.AbstractTransport;
import zero.core.logging.LogHelper;
import zero.core.security.userservice.ToolBox;
import zero.core.security.util.XOREncoder;

public class PoolingAwareConnectionFactory implements ConnectionFactory {
    private static String CLASS_NAME = PoolingAwareConnectionFactory.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME,AbstractTransport.class.getPackage().getName()+".messages");
   
    /**
     * Pool size used by the boolean constructor when pooling is requested.
     */
    public static final int DEFAULT_POOL_SIZE = 20;
    /**
     * Milliseconds, since expireConnections subtracts it from System.currentTimeMillis(); the
     * default keeps an idle connection for ten seconds.
     */
    public static final int DEFAULT_CONNECTION_EXPIRY_TIME = 10000;

    private ConnectionFactory connectionFactory;
    /**
     * Holds the userid, digest and return time of each connection created while the pool was open;
     * a connection with no entry here can never be matched for reuse or pooled on return.
     */
    private Map<Connection,ConnectionProperties> connectionProperties = new WeakHashMap<Connection,ConnectionProperties>();
    /**
     * Idle connections with the oldest return at index 0 and the newest at the end, because
     * returnConnection appends; null when pooling is off or after closePool.
     */
    private List<Connection> connectionPool;
    private int maxPoolSize;
    private int connectionExpiryTime;
    /**
     * Guards every pool access: connectionPool is only touched while this is true, and false means
     * pass-through mode.
     */
    private boolean isPoolOpen;

    /**
     * Key under which a pooled connection can be reused: a request must carry the same userid
     * (both null counts as equal) and the same password digest.
     */
    protected static class ConnectionProperties {
        protected String userid;
        protected String digest;
        protected long returnTimeStamp;

        protected ConnectionProperties(String userid,String digest) {
            this.userid = userid;
            this.digest = digest;
        }
    }

    public PoolingAwareConnectionFactory(ConnectionFactory connectionFactory,boolean isPooled) {
        // isPooled false gives a maximum size of 0, which leaves the pool closed and makes this a
        // plain pass-through.
        this(connectionFactory,isPooled ? DEFAULT_POOL_SIZE : 0,DEFAULT_CONNECTION_EXPIRY_TIME);
    }

    public PoolingAwareConnectionFactory(ConnectionFactory connectionFactory,int maxPoolSize,int connectionExpiryTime) {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,Level.FINER,CLASS_NAME,"PoolingAwareConnectionFactory",
                "this:{0} connectionFactory:{1} maxPoolSize:{2} connectionExpiryTime:{3}",
                new Object[] {this,connectionFactory,maxPoolSize,connectionExpiryTime});
        }
        this.connectionFactory = connectionFactory;
        this.connectionExpiryTime = connectionExpiryTime;
        // Negative sizes are treated as 0; for example -5 becomes 0 and no pool list is created.
        this.maxPoolSize = Math.max(0,maxPoolSize);
        if (this.maxPoolSize > 0) {
            connectionPool = new ArrayList<Connection>(maxPoolSize);
            // The pool only counts as open if PoolCleaner.registerPool accepts this instance;
            // otherwise calls fall through to the wrapped factory even though the list exists.
            isPoolOpen = PoolCleaner.registerPool(this);
        }
    }

    public Connection createConnection() throws JMSException {
        return createConnection(null,null);
    }

    public synchronized Connection createConnection(String userid,String password)
        throws JMSException {

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,Level.FINER,CLASS_NAME,"createConnection",
                "ENTRY this:{0} userid:{1} isPoolOpen:{2}",new Object[] {this,userid,isPoolOpen});
        }
        Connection result = null;
        if (isPoolOpen) {
            // Closing stale entries first stops an expired connection from being handed out.
            expireConnections();
            try {
                // Only a hex digest of the password is kept for matching, not the password itself;
                // a null password is recorded as an empty digest.
                String digest = (password==null?"":ToolBox.convertDigestToHexString(ToolBox.getDigest(null,password)));
                // Scans from the end so the most recently returned matching connection is reused,
                // leaving older ones at the front to expire.
                for (int i=connectionPool.size()-1; i>=0; i--) {
                    Connection c = connectionPool.get(i);
                    ConnectionProperties p = connectionProperties.get(c);
                    if (p != null && ((userid==null && p.userid==null) ||
                        (userid!=null && userid.equals(p.userid))) && digest.equals(p.digest)) {
                        result = connectionPool.remove(i);
                        break;
                    }
                }
                if (_logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(_logger,Level.FINEST,CLASS_NAME,"createConnection",
                        "this:{0} pooled connection:{1}",new Object[] {this,result});
                }
                // No match: open a new connection and record its userid and digest so
                // returnConnection can take it back into the pool later.
                if (result == null) {
                    // The password reaches the wrapped factory only after XOREncoder.decode; with
                    // a null userid the no-argument createConnection is used and the password is
                    // not passed on.
                    result = (userid==null ? connectionFactory.createConnection() :
                        connectionFactory.createConnection(userid,XOREncoder.decode(password)));
                    connectionProperties.put(result,new ConnectionProperties(userid,digest));
                }
            } catch (NoSuchAlgorithmException e) {
                LogHelper.log(_logger,Level.SEVERE,CLASS_NAME,"createConnection",
                    "CWPZA2053",new Object[] {e},e);
                // A digest failure is reported as a JMSException, with the original set both as
                // cause and as linked exception so callers using either API can see it.
                JMSException x = new JMSException("Unable to allocate connection from pool. Exception: "+
                    e.toString());
                try {
                    x.initCause(e);
                } catch (IllegalStateException ex) {
                    // Cause already set
                }
                x.setLinkedException(e);
                throw x;
            }
        } else {
            // Pass-through mode: no digest is computed and the connection gets no properties
            // entry.
            result = (userid==null ?  connectionFactory.createConnection() :
                connectionFactory.createConnection(userid,XOREncoder.decode(password)));
        }
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,Level.FINER,CLASS_NAME,"createConnection",
                "EXIT this:{0} connection:{1}",new Object[] {this,result});
        }
        return result;
    }

    public synchronized void returnConnection(Connection connection) {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,Level.FINER,CLASS_NAME,"returnConnection",
                "ENTRY this:{0} connection:{1} isPoolOpen:{2}",new Object[] {this,connection,isPoolOpen});
        }
        if (isPoolOpen) {
            // Expiring before appending keeps the list ordered by return time, since the new entry
            // gets the latest stamp.
            expireConnections();
            try {
                // Stopping pauses message delivery, so an idle pooled connection delivers no
                // messages; if stopping fails the connection is closed instead of pooled.
                connection.stop();
                ConnectionProperties p = connectionProperties.get(connection);
                // A connection not created by this factory while the pool was open has no entry,
                // so it is closed rather than pooled.
                if (p == null) {
                    throw new JMSException("Connection properties == null");
                }
                p.returnTimeStamp = System.currentTimeMillis();
                connectionPool.add(connection);
                // Appending can exceed maxPoolSize by one; trimming removes from the front, so the
                // oldest idle connection is the one closed.
                reducePool(false);
            } catch (JMSException e) {
                if (_logger.isLoggable(Level.FINER)) {
                    LogHelper.log(_logger,Level.FINER,CLASS_NAME,"returnConnection",
                        "connection.stop(): {0}",new Object[] {e},e);
                    AbstractTransport.logLinkedException(Level.FINER,CLASS_NAME,"returnConnection",e);
                }
                // Catch error and try to close connection
                try {
                    connection.close();
                } catch (JMSException ex) {
                    // Ignore it
                }
            }
        } else {
            // With pooling off or closed, a returned connection is simply closed.
            try {
                connection.close();
            } catch (JMSException e) {
                if (_logger.isLoggable(Level.FINER)) {
                    LogHelper.log(_logger,Level.FINER,CLASS_NAME,"returnConnection",
                        "connection.close(): {0}",new Object[] {e},e);
                    AbstractTransport.logLinkedException(Level.FINER,CLASS_NAME,"returnConnection",e);
                }
            }
        }
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,Level.FINER,CLASS_NAME,"returnConnection",
                "EXIT this:{0} connection:{1}",new Object[] {this,connection});
        }
    }

    protected synchronized void expireConnections() {
        // Example: with the default 10000 ms expiry at time 50000, anything returned before 40000
        // is closed.
        long oldestPermitted = System.currentTimeMillis()-connectionExpiryTime;
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,Level.FINER,CLASS_NAME,"expireConnections",
                "ENTRY this:{0} oldestPermitted:{1} connectionPool.size():{2}",
                new Object[] {this,oldestPermitted,connectionPool.size()});
        }
        boolean done = false;
        // Because the list is ordered by return time, the scan stops at the first entry still
        // young enough; everything behind it is newer.
        while (connectionPool.size() > 0 && !done) {
            Connection c = connectionPool.get(0);
            ConnectionProperties p = connectionProperties.get(c);
            if (c != null && p != null && p.returnTimeStamp >= oldestPermitted) {
                done = true;
            } else {
                try {
                    // Removed before closing, so a failed close still takes the connection out of
                    // the pool.
                    c = connectionPool.remove(0);
                    if (c != null) {
                        c.close();
                    }
                } catch (JMSException e) {
                    if (_logger.isLoggable(Level.FINER)) {
                        LogHelper.log(_logger,Level.FINER,CLASS_NAME,"expireConnections",
                            "connection.close(): {0}",new Object[] {e},e);
                        AbstractTransport.logLinkedException(Level.FINER,CLASS_NAME,"expireConnections",e);
                    }
                }
            }
        }
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,Level.FINER,CLASS_NAME,"expireConnections",
                "EXIT this:{0} connectionPool.size():{1}",new Object[] {this,connectionPool.size()});
        }
    }

    /**
     * Not synchronized itself; both callers already hold this object's lock.
     */
    private void reducePool(boolean closeAll) {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,Level.FINER,CLASS_NAME,"reducePool",
                "ENTRY this:{0} closeAll:{1} connectionPool.size():{2}",
                new Object[] {this,closeAll,connectionPool.size()});
        }
        // closeAll empties the pool; otherwise it trims down to maxPoolSize, closing from the
        // oldest end.
        int size = (closeAll ? 0 : maxPoolSize);
        while (connectionPool.size() > size) {
            Connection connection = connectionPool.remove(0);
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (JMSException e) {
                if (_logger.isLoggable(Level.FINER)) {
                    LogHelper.log(_logger,Level.FINER,CLASS_NAME,"reducePool",
                        "connection.close(): {0}",new Object[] {e},e);
                    AbstractTransport.logLinkedException(Level.FINER,CLASS_NAME,"reducePool",e);
                }
            }
        }
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,Level.FINER,CLASS_NAME,"reducePool",
                "EXIT this:{0} connectionPool.size():{1}",new Object[] {this,connectionPool.size()});
        }
    }

    /**
     * Shuts the pool down for good, since nothing sets isPoolOpen back to true.
     */
    protected synchronized void closePool() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,Level.FINER,CLASS_NAME,"closePool",
                "ENTRY this:{0} isPoolOpen:{1} connectionPool:{2}",
                new Object[] {this,isPoolOpen,connectionPool});
        }
        // Cleared first, so once this returns createConnection and returnConnection stop touching
        // the list, which is then dropped.
        isPoolOpen = false;
        if (connectionPool != null) {
            reducePool(true);
        }
        connectionPool = null;
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,Level.FINER,CLASS_NAME,"closePool",
                "EXIT this:{0}",new Object[] {this});
        }
    }
}
