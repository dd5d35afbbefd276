/*
 * Converts an Abdera DateTime into the Java form named by the configured type, which defaults to
 * Date. Date, Calendar, String, Integer and AtomDate each select a different DateTime accessor,
 * and any other name throws XMLDecodeException. A null element decodes to null before any
 * configuration is read.
 */
package zero.atom.decode;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.abdera.model.DateTime;
import org.apache.abdera.model.Element;

import zero.core.logging.LogHelper;
import zero.xml.codec.exceptions.XMLDecodeException;

public class DateDecoder extends AtomDecoderImpl {
	private static final String CLASS_NAME = DateDecoder.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.atom.messages");
  
    public DateDecoder(AtomDecoderImpl parentDecoder, String elementName) {
    	super(parentDecoder, elementName);
	}

	public DateDecoder(Class clazz, String parentElementName, String elementName, String resourceName) {
		super(clazz, parentElementName, elementName, resourceName);
	}

	public Object denormalize(Object object) throws XMLDecodeException {
    	final String METHOD_NAME = "denormalize";
        if (logger.isLoggable(Level.FINER)) {
        	logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { object });
        }

		// The type is looked up on every call with the request, resource, global precedence, so a
		// request-level setting overrides configuration for that request.
		String typeName = AtomDecoderUtils.getType(parentElementName, elementName, resourceName);
		if (typeName == null) {
			typeName = "Date";
		}

		// The object must be an Abdera DateTime, or this cast throws.
		DateTime element = (DateTime) object;
		Object result = null;
		
		if ("Date".equals(typeName)) {
			result = element.getDate();
		} else if ("Calendar".equals(typeName)) {
			result = element.getCalendar();
		} else if ("String".equals(typeName)) {
			result = element.getString();
		} else if ("Integer".equals(typeName)) {
			// The name "Integer" selects getTime() on the DateTime.
			result = element.getTime();
		} else if ("AtomDate".equals(typeName)) {
			result = element.getValue();
		} else {
            // Names are matched case-sensitively, so "date" or "Long" ends up here and is logged
            // at FINE before the exception is thrown.
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Invalid data structure for element type: date, " + typeName);
            }
			throw new XMLDecodeException("Invalid data structure for element type: date, " + typeName);
		}
		
		return result;
	}

	@Override
	public Object toObject(Element object) throws XMLDecodeException {

    	final String METHOD_NAME = "toObject";
        if (logger.isLoggable(Level.FINER)) {
        	logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { object });
        }
		// A null element returns null without consulting the type configuration.
		if (object == null) {
			return null;
		} else {
	        return denormalize(object);
		}
	}

}
