package zero.assemble.flow.feed.utils.impl;

import javax.xml.xpath.XPathExpression;

import zero.assemble.flow.feed.events.Entry;
import zero.assemble.flow.feed.utils.ValueType;

/**
 * Orders entries by the string value of an XPath evaluated on each entry element.
 */
public class XPathComparator extends EntryValueComparator {

	private final XPathExpression expr;

	public XPathComparator(XPathExpression expr, ValueType type, boolean ascend) {
		super(type, ascend);
		this.expr = expr;
	}

	@Override
	protected String getStringValue(Entry entry) throws Exception {
		return expr.evaluate(entry.getNode());
	}
}
