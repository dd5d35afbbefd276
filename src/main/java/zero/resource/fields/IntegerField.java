/*
 * Numeric field whose values are stored as Integer. The base constructor fills the properties from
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

/**
 * Integer Field whose values are stored as Integer
 */
public class IntegerField extends Field {
    private static final String CLASS_NAME = IntegerField.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");

    public IntegerField(Map<String, Object> kwargs) {
        super(kwargs);

        final String METHOD_NAME = "IntegerField";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
        }

        this.type = "integer";
        // The number classes must be added before postCreate, because postCreate converts each
        // option with convertTo and the base type check otherwise accepts only String.
        this.supportedTypes.addAll(this.numberTypes);
        postCreate();

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, this);
        }
    }

    /**
     * Integer fields convert their value to an Integer. In other
     * words, value should be a Number like type as well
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

        // Always return integers
        Integer result = null;
        try {
            // Only whole-number text parses: Long 5 gives "5" and then 5, but Double 2.5, or even
            // 2.0, prints with a decimal point, so Integer.valueOf throws and a
            // ValidationException keyed by this field's name is raised.
            result = Integer.valueOf(value.toString());
        }
        catch (NumberFormatException e) {
            ValidationException v = new ValidationException();
            v.setMessage(this.name, Messages.__("FIELD_ERROR_INTEGER"));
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
