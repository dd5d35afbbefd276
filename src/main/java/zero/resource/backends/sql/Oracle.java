/*
 * Adapts Database to Oracle. It emulates auto-increment ids with a sequence and a BEFORE INSERT
 * trigger, writes date-part lookups with EXTRACT, and turns date and time filter values into the
 * field's converted form before they are used in a query. Each overriding method logs its entry
 * and exit at FINER.
 */
package zero.resource.backends.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.resource.Type;
import zero.resource.fields.AutoField;
import zero.resource.fields.Field;
import zero.util.MapFactory;

public class Oracle extends Database {
  
  private static final String CLASS_NAME = Oracle.class.getCanonicalName();
  private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");
  private static final String lineSeparator = "\n"; 
  
  /**
   * AutoField is a plain INTEGER PRIMARY KEY here because getAutoIncrementSql supplies the
   * numbering, and BooleanField uses its $column_name token in a CHECK that allows only 0 or 1.
   */
  private static Map<String,String> DATA_TYPES = MapFactory.create(
    "zero.resource.fields.AutoField",     
    "INTEGER PRIMARY KEY", 
    "zero.resource.fields.BooleanField",  "NUMBER(1) CHECK ($column_name IN (0,1))",       
    "zero.resource.fields.CharField",     "VARCHAR($max_length)",    
    "zero.resource.fields.DateField",     "DATE",
    "zero.resource.fields.DateTimeField", "TIMESTAMP",     
    "zero.resource.fields.DecimalField",  "NUMBER($max_digits, $decimal_places)",  
    "zero.resource.fields.FloatField",    "DOUBLE PRECISION",
    "zero.resource.fields.IntegerField",  "INTEGER",
    "zero.resource.fields.TextField",     "LONG",
    "zero.resource.fields.TimeField",     "TIMESTAMP",
    "zero.resource.fields.USPhoneField",  "VARCHAR(20)",
    "zero.resource.fields.USStateField",  "CHAR(2)"
  );
 
  private static String EQUALS       = "= ?";
  private static String GREATER_THAN = "> ?";
  private static String LESS_THAN    = "< ?";
  private static String BETWEEN      = "BETWEEN ? AND ?";
  private static String LIKE         = "LIKE ?";

  @Override
  public List<String> getAutoIncrementSql(Type type) {
    String METHOD_NAME = "getAutoIncrementSql";

    if (logger.isLoggable(Level.FINER)) {
      logger.entering(CLASS_NAME, METHOD_NAME, type);      
    }
    
    // The id field must be an AutoField or the cast throws, and its start and increment values
    // seed the sequence.
    AutoField id = (AutoField)type.getIdField();
    String colName = id.column_name;
    String tblName = type.getDbTable();
    String seqName = getSequenceName(tblName);
    String trigName = getTriggerName(tblName);

    // Always returns exactly two statements, with the sequence first so that the nextval call in
    // the trigger body refers to a sequence that already exists.
    List<String> statements = new ArrayList<String>(2);

    statements.add(String.format(
      "CREATE SEQUENCE %s START WITH %s INCREMENT BY %s nomaxvalue nocache", 
      seqName, id.start, id.increment
    ));
    // The five %s slots are filled in this order: trigger name, table, column for the IS NULL
    // test, sequence, and column for INTO. For a column id, the trigger runs SELECT seq.nextval
    // INTO :new.id FROM dual only when the inserted row leaves id null, so ids given explicitly
    // are kept.
    StringBuilder trigger = new StringBuilder();
    trigger.append("CREATE TRIGGER \"%s\"");
    trigger.append(lineSeparator);
    trigger.append("BEFORE INSERT ON %s FOR EACH ROW");
    trigger.append(lineSeparator);
    trigger.append("BEGIN");
    trigger.append(lineSeparator);
    trigger.append("  IF (:new.%s IS NULL) THEN");
    trigger.append(lineSeparator);
    trigger.append("    SELECT %s.nextval INTO :new.%s FROM dual;");
    trigger.append(lineSeparator);
    trigger.append("  END IF;");
    trigger.append(lineSeparator);
    trigger.append("END;");
    trigger.append(lineSeparator);
    String triggerSql = String.format(trigger.toString(), trigName, type.getDbTable(), colName, seqName, colName);
    statements.add(triggerSql);
    
    List<String> result = statements;
    
    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(CLASS_NAME, METHOD_NAME, statements);
    }
    
    return result;
  }
  
  @Override
  public List<String> getAutoIncrementDropSql(Type type) {
    
    String METHOD_NAME = "getAutoIncrementDropSql";

    if (logger.isLoggable(Level.FINER)) {
      logger.entering(CLASS_NAME, METHOD_NAME, type);      
    }
    
    // The names come from the same getSequenceName and getTriggerName calls on the table name as
    // in getAutoIncrementSql, so they point to the objects created there.
    String tblName = type.getDbTable();
    String seqName = getSequenceName(tblName);
    String trigName = getTriggerName(tblName);

    List<String> statements = new ArrayList<String>(2);

    // The trigger is dropped before the sequence, which is the reverse of the order in which they
    // were created.
    statements.add(String.format("DROP TRIGGER %s", trigName));
    statements.add(String.format("DROP SEQUENCE %s", seqName));

    List<String> result = statements;
    
    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(CLASS_NAME, METHOD_NAME, statements);
    }
    
    return result;
  }
  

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
  public String dateTypeFormat(String lookup_type, String field_sql) {
    
    String METHOD_NAME = "dateTypeFormat";

    if (logger.isLoggable(Level.FINER)) {
      logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{lookup_type, field_sql});
    }
    
    // For example, the lookup year on t.created gives EXTRACT(year FROM t.created).
    String result = String.format("EXTRACT(%s FROM %s)", lookup_type, field_sql);
    String sql = result;

    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(CLASS_NAME, METHOD_NAME, result);
    }
    
    return sql;
  }

  /**
   * Compared with field.getInternalType() to decide whether a value needs date conversion.
   */
  private static String dateTime = "zero.resource.fields.DateTimeField";
  private static String date = "zero.resource.fields.DateField";
  private static String time = "zero.resource.fields.TimeField";
  
  /**
   * Values for the day, year and month lookups skip conversion entirely and are returned as given.
   */
  private static List<String> dateOperatorsNotNeedingFilters = Arrays.asList(new String[]{"day", "year", "month"});
  
  @SuppressWarnings("unchecked")
  @Override
  public Object filterValue(String lookupType, Field field, Object value) {

    String METHOD_NAME = "filterValue";

    if (logger.isLoggable(Level.FINER)) {
      logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{field, value});
    }
    
    if (!dateOperatorsNotNeedingFilters.contains(lookupType)) {
    
      String internalType = field.getInternalType();

      // Morphing date values.
      if (value instanceof List) {
        // In the list form, only elements 0 and 1 are converted, as for a between pair, and the
        // two-element result replaces the list. A list for a non-date field is returned unchanged.
        List<Object> operand = new ArrayList<Object>(2);
        if (internalType.equals(dateTime) || internalType.equals(date)|| internalType.equals(time)) {
          List source = (List)value;
          Object newValue = field.convertTo(source.get(0));
          operand.add(newValue);
          newValue = field.convertTo(source.get(1));
          operand.add(newValue);
          value = operand; 
        }
      } else {
        // A single value is converted only for the three date and time field types, and values for
        // every other field type pass through as they are.
        if (internalType.equals(dateTime)||internalType.equals(date) || internalType.equals(time)) {
          value = field.convertTo(value);
        }
      }
    }
    
    Object filtered = value;

    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(CLASS_NAME, METHOD_NAME, value);
    }
    
    return filtered;
  }
}
