/*
 * Runs every GeoNames-backed tagger on two small pages where the place is plain, and checks the
 * canonical name each one returns. The school page names Albuquerque and New Mexico beside the
 * entity and Seattle in a later paragraph, so a tagger that took the wrong candidate would show
 * it. The person page names Portland and Oregon together, which also tells the Oregon Portland
 * from the Maine one.
 */
package net.cyrenex.research.geo.tagging.taggers;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import net.cyrenex.research.geo.TestRun;
import net.cyrenex.research.geo.tagging.DOMTreeAnalyzer;
import net.cyrenex.research.geo.tagging.ITagger;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each tagger that resolves its toponym through GeoNames (the stand-in), on a page where the place is clear. */
public class GeoNamesTaggersTest {

	private static final String SCHOOL = "Sandia High School";
	private static final String SCHOOL_PAGE = "<html><head><title>Sandia High School</title></head><body>"
			+ "<p>Sandia High School is a public high school in Albuquerque. It is one of the largest schools in New Mexico.</p>"
			+ "<p>Last year its band played a concert in Seattle.</p></body></html>";
	/**
	 * Expected answers are canonical names as getCanonicalName builds them: place, state, country.
	 */
	private static final String ALBUQUERQUE = "Albuquerque, New Mexico, United States";

	private static final String PERSON = "Jane Doe";
	private static final String PERSON_PAGE = "<html><head><title>Jane Doe</title></head><body>"
			+ "<p>Jane Doe is a lawyer in Portland. She grew up in Oregon and studied law there.</p></body></html>";
	private static final String PORTLAND = "Portland, Oregon, United States";

	@BeforeClass
	public static void prepare() throws Exception {
		TestRun.prepare();
		TestRun.dbpedia().close();
		TestRun.startGeoNames();
	}

	@Test
	public void nearestTagger() {
		assertEquals(ALBUQUERQUE, new NearestTagger("").geotag(SCHOOL, SCHOOL_PAGE));
	}

	@Test
	public void cosineNearestTagger() {
		assertEquals(ALBUQUERQUE, new CosineNearestTagger("").geotag(SCHOOL, SCHOOL_PAGE));
	}

	@Test
	public void indirectNearestTagger() {
		assertEquals(ALBUQUERQUE, new IndirectNearestTagger("").geotag(SCHOOL, SCHOOL_PAGE));
	}

	@Test
	public void nearAndFrequentTagger() {
		assertEquals(ALBUQUERQUE, new NearAndFrequentTagger("").geotag(SCHOOL, SCHOOL_PAGE));
	}

	@Test
	public void semiNearestTagger() {
		assertEquals(ALBUQUERQUE, new SemiNearestTagger("").geotag(SCHOOL, SCHOOL_PAGE));
	}

	@Test
	public void domTreeTaggerWithItsAnalyzer() {
		// The analyzer must hold the tree of the same page and entity, so buildTree runs before
		// setAnalyzer and geotag.
		DOMTreeAnalyzer analyzer = new DOMTreeAnalyzer(SCHOOL_PAGE, SCHOOL);
		analyzer.buildTree();
		DOMTreeTagger tagger = new DOMTreeTagger("");
		tagger.setAnalyzer(analyzer);
		assertEquals(ALBUQUERQUE, tagger.geotag(SCHOOL, SCHOOL_PAGE));
	}

	@Test
	public void otherNameTagger() {
		assertEquals(PORTLAND, new OtherNameTagger("").geotag(PERSON, PERSON_PAGE));
	}

	@Test
	public void combinedNameTagger() {
		assertEquals(PORTLAND, new CombinedNameTagger("", true).geotag(PERSON, PERSON_PAGE));
	}

	@Test
	public void secondCombinedNameTagger() {
		assertEquals(PORTLAND, new SecondCombinedNameTagger("", true).geotag(PERSON, PERSON_PAGE));
	}

	@Test
	public void nameTaggersTakeNoPlaceFromTheLastWordsOfALongerName() throws Exception {
		// DBpedia knows a John Smith of Edmonton; Peter John Smith is someone else
		try (Connection connection = TestRun.dbpedia()) {
			TestRun.execute(connection, "INSERT INTO ground_truth VALUES (1, 'John_Smith', 'Canada', 'Edmonton, Alberta')");
		}
		// The filler sentence keeps Seattle and Edmonton in separate paragraphs after the entity's
		// own, with Seattle the nearer. An answer of Edmonton would mean the stored place of the
		// shorter name was used for the longer one.
		String filler = "For many years the weather was fine and the weather was fine.";
		String html = "<html><head><title>Jane Roe</title></head><body><p>Jane Roe is a lawyer. Her partner is Peter John Smith.</p>"
				+ "<p>" + filler + " The firm has its office in Seattle.</p><p>" + filler + " Some clients come from Edmonton.</p></body></html>";
		assertEquals("Seattle, Washington, United States", new CombinedNameTagger("", true).geotag("Jane Roe", html));
		assertEquals("Seattle, Washington, United States", new SecondCombinedNameTagger("", true).geotag("Jane Roe", html));
	}

	@Test
	public void thirdCombinedNameTagger() {
		ITagger tagger = new ThirdCombinedNameTagger("", true);
		assertEquals(PORTLAND, tagger.geotag(PERSON, PERSON_PAGE));
	}
}
