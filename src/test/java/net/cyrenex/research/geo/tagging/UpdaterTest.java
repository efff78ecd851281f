/*
 * Runs Updater.main against rows put into the ground_truth and pages tables, then reads back which
 * ground_truth row each page was linked to; COALESCE shows a missing link as 0.
 */
package net.cyrenex.research.geo.tagging;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.cyrenex.research.geo.TestRun;

import org.junit.Test;

public class UpdaterTest {

	@Test
	public void mainLinksEachPageToTheGroundTruthItsKeywordNames() throws Exception {
		try (Connection connection = TestRun.dbpedia()) {
			// Page 11 matches an entity written with underscores and a parenthesised qualifier,
			// and page 12 matches nothing. Page 13 repeats the keyword of page 10, showing that
			// one entity can be linked from several pages.
			TestRun.execute(connection, "INSERT INTO ground_truth (id, entity) VALUES (1, 'Adnan_Menderes'), (2, 'John_Smith_(politician)');"
					+ "INSERT INTO pages (id, keyword) VALUES (10, 'Adnan Menderes'), (11, 'John Smith politician'), (12, 'Jane Doe'), (13, 'Adnan Menderes')");
			Updater.main(new String[0]);
			List<String> links = new ArrayList<String>();
			try (ResultSet rs = connection.createStatement().executeQuery("SELECT id || ':' || COALESCE(ground_truth_id, 0) FROM pages ORDER BY id")) {
				while (rs.next())
					links.add(rs.getString(1));
			}
			assertEquals(Arrays.asList("10:1", "11:2", "12:0", "13:1"), links);
		}
	}
}
