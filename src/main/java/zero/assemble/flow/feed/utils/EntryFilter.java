package zero.assemble.flow.feed.utils;

import javax.xml.stream.EventFilter;
import javax.xml.stream.events.XMLEvent;

import zero.assemble.flow.feed.events.Entry;

/**
 * Passes or drops whole entries of a feed event stream: acceptEntry judges each Entry, and the
 * events of a dropped entry are dropped up to its end. Events outside entries pass.
 */
public abstract class EntryFilter implements EventFilter {

	private XMLEvent lastEvent;
	private boolean lastResult;
	private XMLEvent skipUntil;

	public abstract boolean acceptEntry(Entry entry);

	public boolean accept(XMLEvent event) {
		// a filtered reader asks again for the event it has peeked: answer as before
		if (event == lastEvent) {
			return lastResult;
		}
		boolean result = true;
		if (skipUntil != null) {
			result = false;
			if (event == skipUntil) {
				skipUntil = null;
			}
		} else if (event instanceof Entry) {
			result = acceptEntry((Entry) event);
			if (!result) {
				skipUntil = ((Entry) event).getEndEvent();
			}
		}
		lastEvent = event;
		lastResult = result;
		return result;
	}
}
