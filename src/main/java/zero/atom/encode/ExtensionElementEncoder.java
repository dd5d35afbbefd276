package zero.atom.encode;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.atom.Atom;
import zero.atom.utils.AtomUtils;
import zero.xml.codec.exceptions.XMLEncodeException;

/**
 * Writes the map keys that are not Atom elements of the parent as namespaced extension elements.
 * Which keys are written comes from the extension configuration for each namespace group.
 */
public class ExtensionElementEncoder extends AtomEncoderImpl {
	
	private static final String CLASS_NAME = EntryEncoder.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.atom.messages");
	
	public ExtensionElementEncoder(AtomEncoderImpl parentEncoder,
			String elementName) {
		super(parentEncoder, elementName);
	}

	public Object normalize(Object object) throws XMLEncodeException {
		final String METHOD_NAME = "normalize";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{object});
		
        return object;
	}

	public Object write(Object object) throws XMLEncodeException {
		final String METHOD_NAME = "write";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{object});
		
		final Map<String, Object> elementMap = (Map<String, Object>)object;
		Object result = null;
		//First check for the existence of an "extension" configuration defined with the appropriate elements to write out
		List<Map<String, Object>> extensionConfig = null;		
		// The configuration is looked up from the parent, element and resource names only; no
		// value is passed.
		extensionConfig = AtomUtils.getExtensionConfig(AtomEncoderUtils.getValueList(null, parentElementName, elementName, resourceName));
				
		if (extensionConfig != null) {//First get each namespace group and write out their key based elements
			for (Map<String, Object> configMap : extensionConfig) {
				final String namespace = (String)configMap.get("namespace");
				final String prefix = (String)configMap.get("prefix");
				final Set<String> keys = (Set<String>)configMap.get("keys");            
					
				// An "all_keys" group writes every non-Atom key in the map under its namespace.
				// Any explicit keys listed in that group are then skipped.
				if (keys.contains("all_keys")) {//catchall key for extra elements
					for (String k : elementMap.keySet()) {
							// ELEMENT_KEY_MAP must hold an entry for parentElementName, and every
							// written value must be non-null, because toString is called on it.
							if (Atom.ELEMENT_KEY_MAP.get(parentElementName).contains(k))//is this an element key within parent?
								continue; //legit atom element, continue
							else {
								asw.startElement(k, namespace, prefix);
								asw.writeElementText(elementMap.get(k).toString());
								asw.endElement();
								result = Boolean.TRUE;
							}
						}
					continue;
				}//if the catchall key is specified
					
				//Not generic, a real key if specified within elementMap, but not a real Atom key to the element(element within an element)
				for (String k : keys) {
                     if ( (elementMap.containsKey(k)) && 
                    	  (!Atom.ELEMENT_KEY_MAP.get(parentElementName).contains(k)) ) {
                    	asw.startElement(k, namespace, prefix);
                    	asw.writeElementText(elementMap.get(k).toString());
                    	asw.endElement();
                    	result = true;
                	}//if a real key is specified
				}//for
			}//for for each group of namespaces needed for each key
		}//if we have an extension element list of maps
		
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME, new Object[]{result, extensionConfig});
		
		// Returns TRUE if at least one element was written, otherwise null.
		return result;  
	}
	

}
