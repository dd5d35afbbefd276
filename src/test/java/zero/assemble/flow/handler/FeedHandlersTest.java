/*
 * Starts a real app once for the class on a free port, with one handler class that serves the test
 * feeds, and stops it after all tests. It then drives the /feed/operators endpoint with JSON
 * posts, a Groovy template view and the rss view. The posted feed urls point at this same server,
 * so the endpoint fetches them over HTTP from the app under test.
 */
package zero.assemble.flow.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.assemble.flow.feed.utils.FeedFactory;
import zero.core.Main;
import zero.core.context.GlobalContext;
import zero.json.Json;

/** The Ajax feed API and the RSS view, through the start, on feeds the same app serves. */
public class FeedHandlersTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set once in start() and shared by every test; base is the server's root URL built from the
	 * chosen port.
	 */
	static Main main;
	static String base;

	/** Serves the test feeds: /feeds/news and /feeds/more; /rss/news as the rss view; /titles as titles.gt. */
	public static class Feeds {
		/**
		 * Routes on the request path. /titles only selects the titles.gt view. Any other path
		 * loads the resource named by its last segment, so /feeds/news and /rss/news both read
		 * news.xml.
		 */
		public void onGET() throws Exception {
			String path = GlobalContext.zget("/request/path");
			if (path.equals("/titles")) {
				GlobalContext.zput("/request/view", "titles.gt");
				return;
			}
			InputStream feed = Feeds.class.getResourceAsStream("/zero/assemble/flow/" + path.substring(path.lastIndexOf('/') + 1) + ".xml");
			// Under /rss/ the top two entries go into the flow output as a DOM node and the rss
			// view renders them. Otherwise the raw XML is copied to the response with an Atom
			// content type.
			if (path.startsWith("/rss/")) {
				GlobalContext.zput("/request/flow/output", FeedFactory.instance.fetchFeed(feed).top(2).toNode());
				GlobalContext.zput("/request/view", "rss");
			} else {
				GlobalContext.zput("/request/headers/out/Content-Type", "application/atom+xml");
				feed.transferTo((OutputStream) GlobalContext.zget("/request/outputStream"));
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		File home = tmp.newFolder("app");
		new File(home, "config").mkdirs();
		// Port 0 lets the server pick a free port, which getPort reports later. The handler path
		// regex covers /feeds/..., /rss/... and /titles.
		Files.write(new File(home, "config/zero.config").toPath(), ("{\"/config/http/port\": 0, \"/config/handlers\": ["
				+ "{\"events\": [\"GET\"], \"path\": \"/((feeds|rss)/.*|titles)\", \"handler\": \"" + Feeds.class.getName() + "\"}]}").getBytes(StandardCharsets.UTF_8));
		new File(home, "app/views").mkdirs();
		// The template fetches the feed named by the url parameter, keeps two entries and joins
		// their titles with ", ", which requires feedFactory to be bound in templates.
		Files.write(new File(home, "app/views/titles.gt").toPath(),
				"${feedFactory.fetchFeed(request.params.url).top(2).toXMLSlurper().entry.title.join(', ')}".getBytes(StandardCharsets.UTF_8));
		main = Main.start(home);
		base = "http://localhost:" + main.getPort();
	}

	@AfterClass
	public static void stop() {
		main.stop();
	}

	/**
	 * Writes the body and returns without reading the response, so each caller decides whether to
	 * check the status or the text.
	 */
	static HttpURLConnection post(String contentType, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/feed/operators").openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", contentType);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	static String text(HttpURLConnection c) throws Exception {
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void operatorsOnTwoFeedsAnsweredAsXml() throws Exception {
		// The operators run in list order over the entries of both feeds. The answer is one
		// aggregated feed in which ids urn:e:1 and urn:e:5 appear and only two entries remain
		// after top.
		HttpURLConnection c = post("application/json", "{\"urls\": [\"" + base + "/feeds/news\", \"/feeds/more\"], \"operators\": ["
				+ "{\"operator\": \"filter\", \"keywords\": [\"groovy\", \"java\"]},"
				+ "{\"operator\": \"exclude\", \"xpath\": \"atom:author/atom:name = 'Bob'\"},"
				+ "{\"operator\": \"uniqueBy\", \"by\": \"link\"},"
				+ "{\"operator\": \"orderBy\", \"by\": \"updated\", \"ascend\": false},"
				+ "{\"operator\": \"top\", \"count\": 2}]}");
		assertEquals(200, c.getResponseCode());
		assertEquals("text/xml; charset=utf-8", c.getHeaderField("Content-Type"));
		String feed = text(c);
		assertTrue(feed, feed.matches("(?s).*<title>Aggregated feed</title>.*<id>urn:e:1</id>.*<id>urn:e:5</id>.*"));
		// Splitting on "<entry>" gives one more piece than there are matches when text follows the
		// last one, so length minus one counts the entries.
		assertEquals(feed, 2, feed.split("<entry>").length - 1);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void queryAnsweredAsJson() throws Exception {
		// format json switches the answer to JSON, and namespaces binds x for the query. The
		// string sort elsewhere puts entry 3 at "10", entry 2 at "3" and entry 1 at "7". So score
		// > 5 keeps 3 and 1, and numeric descending order gives 3 then 1.
		HttpURLConnection c = post("application/json; charset=UTF-8", "{\"urls\": [\"" + base + "/feeds/news\"], \"format\": \"json\","
				+ "\"namespaces\": {\"x\": \"urn:extra\"}, \"operators\": [{\"operator\": \"query\", \"params\":"
				+ "{\"filter\": \"x:score > 5\", \"orderBy\": \"x:score number descending\", \"select\": [\"*\"]}}]}");
		assertEquals(200, c.getResponseCode());
		Map<String, Object> feed = (Map<String, Object>) Json.decode(text(c));
		List<Map<String, Object>> entries = (List<Map<String, Object>>) feed.get("entries");
		assertEquals(2, entries.size());
		assertEquals("urn:e:3", entries.get(0).get("id"));
		assertEquals("urn:e:1", entries.get(1).get("id"));
	}

	@Test
	public void noUrlsOrNotJsonFails() throws Exception {
		// Both a body with no urls and a body sent as text/plain end in status 500.
		assertEquals(500, post("application/json", "{\"operators\": []}").getResponseCode());
		assertEquals(500, post("text/plain", "{\"urls\": [\"" + base + "/feeds/news\"]}").getResponseCode());
	}

	@Test
	public void templatesSeeTheFeedFactory() throws Exception {
		// The url parameter is passed unencoded, and the template's text output is the whole
		// response body.
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/titles?url=" + base + "/feeds/news").openConnection();
		assertEquals("Groovy release, Java news", text(c));
	}

	@Test
	public void rssViewOfADomFeed() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/rss/news").openConnection();
		assertEquals(200, c.getResponseCode());
		// The rss view sets its own content type. The regex requires an XML declaration, an rss
		// element with version 2.0, the feed subtitle as description, and the first two titles in
		// order.
		assertEquals("application/rss+xml; charset=UTF-8", c.getHeaderField("Content-Type"));
		String rss = text(c);
		assertTrue(rss, rss.matches("(?s)<\\?xml.*<rss[^>]*version=\"2.0\">.*<description>What happened</description>.*<title>Groovy release</title>.*<title>Java news</title>.*</rss>\\s*"));
	}
}
