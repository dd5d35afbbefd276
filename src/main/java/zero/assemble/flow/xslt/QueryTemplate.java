/*
 * Builds an XSLT transformer from a map of query parameters by adding derived entries to that same
 * map and rendering a Groovy template against it. createTransformer runs the steps in a fixed
 * order: it collects namespaces from the current XPath namespace context, combines
 * filter/uniqueBy/groupBy into one condition, validates "top", turns orderBy into OrderBy objects,
 * and stores the projection as "selectList" or "selectMap". The enriched map is then published at
 * "/request/query" in the global context, the template output is captured as a stylesheet string,
 * and that string is compiled. Calls to avg, min and max inside expressions are rewritten with the
 * "mashups:" prefix, and prefixed names are resolved against the current namespace context.
 */
package zero.assemble.flow.xslt;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.transform.Transformer;

import zero.assemble.flow.util.FlowNamespaceContext;
import zero.assemble.flow.util.XPathUtils;
import zero.assemble.flow.util.XSLTUtils;
import zero.core.context.GlobalContext;
import zero.core.groovysupport.GroovySupport;
import zero.core.utils.VDirectory;

public class QueryTemplate {

	// Logging
	private static final String CLASS_NAME = QueryTemplate.class
			.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			QueryTemplate.class.getPackage().getName() + ".messages");

	private static final String EXT_PREFIX = "mashups:";

	private static final String CURRENT_GROUP = "$collection";

	private static final String QUERY_GROOVY_TEMPLATE_PATH = "xslt/query.gt";

	private static final String QUERY_PARAMETER_KEY_FILTER = "filter";

	private static final String QUERY_PARAMETER_KEY_SELECT = "select";

	private static final String QUERY_PARAMETER_KEY_GROUPBY = "groupBy";

	private static final String QUERY_PARAMETER_KEY_ORDERBY = "orderBy";

	private static final String QUERY_PARAMETER_KEY_UNIQUEBY = "uniqueBy";

	private static final String QUERY_PARAMETER_KEY_TOP = "top";

	static final String ORDERBY_DATATYPE_TEXT = "text";
	static final String ORDERBY_DATATYPE_NUMBER = "number";
	static final String ORDERBY_DATATYPE_DATETIME = "datetime";
	static final String ORDERBY_ASC = "ascending";
	static final String ORDERBY_DASC = "descending";

	/**
	 * Create a transformer based on a set of constraints.
	 * 
	 * @param queryParams
	 *            a map includes the following key-values: "filter": an XPath
	 *            expression string. "uniqueBy"/"groupBy": XPath key
	 *            expressions. "orderBy": an order expression or a list of
	 *            them. "top": a number greater than 0. "select": a list of
	 *            select expressions, a mapping of names to XPath expressions,
	 *            or a template string with {expression} placeholders.
	 *            Example: ["tag1","tag2",...] or {"tag1":"val1",
	 *            "tag2":"val2", ...}.
	 * @return a transformer instance.
	 * @throws Exception
	 */
	public static Transformer createTransformer(Map queryParams)
			throws Exception {
		// Runs unconditionally, so the template always finds a "namespaces" entry, even when it is
		// empty.
		setPrefix(queryParams);

		// With none of these keys present, no "filterCondition" entry is added to the map.
		if (queryParams.containsKey(QUERY_PARAMETER_KEY_FILTER)
				|| queryParams.containsKey(QUERY_PARAMETER_KEY_GROUPBY)
				|| queryParams.containsKey(QUERY_PARAMETER_KEY_UNIQUEBY)) {
			setFilterCondition(queryParams);
		}

		if (queryParams.containsKey(QUERY_PARAMETER_KEY_TOP)) {
			checkTopValue(queryParams);
		}

		// When only groupBy is given, the orderBy value is null and no "orderByList" entry is
		// produced.
		if (queryParams.containsKey(QUERY_PARAMETER_KEY_ORDERBY)
				|| queryParams.containsKey(QUERY_PARAMETER_KEY_GROUPBY)) {
			setOrderByCondition(queryParams);
		}

		setProjection(queryParams);

		// The template reads the query from the global context, so this put must follow every set*
		// step and precede the template call.
		GlobalContext.zput("/request/query", queryParams);
		File file = VDirectory.getVFile("app/views/"
				+ QUERY_GROOVY_TEMPLATE_PATH);
		StringWriter writer = new StringWriter();
		GroovySupport.invokeTemplate(file).writeTo(writer);
		String xslt = writer.toString();
		logger.log(Level.FINE, "XSLT_QUERY_TEMPLATE", new Object[] { xslt });
		return XSLTUtils.createTransformerFromStyleSheet(xslt);
	}

	@SuppressWarnings("unchecked")
	private static void setPrefix(Map query) {
		Map<String, String> namespaces = new HashMap<String, String>();
		FlowNamespaceContext namespaceContext = XPathUtils
				.getCurrentNamespaceContext();
		Iterator iterator = namespaceContext.getPrefixes();
		while (iterator.hasNext()) {
			String prefix = (String) iterator.next();
			// Skips the default prefix and the reserved xml/xmlns prefixes; the containsKey check
			// keeps the first URI if a prefix is returned more than once.
			if (!prefix.equals("") && !prefix.equals("xml")
					&& !prefix.equals("xmlns")) {
				if (!namespaces.containsKey(prefix)) {
					String uri = namespaceContext.getNamespaceURI(prefix);
					namespaces.put(prefix, uri);
				}
			}
		}
		query.put("namespaces", namespaces);
	}

	@SuppressWarnings("unchecked")
	private static void setFilterCondition(Map query) {
		StringBuilder buf = new StringBuilder();
		// process filter section
		try {
			String filter = (String) query.get(QUERY_PARAMETER_KEY_FILTER);
			if (filter != null) {
				// Parentheses keep an "or" in the filter from binding with the " and " clauses
				// added later, e.g. "a or b" plus uniqueBy gives "(a or b) and (...)".
				buf.append('(');
				buf.append(filter);
				buf.append(')');
			}
		} catch (ClassCastException ex) {
			throw new ClassCastException(
					"The value of \"filter\" MUST be a String for XPath expression!");
		}
		// process unique section
		try {
			String uniqueBy = (String) query.get(QUERY_PARAMETER_KEY_UNIQUEBY);
			if (uniqueBy != null) {
				if (buf.length() > 0) {
					buf.append(" and ");
				}
				// XPath 1.0 does not support distinct-values(list) function.
				// So, just keep the first entry for each key value.
				buf
						.append("(generate-id(.)=generate-id(key('uniqueEntries', ");
				buf.append(uniqueBy);
				buf.append(")[1]))");
			}
		} catch (ClassCastException ex) {
			throw new ClassCastException(
					"The value of \"uniqueBy\" MUST be a String for XPath expression!");
		}
		// process group section
		try {
			String groupBy = (String) query.get(QUERY_PARAMETER_KEY_GROUPBY);
			if (groupBy != null) {
				if (buf.length() > 0) {
					buf.append(" and ");
				}
				buf
						.append("(generate-id(.)=generate-id(key('groupEntries', ");
				buf.append(groupBy);
				buf.append(")[1]))");
			}
		} catch (ClassCastException ex) {
			throw new ClassCastException(
					"The value of \"groupBy\" MUST be a String for XPath expression!");
		}
		// If all three keys are present but null, the builder stays empty and no condition is
		// stored.
		if (buf.length() > 0) {
			query.put("filterCondition", buf.toString());
		}
	}

	private static void checkTopValue(Map query) {
		try {
			Number top = (Number) query.get("top");
			// intValue truncates, so a top of 0.5 becomes 0 and is rejected.
			if (top.intValue() < 1) {
				throw new RuntimeException(
						"The value of \"top\" must be greater than 0!");
			}
		} catch (ClassCastException ex) {
			throw new ClassCastException("The value of \"top\" MUST be a number!");
		}
	}

	@SuppressWarnings("unchecked")
	private static void setOrderByCondition(Map query) {
		Object orderByValue = query.get(QUERY_PARAMETER_KEY_ORDERBY);
		List<OrderBy> orderByList = new ArrayList<OrderBy>();
		if (orderByValue != null) {
			List<String> list = null;
			// A single String is wrapped into a one-element list; any other type is rejected.
			if (orderByValue instanceof List) {
				list = (List<String>) orderByValue;
			} else if (orderByValue instanceof String) {
				list = new ArrayList<String>();
				list.add((String) orderByValue);
			} else {
				throw new ClassCastException(
						"The value of \"orderBy\" MUST be a String or a String list for order expression!");
			}
			String groupBy = (String) query
					.get(QUERY_PARAMETER_KEY_GROUPBY);
			for (String orderBy : list) {
				if (orderBy != null) {
					// "$collection" lets an ordering refer to a group's members, e.g.
					// "count($collection) number descending" with groupBy "@cat" becomes
					// "count(key('groupEntries', @cat)) number descending" before OrderBy parses
					// it.
					orderBy = orderBy.replace(CURRENT_GROUP, "key('groupEntries', "
							+ groupBy + ")");
					orderByList.add(new OrderBy(orderBy));
				}
			}
		}
		if (orderByList.size() > 0) {
			query.put("orderByList", orderByList);
		}
	}

	@SuppressWarnings("unchecked")
	private static void setProjectionTemplate(Map query, String selectTemplate) {
		// The non-greedy pattern matches each {...} separately, so "{a/b}, {avg(x)}" becomes two
		// value-of elements rather than one; text outside braces is copied without escaping.
		Pattern templateExpressionPattern = Pattern.compile("\\{.*?\\}");
		StringBuffer buf = new StringBuffer();
		Matcher matcher = templateExpressionPattern.matcher(selectTemplate);
		while (matcher.find()) {
			String group = matcher.group();
			// remove the brace
			String select = group.substring(1, group.length() - 1);
			// escape the $ for matcher
			select = select.replace("$", "\\$");
			String expr = "<xsl:value-of select=\""
					+ escapeAttribute(parseXPathExpression(select)) + "\"/>";
			matcher.appendReplacement(buf, expr);
		}
		matcher.appendTail(buf);
		// Stored under the same key as a map projection, so the template handles both forms
		// identically.
		query.put("selectMap", buf.toString());
	}

	@SuppressWarnings("unchecked")
	private static void setProjection(Map query) {
		Object selectValue = query.get(QUERY_PARAMETER_KEY_SELECT);
		try {
			// A missing select takes the list path and ends up selecting every node.
			if (selectValue == null || selectValue instanceof List) {
				List<String> selectList = (List) selectValue;
				setProjectionList(query, selectList);
			} else if (selectValue instanceof Map) {
				Map<String, ?> selectMap = (Map) selectValue;
				setProjectionMap(query, selectMap);
			} else if (selectValue instanceof String) {
				String selectTemplate = (String) selectValue;
				setProjectionTemplate(query, selectTemplate);

			} else {
				throw new ClassCastException();
			}
		} catch (ClassCastException ex) {
			// Also rewraps casts that fail deeper down, such as a non-String list element or map
			// value.
			throw new ClassCastException(
					"Invalid \"select\" value. It MUST be one String list or one String map for select expression!");
		}
	}

	/**
	 * Prefixes avg/min/max calls so they resolve as extension functions under "mashups:", e.g.
	 * "sum(x) div max(y)" becomes "sum(x) div mashups:max(y)"; expressions without such calls are
	 * returned unchanged.
	 */
	private static String parseXPathExpression(String expr) {
		Pattern aggregationExprPattern = Pattern
				.compile("(\\s*)(avg|min|max)\\s*\\(");
		StringBuffer buf = new StringBuffer();
		Matcher matcher = aggregationExprPattern.matcher(expr);
		if (matcher.find()) {
			do {
				String group = matcher.group();
				String space = "";
				// Whitespace captured before a non-leading match is replaced by exactly one space,
				// so names stay separated from preceding operators.
				if (matcher.start() > 0) {
					// append a space between concatenated functions
					space = " ";
				}
				matcher.appendReplacement(buf, space + EXT_PREFIX + group.trim());
			} while (matcher.find());
			matcher.appendTail(buf);
			return buf.toString();
		} else {
			return expr;
		}
	}

	@SuppressWarnings("unchecked")
	private static void setProjectionMap(Map query, Map<String, ?> selectMap) {
		StringBuilder buf = new StringBuilder();
		setProjectionMap(selectMap, buf);
		// An empty map yields no elements, so the whole input content is copied instead.
		if (buf.length() > 0) {
			query.put("selectMap", buf.toString());
		}
		else {
			//Just copy all nodes
			query.put("selectMap", "<xsl:copy-of select=\"node()\" />");
		}
	}

	/**
	 * Recursively construct map projection content. Each key is a
	 * (prefixed) element name, or an attribute name starting with "@"; each
	 * value is either an XPath expression or a nested map. e.g.
	 * { "ns1:a" : { "b" : "x/y", "@c" : "x/z" } }
	 * 
	 * will be parsed to:
	 *           <xsl:element name="a" namespace="(uri of ns1)">
	 *             <xsl:element name="b" namespace="">
	 *               <xsl:value-of select="x/y"/>
	 *             </xsl:element>
	 *             <xsl:attribute name="c" namespace="">
	 *               <xsl:value-of select="x/z"/>
	 *             </xsl:attribute>
	 *           </xsl:element>
	 *       
	 * @param map
	 */
	@SuppressWarnings("unchecked")
	private static void setProjectionMap(Map<String, ?> map, StringBuilder buf) {
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			String key = entry.getKey();
			QName qname = parseQName(key);

			if (qname.getLocalPart().startsWith("@")) {
				buf.append("<xsl:attribute name=\"");
				buf.append(qname.getLocalPart().substring(1));
			} else {
				buf.append("<xsl:element name=\"");
				buf.append(qname.getLocalPart());
			}

			buf.append("\"");
			buf.append(" namespace=\"");
			// An unprefixed key yields an empty namespace URI, which emits namespace="" and places
			// the element in no namespace.
			buf.append(qname.getNamespaceURI());
			buf.append("\">");

			Object value = entry.getValue();
			if (value instanceof Map) {
				// A nested map becomes child elements or attributes inside the current element.
				setProjectionMap((Map) value, buf);
			} else {
				String expr = (String) value;
				buf.append("<xsl:value-of ");
				buf.append("select=\"");
				buf.append(escapeAttribute(parseXPathExpression(expr)));
				buf.append("\"/>");
			}
			if (qname.getLocalPart().startsWith("@")) {
				buf.append("</xsl:attribute>");
			} else {
				buf.append("</xsl:element>");
			}
		}
	}

	private static String escapeAttribute(String text) {
		// "&" is replaced first so the entities produced by the later replacements are not escaped
		// a second time, e.g. a<"b" becomes a&lt;&quot;b&quot;.
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void setProjectionList(Map query, List<String> selectList) {
		List<Select> newList = new ArrayList<Select>();

		if (selectList != null) {
			for (Object obj : selectList) {
				Select select = new Select((String) obj);
				newList.add(select);
			}
		}

		// select all nodes when nothing is selected
		if (newList.size() == 0) {
			// An empty or null list falls back to "*", which Select turns into node().
			newList.add(new Select("*"));
		}
		query.put("selectList", newList);
	}

	public static class Select {
		public String source;
		public QName target;

		public Select(String select) {
			// The last " as ", matched case-insensitively, splits source from alias, e.g. "price *
			// 2 AS total" gives source "price * 2" and target "total"; with no alias, target stays
			// null.
			int asIndex = select.toLowerCase().lastIndexOf(" as ");
			if (asIndex >= 0) {
				source = parseXPathExpression(select.substring(0, asIndex)
						.trim());
				target = parseQName(select.substring(asIndex + 4));
			} else {
				source = parseXPathExpression(select.trim());
			}
			// replace the "*" with "node()" to show entire nodes
			if (source.equals("*")) {
				source = "node()";
			}
		}
	}

	private static QName parseQName(String name) {
		QName result=null;
		// "ns1:a" gives the URI bound to ns1 plus local part "a"; "a" gives a QName in no
		// namespace; more than one colon is rejected.
		String[] names = name.trim().split(":");
		if (names.length == 2) {
			String prefix = names[0];
			String namespaceURI = XPathUtils.getCurrentNamespaceContext()
					.getNamespaceURI(prefix);
			result = new QName(namespaceURI, names[1]);
		} else if (names.length == 1) {
			result = new QName(names[0]);
		} else {
			throw new IllegalArgumentException("\"" + name
					+ "\" is not a qualified name with prefix ");
		}
		return result;
	}

	/**
	 * Currently, following "orderBy" syntax is supported:
	 * <ul>
	 * <li>[expression]</li> - No type, use text type and ascending order as default.
	 * <li>[expression] ("number"|"text"|"datetime")? ("ascending"|"descending")?</li>
	 * </ul>
	 */
	public static class OrderBy {
		public String select;
		public String order = ORDERBY_ASC;
		public String type = ORDERBY_DATATYPE_TEXT;

		public OrderBy(String orderBy) {
			// Tokens are read from the right, first as order and then as type, e.g. "price number
			// descending" gives select "price", type number, order descending; "name" alone keeps
			// the text/ascending defaults.
			orderBy = orderBy.trim();
			// parse the order
			int spaceIndex = orderBy.lastIndexOf(' ');

			if (spaceIndex > 0) {
				order = orderBy.substring(spaceIndex + 1);
				if (!ORDERBY_ASC.equals(order) && !ORDERBY_DASC.equals(order)) {
					// An unrecognised last word is kept as part of the expression, and spaceIndex
					// still points at it for the type check.
					order = ORDERBY_ASC;
				} else {//contains 'order'
					orderBy = orderBy.substring(0, spaceIndex).trim();
					spaceIndex = orderBy.lastIndexOf(' ');
				}

				type = orderBy.substring(spaceIndex + 1);
				if (!ORDERBY_DATATYPE_TEXT.equals(type)
						&& !ORDERBY_DATATYPE_NUMBER.equals(type)
						&& !ORDERBY_DATATYPE_DATETIME.equals(type)) {
					type = ORDERBY_DATATYPE_TEXT;
				} else {
					orderBy = orderBy.substring(0, spaceIndex).trim();
				}
			}

			// Dates are converted to epoch milliseconds and sorted as numbers, e.g. "updated
			// datetime" gives "mashups:getTime(string(updated))" with type number.
			if (ORDERBY_DATATYPE_DATETIME.equals(type)) {
				select = "mashups:getTime(string("
						+ parseXPathExpression(orderBy) + "))";
				type = ORDERBY_DATATYPE_NUMBER;
			} else {
				select = parseXPathExpression(orderBy);
			}
		}

		public String getSelect() {
			return select;
		}

		public String getOrder() {
			return order;
		}

		public String getType() {
			return type;
		}

	}
}
