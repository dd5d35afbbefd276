/*
 * Finds the Manager that SQL resource code should use for the current request, based on
 * GlobalContext entries under /request/db/<dbKey>, where dbKey comes from /config/resource/dbKey.
 * Static helpers set, read, test and delete the request connection at
 * /request/db/<dbKey>/connection, and each of them first makes sure the request zone is active.
 */
package zero.resource.backends.sql;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.zones.RequestZoneHandler;
import zero.core.logging.LogHelper;
import zero.data.Manager;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;

public class SqlCollection {

  private static final String CLASS_NAME = SqlCollection.class.getCanonicalName();
  private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");
  
  public static Manager getData() {
    
    String METHOD_NAME = "getData";

    if (logger.isLoggable(Level.FINER)) {
      logger.entering(CLASS_NAME, METHOD_NAME);
    }
    
    // Always prefer a request-level connection.
    java.sql.Connection connection;
    Manager result;
    
    // When a request connection is set, a new Manager wraps it on every call and is never cached.
    if (Truth.ensureNotNull(connection = getRequestConnection())) {
      // The convenience method has a cached connection, use that.
      result = new Manager(connection);
      if (logger.isLoggable(Level.FINE)) {
        LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, Messages.getString("SqlCollection.REQUEST_CONNECTION"), connection.hashCode());
      }
    } else {
      // With dbKey main, the lookup goes to /request/db/main/manager, and a manager found there is
      // returned as it is.
      String dbKey = (String) GlobalContext.zget("/config/resource/dbKey");
      String managerUri = String.format("/request/db/%s/manager", dbKey);
      Manager manager = (Manager) GlobalContext.zget(managerUri);
  
      if (manager == null) {
        String connectionUri = String.format("/request/db/%s/connection", dbKey);
        connection = (java.sql.Connection) GlobalContext.zget(connectionUri);
        
        // When no connection is stored, Manager.create builds one from the dbKey; otherwise the
        // stored connection is wrapped.
        if (connection == null) {
          manager = Manager.create(dbKey);
          if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, Messages.getString("SqlCollection.MANAGER_CREATED"), manager.hashCode());
          }
        } else {
          manager = new Manager(connection);
          if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, Messages.getString("SqlCollection.MANAGER_CONNECTION_FOUND"), manager.hashCode(), connection.hashCode(), connectionUri);
          }
        }
        
        Boolean shouldCache = (Boolean)GlobalContext.zget("/config/resource/cache-manager");
        
        // When this flag is set, the manager is stored at managerUri, so later calls in the same
        // request take the found-manager branch.
        if (shouldCache) {
          GlobalContext.zput(managerUri, manager);
          if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, Messages.getString("SqlCollection.MANAGER_CACHED"), manager.hashCode(), managerUri);
          }
        }
      } else {
        if (logger.isLoggable(Level.FINE)) {
          LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, Messages.getString("SqlCollection.MANAGER_FOUND"), manager.hashCode(), managerUri);
        }
      }
      
      result = manager;
    }
    
    Manager manager = result;
    
    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(CLASS_NAME, METHOD_NAME, manager);
    }
    
    return result;
  }
  
  
  /**
   * Reports only whether the key is present in the request zone, not whether a non-null value is
   * stored there.
   */
  public static boolean hasRequestConnection() {
    ensureRequestZone();
    String dbKey = (String) GlobalContext.zget("/config/resource/dbKey");
    return GlobalContext.zcontains(String.format("/request/db/%s/connection", dbKey));
  }
  
  public static void deleteRequestConnection() {
    ensureRequestZone();
    String dbKey = (String) GlobalContext.zget("/config/resource/dbKey");
    GlobalContext.zdelete(String.format("/request/db/%s/connection", dbKey));
  }
  
  public static void setRequestConnection(java.sql.Connection connection) {
    // A null argument is rejected before the request zone is touched.
    if (null == connection) {
      throw new IllegalArgumentException(Messages.getString("SqlCollection.CONNECTION_CANNOT_BE_NULL"));
    }
    ensureRequestZone();
    String dbKey = (String) GlobalContext.zget("/config/resource/dbKey");
    GlobalContext.zput(String.format("/request/db/%s/connection", dbKey), connection);
  }
  
  public static java.sql.Connection getRequestConnection() {

    String METHOD_NAME = "getData";

    if (logger.isLoggable(Level.FINER)) {
      logger.entering(CLASS_NAME, METHOD_NAME);
    }
    
    ensureRequestZone();
    String dbKey = (String) GlobalContext.zget("/config/resource/dbKey");
    java.sql.Connection connection = (java.sql.Connection) GlobalContext.zget(String.format("/request/db/%s/connection", dbKey));

    java.sql.Connection result = connection;
    
    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(CLASS_NAME, METHOD_NAME, connection);
    }
    
    return result;
  }
  
  /**
   * Returns only a manager that getData has cached, which is null if caching is off or getData has
   * not run yet.
   */
  public static Manager getRequestManager() {
    ensureRequestZone();
    String dbKey = (String) GlobalContext.zget("/config/resource/dbKey");
    return (Manager) GlobalContext.zget(String.format("/request/db/%s/manager", dbKey));
  }

  /**
   * Activates the request zone on demand so that the zget, zput and zdelete calls on /request
   * paths have a zone to use. getData reaches it through getRequestConnection.
   */
  private static void ensureRequestZone() {
    RequestZoneHandler requestZoneHandler= (RequestZoneHandler) GlobalContext.getContext().getZoneRegistry().getZoneHandler("request");
    if (!requestZoneHandler.isAvailable()) {
      requestZoneHandler.activate();
    }
  }

}
