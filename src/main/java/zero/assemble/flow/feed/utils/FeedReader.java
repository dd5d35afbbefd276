/*
 * Declares a fluent query API over an Atom feed event stream. Each method named for filtering,
 * excluding, taking the top entries, positioning by id, de-duplicating or ordering returns a
 * FeedReader, so calls chain into a pipeline. A chain ends by converting to an Abdera Feed, a DOM
 * Node or a Groovy slurper result, or by writing to a StAX writer, stream, character writer or
 * JAXP Result. Because it extends XMLEventReader, a FeedReader can also be read as plain StAX
 * events, and FeedUtils.createXMLEventReader passes one through unchanged.
 */
package zero.assemble.flow.feed.utils;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Result;
import javax.xml.xpath.XPathExpression;

import groovy.lang.Closure;
import groovy.util.slurpersupport.GPathResult;

import org.apache.abdera.model.Feed;
import org.w3c.dom.Node;

import zero.assemble.flow.feed.events.Entry;

public interface FeedReader extends XMLEventReader {

    /**
     * @deprecated Use filter(EntryFilter)
     */
    @Deprecated
    public FeedReader where(EntryFilter filter) throws XMLStreamException;

    /**
     * Takes the same argument type as the deprecated where(EntryFilter), so callers move over by
     * renaming the call only.
     */
    public FeedReader filter(EntryFilter filter) throws XMLStreamException;

    /**
     * @deprecated Use filter(XPathExpression)
     */
    @Deprecated
    public FeedReader where(XPathExpression xpath) throws XMLStreamException;

    public FeedReader filter(XPathExpression xpath) throws XMLStreamException;

    public FeedReader exclude(XPathExpression xpath) throws XMLStreamException;

    /**
     * The two overloads accept either XPath source text or an already compiled XPathExpression.
     */
    public FeedReader filterByXPath(String xpath) throws XMLStreamException;

    public FeedReader filterByXPath(XPathExpression xpath) throws XMLStreamException;

    /**
     * Keywords arrive as varargs, so a call with no arguments passes an empty array, not null.
     */
    public FeedReader filterByKeywords(String... keywords) throws XMLStreamException;

    /**
     * @deprecated Use filterByKeywords(String...)
     */
    @Deprecated
    public FeedReader where(String... keywords) throws XMLStreamException;

    public FeedReader filter(String... keywords) throws XMLStreamException;

    public FeedReader exclude(String... keywords) throws XMLStreamException;

    /**
     * @deprecated Use filter(List)
     */
    @Deprecated
    public FeedReader where(List<String> keywords) throws XMLStreamException;


    /**
     * The parameter is a raw List, so the element type is not checked at compile time; the
     * deprecated where(List<String>) names this method as its replacement.
     */
    public FeedReader filter(List readers) throws XMLStreamException;


    public FeedReader exclude(List filters) throws XMLStreamException;

    public FeedReader filter(Closure closure) throws XMLStreamException;

    /**
     * @deprecated Use filter(Closure)
     */
    @Deprecated
    public FeedReader where(Closure closure) throws XMLStreamException;

    public FeedReader exclude(Closure closure) throws XMLStreamException;

    public FeedReader top(int count) throws XMLStreamException;

    /**
     * after and before identify an entry by an id string rather than by position.
     */
    public FeedReader after(String id) throws XMLStreamException;

    public FeedReader before(String id) throws XMLStreamException;

    public FeedReader uniqueBy(XPathExpression xpath) throws XMLStreamException;

    public FeedReader uniqueBy(String xpath) throws XMLStreamException;

    public FeedReader uniqueByLink() throws XMLStreamException;

    public FeedReader uniqueByID() throws XMLStreamException;

    /**
     * The overloads order by a Comparator over Entry, by a field name with an optional boolean, or
     * by an XPath together with a ValueType that says how the extracted text is compared.
     */
    public FeedReader orderBy(Comparator<Entry> comparator) throws XMLStreamException;

    public FeedReader orderBy(String field) throws XMLStreamException;

    public FeedReader orderBy(String field, boolean direction) throws XMLStreamException;

    public FeedReader orderBy(XPathExpression xpath, ValueType type) throws XMLStreamException;

    public FeedReader orderBy(XPathExpression xpath, ValueType type, boolean ascend) throws XMLStreamException;

    /**
     * Process the feed reading events according to the query context map. Zero specific operation.
     */
    public FeedReader query(Map context) throws Exception;

    /**
     * Declares no checked exception, unlike toNode, so callers need no try block to convert to an
     * Abdera Feed.
     */
    public Feed toFeed() ;

    public Node toNode() throws XMLStreamException;

    public GPathResult toXMLSlurper();

    /**
     * Write the feed to the designated writer.
     */
    public void writeTo(XMLEventWriter writer) throws XMLStreamException;

    public void writeTo(OutputStream out) throws XMLStreamException;

    /**
     * Only this overload lets the caller name an output encoding; the single-argument form leaves
     * it unstated.
     */
    public void writeTo(OutputStream out, String encoding) throws XMLStreamException;

    public void writeTo(Writer writer) throws XMLStreamException;

    public void writeTo(Result result) throws XMLStreamException;

    /**
     * Takes prefix-to-URI pairs and returns a FeedReader, so it can sit inside a call chain.
     */
    public FeedReader declareNamespaces(Map<String, String> namespaces);
}
