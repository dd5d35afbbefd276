/*
 * Wraps a feed event reader so each Atom entry is read ahead in full. When the next parent event
 * starts an Atom entry, peek reads up to its matching end and queues an Entry followed by the same
 * body events, so readers downstream meet the Entry first and then its body. Every read goes
 * through peek and the pending queue, and the parent is read only when the queue is empty.
 */
package zero.assemble.flow.feed.utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.EventReaderDelegate;

import zero.assemble.flow.feed.events.Entry;

/**
 * Reads a feed's events and gives each Atom entry as one Entry event (standing for its start
 * element) followed by the rest of the entry's events.
 */
public class EntryXMLEventReader extends EventReaderDelegate {

	private static final String ATOM_NS = "http://www.w3.org/2005/Atom";

	private final LinkedList<XMLEvent> pending = new LinkedList<XMLEvent>();

	public EntryXMLEventReader(XMLEventReader reader) {
		super(reader);
	}

	@Override
	public XMLEvent peek() throws XMLStreamException {
		if (pending.isEmpty()) {
			XMLEventReader parent = getParent();
			if (!parent.hasNext()) {
				return null;
			}
			XMLEvent event = parent.nextEvent();
			// An event that is already an Entry passes as it is, so stacking this reader on
			// another never wraps an entry twice.
			if (event.isStartElement() && !(event instanceof Entry) && ATOM_NS.equals(event.asStartElement().getName().getNamespaceURI())
					&& "entry".equals(event.asStartElement().getName().getLocalPart())) {
				List<XMLEvent> body = new ArrayList<XMLEvent>();
				// Depth counts the open elements from the entry start: for <entry><title/></entry>
				// it goes 1, 2, 1, 0, so the loop stops just after the entry's own end, which
				// becomes the body's last event.
				int depth = 1;
				while (depth > 0) {
					XMLEvent e = parent.nextEvent();
					if (e.isStartElement()) {
						depth++;
					} else if (e.isEndElement()) {
						depth--;
					}
					body.add(e);
				}
				pending.add(new Entry(event.asStartElement(), body));
				pending.addAll(body);
			} else {
				pending.add(event);
			}
		}
		return pending.getFirst();
	}

	@Override
	public XMLEvent nextEvent() throws XMLStreamException {
		if (peek() == null) {
			throw new NoSuchElementException();
		}
		return pending.removeFirst();
	}

	@Override
	public boolean hasNext() {
		try {
			return peek() != null;
		} catch (XMLStreamException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Object next() {
		try {
			return nextEvent();
		} catch (XMLStreamException e) {
			throw new RuntimeException(e);
		}
	}
}
