/*
 * Decodes an Atom category into a map of term, scheme and label. When the term is the only key and
 * the configured type is String, the default, the map collapses to the bare term.
 */
package zero.atom.decode;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.abdera.model.Category;
import org.apache.abdera.model.Element;

import zero.xml.codec.exceptions.XMLDecodeException;

public class CategoryDecoder extends AtomDecoderImpl {
	private static final String CLASS_NAME = CategoryDecoder.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.atom.messages");
  
    public CategoryDecoder(AtomDecoderImpl parentDecoder, String elementName) {
    	super(parentDecoder, elementName);
	}

	public Object denormalize(Object object) throws XMLDecodeException {
		// With no configured type the category becomes a plain string where possible; any other
		// type name keeps the map form.
		String typeName = AtomDecoderUtils.getType(parentElementName, elementName, resourceName);
		if (typeName == null) {
			typeName = "String";
		}

		Map<String, Object> map = (Map<String, Object>) object;
		Object result;
		
		// Reached only when denormalize is called directly with null; toObject always passes a
		// map.
		if (map == null) {
			result = null;
		} else {
			// For example, {term=news} becomes "news", while {term=news, label=News} stays a map.
			if (map.size() == 1 && map.containsKey("term")) {
				if ("String".equals(typeName)) {
					result = (String) map.get("term");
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
        // The element must be an Abdera Category, or the cast throws.
        Category element = (Category) object;
        Map<String, String> result = new HashMap<String, String>();
        
        if (element != null) {
        	String string;
        	string = element.getTerm();
        	// Scheme and label are recorded only when a term exists. With no term the empty map is
        	// returned as is, not null.
        	if (string != null) {
	        	result.put("term", string);
	        	if (element.getScheme() != null) {
	        		result.put("scheme", element.getScheme().toString());
	        	}
	        	string = element.getLabel();
	        	if (string != null) {
	        		result.put("label", string);
	        	}
        	}
        }
        
        return denormalize(result);
	}

}
