/*
 * Runs GeoTaggingService against pages served by an embedded HTTP server on localhost, with the
 * GeoNames service and the DBpedia database that TestRun sets up once for the class. After each
 * process call, a null response means the page was tagged, and a non-null one is a message for the
 * user. The tests reuse one service across calls, so each new call must replace the previous
 * response.
 */
package net.cyrenex.research.geo.tagging.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import net.cyrenex.research.geo.TestRun;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class GeoTaggingServiceTest {

	private static String url;

	@BeforeClass
	public static void prepare() throws Exception {
		TestRun.prepare();
		TestRun.dbpedia().close();
		TestRun.startGeoNames();
		// Port 0 lets the system choose a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		serve(server, "/news.html", "<html><head><title>News</title></head><body><p>Jane Doe is a lawyer in Portland. She grew up in Oregon "
				+ "and studied law there for many years.</p><p>The math teacher John Smith teaches in Albuquerque.</p></body></html>");
		serve(server, "/plain.html", "<html><body><p>Jane Doe likes quiet afternoons.</p></body></html>");
		server.start();
		url = "http://localhost:" + server.getAddress().getPort() + "/news.html";
	}

	private static void serve(HttpServer server, String path, String html) {
		// The body is encoded once, so the length sent as the response length equals the number of
		// bytes written.
		byte[] page = html.getBytes(StandardCharsets.UTF_8);
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
	}

	@Test
	public void processGeotagsEveryNameOfThePage() {
		GeoTaggingService service = new GeoTaggingService();
		service.process(url);
		assertNull(service.response());
		assertTrue(service.contents.get(0).startsWith("News"));
		// The page names two people, and each is expected to get the place of the paragraph they
		// appear in.
		assertEquals(2, service.geotags.size());
		for (RenderrableGeoTag tag : service.geotags)
			assertEquals(tag.getName().equals("Jane Doe") ? "Portland, Oregon, United States" : "Albuquerque, New Mexico, United States", tag.getGeotag());
	}

	@Test
	public void processGeotagsOneName() {
		GeoTaggingService service = new GeoTaggingService();
		service.process(url, "Jane Doe");
		assertNull(service.response());
		assertEquals("Portland, Oregon, United States", service.geotags.get(0).getGeotag());
		// The second page names the same person but no place, so the call reports that no geotag
		// was found.
		service.process(url.replace("news", "plain"), "Jane Doe");
		assertEquals("No geotag was found for [Jane Doe]", service.response());
	}

	@Test
	public void aPageThatCannotBeFetchedIsReported() {
		GeoTaggingService service = new GeoTaggingService();
		// No context is registered for this path, so the server answers 404 and the service
		// reports that the page cannot be processed. The next successful call must clear that
		// message.
		service.process(url.replace("news.html", "missing.html"));
		assertEquals("This page cannot be processed.", service.response());
		service.process(url);
		assertNull(service.response());
	}
}
