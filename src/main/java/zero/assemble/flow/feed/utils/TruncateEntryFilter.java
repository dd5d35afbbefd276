/*
 * Counts entries as they are judged: with count 2 the third makes seen 3, so it and every later
 * entry drop.
 */
package zero.assemble.flow.feed.utils;

import zero.assemble.flow.feed.events.Entry;

/**
 * Passes the first count entries.
 */
public class TruncateEntryFilter extends EntryFilter {

	private final int count;
	private int seen;

	public TruncateEntryFilter(int count) {
		this.count = count;
	}

	@Override
	public boolean acceptEntry(Entry entry) {
		return ++seen <= count;
	}
}
