/*
 * Defines a timestamp field. The constructor merges the defaults with the given options, marks
 * automatically set fields readonly and not required, and registers Timestamp and Date as
 * supported types. convertTo turns input into a Timestamp, trying each text pattern strictly.
 * convertFrom formats through convertTo with the first pattern, and extractFrom reads a row's
 * column as a Timestamp. preSave replaces the value with the current time when auto_update is on,
 * or when auto_create is on and the save is an add.
 */
package zero.resource.fields;

import com.ibm.pdq.runtime.exception.DataRuntimeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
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
 * Defines a field for holding a date and a time (a timestamp).
 */
public class DateTimeField extends Field {

  private final static String     CLASS_NAME = DateTimeField.class.getCanonicalName();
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

  public  Boolean         auto_update = null;  // whether to set the value on every save
  public  Boolean         auto_create = null;  // whether to set the value when first saved

  /**
   * The input formats, tried in this order; output uses the first.
   */
  protected String[] patterns = {
    "yyyy-MM-dd HH:mm:ss.SSS",
    "yyyy-MM-dd'T'HH:mm:ss.SSS",
    "yyyy-MM-dd HH:mm:ss",
    "yyyy-MM-dd'T'HH:mm:ss",
    "yyyy-MM-dd HH:mm",
    "yyyy-MM-dd'T'HH:mm",
    "yyyy-MM-dd"
  };

  public DateTimeField (Map<String, Object> kwargs) {
    super(kwargs);

    final String METHOD_NAME = "DateTimeField";
    if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, kwargs);

    // Copying the defaults into a new map leaves the caller's map unchanged, and the caller's
    // options win because they are put in last; the readonly and required settings below go into
    // this copy.
    Map<String, Object> field_instance_defaults = new LinkedHashMap<String, Object>(field_defaults);
    field_instance_defaults.putAll(kwargs);
    kwargs = field_instance_defaults;

    // A value set automatically on save cannot come from input.
    if (
        (Truth.check(kwargs.get("auto_update"))) ||
        (Truth.check(kwargs.get("auto_create")))
        ) {
      kwargs.put("readonly", true);
      kwargs.put("required", false);
    }

    // mixin receives the merged options, including the values forced above.
    this.mixin(kwargs);

    this.format = "datetime";

    supportedTypes.add(Timestamp.class);
    supportedTypes.add(Date.class);

    // postCreate runs last, after format and the supported types are set.
    this.postCreate();

    if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, this);
  }

  /**
   * auto_update sets the current time on every save, auto_create only on the first.
   */
  @Override
  public Object preSave (Member member, Boolean is_add) {
    final String METHOD_NAME = "preSave";
    if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { member, is_add });

    Object result = null;
    // E.g. with auto_create on and auto_update off, an add gets the current time, while a later
    // update falls through to the inherited handling.
    if ((auto_update) || ((auto_create) && (is_add))) {
      Timestamp value = new Timestamp(new Date().getTime());
      // The new time is passed to the member under the field's name and also returned.
      member.propertyMissing(name, value);
      result = value;
    } else {
      result = super.preSave(member, is_add);
    }

    if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    return (result);
  }

  /**
   * Dates pass as timestamps; other values are parsed from their text with the patterns above.
   */
  @Override
  public Object convertTo (Object value) {
    final String METHOD_NAME = "convertTo";
    if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, value);

    // The inherited conversion runs first and its result picks the branch below; null matches none
    // of them and passes through unchanged.
    value = super.convertTo(value);
    Object result = value;

    if (value instanceof Timestamp) {
      result = value;
    } else if (value instanceof Date) {
      result = new Timestamp(((Date) value).getTime());
    } else if (Truth.ensureNotNull(value)) {
      String text = value.toString().trim();
      result = null;
      for (String pattern : patterns) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
        // Strict parsing rejects out-of-range values such as month 13 instead of rolling them into
        // the next year.
        formatter.setLenient(false);
        try {
          java.text.ParsePosition position = new java.text.ParsePosition(0);
          Date parsed = formatter.parse(text, position);
          // A match must consume the whole text: for 2020-01-02 10:30 the seconds patterns return
          // null, yyyy-MM-dd stops at index 10 of 16 and is rejected, and yyyy-MM-dd HH:mm
          // matches.
          if (parsed != null && position.getIndex() == text.length()) {
            result = new Timestamp(parsed.getTime());
            break;
          }
        } catch (RuntimeException e) {
          // not this pattern
        }
      }
      // When no pattern matched, a validation error keyed by the field's name is raised.
      if (result == null) {
        ValidationException v = new ValidationException();
        v.setMessage(name, Messages.__("FIELD_ERROR_DATETIME"));
        throw (v);
      }
    }

    if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    return(result);
  }

  /**
   * Produces the output value, formatted as yyyy-MM-dd HH:mm:ss.SSS.
   */
  @Override
  public Object convertFrom (Object value) {
    final String METHOD_NAME = "convertFrom";
    if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, value);

    if (null != value) {
      // convertTo first normalizes a Date or text to a Timestamp, so unparseable text raises the
      // validation error here too; output looks like 2020-01-02 10:30:00.000.
      value = new SimpleDateFormat(patterns[0], Locale.US).format(convertTo(value));
    }

    if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, value);
    return(value);
  }

  @Override
  public Object extractFrom (ResultSet resultSet) {
    final String METHOD_NAME = "extractFrom";
    if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, resultSet);

    Object result = null;
    try {
      // A SQL NULL column gives null.
      result = resultSet.getTimestamp(this.column_name);
    } catch (SQLException sqle) {
      // SQL errors are wrapped in an unchecked data exception naming the field; the finally block
      // still logs the exit.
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
}
