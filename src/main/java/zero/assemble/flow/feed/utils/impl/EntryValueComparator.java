package zero.assemble.flow.feed.utils.impl;

import java.util.Comparator;
import java.util.Date;

import zero.assemble.flow.feed.events.Entry;
import zero.assemble.flow.feed.utils.ValueType;
import zero.assemble.flow.util.DateUtil;

/**
 * Orders entries by a value taken from each, compared as text or as a date; an entry without the
 * value comes first in ascending order.
 */
public abstract class EntryValueComparator implements Comparator<Entry> {

	private final ValueType type;
	private final boolean ascend;

	public EntryValueComparator(ValueType type, boolean ascend) {
		this.type = type;
		this.ascend = ascend;
	}

	protected abstract String getStringValue(Entry entry) throws Exception;

	public int compare(Entry e1, Entry e2) {
		Comparable v1, v2;
		try {
			v1 = getValue(e1);
			v2 = getValue(e2);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		int result = v1 == null ? (v2 == null ? 0 : -1) : (v2 == null ? 1 : v1.compareTo(v2));
		return ascend ? result : -result;
	}

	private Comparable getValue(Entry entry) throws Exception {
		String value = getStringValue(entry);
		if (value == null || type != ValueType.DATETIME) {
			return value;
		}
		return DateUtil.parseDate(value);
	}
}
