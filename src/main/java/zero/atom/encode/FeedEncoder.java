package zero.atom.encode;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.util.MapFactory;
import zero.xml.codec.exceptions.XMLEncodeException;

/**
 * Writes an Atom feed. Unlike EntryEncoder, it creates new child encoders on every write, so their
 * flags start clear each time.
 */
public class FeedEncoder extends AtomEncoderImpl {
	
	private static final String CLASS_NAME = FeedEncoder.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.atom.messages");
	
	public FeedEncoder(AtomEncoderImpl parentEncoder, String elementName) {
		super(parentEncoder, elementName);
	}
	
	public FeedEncoder(Writer writer, Boolean createDocument,
			Boolean indent, String parentElementName, String elementName,
			String resourceName) {
		super(writer, createDocument, indent, parentElementName, elementName,
				resourceName);
	}

	/**
	 * A null input becomes an empty map, and a Map is used as it is. A String becomes a single
	 * entry: "hi" becomes {entries:[{content:"hi"}]}. A List or an array becomes the entries
	 * value.
	 */
	public Object normalize(Object object) throws XMLEncodeException {
		final String METHOD_NAME = "normalize";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{object});
		
		Map<String, Object> result = null;
		Map<String, Object> entry = null;
		List<Map<String, Object>> list = null;
		
		if (object == null) {
			result = new HashMap<String, Object>();			
		} else if (object instanceof Map) {
			result = (Map<String, Object>)object;
		} else if (object instanceof String) {
			//create a map containing an entries list with an entry map with the content
			result = new HashMap<String, Object>();
			entry = new HashMap<String, Object>();
			list = new ArrayList<Map<String, Object>>();
			
			entry.put("content", object);
			//entries is a list of Map entries
			list.add(entry);
			result.put("entries", list);
		} else if (object instanceof List) {
			result = new HashMap<String, Object>();
			result.put("entries", (List<Object>)object);			
		} else if (object instanceof Object[]) {
			result = new HashMap<String, Object>();
			// The array itself is stored under entries; it is not converted to a List.
			result.put("entries", (Object[])object);			
		} else {			
			if (logger.isLoggable(Level.FINE))
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Invalid data structure for element type: feed, " + object);
			throw new XMLEncodeException("Invalid data structure for element type: feed, " + object);
		}
		
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		
		return result;
	}

	@SuppressWarnings("unchecked")
	public Object write(Object object) throws XMLEncodeException {
		final String METHOD_NAME = "write";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{object});
				
		// The element name is forced to "feed" before the custom-encoding check, which receives
		// it.
		elementName = "feed";
		//First check if a custom encoding is necessary
		if (AtomEncoderUtils.customEncode(object, elementName, writer, this))
			return null;
		else if (AtomEncoderUtils.atomContentUrl(object, writer))
			return null;
		
		final Map<String, Object> map = (Map<String, Object>)AtomEncoderUtils.getValue(object, parentElementName, elementName, resourceName, this);
		
		//Start with basic feed elements like author, id, updated
		boolean startedDocument = false;
				
		if (createDocument) {
			startedDocument = true;
			createDocument = Boolean.FALSE;                    
	    	asw.startDocument();
		}
		
		asw.startFeed();
		if (indent)
			asw.setAutoIndent(true);

		//do Id first
		final String feedId = (String)new IdEncoder(this, "id").write(map.get("id"));
		
		//do title second; if there isn't one, fall back to the id
		TextEncoder textEncoder = new TextEncoder(this, "title");
		Object result = textEncoder.write(map.get("title"));
		if (result == null) {//then output the id, which is the best guess
			textEncoder.write(feedId);
		}
		
		LinkEncoder linkEncoder = new LinkEncoder(this, "link");
		
		AtomEncoderUtils.listToOutput(map.get("links"), elementName, "link", resourceName, linkEncoder);
		
		//if rel="self" is not in the feed then add it
		if (!linkEncoder.isRelSelfWritten()) {
			linkEncoder.write(MapFactory.create(
					"rel", "self",
					"href", feedId));
		}
		
		// Created before the feed authors are written, so the author-required flag below is set
		// before any entry is written.
		EntryEncoder entryEncoder = new EntryEncoder(this, "entry");
		PersonEncoder authorEncoder = new PersonEncoder(this, "author");
		
		//Entries only need their own author if the feed has none
		AtomEncoderUtils.listToOutput(map.get("authors"), elementName, "author", resourceName, authorEncoder);
		
		if (authorEncoder.isAuthorWritten()) {
			entryEncoder.setAuthorRequired(false);
		}
		
		(new TextEncoder(this, "subtitle")).write(map.get("subtitle"));
		(new TextEncoder(this, "rights")).write(map.get("rights"));								
		
		AtomEncoderUtils.listToOutput(map.get("contributors"), elementName, "contributor", resourceName, new PersonEncoder(this, "contributor"));

		(new GeneratorEncoder(this, "generator")).write(map.get("generator"));
		(new IriEncoder(this, "logo")).write(map.get("logo"));
		(new IriEncoder(this, "icon")).write(map.get("icon"));		
		AtomEncoderUtils.listToOutput(map.get("categories"), elementName, "category", resourceName, new CategoryEncoder(this, "category"));		
		// Collects what each entry's write returned, which is its updated date.
		final List<Object> dates = AtomEncoderUtils.listToOutput(map.get("entries"), elementName, "entry", resourceName, entryEncoder);
		
		DateEncoder dateEncoder = new DateEncoder(this, "updated");
		Date updated = (Date)dateEncoder.write(map.get("updated"));
		
		//if there was no updated element in atommap, use the latest entry, which will be returned
		if (updated == null) {
			// With no feed updated value, the newest entry date is used, or the epoch if no entry
			// gave one.
			updated = (Date)dateEncoder.write(newestDate(dates));
		}
		
        (new ExtensionElementEncoder(this, "extension")).write(map);
		
		//We are done with the feed => close all the elements up
		asw.endFeed();

		if (startedDocument) {
			asw.endDocument();
			createDocument = Boolean.TRUE;
		}
		
		asw.flush();
		// Clears the request-scoped feed data after every feed is written.
		GlobalContext.zput("/request/atom/feed", new HashMap());//reset the request's feed data

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME, updated);
		
		return updated;
	}

	/**
	 * Values that are not Dates are skipped, and a null or empty list gives Date(0). Example:
	 * dates of 5 ms and 9 ms, plus one null, give the 9 ms date.
	 */
	private Date newestDate(List<Object> dates) {
		//Use the 'newest' Date object
		Date result = new Date(0l);
		
		if (dates != null) {
			for (Object o : dates)
				if (o instanceof Date) {
					Date d = (Date)o;
					if (d.after(result))
						result = d;
				}
		}
		
		return result;
	}	
}
