/*
 * Checks how BaseTagger.search uses the cache tables in test.db and a GeoNames server started by
 * TestRun. Answers fetched from GeoNames are stored, and stored queries are answered without a
 * request. The class setup writes a Springfield entry straight into the cache through
 * GeoNamesConverter.
 */
package net.cyrenex.research.geo.tagging.taggers;

import static net.cyrenex.research.geo.TestRun.output;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;

import net.cyrenex.research.geo.TestRun;
import net.cyrenex.research.geo.tagging.SimpleToponym;
import net.cyrenex.research.geo.tagging.database.GeoNamesConverter;

import org.junit.BeforeClass;
import org.junit.Test;

public class GeoNamesSearchTest {

	@BeforeClass
	public static void prepare() throws Exception {
		TestRun.prepare();
		TestRun.startGeoNames();
		// a query answered earlier, in the cache only: the stand-in does not know the place
		GeoNamesConverter converter = new GeoNamesConverter();
		converter.addEntry("Springfield", Arrays.asList(new SimpleToponym("Springfield, Illinois, United States", 116250L, -89.64371, 39.80172)));
		converter.commitChanges();
		converter.closeConnection();
	}

	@Test
	public void semiNearestTaggerMainSearchesLosAngelesAndStoresTheAnswerInTheCache() throws Exception {
		// main searches Los Angeles, reports the update and prints the chosen location. The join
		// below confirms that the query, rank and location rows were all written.
		String out = output(() -> SemiNearestTagger.main(new String[0]));
		assertTrue(out, out.contains("geonames updated: Los Angeles\nLos Angeles, California, United States\n"));
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:test.db");
				ResultSet rs = connection.createStatement().executeQuery("SELECT location FROM queries, ranks, locations "
						+ "WHERE query = 'Los Angeles' AND query_id = queries.id AND location_id = locations.id")) {
			assertTrue(rs.next());
			assertEquals("Los Angeles, California, United States", rs.getString(1));
		}
		// the second search is answered without GeoNames
		String server = System.getProperty("geonames.server");
		// The property points at port 1 on localhost, so a request to GeoNames would fail and the
		// search below can succeed only from the stored rows. The finally block restores the
		// server for the other tests.
		System.setProperty("geonames.server", "http://localhost:1");
		try {
			assertEquals("Los Angeles, California, United States", new SemiNearestTagger("").search("Los Angeles").get(0).getLocation());
		} finally {
			System.setProperty("geonames.server", server);
		}
	}

	@Test
	public void aQueryInTheCacheIsAnsweredFromIt() throws Exception {
		BaseTagger tagger = new SemiNearestTagger("");
		// A lookup of Springfield can only succeed from the database, since the entry was written
		// straight into the cache.
		assertEquals("Springfield, Illinois, United States", tagger.search("Springfield").get(0).getLocation());
	}

	@Test
	public void searchKeepsTheBestMatchesAndDropsThePlacesThatOnlyLieInTheQuery() throws Exception {
		BaseTagger tagger = new SemiNearestTagger("");
		// Seattle and Redmond lie in Washington: only the state is kept
		assertEquals(1, tagger.search("Washington").size());
		assertEquals("Washington, United States", tagger.search("Washington").get(0).getLocation());
		// both Portlands match the whole query, the more populous first
		assertEquals("Portland, Oregon, United States", tagger.search("Portland").get(0).getLocation());
		assertEquals("Portland, Maine, United States", tagger.search("Portland").get(1).getLocation());
		// A query without any match yields an empty list rather than null.
		assertEquals(0, tagger.search("Atlantis").size());
	}
}
