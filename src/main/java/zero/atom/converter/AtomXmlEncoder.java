/*
 * Adapts the XmlEncoder base to Atom output by routing every write to an AtomEncoder given at
 * construction.
 */
package zero.atom.converter;

import java.io.Writer;
import java.util.logging.Logger;

import zero.atom.encode.AtomEncoder;
import zero.xml.codec.exceptions.XMLEncodeException;
import zero.xml.codec.internal.XmlEncoder;

/*
 * XML encoder that hands every object to the given AtomEncoder.
 */
public class AtomXmlEncoder extends XmlEncoder {
	private static final String CLASS_NAME = AtomXmlEncoder.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.atom.messages");
	protected AtomEncoder encoder;

	
	public AtomXmlEncoder(Writer w, AtomEncoder e) throws XMLEncodeException {
		// The writer goes to the base class; the AtomEncoder is only stored.
		super(w);
		encoder = e;
	}

	
	/**
	 * The element name and the cd flag are ignored; the result is whatever the AtomEncoder returns
	 * for the object.
	 */
	public Object write(Object objectToEncode, String elementName, Boolean cd) throws XMLEncodeException {
		return encoder.write(objectToEncode);
	}
}
