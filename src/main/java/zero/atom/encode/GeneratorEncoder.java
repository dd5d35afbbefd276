/*
 * Encodes an Atom generator element. normalize turns a string or map into a map holding a value
 * key, and write gets that map from AtomEncoderUtils.getValue, passing itself, then hands its
 * version, uri and value to the stream writer in one call. A null input writes nothing.
 */
package zero.atom.encode;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.xml.codec.exceptions.XMLEncodeException;

public class GeneratorEncoder extends AtomEncoderImpl {
	
	private static final String CLASS_NAME = GeneratorEncoder.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.atom.messages");

	public GeneratorEncoder(AtomEncoderImpl parentEncoder, String elementName) {
		super(parentEncoder, elementName);
	}

	public Object normalize(Object object) throws XMLEncodeException {
		final String METHOD_NAME = "normalize";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{object});
		
		Map<String, Object> result = null;
		
		// A null input leaves the result null, so write skips the generator and returns null.
		if (object == null) {
			//nada
		} else if (object instanceof String) {
			// A string such as "gen" becomes {value:"gen"}, with no version or uri.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("value", (String)object);
			result = map;
		} else if (object instanceof Map) {
			Map<String, Object> map = (Map<String, Object>)object;
			// The caller's map is changed in place: {uri:"u"} gains value "No Value".
			if (!map.containsKey("value")) {
				map.put("value", "No Value");
			}
			result = map;
		} else {			
			if (logger.isLoggable(Level.FINE))
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Invalid data structure for element type: generator, " + object);
			throw new XMLEncodeException("Invalid data structure for element type: generator, " + object);
		}
		
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		
		return result;
	}
	
	public Object write(Object object) throws XMLEncodeException {
		final String METHOD_NAME = "write";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{object});
		
		Object result = null;
		
		Map<String, Object> map = (Map<String, Object>)AtomEncoderUtils.getValue(object, parentElementName, elementName, resourceName, this);
		
		// Returning TRUE only when something was written lets a caller tell an empty generator
		// from a written one.
		if (map != null) {
			asw.writeGenerator((String)map.get("version"), (String)map.get("uri"), 
					           (String)map.get("value"));
			result = Boolean.TRUE;
		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME, new Object[]{result});
		
		return result;
	}
}
