/*
 * Numeric field whose values are stored as Float. The base constructor fills the properties from
 * kwargs, and then the number classes are added to the accepted types before postCreate runs
 * options through convertTo. convertTo lets the base class apply the default and the type check,
 * then parses the value's string form.
 */
package zero.resource.fields;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.resource.exceptions.ValidationException;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;

public class FloatField extends Field {
    private static final String CLASS_NAME = FloatField.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");

    public FloatField(Map<String, Object> kwargs) {
        super(kwargs);

        final String METHOD_NAME = "FloatField";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
        }

        this.type = "number";
        // The number classes must be added before postCreate, because postCreate converts each
        // option with convertTo and the base type check otherwise accepts only String.
        this.supportedTypes.addAll(this.numberTypes);
        postCreate();

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, this);
        }
    }

    /**
     * Float fields convert their value to a Float. In other
     * words, value should be a Number like type or a string
     * that parses as a float
     *
     * @param value
     * @return Object
     */
    @Override
    public Object convertTo(Object value) {
        final String METHOD_NAME = "convertTo";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, value);
        }

        value = super.convertTo(value);

        if (!Truth.ensureNotNull(value)) {
            return value;
        }

        // Always return floats
        Float result = null;
        try {
            // Parsing toString handles every accepted class; for example, Integer 3 gives "3" and
            // then 3.0f, while an unparsable string such as "abc" becomes a ValidationException
            // keyed by this field's name.
            result = Float.valueOf(value.toString());
        }
        catch (NumberFormatException e) {
            ValidationException v = new ValidationException();
            v.setMessage(this.name, Messages.__("FIELD_ERROR_FLOAT"));
            throw v;
        }
        finally {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS_NAME, METHOD_NAME, result);
            }
        }
        return result;
    }
}
