/*
 * Serializes Java values to XML elements by recursing from encode through write. For each value,
 * write chooses a custom converter, an empty element, a text element, or a nested element with
 * children. All output goes to the one StAX writer held in xsw, which converters reach through the
 * pass-through XMLStreamWriter methods at the end, since they receive this encoder. Subclasses
 * shape the layout only by overriding the whitespace hooks, which write calls in a fixed order
 * around every element.
 */
package zero.xml.codec.internal;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import zero.core.logging.LogHelper;
import zero.xml.codec.Converter;
import zero.xml.codec.Serializer;
import zero.xml.codec.exceptions.XMLEncodeException;

/**
 * Encodes an object graph as XML through a StAX writer, in the form XmlDecoder reads back: a Map
 * gives one child element per key (keys starting with '#' become attributes), a Collection or
 * array gives repeated _list children, a bean gives one child per readable property, and any
 * other value gives its text. A converter that /config/xml/converters names for the object's
 * class writes the object instead. The hooks space(), newLine(), indent(), indentPush() and
 * indentPop() write nothing here; XmlEncoderVerbose fills them in.
 */
public class XmlEncoder implements Serializer {

	private static final String CLASS_NAME                 = XmlEncoder.class.getCanonicalName();
	private static final Logger logger                     = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

	private static final String ROOT_ELEMENT               = "root";
	private static final String LIST_ELEMENT               = "_list";

	/**
	 * Every element, attribute and text of the encoding goes to this one writer; it is protected,
	 * so subclasses reach it too.
	 */
	protected XMLStreamWriter xsw;

	public XmlEncoder(XMLStreamWriter streamWriter) throws XMLEncodeException {
		this.xsw = streamWriter;
	}

	public XmlEncoder(Writer writer) throws XMLEncodeException {
		try {
			// The JDK's own writer: it lets raw markup through writeDTD, which converters use.
			this.xsw = XMLOutputFactory.newDefaultFactory().createXMLStreamWriter(writer);
		} catch (XMLStreamException e) {
			// Creation failures are wrapped, so each constructor throws only XMLEncodeException.
			throw new XMLEncodeException(e);
		}
	}

	public XmlEncoder(OutputStream os) throws XMLEncodeException {
		try {
			// The writer encodes to UTF-8 bytes; encode itself never writes an XML declaration,
			// only elements.
			this.xsw = XMLOutputFactory.newDefaultFactory().createXMLStreamWriter(os, "UTF-8");
		} catch (XMLStreamException e) {
			throw new XMLEncodeException(e);
		}
	}

	/**
	 * Writes the object as the named element (null: "root") and flushes the writer.
	 */
	public Object encode(Object object, String elementName) throws XMLEncodeException {
		final String METHOD_NAME = "encode";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { object, elementName });
		}
		// Writes the nested elements, then flushes so buffered output reaches the target; the
		// writer is not closed, so the caller may encode more or close it.
		Object result = write(object, elementName);
		try {
			xsw.flush();
		} catch (XMLStreamException e) {
			throw new XMLEncodeException(e);
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	public Object write(Object object, String elementName) throws XMLEncodeException {
		return write(object, elementName, Boolean.TRUE);
	}

	/**
	 * Writes the object as the named element; a null object is written as an empty element when
	 * writeNulls is true, else not at all.
	 */
	public Object write(Object object, String elementName, Boolean writeNulls) throws XMLEncodeException {
		final String METHOD_NAME = "write";
		// A null element name falls back to root, so a top-level call can omit it.
		String name = elementName == null ? ROOT_ELEMENT : elementName;
		try {
			Converter customConverter;
			// A converter is looked up only for non-null objects and takes priority over every
			// built-in rule, strings and maps included; its return value becomes write's result.
			if (object != null && (customConverter = ConverterFactory.getConverter(object, name)) != null) {
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "CUSTOM_CONVERTER_WRITE", new Object[] { customConverter.getClass().getName(), name });
				}
				return customConverter.write(object, name, this);
			}
			if (object == null) {
				// E.g. a map {a: null} gives an empty a element when writeNulls is TRUE and
				// nothing at all when it is FALSE; a null writeNulls counts as false.
				if (Boolean.TRUE.equals(writeNulls)) {
					indent();
					xsw.writeEmptyElement(name);
					newLine();
				}
				return null;
			}
			// Simple values become a single text element; writeCharacters escapes markup, so a<b
			// is written as a&lt;b.
			if (isSimple(object)) {
				indent();
				xsw.writeStartElement(name);
				xsw.writeCharacters(object.toString());
				xsw.writeEndElement();
				newLine();
				return null;
			}
			indent();
			xsw.writeStartElement(name);
			if (object instanceof Map) {
				Map<?, ?> map = (Map<?, ?>) object;
				// StAX accepts attributes only right after the start tag, so this first pass
				// writes only the #-keys, e.g. {#id: 7, name: x} gives an element with id="7" and
				// a name child; a #-key with a null value is dropped.
				for (Map.Entry<?, ?> entry : map.entrySet()) {
					String key = String.valueOf(entry.getKey());
					if (key.startsWith("#") && entry.getValue() != null) {
						xsw.writeAttribute(key.substring(1), entry.getValue().toString());
					}
				}
				newLine();
				indentPush();
				// The second pass writes the remaining keys, in the map's iteration order, as
				// child elements named by the key's String form.
				for (Map.Entry<?, ?> entry : map.entrySet()) {
					String key = String.valueOf(entry.getKey());
					if (!key.startsWith("#")) {
						write(entry.getValue(), key, writeNulls);
					}
				}
			} else if (object instanceof Collection || object.getClass().isArray()) {
				newLine();
				indentPush();
				if (object instanceof Collection) {
					for (Object item : (Collection<?>) object) {
						write(item, LIST_ELEMENT, writeNulls);
					}
				} else {
					// Reflective access lets primitive arrays such as int[] be handled as well.
					for (int i = 0; i < Array.getLength(object); i++) {
						write(Array.get(object, i), LIST_ELEMENT, writeNulls);
					}
				}
			} else {
				newLine();
				indentPush();
				// Stopping introspection at Object leaves out getClass, so only the bean's own
				// properties become children; properties without a getter are skipped below.
				BeanInfo info = Introspector.getBeanInfo(object.getClass(), Object.class);
				for (PropertyDescriptor property : info.getPropertyDescriptors()) {
					if (property.getReadMethod() != null) {
						write(property.getReadMethod().invoke(object), property.getName(), writeNulls);
					}
				}
			}
			// The push after the start tag and this pop before the end tag bracket the children,
			// so a subclass tracking depth sees the children one level deeper than their parent's
			// tags.
			indentPop();
			indent();
			xsw.writeEndElement();
			newLine();
			return null;
		} catch (XMLEncodeException e) {
			// Failures already wrapped by a nested write are rethrown as they are, so a deep
			// failure is not wrapped again at every level.
			throw e;
		} catch (Exception e) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "ENCODE_FAILED", name, e);
			}
			// Other failures, such as a bean getter throwing or a stream error, are wrapped with
			// the element's name.
			throw new XMLEncodeException("Cannot encode element " + name + ": " + e.getMessage(), e);
		}
	}

	private static boolean isSimple(Object object) {
		// Date and Enum count as simple, so they print through toString (an Enum's name unless
		// overridden) instead of being walked as beans.
		return object instanceof CharSequence || object instanceof Number || object instanceof Boolean
				|| object instanceof Character || object instanceof Date || object instanceof Enum;
	}

	/**
	 * space is never called in this class; like the other hooks it writes nothing here.
	 */
	protected void space() throws XMLStreamException {
	}

	protected void newLine() throws XMLStreamException {
	}

	protected void indent() throws XMLStreamException {
	}

	protected void indentPush() {
	}

	protected void indentPop() {
	}

	/* ------------------------- XMLStreamWriter, passed to the StAX writer ------------------------- */

	public void writeStartElement(String localName) throws XMLStreamException {
		// These pass-through methods go straight to xsw and skip the hooks, so markup a converter
		// writes through this encoder gets no added whitespace from a subclass.
		xsw.writeStartElement(localName);
	}

	public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
		xsw.writeStartElement(namespaceURI, localName);
	}

	public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		xsw.writeStartElement(prefix, localName, namespaceURI);
	}

	public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
		xsw.writeEmptyElement(namespaceURI, localName);
	}

	public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		xsw.writeEmptyElement(prefix, localName, namespaceURI);
	}

	public void writeEmptyElement(String localName) throws XMLStreamException {
		xsw.writeEmptyElement(localName);
	}

	public void writeEndElement() throws XMLStreamException {
		xsw.writeEndElement();
	}

	public void writeEndDocument() throws XMLStreamException {
		xsw.writeEndDocument();
	}

	public void close() throws XMLStreamException {
		// Closing the StAX writer does not close the underlying Writer or stream; the caller must
		// close that.
		xsw.close();
	}

	public void flush() throws XMLStreamException {
		xsw.flush();
	}

	public void writeAttribute(String localName, String value) throws XMLStreamException {
		xsw.writeAttribute(localName, value);
	}

	public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException {
		xsw.writeAttribute(prefix, namespaceURI, localName, value);
	}

	public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
		xsw.writeAttribute(namespaceURI, localName, value);
	}

	public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
		xsw.writeNamespace(prefix, namespaceURI);
	}

	public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
		xsw.writeDefaultNamespace(namespaceURI);
	}

	public void writeComment(String data) throws XMLStreamException {
		xsw.writeComment(data);
	}

	public void writeProcessingInstruction(String target) throws XMLStreamException {
		xsw.writeProcessingInstruction(target);
	}

	public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
		xsw.writeProcessingInstruction(target, data);
	}

	public void writeCData(String data) throws XMLStreamException {
		xsw.writeCData(data);
	}

	public void writeDTD(String dtd) throws XMLStreamException {
		xsw.writeDTD(dtd);
	}

	public void writeEntityRef(String name) throws XMLStreamException {
		xsw.writeEntityRef(name);
	}

	public void writeStartDocument() throws XMLStreamException {
		xsw.writeStartDocument();
	}

	public void writeStartDocument(String version) throws XMLStreamException {
		xsw.writeStartDocument(version);
	}

	public void writeStartDocument(String encoding, String version) throws XMLStreamException {
		xsw.writeStartDocument(encoding, version);
	}

	public void writeCharacters(String text) throws XMLStreamException {
		xsw.writeCharacters(text);
	}

	public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
		xsw.writeCharacters(text, start, len);
	}

	public String getPrefix(String uri) throws XMLStreamException {
		return xsw.getPrefix(uri);
	}

	public void setPrefix(String prefix, String uri) throws XMLStreamException {
		xsw.setPrefix(prefix, uri);
	}

	public void setDefaultNamespace(String uri) throws XMLStreamException {
		xsw.setDefaultNamespace(uri);
	}

	public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
		xsw.setNamespaceContext(context);
	}

	public NamespaceContext getNamespaceContext() {
		return xsw.getNamespaceContext();
	}

	public Object getProperty(String name) throws IllegalArgumentException {
		return xsw.getProperty(name);
	}
}
