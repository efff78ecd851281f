/*
 * Writes three pages and their dbpedia rows before each test. It then runs the two evaluation
 * drivers with ThirdCombinedNameTagger and checks the log they write and the tagger's totals.
 */
package net.cyrenex.research.geo.tagging;

import static net.cyrenex.research.geo.TestRun.read;
import static net.cyrenex.research.geo.TestRun.write;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import net.cyrenex.research.geo.TestRun;
import net.cyrenex.research.geo.tagging.taggers.ThirdCombinedNameTagger;

import org.junit.Before;
import org.junit.Test;

public class TaggingPersonsMainTest {

	@Before
	public void prepare() throws Exception {
		TestRun.prepare();
		TestRun.startGeoNames();
		try (Connection connection = TestRun.dbpedia()) {
			// The last value of each pages row equals the id of the ground_truth row for the same
			// entity, and each page file name ends in its pages id.
			TestRun.execute(connection, "INSERT INTO ground_truth VALUES (1, 'Adnan Menderes', 'Turkey', 'Ankara, Turkey'),"
					+ " (2, 'Jane Doe', 'Maine', 'Augusta, Maine'), (3, 'John Smith', 'Canada', 'Edmonton, Alberta');"
					+ "INSERT INTO pages VALUES (62001, 'Adnan Menderes', 'http://example.org/adnan', '', 1),"
					+ " (62002, 'Jane Doe', 'http://example.org/jane', '', 2), (95001, 'John Smith', 'http://example.org/john', '', 3)");
		}
		write("data/helioid/1_62001.html", "<html><head><title>Adnan Menderes</title></head><body><p>Adnan Menderes was a politician "
				+ "who worked in Ankara for many years. He was one of the leaders of Turkey.</p></body></html>");
		write("data/helioid/2_62002.html", "<html><head><title>Jane Doe</title></head><body><p>Jane Doe is a lawyer in Portland. "
				+ "She grew up in Oregon. Her sister lives in Maine.</p></body></html>");
		write("data/helioid/3_95001.html", "<html><head><title>John Smith</title></head><body><p>John Smith is a teacher in Edmonton.</p></body></html>");
	}

	@Test
	public void testWithTaggerLogsTheCountsAndTheMeasuresOfEachKeyword() throws Exception {
		ITagger tagger = new ThirdCombinedNameTagger("Third Combined name tagger", true);
		// With this bound the log covers pages 62001 and 62002 but not 95001.
		new TaggingPersonsMain().testWithTagger(new ITagger[] { tagger }, "log.txt", 68000);
		// Each keyword line holds three counts, and the Overall line sums them: 1 1 0 plus 1 0 1
		// gives 2 1 1, matching two tests with one correct and one incorrect.
		assertEquals("1. Adnan Menderes: \n1 1 0\nPrecision: 1.0, Recall: 1.0, F-Measure: 1.0\n"
				+ "2. Jane Doe: \n1 0 1\nPrecision: 0.5, Recall: 0.5, F-Measure: 0.5\n"
				+ "Overall: 2 1 1(found but missed: 0)\ntotal number of pages without ground truth: 0\nIn-entity resolved toponyms: 0\n", read("log.txt"));
		// Precision and recall are both 1 / 2 = 0.5, so the F-measure is 0.5 too.
		assertEquals("Total test: 2, Correct Answers: 1, Incorrect Answers: 1\nPrecision: 0.500000, Recall: 0.500000, F-Measure: 0.500000",
				tagger.getTestingResults());
	}

	@Test
	public void theTestingVariantEvaluatesTheLaterPages() throws Exception {
		ITagger tagger = new ThirdCombinedNameTagger("Third Combined name tagger", true);
		// With this driver and bound, only page 95001 is evaluated.
		new TaggingPersonsMainTesting().testWithTagger(new ITagger[] { tagger }, "log.txt", 158000);
		assertEquals("1. John Smith: \n1 1 0\nPrecision: 1.0, Recall: 1.0, F-Measure: 1.0\n"
				+ "Overall: 1 1 0(found but missed: 0)\ntotal number of pages without ground truth: 0\nIn-entity resolved toponyms: 0\n", read("log.txt"));
	}
}
