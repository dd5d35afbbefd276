package zero.atom.decode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Link;

import zero.atom.Atom;
import zero.xml.codec.Converter;
import zero.xml.codec.exceptions.XMLDecodeException;

/**
 * Decodes an Atom entry into a map with the keys EntryEncoder takes (Atom.ENTRY_KEYS): id, title,
 * summary, rights, updated, published, authors, contributors, links, categories and content
 * ({value, type}). Absent elements leave their key out. A converter configured for the class
 * given to Atom.decode gets the entry instead.
 */
public class EntryDecoder extends AtomDecoderImpl {
	private static final String CLASS_NAME = EntryDecoder.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.atom.messages");

	public EntryDecoder(AtomDecoderImpl parentDecoder, String elementName) {
		super(parentDecoder, elementName);
	}

	public EntryDecoder(Class clazz, String parentElementName, String elementName, String resourceName) {
		super(clazz, parentElementName, elementName, resourceName);
	}

	public Object denormalize(Object object) throws XMLDecodeException {
		return object;
	}

	@Override
	public Object toObject(Element object) throws XMLDecodeException {
		final String METHOD_NAME = "toObject";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { object });
		}

		Converter customConverter = AtomDecoderUtils.customDecoder(elementName, clazz);
		if (customConverter != null) {
			return AtomDecoderUtils.customDecode(object, elementName, resourceName, customConverter);
		}

		Entry entry = (Entry) object;
		Map<String, Object> result = new HashMap<String, Object>();

		put(result, Atom.ID, new IriDecoder(this, Atom.ID).toObject(entry.getIdElement()));
		put(result, Atom.TITLE, new TextDecoder(this, Atom.TITLE).toObject(entry.getTitleElement()));
		put(result, Atom.SUMMARY, new TextDecoder(this, Atom.SUMMARY).toObject(entry.getSummaryElement()));
		put(result, Atom.RIGHTS, new TextDecoder(this, Atom.RIGHTS).toObject(entry.getRightsElement()));
		put(result, Atom.UPDATED, new DateDecoder(this, Atom.UPDATED).toObject(entry.getUpdatedElement()));
		put(result, Atom.PUBLISHED, new DateDecoder(this, Atom.PUBLISHED).toObject(entry.getPublishedElement()));
		put(result, Atom.AUTHORS, AtomDecoderUtils.toObjectList(entry.getAuthors(), new PersonDecoder(this, Atom.AUTHOR)));
		put(result, Atom.CONTRIBUTORS, AtomDecoderUtils.toObjectList(entry.getContributors(), new PersonDecoder(this, Atom.CONTRIBUTOR)));
		put(result, Atom.LINKS, links(entry.getLinks()));
		put(result, Atom.CATEGORIES, AtomDecoderUtils.toObjectList(entry.getCategories(), new CategoryDecoder(this, Atom.CATEGORY)));
		put(result, Atom.CONTENT, new ContentDecoder(this, Atom.CONTENT).toObject(entry));

		Object denormalized = denormalize(result);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, denormalized);
		}
		return denormalized;
	}

	/**
	 * Puts a value that is present: not null, and not an empty list.
	 */
	static void put(Map<String, Object> map, String key, Object value) {
		if (value != null && !(value instanceof List && ((List<?>) value).isEmpty())) {
			map.put(key, value);
		}
	}

	/**
	 * Links as the maps LinkEncoder takes: href, and rel, type, title, hreflang and length where
	 * the link has them.
	 */
	static List<Object> links(List<Link> links) {
		List<Object> result = new ArrayList<Object>();
		for (Link link : links) {
			Map<String, Object> map = new HashMap<String, Object>();
			if (link.getHref() != null) {
				map.put(Atom.HREF, link.getHref().toString());
			}
			if (link.getRel() != null) {
				map.put(Atom.REL, link.getRel());
			}
			if (link.getMimeType() != null) {
				map.put(Atom.TYPE, link.getMimeType().toString());
			}
			if (link.getTitle() != null) {
				map.put(Atom.TITLE, link.getTitle());
			}
			if (link.getHrefLang() != null) {
				map.put(Atom.HREFLANG, link.getHrefLang());
			}
			if (link.getLength() >= 0) {
				map.put(Atom.LENGTH, (int) link.getLength());
			}
			result.add(map);
		}
		return result;
	}
}
