/*
 * Runs query parameter maps against news.xml, with x bound to urn:extra, and compares the
 * serialized result. Config is loaded once, and a request zone is active during each test.
 */
package zero.assemble.flow.xslt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import zero.assemble.flow.feed.utils.FeedFactory;
import zero.core.config.ConfigLoader;
import zero.core.context.GlobalContext;

public class QueryTemplateTest {

	@BeforeClass
	public static void config() {
		ConfigLoader.initialize("target", GlobalContext.getContext());
	}

	@Before
	public void request() {
		GlobalContext.getContext().getZoneRegistry().getZoneHandler("request").activate();
	}

	@After
	public void done() {
		GlobalContext.getContext().getZoneRegistry().getZoneHandler("request").deactivate();
	}

	static String query(Map<String, Object> params) throws Exception {
		// The regex removes every xmlns and xmlns:prefix attribute along with its leading space,
		// so expected strings can omit namespace declarations.
		return FeedFactory.instance.fetchFeed(QueryTemplateTest.class.getResourceAsStream("/zero/assemble/flow/news.xml"))
				.declareNamespaces(Collections.singletonMap("x", "urn:extra")).query(params).toString().replaceAll(" xmlns(:\\w+)?=\"[^\"]*\"", "");
	}

	@Test
	public void filterOrderTopAndSelectWithExtensionFunctions() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// The filter keeps Ann's entries 1 and 3, ascending updated puts 3 first, and top keeps
		// it. ../atom:entry reaches all three input entries, so the average is (10 + 3 + 7) / 3 =
		// 6.666666666666667 and the ratio is 10 div 10 = 1.
		params.put("filter", "atom:author/atom:name = 'Ann'");
		params.put("orderBy", "atom:updated datetime ascending");
		params.put("top", 1);
		params.put("select", Arrays.asList("atom:id", "x:score as x:points", "avg(../atom:entry/x:score) as average",
				"10 div max(../atom:entry/x:score) as ratio"));
		String feed = query(params);
		assertTrue(feed, feed.endsWith("<entry><id>urn:e:3</id><x:points>10</x:points><average>6.666666666666667</average><ratio>1</ratio></entry></feed>"));
		// The feed header is kept, and its id begins with urn:mashups:.
		assertTrue(feed, feed.contains("<title>News</title><subtitle>What happened</subtitle><id>urn:mashups:"));
	}

	@Test
	public void groupByWithTheGroupInOrderAndSelectTemplate() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// $collection holds a group's entries, so sorting by group size descending puts Ann (2
		// entries, best 10) before Bob (1 entry, 3). Each {} in the select template is evaluated
		// per group.
		params.put("groupBy", "atom:author/atom:name");
		params.put("orderBy", "count($collection) number descending");
		params.put("select", "{atom:author/atom:name}: {count($collection)}, best {max($collection/x:score)}");
		String feed = query(params);
		assertTrue(feed, feed.endsWith("<entry>Ann: 2, best 10</entry><entry>Bob: 1, best 3</entry></feed>"));
	}

	@Test
	public void uniqueByAndSelectMap() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uniqueBy", "atom:link/@href");
		// In a select map, a key becomes an element and an "@" key becomes an attribute valued by
		// its XPath. uniqueBy on the link href keeps entries 1 and 2.
		params.put("select", Collections.singletonMap("x:item", Collections.singletonMap("@ref", "concat(\"#\", atom:id)")));
		String feed = query(params);
		assertTrue(feed, feed.endsWith("<entry><x:item ref=\"#urn:e:1\"/></entry><entry><x:item ref=\"#urn:e:2\"/></entry></feed>"));
	}

	@Test
	public void noSelectCopiesWholeEntries() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// Without select, each matching entry is copied whole, summary included.
		params.put("filter", "atom:id = 'urn:e:2'");
		String feed = query(params);
		assertTrue(feed, feed.contains("<id>urn:e:2</id>") && feed.contains("<summary>Java is here</summary>") && !feed.contains("urn:e:1"));
	}
}
