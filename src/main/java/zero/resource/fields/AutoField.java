/*
 * Defines an integer identifier field that must be declared as its type's primary key. The
 * constructor checks that flag, fills in defaults for start and increment, and registers the
 * numeric types as supported. convertTo turns incoming values into Integer, and toMap adds the
 * three AutoField settings to the base description by reflection.
 */
package zero.resource.fields;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.resource.exceptions.FieldCreationException;
import zero.resource.exceptions.ValidationException;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;

/**
 * A {@link Field} that sets a unique numeric identifier for each
 * {@link Member} of a {@link Type}.
 * 
 * <pre>
 * &lt;code&gt;id = AutoField(primary_key=True)&lt;/code&gt;
 * </pre>
 * 
 */
public class AutoField extends Field {
	private static final String AUTO = "auto";
	private static final String INCREMENT = "increment";
	private static final String START = "start";
	private static final String PRIMARY_KEY = "primary_key";
	private static final String CLASS_NAME = AutoField.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");
	/**
	 * These names must match public fields that getField can reach, since toMap reads them
	 * reflectively; primary_key is inherited rather than declared here.
	 */
	private static List<String> __fields__ = Arrays.asList(PRIMARY_KEY, START, INCREMENT);

	public Integer start = null;
	public Integer increment = null;


	/**
	 * Must be the primary key of the type
	 */
	public AutoField(Map<String, Object> kwargs) {
		super(kwargs);
		final String METHOD_NAME = "AutoField";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
		// mixin runs before the checks so that primary_key, start and increment reflect the
		// caller's arguments.
		mixin(kwargs);
		// Creating an AutoField without a primary_key value that Truth.check accepts fails with
		// FieldCreationException.
		if (!Truth.check(primary_key))
			throw new FieldCreationException(Messages.__("AUTO_FIELD_PRIMARY_KEY_ERROR"));
		// The field is never required, so callers need not supply a value.
		required = Boolean.FALSE;
		// A start or increment that Truth.check does not accept falls back to 100 or 1
		// respectively.
		start = Truth.check(start) ? start : 100;
		increment = Truth.check(increment) ? increment : 1;
		type = AUTO;
		supportedTypes.addAll(numberTypes);
		postCreate();
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME, this);
	}


	/**
	 * Converts the value to an Integer; a null value is returned as is.
	 */
	@Override
	public Object convertTo(Object value) {
		final String METHOD_NAME = "convertTo";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, METHOD_NAME, value);
		value = super.convertTo(value);
		if (value == null)
			return value;
		Integer result = null;
		try {
			// Parsing goes through toString, so both "42" and the Long 42 become 42. "4.2" or a
			// value beyond the int range throws NumberFormatException.
			result = Integer.valueOf(value.toString());
			return result;
		}
		catch (NumberFormatException e) {
			// Parse failures are reported as a ValidationException keyed by the field name.
			ValidationException v = new ValidationException();
			v.setMessage(name, Messages.__("FIELD_ERROR_INTEGER"));
			throw v;
		}
		finally {
			if (logger.isLoggable(Level.FINER))
				logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
	}


	/**
	 * Add supported values for this Field to the default ones.
	 * 
	 * <pre>
	 * &lt;code&gt;
	 * {
	 * 	'primary_key': boolean,
	 * 	'start': int,
	 * 	'increment': int
	 * }
	 * &lt;/code&gt;
	 * </pre>
	 */
	@Override
	public Map<String, Object> toMap() {
		final String METHOD_NAME = "toMap";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, METHOD_NAME);
		Map<String, Object> map = super.toMap();
		for (String field_name : __fields__) {
			try {
				// getField finds only public fields, so a missing or non-public name raises
				// NoSuchFieldException. Each reflective failure is wrapped in a RuntimeException
				// that names the field.
				map.put(field_name, this.getClass().getField(field_name).get(this));
			}
			catch (IllegalArgumentException e) {
				throw new RuntimeException(Messages.___2("REFLECTION_READ_ERROR", field_name), e);
			}
			catch (SecurityException e) {
				throw new RuntimeException(Messages.___2("REFLECTION_READ_ERROR", field_name), e);
			}
			catch (IllegalAccessException e) {
				throw new RuntimeException(Messages.___2("REFLECTION_READ_ERROR", field_name), e);
			}
			catch (NoSuchFieldException e) {
				throw new RuntimeException(Messages.___2("REFLECTION_READ_ERROR", field_name), e);
			}
		}
		try {
			return map;
		}
		finally {
			if (logger.isLoggable(Level.FINER))
				logger.exiting(CLASS_NAME, METHOD_NAME, map);
		}
	}
}
