/*
 * Passes Abdera elements through unchanged when decoding. When encoding, it renders an element
 * into a string and hands that text to the serializer. Both methods log entry and exit at FINER,
 * and encoding failures are rethrown as XMLEncodeException.
 */
package zero.atom.abdera;

import java.io.IOException;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

import org.apache.abdera.model.Element;

import zero.core.logging.LogHelper;
import zero.xml.codec.Converter;
import zero.xml.codec.Serializer;
import zero.xml.codec.exceptions.XMLDecodeException;
import zero.xml.codec.exceptions.XMLEncodeException;

public class AbderaConverter implements Converter {
	private static final String CLASS_NAME = AbderaConverter.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.atom.messages");

    /**
     * Decoding does no work here, so the input is returned as the same reference, and entry and
     * exit are logged together.
     */
    public Object toObject(Object input, String elementName) throws XMLDecodeException {
        final String METHOD_NAME = "toObject";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { input, elementName });
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
        return input;
    }

    /**
     * Writes the given Abdera element as raw text through the serializer.
     */
    public Object write(Object object, String elementName, Serializer serializer) throws XMLEncodeException {
    	final String METHOD_NAME = "write";
        boolean finer = logger.isLoggable(Level.FINER);
        if (finer) {
            logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { object, elementName, serializer });
        }
		// The object must be an Abdera Element; any other type fails this cast with a
		// ClassCastException, which is not wrapped in XMLEncodeException.
		Element element = (Element) object;
		StringWriter writer = new StringWriter();
		try {
			// The whole element, including its children, is rendered into memory first, so nothing
			// reaches the serializer if rendering throws.
			element.writeTo(writer);
			// An empty character write is issued before the element text. Keep it ahead of
			// writeDTD: a StAX-style writer uses a character write to finish any pending start
			// tag.
			serializer.writeCharacters("");
			serializer.writeDTD(writer.toString());
			serializer.flush();
		} catch (IOException e) {
			if (logger.isLoggable(Level.FINE)) {
	            LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, e.getMessage());
	        }
			// Only the IOException path puts the element name and object in the message; the
			// XMLStreamException path below wraps the cause alone.
			throw new XMLEncodeException("Exception occurred while writing element: " + elementName + ", " + object, e);
		} catch (XMLStreamException e) {
			if (logger.isLoggable(Level.FINE)) {
	            LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, e.getMessage());
	        }
			throw new XMLEncodeException(e);
		} finally {
	        if (logger.isLoggable(Level.FINER)) {
	            logger.exiting(CLASS_NAME, METHOD_NAME);
	        }
		}
		// The output goes only to the serializer, so callers always receive null.
		return null;
    }
}
