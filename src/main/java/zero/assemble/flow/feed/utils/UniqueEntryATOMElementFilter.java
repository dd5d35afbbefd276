package zero.assemble.flow.feed.utils;

import java.util.HashSet;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zero.assemble.flow.feed.events.Entry;

/**
 * Passes an entry unless an earlier entry had the same value of the named Atom element (its href
 * for a link). Entries without the element pass.
 */
public class UniqueEntryATOMElementFilter extends EntryFilter {

	private final String elemName;
	private final Set<String> seen = new HashSet<String>();

	public UniqueEntryATOMElementFilter(String elemName) {
		this.elemName = elemName;
	}

	@Override
	public boolean acceptEntry(Entry entry) {
		try {
			NodeList nodeList = entry.getNode().getElementsByTagNameNS("http://www.w3.org/2005/Atom", elemName);
			if (nodeList.getLength() == 0) {
				return true;
			}
			Element el = (Element) nodeList.item(0);
			return seen.add(el.hasAttribute("href") ? el.getAttribute("href") : el.getTextContent());
		} catch (XMLStreamException e) {
			throw new RuntimeException(e);
		}
	}
}
