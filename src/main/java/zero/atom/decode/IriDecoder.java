/*
 * Gives the value of an IRI element as a String, or null when the element is missing. Unlike the
 * feed and entry decoders it neither consults a custom converter nor looks up a configured type.
 */
package zero.atom.decode;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.abdera.model.Element;
import org.apache.abdera.model.IRIElement;

import zero.xml.codec.exceptions.XMLDecodeException;

/**
 * Decodes an IRI element (id, logo, icon) into its IRI as a String, the form IriEncoder and
 * IdEncoder take.
 */
public class IriDecoder extends AtomDecoderImpl {
	private static final String CLASS_NAME = IriDecoder.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.atom.messages");

	public IriDecoder(AtomDecoderImpl parentDecoder, String elementName) {
		super(parentDecoder, elementName);
	}

	public IriDecoder(Class clazz, String parentElementName, String elementName, String resourceName) {
		super(clazz, parentElementName, elementName, resourceName);
	}

	public Object denormalize(Object object) throws XMLDecodeException {
		// A null IRI stays null, so the caller's EntryDecoder.put leaves the key out.
		return object == null ? null : object.toString();
	}

	@Override
	public Object toObject(Element object) throws XMLDecodeException {
		final String METHOD_NAME = "toObject";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { object });
		}

		// Casting null is allowed in Java, so a missing element reaches the null test below and
		// does not throw.
		IRIElement element = (IRIElement) object;
		Object result = denormalize(element == null ? null : element.getValue());

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}
}
