/*
 * Serves as the base for Atom element decoders. It accepts a string, stream, reader or Abdera
 * element, parses any non-element input with a new Abdera parser, and passes the root element to
 * the subclass's toObject(Element). The stored element name, parent element name, resource name
 * and target class drive the subclasses' configuration lookups. A child decoder copies the
 * resource and class from its parent and records the parent's element name as its own parent name.
 */
package zero.atom.decode;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Element;

import zero.xml.codec.exceptions.XMLDecodeException;

abstract class AtomDecoderImpl implements AtomDecoder {
	protected String elementName;
	protected String parentElementName;
	protected String resourceName;
	protected Class clazz;

	/**
	 * The parent decoder must be non-null. Its element name becomes this decoder's parent element
	 * name, which keys the "parent#element" configuration lookups.
	 */
	AtomDecoderImpl(AtomDecoderImpl parentDecoder, String elementName) {
		this.elementName = elementName;
		this.parentElementName = parentDecoder.getElementName();
		this.resourceName = parentDecoder.getResourceName();
		this.clazz = parentDecoder.getClazz();
	}

	public AtomDecoderImpl (Class clazz, String parentElementName, String elementName, String resourceName) {
		this.parentElementName = parentElementName;
		this.resourceName = resourceName;
		this.elementName = elementName;
		this.clazz = clazz;
	}

	public Object toObject(Object object) throws XMLDecodeException {
		// A string is first tried as an http URL. Only when no Atom stream comes back is the
		// string itself parsed as XML text.
		if (object instanceof String) {
			// may be url; pull from there
			InputStream is = AtomDecoderUtils.atomContentUrl((String) object);
			if (is != null) {
				try {
					Element e = Abdera.getNewParser().parse(is).getRoot();
					return toObject(e);
				} finally {
					// The stream opened for the URL is closed after parsing, and a failure to
					// close it is ignored. Streams and readers passed in by the caller are not
					// closed here.
					try {
						is.close();
					} catch (IOException ioe) {
						// ignore
					}
				}
			} else {
				Reader r = new StringReader((String) object);
				Element e = Abdera.getNewParser().parse(r).getRoot();
				return toObject(e);
			}
		} else if (object instanceof InputStream) {
			Element e = Abdera.getNewParser().parse((InputStream) object).getRoot();
			return toObject(e);
		} else if (object instanceof Reader) {
			Element e = Abdera.getNewParser().parse((Reader) object).getRoot();
			return toObject(e);
		} else if (object instanceof Element) {
			return toObject((Element) object);
		}
		// Any other input type, including null, yields null.
		return null;
	}

	public abstract Object toObject(Element element) throws XMLDecodeException;

	public String getElementName() {
		return elementName;
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	public String getParentElementName() {
		return parentElementName;
	}

	public void setParentElementName(String parentElementName) {
		this.parentElementName = parentElementName;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public Class getClazz() {
		return clazz;
	}

	public void setClazz(Class clazz) {
		this.clazz = clazz;
	}
}
