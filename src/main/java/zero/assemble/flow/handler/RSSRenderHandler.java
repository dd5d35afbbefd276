/*
 * Renders a feed held as a DOM node in the request context as RSS 2.0. It reads the flow output
 * slot and falls back to the RSS output slot when that is empty. The node's owner document is
 * parsed with ROME, converted and written to the response as UTF-8.
 */
package zero.assemble.flow.handler;

import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.SyndFeedOutput;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.w3c.dom.Node;

import zero.assemble.flow.feed.utils.FeedUtils;
import zero.core.context.GlobalContext;

/**
 * zero.assemble.flow.handler.RSSRenderHandler renders the flow output feed
 * as RSS 2.0.
 * 
 */
public class RSSRenderHandler {

	private static final String RESPONSE_CONTENTTYPE = "/request/headers/out/Content-Type";
	
	private static final String RSS_OUTPUT_URI = "/request/rss/output";
	
	public static final String FLOW_OUTPUT_URI = "/request/flow/output";
	
	public void onRender() throws IllegalArgumentException, FeedException {
		SyndFeedInput input = new SyndFeedInput();
		
		Object obj = GlobalContext.zget(FLOW_OUTPUT_URI);
		
		if (obj == null) {
			obj = GlobalContext.zget(RSS_OUTPUT_URI);
		}
		
		if (obj instanceof Node) {

			try {
				// The whole owner document is parsed, not just the node, and the feed link is
				// replaced with a generated ID.
				SyndFeed feed = input.build(((Node)obj).getOwnerDocument());
	            feed.setLink(FeedUtils.generateFeedID());
	            
	            SyndFeedOutput rssOutput = new SyndFeedOutput();
	            
    			feed.setFeedType("rss_2.0"); 
				// The content type is set before any output is written to the response stream.
				GlobalContext.zput(RESPONSE_CONTENTTYPE , "application/rss+xml; charset=UTF-8");
				
				OutputStream outputStream = (OutputStream) GlobalContext.zget("/request/outputStream");
				
				Writer writer = new OutputStreamWriter(outputStream, "utf-8");
				
				rssOutput.output(feed, writer);

            } catch (IOException e) {

				throw new RuntimeException(e);
            } catch (FeedException e) {
				
            	throw new RuntimeException(e);
            }
		} else {
			// Anything other than a DOM Node, including null in both slots, is rejected here.
			throw new RuntimeException("Unsupported input for RSS view: it must be the DOM node of RSS/ATOM feed return from GET or feed operators");
		}

	}
	
	
	
}
