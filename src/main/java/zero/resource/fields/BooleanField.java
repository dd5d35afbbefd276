/*
 * Maps a fixed set of textual and numeric spellings onto Boolean.TRUE or Boolean.FALSE. Any other
 * value is rejected with a validation error whose message echoes the offending value.
 */
package zero.resource.fields;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.resource.exceptions.ValidationException;
import zero.resource.utils.Messages;
import zero.util.MapFactory;

/**
 * A Boolean {@link Field}.
 * 
 * 
 * <pre>
 * &lt;code&gt;BooleanField()&lt;/code&gt;
 * </pre>
 */
public class BooleanField extends Field {
	private static final String BOOLEAN = "boolean";
	private static final String ZERO = "0";
	private static final String FALSE_LCASE = "False";
	private static final String F = "f";
	private static final String FALSE = "false";
	private static final String ONE_STR = "1";
	private static final String TRUE_LCASE = "True";
	private static final String T = "t";
	private static final String TRUE = "true";
	private static final String CLASS_NAME = BooleanField.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");
	/**
	 * Matching uses List.contains, so equals decides: Integer 1 and "1" match. Long 1L, "TRUE" and
	 * new BigDecimal("1.0") do not, since BigDecimal equality also compares scale.
	 */
	private static Map<String, List<?>> valid_values = MapFactory.create(new Object[] {
			TRUE, Arrays.asList(new Serializable[] { true, T, TRUE, TRUE_LCASE, ONE_STR, 1, new BigDecimal(1) }),
			FALSE, Arrays.asList(new Serializable[] { false, F, FALSE, FALSE_LCASE, ZERO, 0, new BigDecimal(0) })
			});




	public BooleanField(Map<String, Object> kwargs) {
		super(kwargs);
		final String METHOD_NAME = "BooleanField";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
		type = BOOLEAN;
		supportedTypes.add(Boolean.class);
		supportedTypes.add(boolean.class);
		supportedTypes.add(char.class);
		supportedTypes.addAll(numberTypes);
		postCreate();
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME, this);
	}


	/**
	 * Convert a string representation of a boolean value to a Java Boolean
	 */
	@Override
	public Object convertTo(Object value) {
		final String METHOD_NAME = "convertTo";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, METHOD_NAME, value);
		try {
			value = super.convertTo(value);
			// The true list is checked first, but the two lists share no value, so the order of
			// the checks does not change the result.
			if (valid_values.get(TRUE).contains(value))
				return Boolean.TRUE;
			if (valid_values.get(FALSE).contains(value))
				return Boolean.FALSE;

			ValidationException v = new ValidationException();
			String messageValue;
			// null is reported as null, and a blank string such as "  " is reported as "empty
			// string" so the message stays readable.
			if (null == value)
				messageValue = (String) value;
			else {
				messageValue = value.toString();
				if (messageValue.trim().length() == 0)
					messageValue = "empty string";
			}
			v.setMessage(name, Messages.___2("FIELD_ERROR_BOOLEAN", messageValue));
			// Any unmatched value, null included, ends in this exception.
			throw v;

		}
		finally {
			if (logger.isLoggable(Level.FINER))
				logger.exiting(CLASS_NAME, METHOD_NAME, value);
		}
	}
}
