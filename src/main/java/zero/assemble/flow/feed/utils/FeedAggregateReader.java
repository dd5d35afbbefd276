/*
 * Builds one Atom feed document in memory, then serves its events. The constructor writes a header
 * from the non-null arguments plus the current time as updated. It then reads each given reader
 * into a DOM, copies the root's namespace declarations, and imports the root's direct Atom entry
 * children in reader order. Everything else in each source feed is dropped. The parent reader is
 * set last, over the finished document, so events are only read once it is complete.
 */
package zero.assemble.flow.feed.utils;

import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.util.EventReaderDelegate;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import zero.assemble.flow.stream.utils.StAXUtils;
import zero.assemble.flow.util.DOMUtils;
import zero.assemble.flow.util.DateUtil;

/**
 * One Atom feed holding the entries of several feeds, in their order, under a header of its own.
 * The given readers are read and closed here.
 */
public class FeedAggregateReader extends EventReaderDelegate {

	private static final String ATOM_NS = "http://www.w3.org/2005/Atom";
	private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

	public FeedAggregateReader(List<XMLEventReader> readers, String title, String description, String link, String id) throws XMLStreamException {
		Document doc = DOMUtils.instance.getDocumentBuilder().newDocument();
		Element feed = doc.createElementNS(ATOM_NS, "feed");
		// The explicit declaration puts the default Atom namespace on the feed element itself,
		// where the events read from the DOM show it.
		feed.setAttributeNS(XMLNS_NS, "xmlns", ATOM_NS);
		doc.appendChild(feed);
		String[][] header = { { "title", title }, { "subtitle", description }, { "link", link }, { "id", id },
				{ "updated", DateUtil.fromatRFC3339(new Date()) } };
		for (String[] field : header) {
			// A null argument leaves its header element out; updated always has a value.
			if (field[1] != null) {
				Element el = doc.createElementNS(ATOM_NS, field[0]);
				if (field[0].equals("link")) {
					// An Atom link carries its URI in href rather than as text.
					el.setAttribute("href", field[1]);
				} else {
					el.setTextContent(field[1]);
				}
				feed.appendChild(el);
			}
		}
		for (XMLEventReader reader : readers) {
			Node root = DOMUtils.instance.getNode(reader);
			// the prefixes the entries may use, declared on their feed
			NamedNodeMap attrs = root.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Attr attr = (Attr) attrs.item(i);
				// The first feed to declare a prefix keeps it, and the default declaration set
				// above is never replaced; a later feed binding the same prefix is not copied.
				if (XMLNS_NS.equals(attr.getNamespaceURI()) && !feed.hasAttribute(attr.getName())) {
					feed.setAttributeNS(XMLNS_NS, attr.getName(), attr.getValue());
				}
			}
			for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (ATOM_NS.equals(child.getNamespaceURI()) && "entry".equals(child.getLocalName())) {
					// A node from another document cannot be appended directly; a deep import
					// copies the entry with its whole subtree into this one.
					feed.appendChild(doc.importNode(child, true));
				}
			}
		}
		setParent(StAXUtils.instance.getInputFactory().createXMLEventReader(new DOMSource(doc)));
	}
}
