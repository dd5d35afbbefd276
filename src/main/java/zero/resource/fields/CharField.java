/*
 * A text field that defaults max_length to 50 and normalises values to strings. Values that
 * Truth.check rejects become null, or a validation error when the field is required.
 */
package zero.resource.fields;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.resource.exceptions.ValidationException;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;
import zero.util.MapFactory;

/**
 * A string {@link Field} to represent short to medium length textual data.
 * 
 * <pre>
 * &lt;code&gt;name = CharField(max_length=255)&lt;/code&gt;
 * </pre>
 */
public class CharField extends Field {
	private static final String MAX_LENGTH = "max_length";
	private static final String CLASS_NAME = CharField.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");
	/**
	 * The default max_length of 50 is handed to mixinUnset after the caller's arguments have gone
	 * to the superclass.
	 */
	private static Map<String, Object> field_defaults = MapFactory.create(new Object[] { MAX_LENGTH, 50 });


	public CharField(Map<String, Object> kwargs) {
		super(kwargs);
		final String METHOD_NAME = "CharField";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
		mixinUnset(field_defaults);
		postCreate();
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME, this);
	}


	/**
	 * Convert object to string before checking if it is null.
	 */
	@Override
	public Object convertTo(Object value) {
		final String METHOD_NAME = "convertTo";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, METHOD_NAME, value);
		// Converting first means a non-string such as Integer 5 reaches the superclass and the
		// checks below as "5".
		if (value != null)
			value = value.toString();
		value = super.convertTo(value);
		// A value that Truth.check rejects is an error for a required field and is otherwise
		// stored as null.
		if (Truth.check(value) == false) {
			if (required) {
				ValidationException v = new ValidationException();
				v.setMessage(name, Messages.__("FIELD_ERROR_CHAR"));
				throw v;
			}
			else
				value = null;
		}
		try {
			return value;
		}
		finally {
			if (logger.isLoggable(Level.FINER))
				logger.exiting(CLASS_NAME, METHOD_NAME, value);
		}
	}
}
