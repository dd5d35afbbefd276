/*
 * Static helpers that normalise mixed feed inputs into StAX event readers and combine them. A
 * String is resolved to an absolute URL and fetched over HTTP through FeedFetcher, while
 * XMLEventReader and DOM Node inputs are adapted locally. getAggregateReader flattens one level of
 * nested collections, drops null or failed inputs and wraps the rest in a FeedAggregateReader.
 * Other helpers build an Abdera document from events, build a stub empty Atom feed, test whether a
 * node is an Atom feed root and derive a feed id from the current request path.
 */
package zero.assemble.flow.feed.utils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.EventFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.dom.DOMSource;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Document;
import org.apache.abdera.model.Element;
import org.apache.abdera.parser.stax.FOMBuilder;
import org.apache.abdera.parser.stax.FOMFactory;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import zero.assemble.flow.stream.utils.StAXUtils;
import zero.assemble.flow.stream.utils.XMLStreamEventReader;
import zero.assemble.flow.util.DOMUtils;
import zero.assemble.flow.util.URIUtils;

public class FeedUtils {

    private static final String CLASS_NAME = FeedUtils.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, FeedUtils.class.getPackage().getName() + ".messages");

    /**
     * Returns null instead of throwing: a null input gives null, and any fetch or conversion
     * failure, including an unsupported input type, is logged at INFO and also gives null.
     */
    public static XMLEventReader getFeedReader(Object input) {
        XMLEventReader reader = null;
        if (input != null) {
            try {
                if (input instanceof String) {
                    String realURL = URIUtils.generateAbsolutePath((String) input);
                    reader = FeedFetcher.instance.getFeedReader(realURL);
                } else {
                    reader = createXMLEventReader(input);
                }

            } catch (Exception ex) {
                logger.log(Level.INFO, "EXCEPTION_IN_GETTING_FEED_READER", ex);
            }
        }
        return reader;
    }

    public static XMLEventReader getAggregateReader(Collection<?> nodes, String title, String description, String link, String id) throws Exception {
        List<XMLEventReader> readers = new ArrayList<XMLEventReader>();
        // Only one level of nesting is flattened: given [url1, [nodeA, [url2]]], url1 and nodeA
        // become readers, while the inner [url2] list reaches getFeedReader, fails in
        // createXMLEventReader and is dropped.
        for (Object node : nodes) {
            if (node != null) {
                if (node instanceof Collection<?>) {
                    Collection<?> inputs = (Collection<?>) node;
                    for (Object input : inputs) {
                        XMLEventReader reader = getFeedReader(input);
                        if (reader != null) {
                            readers.add(reader);
                        }
                    }
                } else {
                    XMLEventReader reader = getFeedReader(node);
                    if (reader != null) {
                        readers.add(reader);
                    }
                }
            }
        }

        // The reader list can be empty, for example when every input failed, and is still passed
        // on.
        return new FeedAggregateReader(readers, title, description, link, id);
    }

    public static Node aggregateFeeds(Collection<?> nodes, String title, String description, String link, String id) throws Exception {
        XMLEventReader reader = null;
        try {
            reader = getAggregateReader(nodes, title, description, link, id);
            // The aggregate is read fully into a DOM, and the finally block closes the reader
            // whether or not that succeeds.
            return DOMUtils.instance.getNode(reader);

        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    public static Node createEmptyFeed(String cause) {
        // the cause is inserted as element text, so markup characters are escaped
        String escapedCause = String.valueOf(cause).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // A null cause becomes the text null through String.valueOf.
        String emptyFeed = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Empty Feed</title><subtitle>"
                + escapedCause + "</subtitle></feed>";

        // Returns the feed root element, or null when building the parser or parsing fails, which
        // is logged at INFO.
        Node result = null;
        try {
            result = DOMUtils.instance.getDocumentBuilder().parse(new InputSource(new StringReader(emptyFeed))).getDocumentElement();
        } catch (Exception e) {
            logger.log(Level.INFO, "EXCEPTION_IN_CREATE_FEED", e);
        }

        return result;
    }

    public static XMLEventReader createXMLEventReader(Object obj) throws XMLStreamException {
        if (obj instanceof XMLEventReader) {
            return (XMLEventReader) obj;
        } else if (obj instanceof Node) {
            DOMSource source = new DOMSource((Node) obj);

            // The DOM node is wrapped as a DOMSource and read as events through the shared StAX
            // input factory.
            return StAXUtils.instance.getInputFactory().createXMLEventReader(source);
        } else {
            // Strings are not accepted here; getFeedReader handles them before it calls this
            // method.
            throw new IllegalArgumentException("Cannot create XMLEventReader from " + obj);
        }
    }

    public static XMLEventReader createFilteredReader(Object obj, EventFilter filter) throws XMLStreamException {
        XMLEventReader reader = createXMLEventReader(obj);
        // An existing EntryXMLEventReader is not wrapped a second time, and the EventFilter is
        // then applied on top of the entry-level reader.
        if (!(reader instanceof EntryXMLEventReader)) {
            reader = new EntryXMLEventReader(reader);
        }
        return StAXUtils.instance.getInputFactory().createFilteredReader(reader, filter);
    }

    public static <T extends Element> Document<T> getDocument(XMLEventReader feedReader) {
        // The event reader is adapted back to a stream reader because FOMBuilder parses from an
        // XMLStreamReader; parser options come from a new Abdera instance's defaults.
        XMLStreamReader streamReader = new XMLStreamEventReader(feedReader);
        FOMFactory fomFactory = new FOMFactory();
        FOMBuilder builder = new FOMBuilder(fomFactory, streamReader, new Abdera().getParser().getDefaultParserOptions());
        return builder.getFomDocument();
    }

    /**
     * A Document is reduced to its root element. The local name is compared, so a prefixed
     * element such as atom:feed also matches "feed".
     */
    public static boolean isATOM10Feed(Node feed) {
        Node node = feed;
        // A Document node has no namespace URI or local name of its own, so without this step it
        // would never match.
        if (feed instanceof org.w3c.dom.Document)
            node = ((org.w3c.dom.Document) feed).getDocumentElement();
        return "http://www.w3.org/2005/Atom".equals(node.getNamespaceURI()) && "feed".equals(node.getLocalName());
    }

    public static String generateFeedID() {
        String path = null;
        String flowUri = URIUtils.getCurrentPath();
        // When a current flow path is set it is made absolute; otherwise the requested URI is used
        // as the id.
        if (flowUri != null) {
            path = zero.core.utils.URIUtils.getAbsoluteUri(flowUri, false);
        } else {
            path = zero.core.utils.URIUtils.getRequestedUri();
        }
        return path;
    }
}
