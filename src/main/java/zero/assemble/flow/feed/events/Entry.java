package zero.assemble.flow.feed.events;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import zero.assemble.flow.util.DOMUtils;

/**
 * One Atom entry in a feed event stream. It stands in the stream for the entry's start element and
 * holds the entry's events up to its end element, so filters and sorters can judge the whole entry
 * when they meet its start.
 */
public class Entry implements StartElement {

	private final StartElement start;
	private final List<XMLEvent> events = new ArrayList<XMLEvent>();
	private Element node;

	/**
	 * @param start the entry's start element
	 * @param body the events after the start, the last one being the entry's end element
	 */
	public Entry(StartElement start, List<XMLEvent> body) {
		this.start = start;
		events.add(this);
		events.addAll(body);
	}

	/**
	 * The events of the entry as they stand in the stream: this entry first, its end element last.
	 */
	public List<XMLEvent> getEvents() {
		return Collections.unmodifiableList(events);
	}

	public XMLEvent getEndEvent() {
		return events.get(events.size() - 1);
	}

	/**
	 * The entry as a DOM element, the root of a document of its own; built once.
	 */
	public Element getNode() throws XMLStreamException {
		if (node == null) {
			Document doc = DOMUtils.instance.getDocumentBuilder().newDocument();
			Node parent = doc;
			LinkedList<Node> stack = new LinkedList<Node>();
			for (XMLEvent event : events) {
				if (event.isStartElement()) {
					StartElement se = event.asStartElement();
					QName name = se.getName();
					String uri = name.getNamespaceURI();
					String prefix = name.getPrefix();
					Element el = doc.createElementNS(uri == null || uri.length() == 0 ? null : uri,
							prefix == null || prefix.length() == 0 ? name.getLocalPart() : prefix + ":" + name.getLocalPart());
					for (Iterator<?> it = se.getNamespaces(); it.hasNext();) {
						Namespace ns = (Namespace) it.next();
						String p = ns.getPrefix();
						el.setAttributeNS("http://www.w3.org/2000/xmlns/", p == null || p.length() == 0 ? "xmlns" : "xmlns:" + p, ns.getNamespaceURI());
					}
					for (Iterator<?> it = se.getAttributes(); it.hasNext();) {
						Attribute a = (Attribute) it.next();
						QName an = a.getName();
						String au = an.getNamespaceURI();
						String ap = an.getPrefix();
						el.setAttributeNS(au == null || au.length() == 0 ? null : au,
								ap == null || ap.length() == 0 ? an.getLocalPart() : ap + ":" + an.getLocalPart(), a.getValue());
					}
					parent.appendChild(el);
					stack.push(parent);
					parent = el;
				} else if (event.isEndElement()) {
					parent = stack.pop();
				} else if (event.isCharacters()) {
					Characters c = event.asCharacters();
					parent.appendChild(c.isCData() ? doc.createCDATASection(c.getData()) : doc.createTextNode(c.getData()));
				} else if (event.getEventType() == XMLStreamConstants.COMMENT) {
					parent.appendChild(doc.createComment(((javax.xml.stream.events.Comment) event).getText()));
				}
			}
			node = doc.getDocumentElement();
		}
		return node;
	}

	// StartElement, answered by the entry's start element

	public QName getName() {
		return start.getName();
	}

	public Iterator getAttributes() {
		return start.getAttributes();
	}

	public Iterator getNamespaces() {
		return start.getNamespaces();
	}

	public Attribute getAttributeByName(QName name) {
		return start.getAttributeByName(name);
	}

	public NamespaceContext getNamespaceContext() {
		return start.getNamespaceContext();
	}

	public String getNamespaceURI(String prefix) {
		return start.getNamespaceURI(prefix);
	}

	public int getEventType() {
		return XMLStreamConstants.START_ELEMENT;
	}

	public Location getLocation() {
		return start.getLocation();
	}

	public boolean isStartElement() {
		return true;
	}

	public boolean isAttribute() {
		return false;
	}

	public boolean isNamespace() {
		return false;
	}

	public boolean isEndElement() {
		return false;
	}

	public boolean isEntityReference() {
		return false;
	}

	public boolean isProcessingInstruction() {
		return false;
	}

	public boolean isCharacters() {
		return false;
	}

	public boolean isStartDocument() {
		return false;
	}

	public boolean isEndDocument() {
		return false;
	}

	public StartElement asStartElement() {
		return start;
	}

	public EndElement asEndElement() {
		throw new ClassCastException("An entry is a start element");
	}

	public Characters asCharacters() {
		throw new ClassCastException("An entry is a start element");
	}

	public QName getSchemaType() {
		return start.getSchemaType();
	}

	public void writeAsEncodedUnicode(Writer writer) throws XMLStreamException {
		start.writeAsEncodedUnicode(writer);
	}

	@Override
	public String toString() {
		return start.toString();
	}
}
