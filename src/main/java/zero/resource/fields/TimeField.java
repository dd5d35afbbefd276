package zero.resource.fields;

import com.ibm.pdq.runtime.exception.DataRuntimeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.data.internal.DataRuntimeExceptionFactory;
import zero.resource.Member;
import zero.resource.exceptions.ValidationException;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;
import zero.util.MapFactory;

/**
 * Defines a field for holding the time.
 * 
 *
 */
public class TimeField extends Field {

  /*
   * set up logging
   */
  private final static String     CLASS_NAME = TimeField.class.getCanonicalName();
  /**
   * Messages for this logger come from the "zero.resource.messages" resource bundle.
   */
  private final static Logger     logger     = Logger.getLogger(
      CLASS_NAME,
      "zero.resource.messages"
      );

  /**
   * The dictionary of options supported by this field type.
   */
  private Map<String, Object> field_defaults = MapFactory.create(new Object[] {
    "auto_update", Boolean.FALSE,
    "auto_create", Boolean.FALSE
    });
  /**
   * preSave unboxes both flags. The constructor merges field_defaults (both FALSE) into kwargs
   * before mixin, so each key is always present unless the caller passes null.
   */
  public  Boolean         auto_update = null;  // whether and when to automatically set value when saving
  public  Boolean         auto_create = null;

  /**
   * The inner value formatters
   */
  protected SimpleDateFormat s_m_h_formatter   = new SimpleDateFormat("HH:mm:ss");
  protected SimpleDateFormat m_h_formatter     = new SimpleDateFormat("HH:mm");
  protected SimpleDateFormat a_s_m_h_formatter = new SimpleDateFormat("hh:mm:ss a");
  protected SimpleDateFormat a_m_h_formatter   = new SimpleDateFormat("hh:mm a");

  // ----------------------------------------------------------------------------
  /**
   * Constructor
   * 
   * @param kwargs A dictionary of options for this instance.
   * 
   */
  public TimeField (Map<String, Object> kwargs) {
    super(kwargs);

    final String METHOD_NAME = "TimeField";
    if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, kwargs);

    // Defaults are copied first and the caller's options laid on top, so caller values win. The
    // puts below change only this copy, never the caller's map.
    Map<String, Object> field_instance_defaults = new LinkedHashMap<String, Object>(field_defaults);
    field_instance_defaults.putAll(kwargs);
    kwargs = field_instance_defaults;

    /*
     * This check happens once on the schema definition and won't be updated based on
     * changes to the object after it was defined.
     */
    if (
        (Truth.check(kwargs.get("auto_update"))) ||
        (Truth.check(kwargs.get("auto_create")))
        ) {
      // A value set automatically on save cannot come from input, so the field is made read-only
      // and never required.
      kwargs.put("readonly", true);
      kwargs.put("required", false);
    }

    this.mixin(kwargs);

    /*
     * and mangle the options a bit
     */
    this.format = "time";

    /*
     * and establish our type
     */
    supportedTypes.add(Time.class);
    // Timestamp and Date values are also accepted as holding a time.
    supportedTypes.add(Timestamp.class);
    supportedTypes.add(Date.class);

    // Runs after format and supportedTypes are set, so it sees the final configuration.
    this.postCreate();

    if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, this);
    return;
  }


  
  //----------------------------------------------------------------------------
  /**
   * Invoked for a Datum insert, update, or upsert operation. 
   * 
   * @param member  the member on which this invocation occurred
   * @param is_add true if the datum is being added for the first time
   * 
   * @return The value to be saved
   */
  @Override
  public Object preSave (Member member, Boolean is_add) {
    final String METHOD_NAME = "preSave";
    if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { member, is_add });

    Object result = null;
    
    // auto_update sets the time on every save. auto_create sets it only when the datum is first
    // added.
    if (
        (auto_update) ||
        ((auto_create) && (is_add))
        ) {
      Time value = new Time(new java.util.Date().getTime());
      // The generated time is written back onto the member, so the member holds exactly the value
      // that is returned for saving.
      member.propertyMissing(name, value);
      result = value;
    } else {
      result = super.preSave(member, is_add);
    }
    
    if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    return (result);
  }


  
  /**
   * This is the Field-specific input value conversion function. Values that are
   * not already times or dates are parsed as a time string.
   *  
   * @param value The value to assign to the property.
   * @return The cleansed value
   * 
   */
  @Override
  @SuppressWarnings("deprecation")
  public Object convertTo (Object value) {
    final String METHOD_NAME = "convertTo";
    if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, value);

    Object result = null;

    // Do some default processing
    value = super.convertTo(value);

    // Any Date passes through unchanged, and java.sql.Time and Timestamp both extend it. Only
    // other values are parsed.
    if (
        (Truth.ensureNotNull(value)) &&
        (!(value instanceof Time)) &&
        (!(value instanceof Date))
        ) {

      // Values that are not strings are parsed from their toString text.
      if (!(value instanceof String)) value = value.toString();
      try {
        // Patterns are tried 12-hour with seconds, 12-hour without, 24-hour with seconds, then
        // 24-hour without. parse ignores trailing text, so the longer pattern must come first.
        // Otherwise "14:30:15" would match HH:mm and lose its seconds. "2:30 PM" is caught by the
        // second pattern, "14:30" by the last. The date part is 1970-01-01 in the default time
        // zone.
        result = new Time(clone(a_s_m_h_formatter).parse((String)value).getTime());
      } catch (ParseException a_s_m_h_exception) {
        try {
          result = new Time(clone(a_m_h_formatter).parse((String)value).getTime());
        } catch (ParseException a_m_h_exception) {
          try {
            result = new Time(clone(s_m_h_formatter).parse((String)value).getTime());
          } catch (ParseException s_m_h_exception) {
            try {
              result = new Time(clone(m_h_formatter).parse((String)value).getTime());
            } catch (ParseException m_h_exception) {        
              // Reached only when none of the four patterns parses the text. The error is attached
              // to this field's name.
              ValidationException v = new ValidationException();
              v.setMessage(name, Messages.__("FIELD_ERROR_TIME"));
              throw (v);
            }
          }
        }
      }
    } else {
      return(value);
    }

    if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    return(result);
  }



  //----------------------------------------------------------------------------
  /**
   * Produces the output value, formatted as HH:mm:ss.
   * 
   * @param value The value to be retrived.
   * @return The transformed value
   */
  @Override
  public Object convertFrom (Object value) {
    final String       METHOD_NAME  = "convertFrom";
    if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, value);

    if (null != value) {
      // Stored strings are normalised through convertTo first, so output is always 24-hour, e.g.
      // "2:30 PM" becomes "14:30:00".
      value = convertTo(value);
      value = clone(s_m_h_formatter).format(value);
    }

    if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, value);
    return(value);
  }


  
  //----------------------------------------------------------------------------
  /**
   *
   * Extracts this field from the current row in the resultSet.
   *
   * Extract the data value for this Field from the ResultSet.
   * 
   * @param resultSet the java.sql.ResultSet from which to retrieve the value
   * @return The value retrieved for this field from the given result set
   *
   */
  @Override
  public Object extractFrom (ResultSet resultSet) {
    final String METHOD_NAME = "extractFrom";
    if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, resultSet);

    Object result = null;
    try {
      // A SQL NULL column yields null.
      result = resultSet.getTime(this.column_name);
    } catch (SQLException sqle) {
      // The checked SQLException becomes an unchecked DataRuntimeException that names the field.
      DataRuntimeException ex = DataRuntimeExceptionFactory.create(
          "Could not extract value from ResultSet for field " + this.name,
          sqle  
          );
      throw (ex);
    } finally {
      if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    }
    
    return(result);
  }

  
  
  //----------------------------------------------------------------------------
  private SimpleDateFormat clone (SimpleDateFormat formatter) {
    // SimpleDateFormat is not thread-safe. Each use works on a copy so the shared formatters keep
    // no parse state between calls.
    return ((SimpleDateFormat)((formatter).clone()));
  }
  
}
