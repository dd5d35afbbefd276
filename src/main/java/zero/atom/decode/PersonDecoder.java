/*
 * Collects a person's name, email and uri into a map, leaving out each one that is absent.
 * denormalize then picks the returned shape from the type that AtomDecoderUtils.getType finds for
 * the parent element, element and resource names.
 */
package zero.atom.decode;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.abdera.model.Element;
import org.apache.abdera.model.Person;

import zero.atom.Atom;
import zero.xml.codec.exceptions.XMLDecodeException;

/**
 * Decodes an author or contributor into {name, email, uri}, the form PersonEncoder writes; with
 * the type "String" (the default) a person with only a name gives just the name.
 */
public class PersonDecoder extends AtomDecoderImpl {
	private static final String CLASS_NAME = PersonDecoder.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.atom.messages");

	public PersonDecoder(AtomDecoderImpl parentDecoder, String elementName) {
		super(parentDecoder, elementName);
	}

	public PersonDecoder(Class clazz, String parentElementName, String elementName, String resourceName) {
		super(clazz, parentElementName, elementName, resourceName);
	}

	public Object denormalize(Object object) throws XMLDecodeException {
		// Looked up again on each call; when no type is configured, PERSON_TYPE_DEFAULT is used.
		String typeName = AtomDecoderUtils.getType(parentElementName, elementName, resourceName);
		if (typeName == null) {
			typeName = Atom.PERSON_TYPE_DEFAULT;
		}

		Map<String, Object> map = (Map<String, Object>) object;
		Object result;
		if (map == null) {
			result = null;
		} else if (map.size() == 1 && map.containsKey(Atom.NAME) && Atom.STRING.equals(typeName)) {
			result = map.get(Atom.NAME);
		} else {
			result = map;
		}
		return result;
	}

	@Override
	public Object toObject(Element object) throws XMLDecodeException {
		final String METHOD_NAME = "toObject";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { object });
		}

		Person element = (Person) object;
		Map<String, Object> result = null;
		// A missing person gives null and drops its key. A person with none of the three values
		// gives an empty map, which EntryDecoder.put keeps, because it drops only empty lists.
		if (element != null) {
			result = new HashMap<String, Object>();
			if (element.getName() != null) {
				result.put(Atom.NAME, element.getName());
			}
			if (element.getEmail() != null) {
				result.put(Atom.EMAIL, element.getEmail());
			}
			if (element.getUri() != null) {
				result.put(Atom.URI, element.getUri().toString());
			}
		}

		Object denormalized = denormalize(result);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, denormalized);
		}
		return denormalized;
	}
}
