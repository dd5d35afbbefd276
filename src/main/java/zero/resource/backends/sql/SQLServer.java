/*
 * Adapts Database to SQL Server. It provides the type, operator and LIKE format tables, writes
 * date-part lookups with DATEPART, and leaves insert statements unchanged.
 */
package zero.resource.backends.sql;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.util.MapFactory;

public class SQLServer extends Database {
  
  private static final String CLASS_NAME = SQLServer.class.getCanonicalName();
  private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");

  /**
   * AutoField declares its numbering inline with IDENTITY, using the field's $start and $increment
   * tokens, so no sequence or trigger is needed. Date, DateTime and Time fields all map to
   * datetime, and text fields map to nvarchar types.
   */
  private static Map<String,String> DATA_TYPES = MapFactory.create(
    "zero.resource.fields.AutoField",     
      "int PRIMARY KEY IDENTITY ($start, $increment)", 
    "zero.resource.fields.BooleanField",  "bit",       
    "zero.resource.fields.CharField",     "nvarchar($max_length)",    
    "zero.resource.fields.DateField",     "datetime",
    "zero.resource.fields.DateTimeField", "datetime",     
    "zero.resource.fields.DecimalField",  "numeric($max_digits, $decimal_places)",  
    "zero.resource.fields.FloatField",    "double precision",
    "zero.resource.fields.IntegerField",  "int",
    "zero.resource.fields.TextField",     "nvarchar(max)",
    "zero.resource.fields.TimeField",     "datetime",
    "zero.resource.fields.USPhoneField",  "nvarchar(20)",
    "zero.resource.fields.USStateField",  "nvarchar(2)"
  );
 
  private static String EQUALS       = "= ?";
  private static String GREATER_THAN = "> ?";
  private static String LESS_THAN    = "< ?";
  private static String BETWEEN      = "BETWEEN ? AND ?";
  private static String LIKE         = "LIKE ?";
  
  private static Map<String,String> operators = MapFactory.create(
    "equals",       EQUALS,
    "gt",           GREATER_THAN,
    "gte",          ">= ?", 
    "lt",           LESS_THAN,
    "lte",          "<= ?", 
    "contains",     LIKE,
    "endswith",     LIKE,
    "startswith",   LIKE,
    "between",      BETWEEN,
    "on",           EQUALS,
    "after",        GREATER_THAN,
    "before",       LESS_THAN
  );
  
  private static Map<String,String> formats = MapFactory.create(
    "contains",     "%%%s%%",
    "endswith",     "%%%s",
    "startswith",   "%s%%"
  );

  public Map<String,String> getDataTypes() {
    return DATA_TYPES;
  }

  public Map<String,String> getFormats() {
    return formats;
  }

  public Map<String,String> getOperators() {
    return operators;
  }
  
  @Override
  public String dateTypeFormat(String lookupType, String fieldSql) {
    String METHOD_NAME = "dateTypeFormat";

    if (logger.isLoggable(Level.FINER)) {
      logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{lookupType, fieldSql});
    }

    // For example, the lookup month on t.created gives DATEPART(month, t.created).
    String result = String.format("DATEPART(%s, %s)", lookupType, fieldSql);
    String sql = result;
    
    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(CLASS_NAME, METHOD_NAME, result);
    }
    
    return sql;
  }
  
  /**
   * Returns the statement untouched and ignores tableName.
   */
  @Override
  public String insertSql(String sql, String tableName) {
    return sql;
  }
}
