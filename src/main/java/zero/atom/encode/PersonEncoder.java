package zero.atom.encode;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.xml.codec.exceptions.XMLEncodeException;

/**
 * This class handles both the author and contributor elements.
 *
 */
public class PersonEncoder extends AtomEncoderImpl {

	/**
	 * Name of this class, used as the source class in the entering and exiting log records.
	 */
	private final static String CLASS_NAME = PersonEncoder.class
	        .getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME,
	        "zero.atom.messages");

	/**
	 * Was an author written??
	 */
	boolean authorWritten = false;

	public PersonEncoder(AtomEncoderImpl parentEncoder, String key) {
		super(parentEncoder, key);
	}

	public PersonEncoder(Writer writer, Boolean createDocument,
	        Boolean indent, String parentElementName, String elementName,
	        String resourceName) {

		super(writer, createDocument, indent, parentElementName, elementName,
		        resourceName);
	}

	/**
	 * Normalizes the data type.
	 *
	 * @param input
	 *            - the person data, a String or a Map.
	 *
	 * @return a Map with the person data, or null if there is no data.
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
			// A null result from template() means the string is not a template, so the raw string
			// becomes the name.
			template = (template != null) ? template : (String) input;

			// a simple person with only a name
			Map<String, Object> theLink = new HashMap<String, Object>();
			theLink.put("name", template);
			result = theLink;
		} else if (input instanceof Map) {
			result = (Map<String, Object>) input;

			// This writes into the caller's own map, so the default name stays in it after the
			// call.
			if (!result.containsKey("name")) {
				result.put("name", "No Name");
			}
		} else {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
				        "Invalid data structure for element type: person, "
				                + input);
			}

			throw new XMLEncodeException(
			        "Invalid data structure for element type: person, "
			                + input);
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}

		return result;
	}

	/**
	 * Writes the person out to the ASW.
	 */
	@Override
	public Object write(Object person) throws XMLEncodeException {

		final String METHOD_NAME = "write";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME,
			        new Object[] { person, elementName });
		}

		Map<String, Object> personMap = (Map<String, Object>) AtomEncoderUtils
		        .getValue(person, parentElementName, elementName, resourceName,
		                this);

		Object result = null;

		// A null map or null element name writes nothing and returns null. So does any element
		// name other than "author" or "contributor", which are matched case-sensitively.
		if ((personMap != null) && (elementName != null)) {

			if ("author".equals(elementName)) {

				// write out the author data.
				asw.startAuthor();
				// Missing "email" or "uri" entries are passed on as null.
				asw.writePersonName((String) personMap.get("name"));
				asw.writePersonEmail((String) personMap.get("email"));
				asw.writePersonUri((String) personMap.get("uri"));
				asw.endAuthor();
				// Only authors set this flag; writing a contributor leaves it unchanged.
				authorWritten = true;
				result = Boolean.TRUE;
			} else if ("contributor".equals(elementName)) {
				// write out the contributor data.
				asw.startContributor();
				asw.writePersonName((String) personMap.get("name"));
				asw.writePersonEmail((String) personMap.get("email"));
				asw.writePersonUri((String) personMap.get("uri"));
				asw.endContributor();
				// Autoboxes to Boolean.TRUE, the same value the author branch returns.
				result = true;
			}

		}

		// Flush the stream to force the output (a top-level element has no feed or entry to flush it)
		asw.flush();

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME,
			        new Object[] { result, personMap });
		}

		return result;
	}

	public boolean isAuthorWritten() {
		return authorWritten;
	}

	public void setAuthorWritten(boolean authorWritten) {
		this.authorWritten = authorWritten;
	}

}
