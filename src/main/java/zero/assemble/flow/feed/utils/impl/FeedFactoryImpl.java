/*
 * Builds every FeedReader by wrapping a source event reader in EntryXMLEventReader and then
 * FeedReaderImpl, so all entry points end in constructFeedReader. Fetching by URL goes through
 * FeedFetcher after the URL is resolved to an absolute path. The aggregation overloads funnel into
 * aggregateFeeds(Collection, String, String), which uses the generated feed id as both link and
 * id; the single-argument form first reads a default title and description from the global
 * context.
 */
package zero.assemble.flow.feed.utils.impl;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLEventReader;

import zero.assemble.flow.feed.utils.ATOM10EventReader;
import zero.assemble.flow.feed.utils.EntryXMLEventReader;
import zero.assemble.flow.feed.utils.FeedFactory;
import zero.assemble.flow.feed.utils.FeedFetcher;
import zero.assemble.flow.feed.utils.FeedReader;
import zero.assemble.flow.feed.utils.FeedUtils;
import zero.assemble.flow.util.URIUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class FeedFactoryImpl implements FeedFactory {
    private static final String CLASS_NAME = FeedFactoryImpl.class.getCanonicalName() ;
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.assemble.flow.feed.utils.messages");
    /**
     * Base key: #title and #description are appended to it to read the aggregate defaults.
     */
    private static final String GC_KEY_DEFAULT_AGGREGATE_VALUE = "/config/feed/operators/aggregate";

    public FeedReader fetchFeed(XMLEventReader reader) throws Exception
    {
        return constructFeedReader(reader);
    }

    public FeedReader fetchFeed(InputStream in, String encoding) throws Exception
    {
        ATOM10EventReader feedEventReader = new ATOM10EventReader(in, encoding) ;
        return constructFeedReader(feedEventReader);
    }

    public FeedReader fetchFeed(InputStream in) throws Exception
    {
        return fetchFeed(in, null);
    }

    @SuppressWarnings(value = { "unchecked" })
    public FeedReader aggregateFeeds(Collection<?> feeds) throws Exception
    {
        // The cast fails with a ClassCastException if a non-String value is configured at either
        // key.
        String defaultTitle = (String) GlobalContext.zget( GC_KEY_DEFAULT_AGGREGATE_VALUE + "#title" ) ;
        String defaultDescription = (String) GlobalContext.zget( GC_KEY_DEFAULT_AGGREGATE_VALUE + "#description" ) ;
        return aggregateFeeds(feeds, defaultTitle, defaultDescription);
    }

    public FeedReader aggregateFeeds(Collection<?> feeds, String title, String description) throws Exception
    {
        String id = FeedUtils.generateFeedID() ;
        XMLEventReader xmlEventReader = FeedUtils.getAggregateReader(feeds, title, description, id, id) ;
        return constructFeedReader(xmlEventReader);
    }

    public FeedReader aggregateFeeds(FeedReader... readers) throws Exception
    {
        // FeedReader instances are XMLEventReaders, so FeedUtils.createXMLEventReader passes each
        // one through unchanged into the aggregate.
        List<FeedReader> feedReaders = Arrays.asList(readers) ;
        return aggregateFeeds(feedReaders);
    }

    public FeedReader aggregateFeeds(String... urls) throws Exception
    {
        List<String> urlList = Arrays.asList(urls);
        // Each URL is resolved and fetched separately, and a URL that fails is dropped from the
        // aggregate instead of failing the whole call.
        return aggregateFeeds(urlList);
    }

    /**
     * Unlike the other overloads, this one declares no checked exception: a failure is logged at
     * WARNING and rethrown as a RuntimeException that keeps the original cause.
     */
    public FeedReader fetchFeed(String url)
    {
        logger.logp(Level.INFO, CLASS_NAME, "fetchFeed", "FETCH_FEED_STREAM", url);
        String absoluteUrl = URIUtils.generateAbsolutePath(url) ;
        try
        {
            XMLEventReader feedEventReader = FeedFetcher.instance.getFeedReader(absoluteUrl) ;
            return constructFeedReader(feedEventReader);
        }
        catch (Exception e )
        {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "fetchFeed", "EXCEPTION_FETCH_FEED", url, e);
            throw new RuntimeException("Failed to fetch feed from url:" + url, e);
        }
    }

    private FeedReader constructFeedReader(XMLEventReader feedEventReader)
    {
        // The reader is wrapped in an EntryXMLEventReader here even if it already is one, unlike
        // in FeedUtils.createFilteredReader.
        return new FeedReaderImpl(new EntryXMLEventReader(feedEventReader));
    }
}
