package zero.resource.fields;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.resource.exceptions.ValidationException;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;

/**
 * The text field is usually used for storing a string of text of any size.
 *
 * This Field stores its values as String types
 */
public class TextField extends Field {
    private static final String CLASS_NAME = TextField.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");


    public TextField(Map<String, Object> kwargs) {
        super(kwargs);

        final String METHOD_NAME = "TextField";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
        }

        postCreate();

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, this);
        }
    }

    /**
     * Text fields store a string type in the database.
     *
     * All input is converted to a string via a call
     * to #toString and then processed by the super class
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

        // The value is stringified before super because String is the only supported type. Any
        // object then passes the type check, and an empty string triggers the default.
        if (null != value) {
            value = value.toString();
        }

        // The default is substituted after stringifying, so a non-String default_value fails the
        // type check.
        value = super.convertTo(value);
        // A value failing Truth.ensureNotNull is an error only for required fields. Otherwise null
        // is returned.
        if (!Truth.ensureNotNull(value)) {
            if (required) {
                ValidationException v = new ValidationException();
                v.setMessage(this.name, Messages.__("FIELD_ERROR_TEXT"));
                throw v;
            }
            else {
                value = null;
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, value);
        }
        return value;
    }
}
