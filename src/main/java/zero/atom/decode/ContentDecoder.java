/*
 * Decodes the content of an Atom entry into a map of value and type. If a custom converter is
 * registered for the target class, the whole job goes to that converter instead. Text content is
 * read as text, XHTML as the serialized div, and any other kind through getValue. An XHTML body
 * marked with class="xoxo" may be decoded into a map, filtered by the resource's content
 * configuration. denormalize then returns the map, or just the value when the configured type is
 * String.
 */
package zero.atom.decode;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.abdera.model.Content;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;

import zero.atom.Atom;
import zero.atom.utils.AtomUtils;
import zero.xml.codec.Converter;
import zero.xml.codec.exceptions.XMLDecodeException;
import zero.xoxo.Xoxo;

public class ContentDecoder extends AtomDecoderImpl {
	
	private static final String CLASS_NAME = ContentDecoder.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.atom.messages");


	public ContentDecoder(AtomDecoderImpl parentDecoder, String elementName) {
    	super(parentDecoder, elementName);
	}

	public ContentDecoder(Class clazz, String parentElementName, String elementName, String resourceName) {
		super(clazz, parentElementName, elementName, resourceName);
	}

	// content is a map with two elements.  
	//   "value" :     value is the content in the desired format
	//   "type" :      type is the type of the value, e.g. "xhtml"
	public Object denormalize(Object object) throws XMLDecodeException {
    	final String METHOD_NAME = "denormalize";
        boolean finer = logger.isLoggable(Level.FINER);
        if (finer) {
            logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { object });
        }

		// The default "Map" keeps the value/type map unless the configuration asks for String.
		String typeName = AtomDecoderUtils.getType(parentElementName, elementName, resourceName);
		if (typeName == null) {
			typeName = "Map";
		}

		Map<String, Object> map = (Map<String, Object>) object;
		Object result;

		if (object == null) {
			result = null;
		} else {
			if (map.containsKey("value")) {
				// For example, with type String, {value="hi", type="text"} yields "hi".
				if ("String".equals(typeName)) {
					result = map.get("value");
				} else {	//  map style
					result = map;
				}
			} else {
				result = map;
			}
		}
		
		return result;

	}

	@Override
	public Object toObject(Element object) throws XMLDecodeException {

    	final String METHOD_NAME = "toObject";
        boolean finer = logger.isLoggable(Level.FINER);
        if (finer) {
            logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { object });
        }

        // The converter check comes before any reading of the element. When a converter exists,
        // its result is returned directly and denormalize is skipped.
        Converter customConverter = AtomDecoderUtils.customDecoder(elementName, clazz);
		if (customConverter != null) {
            return AtomDecoderUtils.customDecode(object, elementName, resourceName, customConverter);
		} 

		Map<String, Object> result = null;
		
		// The element passed in must be the Entry, not its Content child, or this cast throws.
		Entry entry = (Entry) object;
		Content element = entry.getContentElement();
		
		if (element != null) {
			Object value = null;
			if (element.getContentType() == Content.Type.TEXT) {
				value = element.getText();
			} else if (element.getContentType() == Content.Type.XHTML) {
				// the whole div, the form ContentEncoder takes and writes back as it is
				value = element.getValueElement().toString();
			} else {
				// Any other content kind, such as html or media, uses getValue.
				value = element.getValue();
			}
			
			// The enum name is lowercased, so TEXT becomes "text" and XHTML becomes "xhtml".
			String type = element.getContentType().toString().toLowerCase();
			
			// retrieve the content config based on content type and content body
			Map<String, Object> contentConfig = null;
			// The cast holds because the xhtml branch above stored a String. The test is a plain
			// substring match on class="xoxo" written with double quotes.
			if (type.equals("xhtml") && ((String) value).contains("class=\"xoxo\"")) {
				contentConfig = AtomUtils.getContentConfig(resourceName);
			}

			// Once configuration exists, the type is reported as "xoxo" even if decoding below
			// gives null and the value stays the raw XHTML string.
			if (contentConfig != null) {
				// xoxo content: decode it into a map where possible
				type = "xoxo";
				
				Object decodedValue = decodeContent(contentConfig, value);
				if (decodedValue != null) {
					value = (Map<String, Object>) decodedValue;
				}
			}
			
			// A missing value, for example text content with no text, leaves the result null, and
			// denormalize then returns null.
			if (value != null && type != null) {
		        result = new HashMap<String, Object>();
		        result.put("value", value);
		        result.put("type", type);
			}
		}

        if (finer) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

		return denormalize(result);
	}


	/**
	 * Only a configuration of type "xoxo" is handled; any other type returns null, and the caller
	 * keeps the raw value.
	 */
	private Object decodeContent(Map<String, Object> contentConfig, Object value) throws XMLDecodeException {
    	final String METHOD_NAME = "decodeContent";
        boolean finer = logger.isLoggable(Level.FINER);
        if (finer) {
            logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { contentConfig, value });
        }

        Map<String, Object> result = null;
        
		String type = (String) contentConfig.get("type");

		if ("xoxo".equals(type)) {
			Object decodeResult = Xoxo.decode((String) value, "ol"); 
			// A decode result that is not a map also gives null.
			if (decodeResult != null && decodeResult instanceof Map) {
				result = new HashMap<String, Object>();
				@SuppressWarnings("unchecked")
				Set<String> keys = (Set<String>) contentConfig.get("keys");
				Map<String, Object> decodeResultMap = (Map<String, Object>) decodeResult;
				if (keys.contains("all_keys")) {
	        		for (String k : decodeResultMap.keySet()) {
	        			// Keys in Atom.ENTRY_KEYS are always left out, so the content never
	        			// supplies the entry's own fields. For example, keys {price, size} and
	        			// decoded {price=5, color=red} give {price=5}, provided price is not an
	        			// entry key.
	        			if (!Atom.ENTRY_KEYS.contains(k)) {
	        				result.put(k, decodeResultMap.get(k));
	        			}
	        		}
				} else {
					for (String k : keys) { 
						if (decodeResultMap.containsKey(k) && !Atom.ENTRY_KEYS.contains(k)) {
							result.put(k, decodeResultMap.get(k));
						}
					}
				}
			}
		}
		if (finer) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		
		return result;

	}
}
