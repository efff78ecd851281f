/*
 * Checks the three frequency taggers, which count toponyms on a page and answer with the winner in
 * the page's own words. The taggers differ only in which part of the page they count: all of it,
 * the text blocks that name the entity, or a word window around the entity.
 */
package net.cyrenex.research.geo.tagging.taggers;

import static org.junit.Assert.assertEquals;

import net.cyrenex.research.geo.TestRun;

import org.junit.BeforeClass;
import org.junit.Test;

/** The taggers that answer with the toponym they found, without asking GeoNames. */
public class FrequencyTaggersTest {

	@BeforeClass
	public static void prepare() throws Exception {
		TestRun.prepare();
	}

	@Test
	public void overallFrequencyTaggerAnswersTheMostFrequentToponymOfThePage() {
		String html = "<html><body><p>Sandia High School opened a new gym.</p><p>Fans came from Albuquerque and from Denver.</p>"
				+ "<p>The band played in Albuquerque twice.</p><p>A parade went through Albuquerque.</p></body></html>";
		// Albuquerque appears three times and Denver once.
		assertEquals("Albuquerque", new OverallFrequencyTagger("").geotag("Sandia High School", html));
	}

	@Test
	public void textBlockFrequencyTaggerCountsOnlyTheBlocksThatNameTheEntity() {
		String html = "<html><body><p>Sandia High School is a public school located in Santa Fe.</p>"
				+ "<p>Many people live in Albuquerque. The fair is held in Albuquerque. Flights leave from Albuquerque.</p></body></html>";
		// Albuquerque appears three times, but only in a block without the entity, so the single
		// Santa Fe in the entity's block wins.
		assertEquals("Santa Fe", new TextBlockFrequencyTagger("").geotag("Sandia High School", html));
	}

	@Test
	public void windowFrequencyTaggerCountsOnlyTheToponymsNearTheEntity() {
		StringBuilder far = new StringBuilder();
		// Seventy filler words push both Calgary mentions outside the window around the entity,
		// which leaves the one Edmonton.
		for (int i = 0; i < 70; i++)
			far.append("word ");
		String html = "<html><body><p>The University of Alberta is a large university in Edmonton. " + far
				+ "Tourists like Calgary. Hockey fans like Calgary.</p></body></html>";
		assertEquals("Edmonton", new WindowFrequencyTagger("").geotag("University of Alberta", html));
	}

	@Test
	public void taggersSayWhenNoToponymIsFound() {
		String html = "<html><body><p>Sandia High School opened a new gym.</p></body></html>";
		// With no toponym on the page, the tagger returns this message instead of a place.
		assertEquals("No resolved toponym: no toponyms found.", new OverallFrequencyTagger("").geotag("Sandia High School", html));
	}
}
