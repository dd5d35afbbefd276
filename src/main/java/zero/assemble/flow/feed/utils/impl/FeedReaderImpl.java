/*
 * Wraps a StAX event reader over an Atom feed and offers a chainable query API on top of it. Each
 * narrowing method turns its argument into an EntryFilter: keywords, XPath text or an expression,
 * a Groovy closure, a count or a uniqueness key. It then returns a new FeedReaderImpl around a
 * filtered reader on the same parent stream, so operators stack up and run only as events are
 * pulled. The exclude variants reuse the same filters with the verdict negated. Terminal methods
 * such as writeTo, toString, toNode, toFeed, toXMLSlurper and query consume the stream, so a chain
 * can be read only once.
 */
package zero.assemble.flow.feed.utils.impl;

import groovy.lang.Closure;
import groovy.lang.ClosureException;
import groovy.util.XmlSlurper;
import groovy.util.slurpersupport.GPathResult;
import groovy.xml.dom.DOMCategory;

import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.util.EventReaderDelegate;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.apache.abdera.model.Document;
import org.apache.abdera.model.Feed;
import org.codehaus.groovy.runtime.GroovyCategorySupport;
import org.w3c.dom.Node;

import zero.assemble.flow.feed.events.Entry;
import zero.assemble.flow.feed.utils.EntryFilter;
import zero.assemble.flow.feed.utils.FeedFactory;
import zero.assemble.flow.feed.utils.FeedReader;
import zero.assemble.flow.feed.utils.FeedUtils;
import zero.assemble.flow.feed.utils.TruncateEntryFilter;
import zero.assemble.flow.feed.utils.UniqueEntryATOMElementFilter;
import zero.assemble.flow.feed.utils.UniqueEntryXPathFilter;
import zero.assemble.flow.feed.utils.ValueType;
import zero.assemble.flow.feed.utils.XPathEntryFilter;
import zero.assemble.flow.stream.utils.ByteArrayOutputStreamExt;
import zero.assemble.flow.stream.utils.StAXUtils;
import zero.assemble.flow.util.DOMUtils;
import zero.assemble.flow.util.FlowNamespaceContext;
import zero.assemble.flow.util.XPathUtils;
import zero.assemble.flow.util.XSLTUtils;
import zero.assemble.flow.xslt.QueryTemplate;
import zero.core.groovysupport.PropertyClosure;

/**
 * Being an EventReaderDelegate makes each instance an XMLEventReader itself, which lets writeTo
 * pass it straight to XMLEventWriter.add.
 */
public class FeedReaderImpl extends EventReaderDelegate implements FeedReader {
	
	public FeedReaderImpl(XMLEventReader eventReader) {
		super(eventReader);
	}


	/**
	 * Deprecated alias: every where overload forwards to the filter overload that takes the same
	 * argument.
	 */
	@Override
	@Deprecated
	public FeedReader where(EntryFilter entryFilter) throws XMLStreamException {
		return filter(entryFilter);
	}
	
	@Override
	public FeedReader filter(EntryFilter entryFilter) throws XMLStreamException {
		// The filtered reader is built on the parent, not on this delegate. Reading from this
		// instance afterwards would advance the same parent and take events away from the returned
		// reader.
		XMLEventReader eventReader = StAXUtils.instance.getInputFactory().createFilteredReader(this.getParent(), entryFilter);
		return new FeedReaderImpl(eventReader);
	}

	@Override
	@Deprecated
	public FeedReader where(XPathExpression expr) throws XMLStreamException {
		return filter(expr);
	}
	
	@Override
	public FeedReader filter(XPathExpression expr) throws XMLStreamException {
		EntryFilter xpathFilter = new XPathEntryFilter(expr);
		return filter(xpathFilter);
	}

	
	@Override
	@Deprecated
	public FeedReader where(String ...keywords) throws XMLStreamException {
		return this.filter(keywords);
	}
	

	
	@Override
	public FeedReader filter(String ...keywords) throws XMLStreamException {
		
		// The keywords are folded into one XPath string, which then takes the same
		// compile-and-filter path as filterByXPath.
		String xpath = XPathUtils.generateXPathFromKeywords(keywords);
		
		return this.filterByXPath(xpath);
		
	}

	@Override
	public FeedReader filterByXPath(String xpath) throws XMLStreamException {
		
		try {
			XPathExpression expr = XPathUtils.createXPathExpression(xpath);
			
			return this.filter(expr);
		} catch (XPathExpressionException xee) {
			
			// The interface method only declares XMLStreamException, so a compile error in the
			// XPath text is rethrown unchecked.
			throw new RuntimeException(xee);
		}
	}
	

	@Override
	@Deprecated
	public FeedReader where(List<String> keywords) throws XMLStreamException {
		return filter(keywords);
	}
	
	@Override
	public FeedReader filter(@SuppressWarnings("rawtypes") List keywords) throws XMLStreamException {
		// A null list leaves the chain as it is and hands back this same reader.
		if (keywords == null) {
			return this;
		}
		
		List<String> newArray = new ArrayList<String>();
		
		// Items that are not strings are dropped, so ["java", 3, "xml"] filters on java and xml
		// only.
		for(Object value : keywords) {
			if (value instanceof String) {
				newArray.add((String)value);
			}
		}
		
		String[] values = newArray.toArray(new String[0]);
		return filter(values);
	}

	@Override
	public FeedReader filter(@SuppressWarnings("rawtypes") Closure closure) throws XMLStreamException {
		
		// Each entry is later passed to the closure as its single argument, so the closure must
		// declare exactly one parameter.
		if (closure.getParameterTypes().length != 1) {
			throw new ClosureException(closure, new IllegalArgumentException("Only 1 argument is allowed in filter method."));
		}
		
		return filter(new ClosureEntryFilter(closure));
	}

	@Override
	@Deprecated
	public FeedReader where(Closure closure) throws XMLStreamException {
		return filter(closure);
	}

	@Override
	public Feed toFeed() {

		// Builds an Abdera document from the remaining events of the parent, which consumes the
		// stream.
		Document<Feed> doc = FeedUtils.getDocument(this.getParent());
		
		return doc.getRoot();
	}

	@Override
	public Node toNode()  {
		
		Node node;
		
		try {
			 node = DOMUtils.instance.getNode(this.getParent());
		} catch(Throwable e) {
			// If building the DOM fails, the parent is still closed before the original error is
			// rethrown. A failure while closing replaces that error.
			try {
				this.getParent().close();
			} catch (XMLStreamException e1) {
				throw new RuntimeException(e1);
			}
			
			throw e;
		}
		
		try {
			// Closing after a successful read releases the stream while the caller keeps the DOM
			// node.
			this.getParent().close();
		} catch (XMLStreamException ex) {
			
			throw new RuntimeException(ex);
		}
		
		
		return node;
	}

	@Override
	public FeedReader top(int count) throws XMLStreamException {
		
		// The truncating filter receives the count unchecked; a zero or negative value is handled
		// only by TruncateEntryFilter.
		EntryFilter truncateEntryFilter = new TruncateEntryFilter(count);
		
		return this.filter(truncateEntryFilter);
	}

	@Override
	public FeedReader uniqueBy(XPathExpression expr) throws XMLStreamException {
		
		EntryFilter uniqueFilter = new UniqueEntryXPathFilter(expr);
		
		return this.filter(uniqueFilter);
		
	}

	@Override
	public FeedReader uniqueBy(String element) throws XMLStreamException {
		EntryFilter uniqueFilter = new UniqueEntryATOMElementFilter(element);
		
		return this.filter(uniqueFilter);
	}

	@Override
	public FeedReader orderBy(Comparator<Entry> comparator) throws XMLStreamException {
		
		// The sorted reader is wrapped again so the sorted stream keeps the full FeedReader
		// chaining API.
		return new FeedReaderImpl(new SortedFeedReaderImpl(this.getParent(), comparator));
	}

	@Override
	public FeedReader orderBy(String element) throws XMLStreamException {
		// The direction defaults to ascending.
		return orderBy(element, true);
	}


	@Override
	public FeedReader orderBy(String element, boolean ascend) throws XMLStreamException {
		Comparator<Entry> comparator = new ATOMElementComparator(element, ascend);
		return orderBy(comparator);
	}


	@Override
	public FeedReader orderBy(XPathExpression expr, ValueType type, boolean ascend) throws XMLStreamException {
		Comparator<Entry> comparator = new XPathComparator(expr, type, ascend);
		return orderBy(comparator);
	}


	@Override
	public FeedReader orderBy(XPathExpression expr, ValueType type) throws XMLStreamException {
		// The direction defaults to ascending.
		return orderBy(expr, type, true);
	}


	@Override
	public void writeTo(OutputStream outputstream) throws XMLStreamException {
		
		// With no encoding given, the output is written as UTF-8.
		XMLEventWriter eventWriter = StAXUtils.instance.getOutputFactory().createXMLEventWriter(outputstream, "utf-8");
		
		writeTo(eventWriter);
		
	}

	@Override
	public void writeTo(OutputStream outputstream, String encoding) throws XMLStreamException {
		
		XMLEventWriter eventWriter = StAXUtils.instance.getOutputFactory().createXMLEventWriter(outputstream, encoding);
		
		writeTo(eventWriter);
	}

	
	


	@Override
	public void writeTo(Writer writer) throws XMLStreamException {
		XMLEventWriter eventWriter = StAXUtils.instance.getOutputFactory().createXMLEventWriter(writer);
		
		writeTo(eventWriter);
	}


	@Override
	public void writeTo(Result result) throws XMLStreamException {
		
		XMLEventWriter eventWriter = StAXUtils.instance.getOutputFactory().createXMLEventWriter(result);
		
		writeTo(eventWriter);
	}


	@Override
	public void writeTo(XMLEventWriter eventWriter) throws XMLStreamException {
		
		// Copies every remaining event to the writer, flushes it, then closes this reader. The
		// writer itself is left open for the caller.
		eventWriter.add(this);
		eventWriter.flush();
		this.close();
		
	}
	
	@Override
	public String toString() {
		
		// This serializes through writeTo, so calling toString, for example in a log statement,
		// also consumes and closes the reader.
		StringWriter writer = new StringWriter();
		
		try {
			writeTo(writer);
			return writer.toString();
					
		} catch(XMLStreamException e) {
		
			throw new RuntimeException(e);
		}
	}


	@Override
	public GPathResult toXMLSlurper() {
		
		// The feed is buffered in memory as serialized XML and then reparsed by XmlSlurper. Any
		// checked error from either step becomes a RuntimeException.
		ByteArrayOutputStreamExt baos = new ByteArrayOutputStreamExt();
		
		try {
			writeTo(baos);
			
			XmlSlurper slurper = new XmlSlurper();
			GPathResult result = slurper.parse(baos.createInputStream());
			
			return result;
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		
	}

	@Override
	public FeedReader exclude(XPathExpression expr) throws XMLStreamException {
		
		// This anonymous subclass negates the XPath verdict, so entries matching expr are dropped
		// and all others are kept.
		return filter(new XPathEntryFilter(expr) {

			@Override
			public boolean acceptEntry(Entry entry) {
				return !super.acceptEntry(entry);
			}
			
		});
	}

	@Override
	public FeedReader exclude(String... keywords) throws XMLStreamException {
		
		// The keywords become XPath exactly as in filter, but the result goes through the negated
		// filter.
		String xpath = XPathUtils.generateXPathFromKeywords(keywords);
		try {
			XPathExpression expr = XPathUtils.createXPathExpression(xpath);
			
			return exclude(expr);
		} catch (XPathExpressionException xee) {
			
			throw new RuntimeException(xee);
		}
	}

	@Override
	public FeedReader exclude(@SuppressWarnings("rawtypes") List keywords) throws XMLStreamException {
		// A null list leaves the chain as it is. As in filter, items that are not strings are
		// ignored.
		if (keywords == null) {
			return this;
		}
		
		List<String> newArray = new ArrayList<String>();
		
		for(Object value : keywords) {
			if (value instanceof String) {
				newArray.add((String)value);
			}
		}
		String[] values = newArray.toArray(new String[0]);
		return exclude(values);
	}

	@Override
	public FeedReader exclude(@SuppressWarnings("rawtypes") Closure closure) throws XMLStreamException {
		
		// The same one-parameter rule as in filter applies.
		if (closure.getParameterTypes().length != 1) {
			throw new ClosureException(closure, new IllegalArgumentException("Only 1 argument is allowed in filter method."));
		}
		
		// The closure's answer is inverted, so entries for which it returns true are removed.
		return filter(new ClosureEntryFilter(closure) {
			@Override
			public boolean acceptEntry(Entry entry) {
				return !super.acceptEntry(entry);
			}
		});
	}
	
	/**
	 * Adapts a Groovy closure to EntryFilter by calling it once per entry inside a DOMCategory
	 * scope. Groovy DOM property syntax then works in the closure body.
	 */
	private static class ClosureEntryFilter extends EntryFilter {
		

		private Closure closure;
		
		public ClosureEntryFilter(Closure closure) {
			this.closure = closure;
			
		}

		@Override
		public boolean acceptEntry(Entry entry) {
			try {
				// GroovyCategorySupport.use activates DOMCategory only while this call runs. The
				// PropertyClosure is built over the entry's DOM node, and its owner is the
				// argument passed to the closure.
				Object filterResult =  GroovyCategorySupport.use(DOMCategory.class,
					new PropertyClosure(entry.getNode()) {
						
						@Override
						protected Object doCall() {
							return closure.call(getOwner());
						}
			
					});
				
				// The closure must return a Boolean. Any other type raises ClassCastException, and
				// a null result raises NullPointerException on unboxing.
				return ((Boolean) filterResult).booleanValue();
				
			}catch (XMLStreamException e) {	
				throw new RuntimeException(e);
			} 
		}
		
	}

	@Override
	public FeedReader declareNamespaces(Map<String, String> namespaceMap) {
		// The map is written into the current namespace context, which is stored back so that
		// XPath compiled later through XPathUtils can resolve the prefixes. The stream is not
		// touched and this reader is returned.
		FlowNamespaceContext nsCtxt = XPathUtils.getCurrentNamespaceContext();
		nsCtxt.setNamespaces(namespaceMap);
		XPathUtils.setCurrentNamespaceContext(nsCtxt);
		return this;
	}
	
	@Override
	public FeedReader query(Map queryParams) throws Exception {
		
		// Materializes the feed as DOM through toNode, which closes this reader, then runs the
		// XSLT built from queryParams. A new reader chain is started from the transformed DOM.
		Transformer transformer = QueryTemplate.createTransformer(queryParams);
		
		
		Node node = toNode();
		DOMSource source = new DOMSource(node);
		
		DOMResult result = XSLTUtils.instance.createDOMResult();
		transformer.transform(source, result);
		
		XMLEventReader reader = StAXUtils.instance.getInputFactory().createXMLEventReader(new DOMSource(result.getNode()));
		return FeedFactory.instance.fetchFeed(reader);
	}

	@Override
	public FeedReader after(String datetimeOrDuration) throws XMLStreamException {
		// The argument is placed between single quotes in the XPath call on atom:updated, then
		// compiled like any other XPath filter.
		String xpath = "zero:after(atom:updated, '" + datetimeOrDuration + "')";
		
		return filterByXPath(xpath);
	}
	@Override
	public FeedReader before(String datetimeOrDuration) throws XMLStreamException {
		String xpath = "zero:before(atom:updated, '" + datetimeOrDuration + "')";
		
		return filterByXPath(xpath);
	}

	@Override
	public FeedReader uniqueByID() throws XMLStreamException {
		
		// Uniqueness is by the Atom id element, so later entries repeating an id are left to
		// UniqueEntryATOMElementFilter.
		return uniqueBy("id");
	}

	@Override
	public FeedReader uniqueByLink() throws XMLStreamException {
		
		return uniqueBy("link");
	}

	/**
	 * Alias of filter(XPathExpression).
	 */
	@Override
	public FeedReader filterByXPath(XPathExpression expr) throws XMLStreamException {
		
		return filter(expr);
	}

	@Override
	public FeedReader filterByKeywords(String... keywords) throws XMLStreamException {
		
		return filter(keywords);
	}
}
