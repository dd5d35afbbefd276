/*
 * Turns an Abdera Feed into a plain map by handing each child element to a fresh child decoder
 * that has this decoder as its parent, and storing each result through EntryDecoder.put, which
 * drops nulls and empty lists. The generator is built inline, and the links go through
 * EntryDecoder.links rather than a decoder object. toObject looks for a custom converter before
 * anything else and casts to Feed only when there is none. denormalize returns the map unchanged,
 * so a subclass can override it to reshape the finished result.
 */
package zero.atom.decode;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.abdera.model.Element;
import org.apache.abdera.model.Feed;
import org.apache.abdera.model.Generator;

import zero.atom.Atom;
import zero.xml.codec.Converter;
import zero.xml.codec.exceptions.XMLDecodeException;

/**
 * Decodes an Atom feed into a map with the keys FeedEncoder takes (Atom.FEED_KEYS): id, title,
 * subtitle, rights, updated, authors, contributors, links, categories, generator ({value, uri,
 * version}), logo, icon and entries (each decoded by EntryDecoder). Absent elements leave their
 * key out. A converter configured for the class given to Atom.decode gets the feed instead.
 */
public class FeedDecoder extends AtomDecoderImpl {
	private static final String CLASS_NAME = FeedDecoder.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.atom.messages");

	public FeedDecoder(AtomDecoderImpl parentDecoder, String elementName) {
		super(parentDecoder, elementName);
	}

	/**
	 * The top-level form: clazz is what AtomDecoderUtils.customDecoder is asked about, and
	 * resourceName is handed on to customDecode.
	 */
	public FeedDecoder(Class clazz, String parentElementName, String elementName, String resourceName) {
		super(clazz, parentElementName, elementName, resourceName);
	}

	/**
	 * Identity here; toObject calls it only once the map is complete.
	 */
	public Object denormalize(Object object) throws XMLDecodeException {
		return object;
	}

	@Override
	public Object toObject(Element object) throws XMLDecodeException {
		final String METHOD_NAME = "toObject";
		// The guard keeps the argument array from being built when FINER tracing is off.
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { object });
		}

		// Checked before the cast, so a converter gets any element; its result is returned at
		// once, without the exiting trace.
		Converter customConverter = AtomDecoderUtils.customDecoder(elementName, clazz);
		if (customConverter != null) {
			return AtomDecoderUtils.customDecode(object, elementName, resourceName, customConverter);
		}

		// Without a converter the element has to be a Feed, or the cast throws ClassCastException.
		Feed feed = (Feed) object;
		Map<String, Object> result = new HashMap<String, Object>();

		// IriDecoder and TextDecoder give null for a missing element, and put then leaves the key
		// out.
		EntryDecoder.put(result, Atom.ID, new IriDecoder(this, Atom.ID).toObject(feed.getIdElement()));
		EntryDecoder.put(result, Atom.TITLE, new TextDecoder(this, Atom.TITLE).toObject(feed.getTitleElement()));
		EntryDecoder.put(result, Atom.SUBTITLE, new TextDecoder(this, Atom.SUBTITLE).toObject(feed.getSubtitleElement()));
		EntryDecoder.put(result, Atom.RIGHTS, new TextDecoder(this, Atom.RIGHTS).toObject(feed.getRightsElement()));
		EntryDecoder.put(result, Atom.UPDATED, new DateDecoder(this, Atom.UPDATED).toObject(feed.getUpdatedElement()));
		EntryDecoder.put(result, Atom.AUTHORS, AtomDecoderUtils.toObjectList(feed.getAuthors(), new PersonDecoder(this, Atom.AUTHOR)));
		EntryDecoder.put(result, Atom.CONTRIBUTORS, AtomDecoderUtils.toObjectList(feed.getContributors(), new PersonDecoder(this, Atom.CONTRIBUTOR)));
		// Every link becomes a map, even one with no attributes; only an empty list of links is
		// dropped.
		EntryDecoder.put(result, Atom.LINKS, EntryDecoder.links(feed.getLinks()));
		EntryDecoder.put(result, Atom.CATEGORIES, AtomDecoderUtils.toObjectList(feed.getCategories(), new CategoryDecoder(this, Atom.CATEGORY)));
		EntryDecoder.put(result, Atom.LOGO, new IriDecoder(this, Atom.LOGO).toObject(feed.getLogoElement()));
		EntryDecoder.put(result, Atom.ICON, new IriDecoder(this, Atom.ICON).toObject(feed.getIconElement()));

		// Added with result.put rather than put, so a generator always gives a map with a value
		// key, even when its text is null.
		Generator generator = feed.getGenerator();
		if (generator != null) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(Atom.VALUE, generator.getText());
			if (generator.getUri() != null) {
				map.put(Atom.URI, generator.getUri().toString());
			}
			if (generator.getVersion() != null) {
				map.put(Atom.VERSION, generator.getVersion());
			}
			result.put(Atom.GENERATOR, map);
		}

		// One EntryDecoder serves all the entries, and each entry follows the same presence rules
		// as this feed.
		EntryDecoder.put(result, Atom.ENTRIES, AtomDecoderUtils.toObjectList(feed.getEntries(), new EntryDecoder(this, Atom.ENTRY)));

		Object denormalized = denormalize(result);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, denormalized);
		}
		return denormalized;
	}
}
