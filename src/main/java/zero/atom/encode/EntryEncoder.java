package zero.atom.encode;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.atom.utils.AtomUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.util.MapFactory;
import zero.xml.codec.exceptions.XMLEncodeException;

/**
 * Writes one Atom entry. Child encoders are cached per key by encoder(), so a LinkEncoder or
 * PersonEncoder keeps its flags between calls to write on the same EntryEncoder. That is why those
 * flags are reset by hand once they have been read.
 */
public class EntryEncoder extends AtomEncoderImpl {

	private static final String CLASS_NAME = EntryEncoder.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.atom.messages");
	private static final String CONTENTTYPE = "contenttype";
	private static final String AUTHORNAME = "authorname"; 
	/**
	 * When true, an entry that wrote no author gets a "No Author" placeholder. FeedEncoder sets
	 * this to false when its own author list wrote an author.
	 */
	boolean authorRequired = true;
	
	private Map<String, AtomEncoder> _encoders = new HashMap<String, AtomEncoder>();
	
	public EntryEncoder(AtomEncoderImpl parentEncoder, String elementName) {
		super(parentEncoder, elementName);
	}
	
	public EntryEncoder(Writer writer, Boolean createDocument, Boolean indent,
			String parentElementName, String elementName, String resourceName) {
		super(writer, createDocument, indent, parentElementName, elementName,
				resourceName);
	}
	
	/**
	 * Returns the cached encoder for a key, creating it on first use. A key outside the list below
	 * throws rather than returning null.
	 */
	private AtomEncoder encoder(String key) throws XMLEncodeException {
		if (_encoders.containsKey(key))
			return _encoders.get(key);
		
		AtomEncoder e = null;
		
		if (key.equals("title")) {
			e = new TextEncoder(this, "title");
		} else if (key.equals("rights")) {
			e = new TextEncoder(this, "rights");
		} else if (key.equals("summary")) {
			e = new TextEncoder(this, "summary");
		} else if (key.equals("category")) {
			e = new CategoryEncoder(this, "category");
		} else if (key.equals("link")) {
			e = new LinkEncoder(this, "link");
		} else if (key.equals("author")) {
			e = new PersonEncoder(this, "author");
		} else if (key.equals("contributor")) {
			e = new PersonEncoder(this, "contributor");			
		} else if (key.equals("content")) {
			e = new ContentEncoder(this, "content");			
		} else if (key.equals("extension")) {
			e = new ExtensionElementEncoder(this, "extension");
		} else if (key.equals("updated")) {
			e = new DateEncoder(this, "updated");
		} else if (key.equals("published")) {
			e = new DateEncoder(this, "published");			
		} else if (key.equals("id")) {
			e = new IdEncoder(this, "id");
		} else {
			throw new XMLEncodeException("Internal error: bad encoder key: " + key);
		}

		_encoders.put(key, e);
		return e;
	}
	
	/**
	 * A null input becomes an empty map, and a String becomes the entry's content. A Map is
	 * changed in place: contenttype is folded into content and authorname into authors. Any other
	 * type throws.
	 */
	public Object normalize(Object object) throws XMLEncodeException {
		final String METHOD_NAME = "normalize";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{object});
		
		Map<String, Object> result = null;
		
		if (object == null) {
			result = new HashMap<String, Object>();			
		} else if (object instanceof Map) {
			Map<String, Object> entry = (Map<String, Object>)object;
			// The content key is added with a null value, so it is present even when there is
			// nothing to write.
			if (!entry.containsKey("content")) {//no content: drop any content type and add an empty content
			    if (entry.containsKey(CONTENTTYPE)) {
			    	entry.remove(CONTENTTYPE);
			    }//if to check content type
			    entry.put("content", null);				
			} else {//deal with the various specified content types
				if (entry.containsKey(CONTENTTYPE)) {//check on content type to provide content/text output
					// contenttype must be a non-null String. Any other value fails on the cast or
					// on the comparison below.
					String contenttype = (String)entry.get(CONTENTTYPE);
					entry.remove(CONTENTTYPE);
				    // Only HTML and XHTML change the content. TEXT and unrecognised types leave it
				    // as a plain value, and contenttype is removed either way. Example:
				    // contenttype "html" with content "<b>x</b>" becomes content {value:"<b>x</b>",
				    // type:"html"}.
				    if (!contenttype.equalsIgnoreCase("TEXT")) {//TEXT is default
				    	if (contenttype.equalsIgnoreCase("HTML")) {
				    		//put back a map containing text and type html for the content						    		
				    		Map<String, String> map = new HashMap<String, String>();
				    		map.put("value", (String)entry.get("content"));
				    		map.put("type", "html");
				    		entry.put("content", map);
				    	} else if (contenttype.equalsIgnoreCase("XHTML")) {
				    		//put back a map containing text and type xhtml for the content
				    		Map<String, String> map = new HashMap<String, String>();
				    		map.put("value", (String)entry.get("content"));
				    		map.put("type", "xhtml");
				    		entry.put("content", map);					    		
				    	}
				    }//if not TEXT type
				}//if for the content types
			}//else for the content key
			//now normalize the author
			if (entry.containsKey(AUTHORNAME)) {
				List<Object> authors = new ArrayList<Object>();
				// A single author name becomes a one-item authors list, e.g. authorname "x"
				// becomes authors ["x"].
				authors.add((String)entry.get(AUTHORNAME));
				entry.put("authors", authors);
				entry.remove(AUTHORNAME);
			}//if for the author
			result = entry;
		} else if (object instanceof String) {
			Map<String, Object> entry = new HashMap<String, Object>();
			entry.put("content", object);
			result = entry;
		} else {			
			if (logger.isLoggable(Level.FINE))
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Invalid data structure for element type: entry, " + object);
			throw new XMLEncodeException("Invalid data structure for element type: entry, " + object);
		}
		
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		
		return result;
	}
	
	public Object write(Object object) throws XMLEncodeException {
		final String METHOD_NAME = "write";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{object});
		
		if (elementName != "entry") {
			throw new XMLEncodeException("Internal error: EntryEncoder elementName invalid: " + elementName);
		}
		
		//First check if a custom encoding is necessary
		if (AtomEncoderUtils.customEncode(object, elementName, writer, this))
			return null;
		else if (AtomEncoderUtils.atomContentUrl(object, writer))
			return null;
		
		final Map<String, Object> map = (Map<String, Object>)AtomEncoderUtils.getValue(object, parentElementName, elementName, resourceName, this);
		
		//Start with basic entry elements like author, id, updated
		boolean startedDocument = false;
				
		// Only the call that starts the document ends it and sets the flag back, so start and end
		// are each written once.
		if (createDocument) {
			startedDocument = true;
			createDocument = Boolean.FALSE;                    
	    	asw.startDocument();
		}
		
		asw.startEntry();
		
		if (indent)
			asw.setAutoIndent(true);

		//do id first
		final String entryId = (String)encoder("id").write(map.get("id"));
		
		//do title second; if there isn't one, fall back to the id
		Object result = encoder("title").write(map.get("title"));
		if (result == null) {//then output the id, which is the best guess
			encoder("title").write(entryId);
		}
		
		final LinkEncoder linkEncoder = (LinkEncoder)encoder("link");
		
		AtomEncoderUtils.listToOutput(map.get("links"), elementName, "link", resourceName, linkEncoder);
		
		//if rel="self" is not in the entry then add it
		if (!linkEncoder.isRelSelfWritten()) {
			linkEncoder.write(MapFactory.create(
					"rel", "self",
					"href", entryId));
		}
		
		//Add an edit link if allowed
		if (AtomUtils.isEditableResource(resourceName)) {
			linkEncoder.write(MapFactory.create(
					"rel", "edit",
					"href", entryId));
		}
		
		// Cleared because the cached link encoder would otherwise report a self link on the next
		// entry.
		linkEncoder.setRelSelfWritten(false);
		
		final PersonEncoder authorEncoder = (PersonEncoder)encoder("author");
		
		//Write a placeholder author if none was written and one is required
		AtomEncoderUtils.listToOutput(map.get("authors"), elementName, "author", resourceName, authorEncoder);
		
		// This is checked only after the authors list has gone through the cached author encoder.
		if (!authorEncoder.isAuthorWritten() && authorRequired) {
			encoder("author").write("No Author");
		}
		
		// Cleared because the cached author encoder would otherwise report an author on the next
		// entry.
		authorEncoder.setAuthorWritten(false);
		
		encoder("summary").write(map.get("summary"));
		encoder("rights").write(map.get("rights"));
		
		AtomEncoderUtils.listToOutput(map.get("contributors"), elementName, "contributor", resourceName, encoder("contributor"));
		
		AtomEncoderUtils.listToOutput(map.get("categories"), elementName, "category", resourceName, encoder("category"));
		
		encoder("published").write(map.get("published"));
		
		Date updated = (Date)encoder("updated").write(map.get("updated"));
		
		//if there was no updated element in atommap, use 0 for date
		if (updated == null) {
			// With no updated value, the epoch (Date(0)) is written, so the entry always gets an
			// updated element.
			updated = (Date)encoder("updated").write(new Date(0));
		}
		
		// The content encoder is given the whole map. A null result means no content element was
		// written.
		result = (Boolean)encoder("content").write(map);
		
		//On entry, make sure the content match the spec if there is no alt..
		if (result == null && !linkEncoder.isAltWritten()) {
			// This changes the caller's map, so later readers of that map see "No Content".
			map.put("content", "No Content");
			encoder("content").write(map);
		}
		
		// Reset for the same reason as the self link flag: the link encoder is reused.
		linkEncoder.setAltWritten(false);
		
		//Now extensions
		encoder("extension").write(map);
			
		//We are done with the entry => close all the elements up
		asw.endEntry();

		if (startedDocument) {
			asw.endDocument();
			createDocument = Boolean.TRUE;
		}
		
		asw.flush();
		// Clears the request-scoped entry data after every entry is written.
		GlobalContext.zput("/request/atom/entry", new HashMap());//reset the request's entry data
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME, updated);
		
		// Returns the updated date, which a feed uses to find its newest entry.
		return updated;
	}

	public void setAuthorRequired(boolean authorRequired) {
		this.authorRequired = authorRequired;
	}	
}
