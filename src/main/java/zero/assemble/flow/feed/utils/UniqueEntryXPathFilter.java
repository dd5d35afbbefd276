package zero.assemble.flow.feed.utils;

import java.util.HashSet;
import java.util.Set;

import javax.xml.xpath.XPathExpression;

import zero.assemble.flow.feed.events.Entry;

/**
 * Passes an entry unless an earlier entry gave the same string value of the XPath.
 */
public class UniqueEntryXPathFilter extends EntryFilter {

	private final XPathExpression expr;
	private final Set<String> seen = new HashSet<String>();

	public UniqueEntryXPathFilter(XPathExpression expr) {
		this.expr = expr;
	}

	@Override
	public boolean acceptEntry(Entry entry) {
		try {
			return seen.add(expr.evaluate(entry.getNode()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
