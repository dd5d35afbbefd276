/*
 * Fetches a feed over HTTP GET and exposes the body either as a streaming StAX event reader or,
 * after reading it fully, as a DOM node. The Content-Type header is used only to log whether the
 * body is XML and to pick the charset, which falls back to UTF-8; a non-XML type is logged as a
 * warning but is still parsed. Both public paths go through getXMLEventReader. fetch closes the
 * reader it opens, while getFeedReader hands the open reader, and the stream under it, to the
 * caller.
 */
package zero.assemble.flow.feed.utils;

import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLEventReader;

import org.w3c.dom.Node;

import zero.assemble.flow.util.DOMUtils;
import zero.assemble.flow.util.HTTPUtils;
import zero.assemble.flow.util.MIME;
import zero.core.connection.Connection;

public class FeedFetcher {

    public final static FeedFetcher instance = new FeedFetcher();
    private final static String CLASS_NAME = FeedFetcher.class.getCanonicalName();
    /**
     * Log messages are keys into the package's messages resource bundle, and the object arrays
     * fill that bundle text's parameters.
     */
    private final static Logger logger = Logger.getLogger(CLASS_NAME, FeedFetcher.class.getPackage().getName() + ".messages");

    protected FeedFetcher() {

    }

    public XMLEventReader getFeedReader(String url) throws Exception {
        return getXMLEventReader(url);
    }

    public XMLEventReader getFeedReader(URI uri) throws Exception {
        return getFeedReader(uri.toString());
    }

    private XMLEventReader getXMLEventReader(String absoluteUrl) throws Exception {
        String encoding = "UTF-8";
        Connection.Operation feedOperation = Connection.Operation.GET;
        Connection.Response httpResponse = HTTPUtils.invoke(feedOperation, absoluteUrl, null, null);
        List<Object> contentType = httpResponse.getResponseHeader("Content-Type");
        // An absent or empty Content-Type header leaves the UTF-8 default in place.
        if ((contentType != null) && (contentType.size() > 0)) {
            String ct = contentType.get(0).toString();
            MIME mime = new MIME(ct);
            if (mime.isXML()) {
                logger.log(Level.INFO, "FETCHING_FEED", new Object[]{absoluteUrl, ct});
            } else {
                logger.log(Level.WARNING, "UNSUPPORTED_FEED_CONTENT_TYPE", new Object[]{ct, absoluteUrl});
            }
            // When the parsed MIME value carries a charset, that charset replaces the UTF-8
            // default.
            if (mime.getCharset() != null) {
                encoding = mime.getCharset();
            }
        }
        InputStream inputStream = null;
        try {
            inputStream = httpResponse.getResponseBodyInputStream();
            return new ATOM10EventReader(inputStream, encoding);
        } catch (Exception ex) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable e) {
                    logger.log(Level.WARNING, "internal error", e);
                }
            }

            throw ex;
        }
    }

    public Node fetch(URI uri) throws Exception {
        return fetch(uri.toString());
    }

    public Node fetch(String url) throws Exception {
        XMLEventReader reader = null;
        try {
            reader = getXMLEventReader(url);
            // The whole feed is read into a DOM before the finally block closes the reader.
            return DOMUtils.instance.getNode(reader);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
}
