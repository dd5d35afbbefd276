/*
 * Holds static helpers shared by the decoders. They decode a list of elements, read type settings
 * and value lists from the context, and find and apply a custom converter for a target class. They
 * also fetch Atom content from an http URL. Configuration lookups use one precedence: the request
 * ("/request/atom/"), then the resource's atom configuration, then the global "/config/atom/".
 */
package zero.atom.decode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.abdera.model.Element;

import zero.atom.abdera.AbderaConverter;
import zero.atom.utils.AtomUtils;
import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.xml.codec.Converter;
import zero.xml.codec.exceptions.XMLDecodeException;
import zero.xml.codec.internal.ConverterFactory;

public class AtomDecoderUtils {
	private static final String CLASS_NAME = AtomDecoderUtils.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.atom.messages");
    
    Converter customConverter;


	/**
	 * The object must be a List of Elements or null; null gives an empty list. Each item goes
	 * through decoder.toObject(Object), which sends elements on to the subclass's element
	 * decoding.
	 */
	public static List<Object> toObjectList(Object object, AtomDecoder decoder) throws XMLDecodeException {
    	final String METHOD_NAME = "toObjectList";
        boolean finer = logger.isLoggable(Level.FINER);
        if (finer) {
            logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { object });
        }

        List<Object> result = new ArrayList<Object>();
        
        @SuppressWarnings("unchecked")
		List<Element> list = (List<Element>) object;
        if (list != null) {
	        Iterator<Element> iterator = list.iterator();
	        while (iterator.hasNext()) {
	        	Element item = iterator.next();
	        	result.add(decoder.toObject(item));
	        }
        }

        if (finer) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
		return result;
	}
	
	
    public static String getType(String parentElementName, String elementName, String resourceName) {
    	// The key is parent + "#" + element + "_type". For example, parent "entry" and element
    	// "content" read "/request/atom/entry#content_type" first. Each inner lookup is the
    	// default of the outer one, so request beats resource, resource beats global, and the
    	// result is null if none is set.
    	String type = (String) GlobalContext.zget("/request/atom/" + parentElementName + "#" + elementName + "_type", 
    			GlobalContext.zget(AtomUtils.config_resource_atom(resourceName) + "/" + parentElementName + "#" + elementName + "_type",
    			GlobalContext.zget("/config/atom/" + parentElementName + "#" + elementName + "_type", null)));
    	return type;
    }
    
    public static List<Object> getValueList(Object object, String parentElementName, String elementName, String resourceName) throws XMLDecodeException {
    	// When the object is already a List, that same list is returned, extended in place by the
    	// context values.
    	List<Object> normalizedList = normalizeList(object);
    	
    	// Same three-level precedence as getType, but keyed on the plural of the element name. The
    	// configured values are appended after the given ones.
    	Object fromContext = GlobalContext.zget("/request/atom/" + parentElementName + "#" + AtomUtils.plural(elementName), 
    			GlobalContext.zget(AtomUtils.config_resource_atom(resourceName) + "/" + parentElementName + "#" + AtomUtils.plural(elementName),
    					GlobalContext.zget("/config/atom/" + parentElementName + "#" + AtomUtils.plural(elementName), null)));
    	
    	normalizedList.addAll(normalizeList(fromContext));
    	
    	return normalizedList;
    }
    
    /**
     * A List is passed back as the same instance and an array is copied into a new list. Anything
     * else, including null or a single non-list value, becomes an empty list.
     */
    private static List<Object> normalizeList(Object object) {
    	List<Object> result = null;
    	if (object instanceof List) {
    		result = (List<Object>) object;
    		
    	} else if (object instanceof Object[]) {
    		result = new ArrayList<Object>();
    		Object[] array = (Object[]) object;
    		for(int i = 0; i < array.length; i++) { result.add(array[i]); }
    		
    	} else {
            result = new ArrayList<Object>();
    	}

    	return result;
    }
    
	/**
	 * Returns null when there is no target class. Otherwise the factory is asked for a converter
	 * by the class's full name and the element name.
	 */
	public static Converter customDecoder(String elementName, Class clazz) {
    	final String METHOD_NAME = "customDecoder";
        boolean finer = logger.isLoggable(Level.FINER);
        if (finer) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

    	Converter customConverter = null;
    	
    	if (clazz != null) {
            customConverter = ConverterFactory.getConverterFromName(clazz.getName(), elementName);
    	}
    	
    	return customConverter;

	}

	public static Object customDecode(Element object, String elementName, String resourceName, Converter customConverter) throws XMLDecodeException {

    	final String METHOD_NAME = "customDecode";
        boolean finer = logger.isLoggable(Level.FINER);
        if (finer) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

    	Object result;

    	Map<String, Object> decodedMap = null;
        

		// An AbderaConverter receives the raw element. Any other converter first gets the element
		// decoded into a map.
		if (customConverter instanceof AbderaConverter) {
            result = customConverter.toObject(object, elementName);
		} else {
    		// Only the exact name "entry" selects the entry decoder; every other element name is
    		// decoded as a feed.
    		if (elementName.equals("entry")) {
				decodedMap = (Map<String, Object>) new EntryDecoder(null, null, "entry", resourceName).toObject(object);
            } else {
				decodedMap = (Map<String, Object>) new FeedDecoder(null, null, "feed", resourceName).toObject(object);
            }
    		// invoke the custom decoder
            if (logger.isLoggable(Level.FINE)) {
	            LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Invoking customConverter.toObject:  ", new Object[] {decodedMap});

            }
            result = customConverter.toObject(decodedMap, elementName);
		}
            
		return result;
	}
	
	protected static InputStream atomContentUrl(String s) {
		final String METHOD_NAME = "atomContentUrl";
		boolean finer = logger.isLoggable(Level.FINER);
		if (finer) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] {s});
		}
		InputStream result = null;
		
		if (s.startsWith("http://")) {
			try {
				Connection.Response response = Connection.doGET(s);
				String status = response.getResponseStatus();
				List<Object> contentType = response.getResponseHeader("Content-Type");
				// A stream is returned only for status "200" with a first Content-Type value
				// exactly equal to "application/atom+xml". A value with parameters, such as
				// "application/atom+xml;type=entry", does not match.
				if ("200".equals(status) && contentType != null && "application/atom+xml".equals(contentType.get(0).toString())) {
					// On success, the outgoing response's Content-Type is also set to Atom as a
					// side effect.
					GlobalContext.zput("/request/headers/out/Content-Type", "application/atom+xml");
					result = response.getResponseBodyInputStream();
				}
			} catch (IOException e) {
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, e.getMessage());
				}
			} catch (ConnectionException e) {
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, e.getMessage());
				}
			}
		}
		return result;
	}

}
