/*
 * Turns a decoded JSON request map into a FeedReader pipeline and writes the result to the
 * response. createFeedReader fetches one feed, or aggregates several from the urls list, then
 * applies each operator map in list order, so each operator works on the output of the one before.
 * execute picks XML or JSON output, defaulting to XML, and closes the reader even if writing
 * fails. The shared instance keeps no per-request fields; request state lives in the map and the
 * global context.
 */
package zero.assemble.flow.handler;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import zero.assemble.flow.feed.utils.FeedFactory;
import zero.assemble.flow.feed.utils.FeedReader;
import zero.assemble.flow.stream.utils.ByteArrayOutputStreamExt;
import zero.assemble.flow.util.FlowNamespaceContext;
import zero.assemble.flow.util.XPathUtils;
import zero.atom.Atom;
import zero.core.context.GlobalContext;
import zero.core.views.ViewEngine;

public class AjaxAPIManager {
	
	private static final String RESPONSE_FORMAT_XML = "xml";
	private static final String RESPONSE_FORMAT_JSON = "json";
	private static final String RESPONSE_FORMAT_DEFAULT = RESPONSE_FORMAT_XML;
	
	/**
	 * Keys of the request map, for example
	 * {"urls":[u1,u2],"operators":[{"operator":"top","count":5},{"operator":"orderBy","by":"updated","ascend":false}],"format":"json"}.
	 */
	private static final String REQUEST_KEY_OPERATORS = "operators";
	private static final String REQUEST_KEY_OPERATOR = "operator";
	private static final String REQUEST_KEY_FORMAT = "format";
	private static final String REQUEST_KEY_URLS = "urls";
	private static final String XPATH = "xpath";
	private static final String KEYWORDS = "keywords";
	private static final String BY = "by";
	private static final String QUERY_PARAMETERS = "params";
	private static final String REQUEST_KEY_NAMESPACES = "namespaces";
	
	
	
	public static final AjaxAPIManager instance = new AjaxAPIManager();
	
	private static final String CLASS_NAME = AjaxAPIManager.class.getCanonicalName();
	
	private static final Logger logger = Logger.getLogger(CLASS_NAME,  AjaxAPIManager.class.getPackage().getName() + ".messages");
	
	protected AjaxAPIManager() {}
	
	
	@SuppressWarnings("unchecked")
	public void execute(Map request) throws Exception { 
		
		FeedReader reader = createFeedReader(request);
		
		String format = (String)request.get(REQUEST_KEY_FORMAT);
		
		if (format == null) {
			format = RESPONSE_FORMAT_DEFAULT;
		}

		try {
			writeToResponse(reader, format);
		} finally {
			reader.close();
		}

		
	}

	@SuppressWarnings("unchecked")
	private FeedReader createFeedReader(Map reqParams) throws Exception {
		
		List urls = (List)reqParams.get(REQUEST_KEY_URLS);
		List operators = (List)reqParams.get(REQUEST_KEY_OPERATORS);
		
		// A fresh namespace context replaces the current one only when operators are present.
		// Without operators, the namespaces key is ignored.
		if (operators != null && operators.size() > 0) {
			FlowNamespaceContext nsctx = new FlowNamespaceContext();
			try {
				
				Map<String, String> namespaces = (Map<String, String>)reqParams.get(REQUEST_KEY_NAMESPACES);
				
				if (namespaces != null) {
					nsctx.setNamespaces(namespaces);
				}
				
				XPathUtils.setCurrentNamespaceContext(nsctx);
			
			}catch(Exception ex) {
				// A namespaces value that is not a map fails the cast and is reported as invalid
				// namespaces.
				throw new RuntimeException("Invalid namespaces. It should be the map of prefix and URI.", ex);
			}
		}
		
		if (urls == null || urls.size() == 0) {
			throw new IllegalArgumentException("The url list of feed must be set!");
		}
		
		FeedReader reader = null;
		
		try {
		
			// A single URL is fetched directly, while two or more go through aggregation into one
			// feed.
			if (urls.size() == 1) {
				reader = FeedFactory.instance.fetchFeed((String)urls.get(0));
			}else {
				reader = FeedFactory.instance.aggregateFeeds(urls);
			}
			
			// a request without operators just returns the fetched feed
			if (operators != null) {
				for(Object o : operators) {
					
					// List items that are not maps are skipped. An unrecognised operator name
					// leaves the reader unchanged, and a missing name throws NullPointerException
					// at the first equals call.
					if (o instanceof Map) {
						
						Map operator = (Map)o;
						String op = (String)operator.get(REQUEST_KEY_OPERATOR);
						
						if (op.equals("filter")) {
							reader = addFilterClause(reader, operator, true);
						}else if (op.endsWith("exclude")) {
							reader = addFilterClause(reader, operator, false);
						}else if (op.equals("top")) {
							reader = addTopClause(reader, operator);
						}else if (op.equals("uniqueBy")) {
							reader = addUniqueByClause(reader, operator);
						}else if (op.equals("orderBy")) {
							reader = addOrderByClause(reader, operator);
						}else if (op.equals("query")) {
							reader = addQueryClause(reader, operator);
						}
					}
					
				}
			}
			
		}catch(Exception ex) {
			// On any failure the reader chain built so far is closed before the exception
			// propagates, so the fetched streams are released.
			if (reader != null) {
				reader.close();
			}
			
			throw ex;
		}
		

		
		
		return reader;
	}

	
	@SuppressWarnings("unchecked")
	private FeedReader addFilterClause(FeedReader reader, Map operator, boolean isFilter) throws XMLStreamException, XPathExpressionException {
		
		// When both keywords and xpath are given, keywords win and xpath is ignored.
		if (operator.containsKey(KEYWORDS)) {
			List keywords = (List)operator.get(KEYWORDS);
			return isFilter ? reader.filter(keywords) : reader.exclude(keywords);
		}else if (operator.containsKey(XPATH)) {
			String xpath = operator.get(XPATH).toString();
			XPathExpression expr =  XPathUtils.createXPathExpression(xpath);
			return isFilter ? reader.filter(expr) : reader.exclude(expr);
		}else {
			// With neither key present, a warning is logged and the operator is skipped.
			logger.warning("MISSING_FILTER_CONDITION");
			return reader;
		}
	}
	
	private FeedReader addQueryClause(FeedReader reader, Map operator) throws Exception { 
		Map params = (Map)operator.get(QUERY_PARAMETERS);
		
		return reader.query(params);
	}

	private FeedReader addTopClause(FeedReader reader, Map operator) throws XMLStreamException { 
		// count may be a number or a numeric string, so 5, 5.9 and "5" all give 5. A non-numeric
		// string throws NumberFormatException, and a missing count throws
		// IllegalArgumentException.
		Object c = operator.get("count");
		int count = 0;
		if (c instanceof Number) {
			count = ((Number)c).intValue();
		}else if (c instanceof String) {
			count = Integer.parseInt((String)c);
		}else {
			throw new IllegalArgumentException("The count of top() must be integer!");
		}
		return reader.top(count);
	}
	
	private FeedReader addUniqueByClause(FeedReader reader, Map operator) throws XMLStreamException  { 
		String elementName = (String)operator.get(BY);
		
		if (elementName == null) {
			throw new IllegalArgumentException("The element name of uniqueBy() must be set!");
		}
		
		return reader.uniqueBy(elementName);
	}
	private FeedReader addOrderByClause(FeedReader reader, Map operator) throws XMLStreamException  { 
		String elementName = (String)operator.get(BY);
		// ascend must be a JSON boolean; a string such as "false" fails this cast. A missing value
		// means ascending.
		Boolean ascend = (Boolean)operator.get("ascend");
		if (elementName == null) {
			throw new IllegalArgumentException("The element name of orderBy() must be set!");
		}
		
		if (ascend == null) {
			ascend = Boolean.TRUE;
		}
		return reader.orderBy(elementName, ascend);
	}
	private void writeToResponse(FeedReader reader, String format) throws Exception {
		
		
		// JSON output buffers the feed as UTF-8 XML, converts it with Atom.decode, and lets the
		// JSON view render the resulting object.
		if (format.equals(RESPONSE_FORMAT_JSON)) {
			ByteArrayOutputStreamExt baos = new ByteArrayOutputStreamExt();
			reader.writeTo(baos, "UTF-8");
			
			Object feed = Atom.decode(new InputStreamReader(baos.createInputStream(), "UTF-8"), "feed");
			
			GlobalContext.zput("/request/view", "JSON");
			GlobalContext.zput("/request/json/output", feed);
			
			ViewEngine.render();
		}else if (format.equals(RESPONSE_FORMAT_XML)) {
			// XML output streams the feed straight to the response after setting its content type.
			GlobalContext.zput("/request/headers/out/Content-Type", "text/xml; charset=utf-8");
			
			OutputStream outputStream = (OutputStream)GlobalContext.zget("/request/outputStream");
			
			reader.writeTo(outputStream, "utf-8");
			
		}else {
			throw new RuntimeException("Unsupported data format: " + format);
		}
	}
}
