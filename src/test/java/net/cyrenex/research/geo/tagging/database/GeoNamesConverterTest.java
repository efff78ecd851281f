/*
 * Checks that GeoNamesConverter writes its queries, locations and ranks into the test.db SQLite
 * file. One test stores ranks through addEntry and lets main rescore them. The other serializes
 * toponyms to BaseTagger's cache path, reads them back and converts them. Changes are committed
 * before the database is read, because the rows helper reads through a connection of its own.
 */
package net.cyrenex.research.geo.tagging.database;

import static net.cyrenex.research.geo.TestRun.output;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cyrenex.research.geo.TestRun;
import net.cyrenex.research.geo.tagging.SerialToponym;
import net.cyrenex.research.geo.tagging.SimpleToponym;
import net.cyrenex.research.geo.tagging.taggers.BaseTagger;

import org.geonames.Style;
import org.geonames.Toponym;
import org.junit.Before;
import org.junit.Test;

public class GeoNamesConverterTest {

	@Before
	public void prepare() throws Exception {
		TestRun.prepare();
	}

	/**
	 * Returns the first column of every row of the query as strings, opening and closing its own
	 * connection on each call.
	 */
	private static List<String> rows(String sql) throws Exception {
		List<String> result = new ArrayList<String>();
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:test.db");
				ResultSet rs = connection.createStatement().executeQuery(sql)) {
			while (rs.next())
				result.add(rs.getString(1));
		}
		return result;
	}

	@Test
	public void mainReordersTheRanksOfEachQueryByRelevancy() throws Exception {
		GeoNamesConverter converter = new GeoNamesConverter();
		converter.addEntry("Washington", Arrays.asList(new SimpleToponym("Seattle, Washington, United States", 608660L, -122.33207, 47.60621),
				new SimpleToponym("Washington, United States", 6724540L, -120.50147, 47.50012),
				new SimpleToponym("Washington, Pennsylvania, United States", 13663L, -80.24617, 40.17396)));
		// Committing and closing before main leaves the rows stored and this converter's
		// connection closed while main works on the same file.
		converter.commitChanges();
		converter.closeConnection();
		GeoNamesConverter.main(new String[0]);
		// Scores follow calcRelevancy. The query is the first part of both Washington names,
		// giving 1.0, and the second part of the Seattle name, giving 0.5, which moves Seattle
		// from first rank to last.
		assertEquals(Arrays.asList("Washington, United States|1.0", "Washington, Pennsylvania, United States|1.0", "Seattle, Washington, United States|0.5"),
				rows("SELECT location || '|' || score FROM ranks, locations WHERE location_id = locations.id ORDER BY rank"));
	}

	@Test
	public void convertImportsTheSerializedToponymsAndDisplayCountsTheRows() throws Exception {
		Toponym toronto = new Toponym();
		toronto.setStyle(Style.FULL);
		toronto.setName("Toronto");
		toronto.setFeatureCode("PPLA");
		toronto.setAdminName1("Ontario");
		toronto.setCountryName("Canada");
		toronto.setPopulation(2600000);
		toronto.setLongitude(-79.4163);
		toronto.setLatitude(43.70011);
		Map<String, List<SerialToponym>> geonames = new HashMap<String, List<SerialToponym>>();
		geonames.put("Toronto", Arrays.asList(new SerialToponym(toronto)));
		// The same toponym is stored under two queries, so convert meets one place twice.
		geonames.put("Toronto Ontario", Arrays.asList(new SerialToponym(toronto)));
		BaseTagger.serialize(geonames, BaseTagger.CACHE_PATH);

		@SuppressWarnings("unchecked")
		Map<String, List<SerialToponym>> cached = (Map<String, List<SerialToponym>>) BaseTagger.deserialize(BaseTagger.CACHE_PATH);
		GeoNamesConverter converter = new GeoNamesConverter();
		converter.convert(cached);
		converter.commitChanges();
		// A place of feature code PPLA keeps its first-level admin name in its canonical name, and
		// the shared place is stored as a single locations row.
		assertEquals(Arrays.asList("Toronto, Ontario, Canada|2600000|-79.4163|43.70011"),
				rows("SELECT location || '|' || population || '|' || longtitude || '|' || latitude FROM locations"));
		// The printed counts 2, 1 and 2 fit two queries, one location and one rank for each query.
		assertEquals("2\n1\n2\n", output(converter::display));
		converter.closeConnection();
	}
}
