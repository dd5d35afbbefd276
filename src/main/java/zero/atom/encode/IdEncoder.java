/*
 * Writes an Atom id and returns it, filling in a URI from AtomBind when the id is missing or is a
 * bare key inside an entry. The returned string feeds EntryEncoder and FeedEncoder's title
 * fallback and self link href.
 */
package zero.atom.encode;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.atom.bind.AtomBind;
import zero.xml.codec.exceptions.XMLEncodeException;

public class IdEncoder extends AtomEncoderImpl {
	
	private static final String CLASS_NAME = EntryEncoder.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.atom.messages");
	
	public IdEncoder(AtomEncoderImpl parentEncoder, String elementName) {
		super(parentEncoder, elementName);
	}

	public Object normalize(Object object) throws XMLEncodeException {
		final String METHOD_NAME = "normalize";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{object});
		
		String result = null;
		
		if (object == null) {
			//nada
		} else if (object instanceof String) {
			// A null from template keeps the original string.
			String s = AtomEncoderUtils.template(object);
			s = (s != null) ? s : (String)object;
			result = s;
		} else {
			// A non-string id such as 7 becomes "7".
			result = object.toString();
		}
		
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		
		return result;
	}
	
	public Object write(Object object) throws XMLEncodeException {
		final String METHOD_NAME = "write";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{object});
		
		// With no id, a feed parent gets the collection URI and any other parent the member URI
		// for a null key.
		String s = (String)AtomEncoderUtils.getValue(object, parentElementName, elementName, resourceName, this);
     	//provide an Id if was unspecified.
		if (s == null)
			if (parentElementName == "feed")
				s = AtomBind.getCollectionUri();
			else
				s = AtomBind.getMemberUri(null);
		else {
			if ( (parentElementName == "entry") &&
				 (!s.contains("http://")) && (!s.contains("https://")) )
				s = AtomBind.getMemberUri(s);
		}
		
		if (s != null)
			asw.writeId(s);

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME, new Object[]{s});
		
		return s; 
	}	
}
