/*
 * Declares the entry points that turn a URL, a byte stream, a StAX event reader or a mixed set of
 * feed sources into a chainable FeedReader, either for one feed or merged into one aggregate feed.
 */
package zero.assemble.flow.feed.utils;

import java.io.InputStream;
import java.util.Collection;

import javax.xml.stream.XMLEventReader;

import zero.assemble.flow.feed.utils.impl.FeedFactoryImpl;

public interface FeedFactory {
    /**
     * Created once when the interface is initialized, so every caller shares one FeedFactoryImpl;
     * that class keeps no per-instance fields, so sharing it carries no per-call state.
     */
    public static final FeedFactory instance = new FeedFactoryImpl();

    public FeedReader fetchFeed(String url) throws Exception;

    public FeedReader fetchFeed(InputStream in) throws Exception;

    public FeedReader fetchFeed(InputStream in, String encoding) throws Exception;

    public FeedReader fetchFeed(XMLEventReader reader) throws Exception;

    public FeedReader aggregateFeeds(FeedReader... readers) throws Exception;

    public FeedReader aggregateFeeds(String... urls) throws Exception;

    public FeedReader aggregateFeeds(Collection<?> feeds) throws Exception;

    public FeedReader aggregateFeeds(Collection<?> feeds, String title, String description) throws Exception;
}
