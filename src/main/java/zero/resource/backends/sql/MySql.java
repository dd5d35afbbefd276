/*
 * Supplies the MySQL lookup tables that Database reads through its three getters: a column type
 * per field class, an SQL comparison per lookup name, and a LIKE pattern per text lookup.
 */
package zero.resource.backends.sql;

import java.util.Map;

import zero.util.MapFactory;

public class MySql extends Database {
  /**
   * Keys are fully qualified field class names, and values are column type templates that keep
   * $-prefixed tokens such as $max_length or $max_digits in place of fixed sizes.
   */
  private static Map<String,String> DATA_TYPES = MapFactory.create(
    "zero.resource.fields.AutoField",     
    "INTEGER AUTO_INCREMENT PRIMARY KEY", 
    "zero.resource.fields.BooleanField",  "BOOL",       
    "zero.resource.fields.CharField",     "VARCHAR($max_length)",    
    "zero.resource.fields.DateField",     "DATE",
    "zero.resource.fields.DateTimeField", "DATETIME",     
    "zero.resource.fields.DecimalField",  "NUMERIC($max_digits, $decimal_places)",  
    "zero.resource.fields.FloatField",    "DOUBLE PRECISION",
    "zero.resource.fields.IntegerField",  "INTEGER",
    "zero.resource.fields.TextField",     "LONGTEXT",
    "zero.resource.fields.TimeField",     "TIME",
    "zero.resource.fields.USPhoneField",  "VARCHAR(20)",
    "zero.resource.fields.USStateField",  "VARCHAR(2)",
    "zero.resource.fields.Base64StringField", "LONGBLOB"
  );
 
  private static String EQUALS       = "= ?";
  private static String GREATER_THAN = "> ?";
  private static String LESS_THAN    = "< ?";
  private static String BETWEEN      = "BETWEEN ? AND ?";
  private static String LIKE         = "LIKE ?";

  /**
   * Several lookups share one comparison: contains, endswith and startswith all become LIKE ?, and
   * on, after and before become =, > and <.
   */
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
  /**
   * These are Java format patterns where %% is a literal percent, so with the value abc, contains
   * gives %abc%, endswith gives %abc and startswith gives abc%.
   */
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
  
  
}
