package zero.resource.backends.sql;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.runtime.DefaultGroovyMethods;

import zero.core.context.GlobalContext;
import zero.data.Manager;
import zero.resource.Type;
import zero.resource.conditions.SqlProvider;
import zero.resource.exceptions.MalformedConditionException;
import zero.resource.fields.Field;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;
import zero.util.MapFactory;

/**
 * Base class of the vendor SQL dialects. A subclass supplies its data-type, operator and
 * LIKE-format maps and may override the hooks that return null or pass values through unchanged.
 * Instances are built by reflection, so each subclass needs an accessible no-argument constructor.
 */
public abstract class Database {

  // Less frequently used static constant values
  private static final String TR_SUFFIX = "_TR";
  private static final String SQ_SUFFIX = "_SQ";
  private static final String COUNT_SQL = "COUNT(*)";
  private static final String UNCHECKED = "unchecked";
  private static final String POUND_CLASS = "#class";
  private static final String CONFIG_SQL_URL_SLASH = "/config/resource/sql/";
  private static final String CONFIG_SQL_URI = "/config/resource/sql";
  private static final String RESOURCE_DBKEY = "/config/resource/dbKey";
  private static final String FORMAT_BEFORE_PARANTHESES = "%s(%s)";

  // General operating variables
  private static final String CLASS_NAME = Database.class.getCanonicalName();
  private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");
  
  // Vendor of the database last looked up, read from the
  // data manager and used to pick the vendor specific class.
  private static String vendor = null;
  private static String version = null;

  /**
   * One Database per configured dbKey, filled on first use by getDatabase().
   */
  private static final Map<String, Database> DATABASE_CACHE = new HashMap<String, Database>();

  // Get the query separator from the configuration file
  static String QUERY_SEPARATOR = (String) GlobalContext.zget("/config/resource/query-separator");

  // Get the list of date keywords from the configuration file
  static final List<String> DATE_FIELDS = (List<String>) GlobalContext.zget("/config/resource/date-elements");
  
  public abstract Map<String,String> getDataTypes();
  
  public abstract Map<String,String> getFormats();
  
  public abstract Map<String,String> getOperators();
  
  public List<String> getAutoIncrementSql(Type type) {
    // The default returns null, not an empty list, for vendors without auto-increment statements.
    return null;
  }
  
  public List<String> getAutoIncrementDropSql(Type type) {
    return null;
  }
  
  public Object format(String lookup_type, Object value) {
    if (getFormats().containsKey(lookup_type)) {
      // Only lookups listed in getFormats() are rewritten, and the result is then a String even
      // for a non-String value. Other values pass through unchanged.
      value = String.format(getFormats().get(lookup_type), value);
    }
    return value;
  }
  
  public String dateTypeFormat(String lookup_type, String field_sql) {
    // The lookup 'year' and column 'created' give 'YEAR(created)'.
    return String.format(FORMAT_BEFORE_PARANTHESES, lookup_type.toUpperCase(), field_sql);
  }
  
  public Object toSqlType(Object value) {
    if (Truth.ensureNotNull(value)) {
      Class<?> valueClass = value.getClass();
  
      // This is an exact class match, so subclasses of Date such as java.sql.Timestamp are not
      // converted here.
      if (valueClass.equals(Date.class)) {
        return new Timestamp(((Date) value).getTime());
        
      } else if (valueClass.equals(boolean.class) || valueClass.equals(Boolean.class)) {
        // Booleans become 1 or 0 for SMALLINT-style columns.
        if (Truth.check(value)) { 
          return 1;  
        } else return 0;
        
      }
    }
    
    return value;
  }
  
  @SuppressWarnings(UNCHECKED)
  public Map<String,Object> getSqlTypeMap(Map<String, Object> kwargs) {
    
    // Values are replaced for existing keys only. That is not a structural change, so the
    // iteration stays valid. The caller's map is changed in place and returned.
    Iterator<Entry<String, Object>> kit = kwargs.entrySet().iterator();
    
    while(kit.hasNext()) {
      Entry<String, Object> entry = kit.next();
      String key = entry.getKey();
      Object value = entry.getValue();
      value = toSqlType(value);
      kwargs.put(key, value);
    } 
   
    return kwargs;
  }
  
  /**
   * This creates a vendor specific database instance
   * for the configured database key and caches it.
   * @return Database
   */
  public static synchronized Database getDatabase() {
    
    Database database;
    Class<?> databaseClass;
    String className = null;
    String dbVendor;
    
    String dbKey = (String)GlobalContext.zget(RESOURCE_DBKEY);
    
    // Get from in memory cache
    database = DATABASE_CACHE.get(dbKey);
    
    // If NULL it was not cached...
    // Create new database instance and cache it
    if (null == database) {
      
      Manager data = Manager.create(dbKey);

      // For each dbKey not yet cached, we set the
      // private static 'vendor' value from its data manager.
      setVendor(data);
  
      // Throw an exception if the vendor could not be determined
      if (null == vendor) {
        throw new RuntimeException(Messages.___2("VENDOR_ERROR",dbKey));
      }
      
      // Strip the spaces from the derived 'vendor'.
      dbVendor = vendor.replace(" ","");
      
      // Get from the zero resource configuration the list of 
      // configuration keys.
      List<String> configuredVendors = GlobalContext.zlist(CONFIG_SQL_URI,false);

      /*
       * Iterate over  the configuration keys and fetches
       * the Class name to instantiate and cache.
       */
      for (String key : configuredVendors) {
        
        // Check that this configured vendor is most like 
        // the current active database vendor
        if (dbVendor.toLowerCase().indexOf(key.toLowerCase()) != -1) {
          
          // The first configured key found inside the space-stripped vendor wins, ignoring case.
          // For example, vendor 'DB2 UDB' becomes 'DB2UDB' and matches key 'db2'. The
          // configuration order decides between overlapping keys.
          className = (String) GlobalContext.zget(CONFIG_SQL_URL_SLASH+key+POUND_CLASS);
          break;
          
        }
        
      }
      
      // If the Class reference is null, raise an exception
      if (null == className) {
        throw new RuntimeException(Messages.__("BAD_CG"));
      }

      try {
        
        // Get Database instance and cache it
        databaseClass = Class.forName(className);
        // Every reflection failure below is rethrown as a RuntimeException.
        database = (Database) databaseClass.newInstance();
        
      } catch (ClassNotFoundException e) {
        
        // requested vendor was never registered.
        throw new RuntimeException(e);
        
      } catch (IllegalAccessException e) {
        
        // Vendor instantiation failed.
        throw new RuntimeException(e);
        
      } catch (InstantiationException e) {
        
        // Vendor instantiation failed.
        throw new RuntimeException(e);
        
      }
      
      // The instance is cached only after a successful build, so a failed lookup is tried again on
      // the next call.
      DATABASE_CACHE.put(dbKey, database);
      
      return database;
    }
    
    // Return cached database instance
    return database;
    
  }

  /**
   * This method sets the static vendor value
   * to be used in later calls to getDatabase()
   * @param data
   */
  protected static synchronized void setVendor(final Manager data) { 
    
    final String theVendor = data.getVendor();
    vendor = theVendor;
    
  }

  /**
   * Turns keyword conditions into WHERE clauses and their parameters.
   * @param kwargs
   * @param type
   * @return Map<String,Object>
   */
  @SuppressWarnings({ UNCHECKED })
  public Map<String, Object> parseKeywordQuery(Map<String, Object> kwargs, Type type) {
    
    final String METHOD_NAME = "parseKeywordQuery";
    
    // enter log method
    if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{kwargs,type});
    
    List<Object> where = new ArrayList<Object>();
    List<Object> params = new ArrayList<Object>();

    for (Entry<String, Object> entry : kwargs.entrySet()){
    	
      String key = entry.getKey();
      Object value = entry.getValue();
      List<String> path;
      String lookupType;

      // split treats QUERY_SEPARATOR as a regular expression. The last piece is the lookup type.
      // For example, with separator '__', 'age__gt' gives field 'age' and lookup 'gt'.
      path = DefaultGroovyMethods.toList(key.split(QUERY_SEPARATOR));
      lookupType = path.remove(path.size() - 1);

      if (!Truth.check(path.size())) {
        // This branch turns a single-piece key, e.g. 'age', into field 'age' with lookup 'equals'.
        path.add(lookupType);
        lookupType = "equals";
      }

      if (path.size() >= 1) {
        // The field is the piece just before the lookup type; any pieces before it are ignored.
        String field_name = path.remove(path.size() - 1);
        Field fieldSpec = type.getField(field_name);
        
        if (Truth.ensureNotNull(fieldSpec)) {
          // filterValue runs first, so the clause and the parameter both see the adjusted value.
          // Each key adds one clause and one parameter entry, keeping where and params in step.
          value = filterValue(lookupType, fieldSpec, value);
          where.add(getWhereClause(lookupType, fieldSpec.column_name, value));
          // An 'in' or 'between' value is added as one entry. getSql and getCountSql flatten
          // params, so each element fills its own '?'.
          params.add(format(lookupType, value));
        } else {
          // A key naming a field the type does not have is rejected, not ignored.
          throw new MalformedConditionException(Messages.___2("PARSE_FAILED",key));
        }
        
      } else {
        throw new MalformedConditionException(Messages.___2("PARSE_FAILED",key));
      }

    }

    Map<String, Object> result = MapFactory.create("where",where,"params",params);

    // exit log method
    if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);

    return result;
  }
  
  /**
   * Gets a SQL WHERE clause based on a lookup_type ('gt' for
   * greater than), a field name, and a value.  If no clause
   * can be built for the lookup_type, a MalformedConditionException
   * is thrown.
   * @param lookup_type
   * @param field_name
   * @param value
   * @return String
   */
  public String getWhereClause(String lookup_type, String field_name, Object value) {
    final String METHOD_NAME = "getWhereClause";
    
    // enter log method
    if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{lookup_type,field_name,value});
    
    String field_sql = field_name;
    String where_clause = null;
    
    // The vendor operator map is checked first, so a lookup it lists never reaches the 'in',
    // 'between' or date branches below.
    if (getOperators().containsKey(lookup_type)) {
      String operator = getOperators().get(lookup_type);
      where_clause = Messages.___2("FIELD_AND_OPERATOR",field_sql,operator);
    } else if ("in".equals(lookup_type)) {
      String in_string = null;
      Object in_list = value; 
      if (in_list instanceof Collection<?>) {
        Collection<?> list = (Collection<?>) in_list;
        String[] qs = new String[list.size()];
        Arrays.fill(qs, "?");
        // One '?' per element, e.g. three values give '?,?,?'. An empty collection gives an empty
        // string.
        in_string = DefaultGroovyMethods.join(qs, ",");
      } else if (in_list instanceof Object[]) {
        Object[] list = (Object[]) in_list;
        String[] qs = new String[list.length];
        Arrays.fill(qs, "?");
        in_string = DefaultGroovyMethods.join(qs, ",");
      } else {
        throw new RuntimeException(Messages.__("IN_OPERATOR_ERROR"));
      }
      where_clause = Messages.___2("FIELD_IN",field_sql,in_string);
    } else if ("between".equals(lookup_type)) {
      where_clause = Messages.___2("BETWEEN_FIELDS",field_sql);
     
    } else if (DATE_FIELDS.contains(lookup_type)) {
      // Date keywords come from configuration and wrap the column in a function call, as in
      // dateTypeFormat.
      String dateString = dateTypeFormat(lookup_type, field_sql);
      where_clause = Messages.___2("PREDICATE_TEMPLATE",dateString);
      
    } 
    
    if (!Truth.ensureNotNull(where_clause)) {
      // Any lookup type that no branch handles ends up here.
      throw new MalformedConditionException(Messages.___2("WHERE_CLAUSE_FAILED",lookup_type,field_name,value));
    }

    // exit log method
    if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, where_clause);
    
    return where_clause;
    
  }

  public Object filterValue(String lookupType, Field fieldSpec, Object value) {
    // Hook for vendors; by default the value is used as given.
    return value;
  }

  /**
   * Returns a properly formatted SQL count query string
   * and a list of parameters.
   * A non-empty params list is flattened.
   * @param type
   * @param memberFilters
   * @return List<?>
   */
  public List<?> getCountSql(Type type, SqlProvider memberFilters) {

    final String METHOD_NAME = "getCountSql";

    // enter log method
    if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME);

    String db_table = type.getDbTable();

    // The member filters give both the WHERE clauses and their parameters
    Map<String,Object> where_params = memberFilters.getSql(type);
    
    Object where = where_params.get("where");
    if (null == where) {
      where = Collections.EMPTY_LIST;
    }
    
    // A single non-list where value is wrapped into a one-element list.
    if (!(where instanceof List<?>)) {
      where = Arrays.asList(where);
    }
    
    List<?> params = (List<?>) where_params.get("params");

    // Flatten nested parameter lists
    if (Truth.check(params)) {
      // Flattening spreads nested lists, such as an 'in' collection, into single parameters in
      // order.
      params = DefaultGroovyMethods.flatten(params);
    }

    List<String> sql = new ArrayList<String>();
    sql.add("SELECT");
    sql.add(COUNT_SQL);
    sql.add("FROM");
    sql.add(db_table);
    
    if (Truth.check(where)) {
      
      Object obj = ((List<?>)where).get(0);
      boolean isList = where instanceof List<?>;
      
      // The WHERE part is added only when the first clause is set; clauses are joined with AND.
      if (!isList || (isList && Truth.check(obj))) {
        sql.add("WHERE");
        sql.add(DefaultGroovyMethods.join((List)where, " AND "));
      }
      
    }

    // The result is a two-element list: the SQL text, then the parameters, which are null when the
    // filters supply no 'params' entry.
    List<?> results = Arrays.asList(new Object[]{DefaultGroovyMethods.join(sql, " "), params});

    // exit log method
    if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, results);

    return results;
  }
  
  /**
   * 
   * @param collection
   * @return List<?>
   */
  public List<?> getSql(zero.resource.Collection collection) {
    return getSql(collection.getType(), 
                  collection.getMemberFilters(), 
                  collection.getPropertyFilters(), 
                  collection.getMappedFields(),
                  collection.getOrderBy());
  }
  
  /**
   * This produces a SQL select statement and its parameters.
   * @param type
   * @param memberFilters
   * @param propertyFilters
   * @param mappedFields
   * @param orderBy
   * @return List
   */
  public List<?> getSql(Type type, 
                        SqlProvider memberFilters, 
                        List<String> propertyFilters, 
                        Map<String, String> mappedFields,
                        List<String> orderBy) {
    final String METHOD_NAME = "getSql";

    // enter log method
    if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME);

    String db_table = type.getDbTable();
    
    // Start our select portion of the query...
    List<String> select = new ArrayList<String>();
    
    // Just creates a SQL statement with the
    // persisted fields
    if (Truth.check(propertyFilters)) {
      
      for (String field_name : propertyFilters) {
        Field field = type.getField(field_name);
        
        // Every name in propertyFilters must be a field of the type, since field.name is read in
        // both branches.
        if (Truth.ensureNotNull(mappedFields.get(field_name))){
          // Handle mapped field
          select.add(Messages.___2("MAPPED_FIELD_TEMPLATE",db_table,mappedFields.get(field_name),field.name));
        } else {
          // Handle normal field
          select.add(Messages.___2("FIELD_TEMPLATE",db_table,field.name));
        }
        
      }
      
    }

    // The member filters give both the WHERE clauses and their parameters
    Map<String,Object> where_params = memberFilters.getSql(type);
    
    Object where = where_params.get("where");
    if (null == where) {
      where = Collections.EMPTY_LIST;
    }
    
    if (!(where instanceof List<?>)) {
      where = Arrays.asList(where);
    }
    
    List<?> params = (List<?>) where_params.get("params");

    // Flatten nested parameter lists
    if (Truth.check(params)) {
      params = DefaultGroovyMethods.flatten(params);
    }
    
    List<String> sql = new ArrayList<String>();
    sql.add("SELECT");

    // Falls back to '*' when no property filters are given.
    if (Truth.check(propertyFilters) && Truth.check(select)) {
      sql.add(DefaultGroovyMethods.join(select, ", "));
    } else {
      sql.add("*");
    }
    
    sql.add("FROM");
    sql.add(db_table);

    // 'where' is a list of the filters to apply in the query;
    // it is only used when its first entry is set.
    if (Truth.check(where)){
      
      Object obj = ((List<?>)where).get(0);
      boolean isList = where instanceof List<?>;
      
      if (!isList || (isList && Truth.check(obj))) {
        sql.add("WHERE");
        sql.add(DefaultGroovyMethods.join((List)where, " AND "));
      }
      
    }

    List<String> orderingToUse;
    boolean requestedOrdering = Truth.check(orderBy);
    if (requestedOrdering) {
      orderingToUse = orderBy;
    } else { 
      // Without a requested ordering the type's default is used, and it is not checked against the
      // fields below.
      orderingToUse = type.getOrderBy();
    }
    
    List<String> parsedOrderBy = new ArrayList<String>(orderingToUse.size());
    for (String f : orderingToUse) {
      
      String col_name = null;
      String order = null;
      // A leading '-' means descending, e.g. '-created' orders column 'created' DESC and 'name'
      // orders 'name' ASC.
      if (f.startsWith("-")) {
        col_name = f.substring(1, f.length());
        order = "DESC";
      } else {
        col_name = f;
        order = "ASC";
      }
      
      // Requested orderings may only name fields of the type
      if (requestedOrdering && !Truth.ensureNotNull(type.getField(col_name))) {
        // Only caller-supplied orderings are validated, so an unknown name in a request is
        // rejected.
        throw new MalformedConditionException(Messages.___2("PARSE_FAILED",f));
      }
      
      parsedOrderBy.add(Messages.___2("FIELD_AND_OPERATOR",col_name,order));
      
    }
   
    if (Truth.check(parsedOrderBy)){
      sql.add("ORDER BY " + DefaultGroovyMethods.join(parsedOrderBy, ", "));
    }
    
    List<?> results = Arrays.asList(new Object[]{DefaultGroovyMethods.join(sql, " "), params});

    // exit log method
    if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, results);

    return results;
  }


  protected String getSequenceName(String tableName) {
    // 'orders' gives 'orders_SQ'.
    return tableName+SQ_SUFFIX;
  }

  protected String getTriggerName(String tableName) {
    // 'orders' gives 'orders_TR'.
    return tableName+TR_SUFFIX;
  }

  public String insertSql(String sql, String tableName) {
    // Hook; the default leaves the insert SQL unchanged.
    return sql;
  }

}
