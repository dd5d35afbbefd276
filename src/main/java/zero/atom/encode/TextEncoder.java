package zero.atom.encode;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.abdera.model.Text;

import zero.core.logging.LogHelper;
import zero.xml.codec.exceptions.XMLEncodeException;

/**
 * <p>
 * Encoder for the text elements (title, rights, subtitle, summary).
 * </p>
 *
 */
public class TextEncoder extends AtomEncoderImpl {

	private final static String CLASS_NAME = TextEncoder.class
	        .getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME,
	        "zero.atom.messages");

	public TextEncoder(AtomEncoderImpl parentEncoder, String key) {
		super(parentEncoder, key);
	}

	public TextEncoder(Writer writer, Boolean createDocument,
	        Boolean indent, String parentElementName, String elementName,
	        String resourceName) {
		super(writer, createDocument, indent, parentElementName, elementName,
		        resourceName);
	}

	/**
	 * Normalizes the data type.
	 *
	 * @param input
	 *            - the text data, a String or a Map.
	 *
	 * @return a Map with the "value" and "type" of the text, or null if there
	 * is no data.
	 *
	 * @throws XMLEncodeException
	 */
	@Override
	public Object normalize(Object input) throws XMLEncodeException {

		final String METHOD_NAME = "normalize";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { input });
		}

		Map<String, Object> result = null;

		if (input == null) {
			// Do nothing...
			result = null;
		} else if (input instanceof String) {

			// Assume this is a template that will be realized at runtime.
			String template = AtomEncoderUtils.template(input);
			// A null result from template() means the string is used literally. A bare string
			// always becomes plain text of type TEXT.
			template = (template != null) ? template : (String) input;

			// a simple text with out additional data!
			Map<String, Object> theLink = new HashMap<String, Object>();
			theLink.put("value", template);
			theLink.put("type", Text.Type.TEXT);
			result = theLink;
		} else if (input instanceof Map) {
			result = (Map<String, Object>) input;

			// A String type such as "html" is converted to a Text.Type in the caller's own map. A
			// missing type stays absent, and an existing Text.Type value is left as it is.
			Object oo = result.get("type");
			if (oo instanceof String) {
				result.put("type", Text.Type.typeFromString((String) oo));
			}
		} else {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
				        "Invalid data structure for element type: text, "
				                + input);
			}

			throw new XMLEncodeException(
			        "Invalid data structure for element type: text, " + input);
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}

		return result;
	}

	/**
	 * Write the object out to the ASW.
	 *
	 * @throws XMLEncodeException if the object can not be written out.
	 */
	@Override
	public Object write(Object text) throws XMLEncodeException {

		final String METHOD_NAME = "write";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { text });
		}

		Object result = null;

		Map<String, Object> value = (Map<String, Object>) AtomEncoderUtils
		        .getValue(text, parentElementName, elementName, resourceName,
		                this);

		// TRUE is returned whenever data and an element name exist, even if the name matches none
		// of the four branches and nothing is written.
		if ((value != null) && (elementName != null)) {
			result = Boolean.TRUE;

			// Names are compared ignoring case, so "Title" also writes a title.
			if (elementName.equalsIgnoreCase("title")) {
				// The stored type must be a Text.Type. normalize() converts String types, and any
				// other object makes this cast throw ClassCastException.
				asw.writeTitle((Text.Type) value.get("type"),
				        (String) value.get("value"));
			} else if (elementName.equalsIgnoreCase("rights")) {
				asw.writeRights((Text.Type) value.get("type"),
				        (String) value.get("value"));
			} else if (elementName.equalsIgnoreCase("subtitle")) {
				asw.writeSubtitle((Text.Type) value.get("type"),
				        (String) value.get("value"));
			} else if (elementName.equalsIgnoreCase("summary")) {
				asw.writeSummary((Text.Type) value.get("type"),
				        (String) value.get("value"));
			}

		}

		// Flush the stream to force the output (a top-level element has no feed or entry to flush it)
		asw.flush();

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, new Object[] { result });
		}

		return result;
	}
}
