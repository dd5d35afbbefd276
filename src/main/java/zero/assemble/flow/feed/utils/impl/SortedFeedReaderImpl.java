/*
 * Reorders a feed's entries by a comparator and leaves every other event in place. The first peek,
 * nextEvent or hasNext drains the parent reader, which is expected to give each entry as an Entry
 * event followed by its body, as EntryXMLEventReader does. events() builds the output queue once,
 * and all later calls serve from it.
 */
package zero.assemble.flow.feed.utils.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.EventReaderDelegate;

import zero.assemble.flow.feed.events.Entry;

/**
 * Reads the whole feed and gives its events back with the entries sorted: the n-th entry place of
 * the feed gets the n-th entry in order (a stable sort keeps equal entries in feed order).
 */
public class SortedFeedReaderImpl extends EventReaderDelegate {

	private final Comparator<Entry> comparator;
	private LinkedList<XMLEvent> events;

	public SortedFeedReaderImpl(XMLEventReader reader, Comparator<Entry> comparator) {
		super(reader);
		this.comparator = comparator;
	}

	private LinkedList<XMLEvent> events() throws XMLStreamException {
		if (events == null) {
			XMLEventReader parent = getParent();
			List<XMLEvent> all = new ArrayList<XMLEvent>();
			List<Entry> entries = new ArrayList<Entry>();
			while (parent.hasNext()) {
				XMLEvent event = parent.nextEvent();
				all.add(event);
				if (event instanceof Entry) {
					entries.add((Entry) event);
					// Skips the body up to and including the end event, found by identity, because
					// getEvents gives those events back with the sorted entry.
					XMLEvent end = ((Entry) event).getEndEvent();
					while (parent.nextEvent() != end) {
						// the entry's events, given back with the entry
					}
				}
			}
			// Sorting a copy leaves entries in feed order; the Entry events in all mark the slots
			// the sorted entries fill.
			List<Entry> sorted = new ArrayList<Entry>(entries);
			Collections.sort(sorted, comparator);
			Iterator<Entry> next = sorted.iterator();
			events = new LinkedList<XMLEvent>();
			for (XMLEvent event : all) {
				if (event instanceof Entry) {
					// Each slot takes the next sorted entry with its full body: feed order B, A
					// gives A's events in the first slot and B's in the second. There are as many
					// slots as entries, so next never runs out.
					events.addAll(next.next().getEvents());
				} else {
					events.add(event);
				}
			}
		}
		return events;
	}

	@Override
	public XMLEvent peek() throws XMLStreamException {
		return events().isEmpty() ? null : events.getFirst();
	}

	@Override
	public XMLEvent nextEvent() throws XMLStreamException {
		if (events().isEmpty()) {
			throw new NoSuchElementException();
		}
		return events.removeFirst();
	}

	@Override
	public boolean hasNext() {
		try {
			return !events().isEmpty();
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
