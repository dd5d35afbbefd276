package zero.assemble.flow.feed.utils;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import zero.assemble.flow.feed.events.Entry;

/**
 * Passes the entries for which the XPath, evaluated on the entry element, is true.
 */
public class XPathEntryFilter extends EntryFilter {

	private final XPathExpression expr;

	public XPathEntryFilter(XPathExpression expr) {
		this.expr = expr;
	}

	@Override
	public boolean acceptEntry(Entry entry) {
		try {
			return (Boolean) expr.evaluate(entry.getNode(), XPathConstants.BOOLEAN);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
