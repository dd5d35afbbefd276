/*
 * Static helpers for stylesheets: numeric aggregates over node lists, date-to-millisecond
 * conversion, and small string generators for ids, titles and data types. The aggregates share
 * getDecimalList, which reads one text value per node, drops values that do not parse as finite
 * numbers, and returns 0 when nothing numeric remains.
 */
package zero.assemble.flow.xslt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zero.assemble.flow.util.DateUtil;

public class XSLTExtension {
	// Logging
	private static final String CLASS_NAME = XSLTExtension.class
			.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			XSLTExtension.class.getPackage().getName() + ".messages");

	public static double avg(NodeList nodes) {
		List<BigDecimal> values = getDecimalList(nodes);
		if (!values.isEmpty()) {
			BigDecimal sum = new BigDecimal(0);
			for (BigDecimal item : values) {
				sum = sum.add(item);
			}
			// The sum is exact in BigDecimal and only then divided as a double, e.g. 1, 2 and 4
			// give 7/3, about 2.333.
			return sum.doubleValue() / values.size();
		}
		return 0;
	}

	public static double min(NodeList nodes) {
		List<BigDecimal> list = getDecimalList(nodes);
		if (!list.isEmpty()) {
			BigDecimal value = Collections.min(list);
			return value.doubleValue();
		}
		return 0;
	}

	public static double max(NodeList nodes) {
		List<BigDecimal> list = getDecimalList(nodes);
		if (!list.isEmpty()) {
			BigDecimal value = Collections.max(list);
			return value.doubleValue();
		}
		return 0;
	}

	private static List<BigDecimal> getDecimalList(NodeList nodes) {
		List<BigDecimal> values = new ArrayList<BigDecimal>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			String value = "";

			// Elements contribute only their first child's value, so an element whose first child
			// is another element yields null, which fails parsing and is logged.
			if (node.getNodeType() == Node.TEXT_NODE
					|| node.getNodeType() == Node.ATTRIBUTE_NODE)
				value = node.getNodeValue();
			else if (node.getFirstChild() != null)
				value = node.getFirstChild().getNodeValue();
			try {
				Double doubleValue = Double.valueOf(value);
				// NaN and infinity are dropped because BigDecimal cannot represent them.
				if (!doubleValue.isNaN() && !doubleValue.isInfinite()) {
					BigDecimal bd = new BigDecimal(doubleValue.doubleValue());
					values.add(bd);
				}
			} catch (Exception ex) {
				logger.log(Level.WARNING, "INVALID_NUMBER_VALUE",
						new Object[] { value });
			}
		}
		return values;
	}

	// Make it return long since XSLT 1.0 does not support datetime data type
	public static long getTime(String dateStr) {
		long time = 0;
		// Null, empty or unparsable dates all yield 0.
		if (dateStr != null && !"".equals(dateStr)) {
			Date parsed = DateUtil.parseDate(dateStr);
			if (parsed != null) {
				time = parsed.getTime();
			}
		}
		return time;
	}

	public static String getUpdatedTime() {
		return DateUtil.fromatRFC3339(new Date());
	}

	public static String getID() {
		String id = "urn:mashups:vendor.example:";
		// The random UUID makes every returned id different.
		String uuid = UUID.randomUUID().toString();
		return id + uuid;
	}
	
	public static String getTitle(String title){
		String newTitle = "entry";
		if(title!=null&&!"".equals(title))
			newTitle = title;
		return newTitle;
	}
	
	public static String getDataType(String data){
		String dataType="";
		try{
		// Any string Double.valueOf accepts counts as "number", e.g. "12.5" or "1e3"; "abc" gives
		// "text".
		Double.valueOf(data);
		dataType="number";
		}
		catch(NumberFormatException nfe){
			dataType="text";
		}	
		return dataType;
	}	
	
	

}
