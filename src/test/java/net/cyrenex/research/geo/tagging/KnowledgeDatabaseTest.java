/*
 * Fills the dbpedia ground_truth table once for the class. It checks queryDBPedia's lookups and
 * how ThirdCombinedNameTagger uses an organisation's stored location.
 */
package net.cyrenex.research.geo.tagging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashSet;

import net.cyrenex.research.geo.TestRun;
import net.cyrenex.research.geo.tagging.taggers.ThirdCombinedNameTagger;

import org.junit.BeforeClass;
import org.junit.Test;

public class KnowledgeDatabaseTest {

	@BeforeClass
	public static void prepare() throws Exception {
		TestRun.prepare();
		TestRun.startGeoNames();
		try (Connection connection = TestRun.dbpedia()) {
			// The two Microsoft rows differ only in underscore versus space, and both match once
			// the query lowercases the entity and replaces underscores. The Jane_Doe row has a
			// NULL full_location.
			TestRun.execute(connection, "INSERT INTO ground_truth VALUES (1, 'Microsoft_Corporation', 'Washington', 'Redmond, Washington'),"
					+ " (2, 'Microsoft Corporation', NULL, 'Seattle'), (3, 'Jane_Doe', 'Maine', NULL)");
		}
	}

	/**
	 * Pads the text with five words per repetition to push the places far from the person.
	 */
	private static String filler(int words) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < words; i++)
			sb.append("and the weather was fine ");
		return sb.toString();
	}

	@Test
	public void aPersonTakesThePlaceOfTheOrganisationNamedBesideHer() {
		// both places lie far from the person; Toronto is the nearer one, but her company lies in Redmond
		String html = "<html><body><p>Many people visit Toronto " + filler(6) + ".</p>"
				+ "<p>Jane Roe has been a software engineer at Microsoft Corporation since 2005.</p>"
				+ "<p>" + filler(8) + ". The company has its offices in Redmond.</p></body></html>";
		assertEquals("Redmond, Washington, United States", new ThirdCombinedNameTagger("", true).geotag("Jane Roe", html));
	}

	@Test
	public void queryDBPediaAnswersTheFullLocationsOfTheEntityOrNull() {
		// Both rows match, so both full locations come back.
		assertEquals(new HashSet<String>(Arrays.asList("Redmond, Washington", "Seattle")), KnowledgeDatabase.queryDBPedia("microsoft corporation"));
		// The only row has a NULL full_location, which the query filters out, and the empty result
		// becomes null.
		assertNull(KnowledgeDatabase.queryDBPedia("jane doe"));
		assertNull(KnowledgeDatabase.queryDBPedia("nobody"));
	}
}
