/*
 * Reads a text construct into a value and its lowercased type, then lets denormalize choose
 * between the bare value, the map and an error, according to the type that
 * AtomDecoderUtils.getType finds for this element. A missing element, a missing text type or a
 * null value each give null, so the caller drops the key.
 */
package zero.atom.decode;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.abdera.model.Element;
import org.apache.abdera.model.Text;

import zero.atom.Atom;
import zero.core.logging.LogHelper;
import zero.xml.codec.exceptions.XMLDecodeException;

/**
 * Decodes a text construct (title, subtitle, summary, rights) into {value, type}, the form
 * TextEncoder writes; with the type "String" (the default) plain text gives just its value.
 */
public class TextDecoder extends AtomDecoderImpl {
	private static final String CLASS_NAME = TextDecoder.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.atom.messages");

	public TextDecoder(AtomDecoderImpl parentDecoder, String elementName) {
		super(parentDecoder, elementName);
	}

	public TextDecoder(Class clazz, String parentElementName, String elementName, String resourceName) {
		super(clazz, parentElementName, elementName, resourceName);
	}

	public Object denormalize(Object object) throws XMLDecodeException {
		// When no type is configured, TEXT_TYPE_DEFAULT applies.
		String typeName = AtomDecoderUtils.getType(parentElementName, elementName, resourceName);
		if (typeName == null) {
			typeName = Atom.TEXT_TYPE_DEFAULT;
		}

		Map<String, Object> map = (Map<String, Object>) object;
		Object result;
		if (map == null) {
			result = null;
		} else if (Atom.STRING.equals(typeName) && Atom.TEXT.equals(map.get(Atom.TYPE))) {
			result = map.get(Atom.VALUE);
		} else if (Atom.STRING.equals(typeName) || Atom.MAP.equals(typeName)) {
			result = map;
		} else {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "denormalize", "Invalid data structure for element type: text, " + typeName);
			}
			throw new XMLDecodeException("Invalid data structure for element type: text, " + typeName);
		}
		return result;
	}

	@Override
	public Object toObject(Element object) throws XMLDecodeException {
		final String METHOD_NAME = "toObject";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { object });
		}

		Map<String, Object> result = null;
		Text element = (Text) object;
		// A construct without a text type gives null rather than a map with a null type.
		if (element != null && element.getTextType() != null) {
			// xhtml gives its whole div, the form TextEncoder takes (and writes as the element's text)
			String value = element.getTextType() == Text.Type.XHTML && element.getValueElement() != null ? element.getValueElement().toString() : element.getText();
			if (value != null) {
				result = new HashMap<String, Object>();
				result.put(Atom.VALUE, value);
				// The type is the enum constant's name in lower case, so Text.Type.HTML gives
				// "html".
				result.put(Atom.TYPE, element.getTextType().toString().toLowerCase());
			}
		}

		Object denormalized = denormalize(result);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, denormalized);
		}
		return denormalized;
	}
}
