/*
 * Exercises the chainable feed operations on the news.xml test resource: keyword filter and
 * exclude, XPath where, top, uniqueness, ordering, date windows, aggregation, and output as a
 * stream, a DOM node or a Groovy slurper result. Each check reads a fresh feed and compares the
 * ids of the entries that remain. Config is loaded once for the class, and a request zone is
 * activated before each test and deactivated after it.
 */
package zero.assemble.flow.feed.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import groovy.util.slurpersupport.GPathResult;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zero.assemble.flow.util.XPathUtils;
import zero.core.config.ConfigLoader;
import zero.core.context.GlobalContext;

public class FeedReaderTest {

	static final String ATOM = "http://www.w3.org/2005/Atom";

	@BeforeClass
	public static void config() {
		ConfigLoader.initialize("target", GlobalContext.getContext());
	}

	@Before
	public void request() {
		// Paired with done(), so each test runs inside its own active request zone.
		GlobalContext.getContext().getZoneRegistry().getZoneHandler("request").activate();
	}

	@After
	public void done() {
		GlobalContext.getContext().getZoneRegistry().getZoneHandler("request").deactivate();
	}

	/**
	 * Opened again on every call because each stream can be read only once.
	 */
	static InputStream news() {
		return FeedReaderTest.class.getResourceAsStream("/zero/assemble/flow/news.xml");
	}

	static FeedReader feed() throws Exception {
		return FeedFactory.instance.fetchFeed(news());
	}

	/** The ids of the entries of a feed, in order. */
	static List<String> ids(Node feed) {
		List<String> ids = new ArrayList<String>();
		NodeList entries = ((Element) feed).getElementsByTagNameNS(ATOM, "entry");
		for (int i = 0; i < entries.getLength(); i++) {
			// getElementsByTagNameNS matches by namespace and local name, whatever prefix the
			// document uses, and only the first Atom id under each entry is read.
			ids.add(((Element) entries.item(i)).getElementsByTagNameNS(ATOM, "id").item(0).getTextContent());
		}
		return ids;
	}

	/**
	 * Builds the expected ids, so ids("1", "3") gives [urn:e:1, urn:e:3].
	 */
	static List<String> ids(String... ids) {
		List<String> list = new ArrayList<String>();
		for (String id : ids) {
			list.add("urn:e:" + id);
		}
		return list;
	}

	@Test
	public void operatorChainIsWritten() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Operators apply left to right, and only entry 1 survives. The result is written to a
		// buffer and parsed again, so the check covers the serialized form, including the feed
		// title.
		feed().filter("groovy", "java").exclude("bob").orderBy("updated", false).top(1).writeTo(out);
		Node written = FeedFactory.instance.fetchFeed(new ByteArrayInputStream(out.toByteArray())).toNode();
		assertEquals(ids("1"), ids(written));
		assertEquals("News", ((Element) written).getElementsByTagNameNS(ATOM, "title").item(0).getTextContent());
		// With groovy entries excluded and top(1) applied, the slurper's entry.title is the single
		// remaining title, "Java news".
		GPathResult slurped = feed().exclude("groovy").top(1).toXMLSlurper();
		assertEquals("Java news", ((GPathResult) ((GPathResult) slurped.getProperty("entry")).getProperty("title")).text());
	}

	@Test
	public void filtersPassOrDropWholeEntries() throws Exception {
		// filter("Groovy") keeps 1 and 3, while exclude("groovy") keeps only 2, so keyword
		// matching here ignores case.
		assertEquals(ids("1", "3"), ids(feed().filter("Groovy").toNode()));
		assertEquals(ids("2"), ids(feed().exclude("groovy").toNode()));
		assertEquals(ids("2", "3"), ids(feed().where(XPathUtils.createXPathExpression("atom:author/atom:name = 'Bob' or atom:title = 'Atom feeds'")).toNode()));
		// top(2) keeps the first two entries in document order, and both uniqueness checks drop
		// entry 3 as a repeat of an earlier entry.
		assertEquals(ids("1", "2"), ids(feed().top(2).toNode()));
		assertEquals(ids("1", "2"), ids(feed().uniqueByLink().toNode()));
		assertEquals(ids("1", "2"), ids(feed().uniqueBy(XPathUtils.createXPathExpression("atom:author/atom:name")).toNode()));
	}

	@Test
	public void orderByElementOrXPathAndValueType() throws Exception {
		// Ascending updated gives 3, 1, 2. The false flag reverses it, and the XPath form read as
		// DATETIME gives the same descending order.
		assertEquals(ids("3", "1", "2"), ids(feed().orderBy("updated").toNode()));
		assertEquals(ids("2", "1", "3"), ids(feed().orderBy("updated", false).toNode()));
		// as strings "10" < "3" < "7"
		assertEquals(ids("3", "2", "1"), ids(feed().orderBy(XPathUtils.createXPathExpression("*[local-name() = 'score']"), ValueType.STRING).toNode()));
		assertEquals(ids("2", "1", "3"), ids(feed().orderBy(XPathUtils.createXPathExpression("atom:updated"), ValueType.DATETIME, false).toNode()));
	}

	@Test
	public void afterAndBeforeADateOrADuration() throws Exception {
		// "-P1D" is an ISO 8601 negative duration, and the same value splits the feed into 3
		// before it and 1, 2 after it.
		assertEquals(ids("1", "2"), ids(feed().after("2029-12-31T00:00:00Z").toNode()));
		assertEquals(ids("3"), ids(feed().before("-P1D").toNode()));
		assertEquals(ids("1", "2"), ids(feed().after("-P1D").toNode()));
	}

	@Test
	public void aggregateHasBothFeedsEntriesUnderTheConfiguredTitle() throws Exception {
		// Entries are concatenated in argument order: 1 from top(1), then 1 and 3 from excluding
		// java, with the repeated 1 kept. The result takes the title "Aggregated feed" in place of
		// "News".
		Node all = FeedFactory.instance.aggregateFeeds(feed().top(1), feed().exclude("java")).toNode();
		assertEquals(ids("1", "1", "3"), ids(all));
		assertEquals("Aggregated feed", ((Element) all).getElementsByTagNameNS(ATOM, "title").item(0).getTextContent());
	}
}
