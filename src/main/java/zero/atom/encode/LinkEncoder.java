package zero.atom.encode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.xml.codec.exceptions.XMLEncodeException;

/**
 * Handles the &lt;link&gt; element in an atom feed or entry. It handles the
 * data in 2 formats:
 * <p>
 * 1. A String containing the link URL.
 * <p>
 * 2. A Map with the components of links. In this case, the Map can have the
 * elements: "type", "title", "href", "hreflang", "length", and, "rel". The
 * number of elements in the map selects which attributes are written.
 * </p>
 */
public class LinkEncoder extends AtomEncoderImpl {

	/**
	 * Name of this class, used as the source class in the entering and exiting log records.
	 */
	private final static String CLASS_NAME = LinkEncoder.class
	        .getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME,
	        "zero.atom.messages");

	/**
	 * Was a link with an "alt" key written?
	 */
	boolean altWritten = false;

	/**
	 * Was the link with rel="self" written?
	 */
	boolean relSelfWritten = false;

	/**
	 * Constructor for this encoder.
	 *
	 * @param parentEncoder
	 *            - the encoder for which this object is working.
	 * @param key
	 *            - the name of the element handled by this encoder.
	 */
	public LinkEncoder(AtomEncoderImpl parentEncoder, String key) {
		super(parentEncoder, key);
	}

	/**
	 * Normalizes the data type.
	 *
	 * @param link
	 *            - the link data, a String or a Map.
	 *
	 * @return a Map with the link data, or null if there is no data.
	 *
	 * @throws XMLEncodeException
	 */
	@Override
	public Object normalize(Object link) throws XMLEncodeException {

		final String METHOD_NAME = "normalize";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { link });
		}

		Map<String, Object> result = null;

		if (link == null) {
			// Do nothing...
			result = null;
		} else if (link instanceof String) {
			// a simple link with out additional data!
			Map<String, Object> theLink = new HashMap<String, Object>();
			// A bare String becomes a one-entry map, so write() takes the href-only branch.
			theLink.put("href", (String) link);
			result = theLink;
		} else if (link instanceof Map) {

			// see if it's a map with elements and there is at least one element.
			Map<String, Object> map = (Map<String, Object>) link;
			// An empty map normalizes to null, so no link is written. A non-empty map is returned
			// as the same instance, not a copy.
			if (map.size() > 0) {
				result = map;
			}
		} else {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper
				        .log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
				                "Invalid data structure for element type: link, "
				                        + link);
			}

			// Any other type, such as a List, is rejected rather than written.
			throw new XMLEncodeException(
			        "Invalid data structure for element type: link, " + link);
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}

		return result;
	}

	/**
	 * Writes the link to the ASW. Returns an empty set.
	 */
	@Override
	public Object write(Object link) throws XMLEncodeException {

		final String METHOD_NAME = "write";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { link });
		}

		Map<String, Object> linkMap = (Map<String, Object>) AtomEncoderUtils
		        .getValue(link, parentElementName, elementName, resourceName,
		                this);

		// Nothing is ever added to this set, so the caller always gets an empty set back.
		Set<String> result = new HashSet<String>();

		if (linkMap != null) {

			// Both flags are set before writing, so they stay set even if the write below throws.
			// rel="self" counts only when an href key is also present.
			if (linkMap.containsKey("href")
			        && "self".equals((String) linkMap.get("rel"))) {
				relSelfWritten = true;
			}
			if (linkMap.containsKey("alt")) {
				altWritten = true;
			}

			// The keys present are written: href, rel, type, title, hreflang and length (an Integer);
			// an absent key is passed on as null (length as -1), which writes no attribute.
			asw.writeLink((String) linkMap.get("href"),
			        (String) linkMap.get("rel"),
			        (String) linkMap.get("type"),
			        (String) linkMap.get("title"),
			        (String) linkMap.get("hreflang"),
			        linkMap.containsKey("length") ? ((Integer) linkMap.get("length")).intValue() : -1);
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, new Object[] { result });
		}

		return result;
	}

	public boolean isAltWritten() {
		return altWritten;
	}

	public boolean isRelSelfWritten() {
		return relSelfWritten;
	}

	public void setAltWritten(boolean altWritten) {
		this.altWritten = altWritten;
	}

	public void setRelSelfWritten(boolean relSelfWritten) {
		this.relSelfWritten = relSelfWritten;
	}
}
