/*
 * Checks BaseTagger's static scoring and matching rules directly. It then checks the extension
 * step that turns a found name into a canonical place, through a SemiNearestTagger with GeoNames
 * started by TestRun.
 */
package net.cyrenex.research.geo.tagging.taggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.cyrenex.research.geo.TestRun;

import org.geonames.Style;
import org.geonames.Toponym;
import org.junit.BeforeClass;
import org.junit.Test;

import edu.stanford.nlp.util.Pair;

public class BaseTaggerRulesTest {

	@BeforeClass
	public static void prepare() throws Exception {
		TestRun.prepare();
		TestRun.startGeoNames();
	}

	@Test
	public void relevancyFavoursTheQueryAsAnEarlyPartOfTheName() {
		// Relevancy depends on which comma-separated part the query matches, ignoring case: the
		// first part gives 1.0 and the second 0.5, one over the part's position. An abbreviation
		// such as U.S matches the third part, giving 1/3. A prefix is scaled by its share of the
		// part: Cal is 3 of California's 10 letters in the second part, so 0.5 × 3/10 = 0.15. No
		// matching part gives 0.
		assertEquals(1.0, BaseTagger.calcRelevancy("Lima", "Lima, Ohio, United States"), 1e-12);
		assertEquals(0.5, BaseTagger.calcRelevancy("ohio", "Lima, Ohio, United States"), 1e-12);
		assertEquals(1.0 / 3, BaseTagger.calcRelevancy("U.S", "Lima, Ohio, United States"), 1e-12);
		assertEquals(0.5 * 3 / 10, BaseTagger.calcRelevancy("Cal", "Fresno, California, United States"), 1e-12);
		assertEquals(0.0, BaseTagger.calcRelevancy("Peru", "Lima, Ohio, United States"), 1e-12);
	}

	@Test
	public void aToponymMatchesItsStandardFormPartByPart() {
		// An abbreviation matches when its letters are the initials of the name's words, as N and
		// M are for New Mexico.
		assertTrue(BaseTagger.isAbbr("N.M.", "New Mexico"));
		assertFalse(BaseTagger.isAbbr("NY", "New Mexico"));
		// Parts are compared in order, and the first list may be shorter than the second. Peru
		// against Ohio fails on the second part.
		assertTrue(BaseTagger.toponymsMatch(Arrays.asList("Abbeville", "S.C."), Arrays.asList("Abbeville", "South Carolina", "United States")));
		assertFalse(BaseTagger.toponymsMatch(Arrays.asList("Lima", "Peru"), Arrays.asList("Lima", "Ohio", "United States")));
	}

	@Test
	public void theNearestOccurrencesOfTwoNamesGiveTheirDistance() {
		// Each pair is a start and an end position. The nearest spans are (20, 22) and (24, 25),
		// which are 24 − 22 = 2 apart; the other gaps are 10 − 2 = 8 and 20 − 11 = 9. An empty
		// list gives Integer.MAX_VALUE.
		assertEquals(2, BaseTagger.distanceInvertedLists(Arrays.asList(new Pair<Integer, Integer>(0, 2), new Pair<Integer, Integer>(20, 22)),
				Arrays.asList(new Pair<Integer, Integer>(10, 11), new Pair<Integer, Integer>(24, 25))));
		assertEquals(Integer.MAX_VALUE, BaseTagger.distanceInvertedLists(Arrays.asList(new Pair<Integer, Integer>(0, 2)),
				Arrays.<Pair<Integer, Integer>> asList()));
	}

	@Test
	public void theCanonicalNameLeavesOutTheStateOfAStateAndTheCountryOfACountry() {
		Toponym toponym = new Toponym();
		toponym.setStyle(Style.FULL);
		toponym.setName("Ohio");
		toponym.setFeatureCode("ADM1");
		toponym.setAdminName1("Ohio");
		toponym.setCountryName("United States");
		// For a first-level division (ADM1) the admin name would repeat the name, so it is left
		// out. A populated place (PPL) keeps all three parts, and an independent country (PCLI) is
		// its name alone.
		assertEquals("Ohio, United States", BaseTagger.getCanonicalName(toponym));
		toponym.setFeatureCode("PPL");
		assertEquals("Ohio, Ohio, United States", BaseTagger.getCanonicalName(toponym));
		toponym.setFeatureCode("PCLI");
		assertEquals("Ohio", BaseTagger.getCanonicalName(toponym));
	}

	@Test
	public void extendReadsStateAbbreviationsPicksTheCandidateTheTextSupportsAndDropsTooLargeAreas() {
		BaseTagger tagger = new SemiNearestTagger("");
		Map<String, Integer> vec = new HashMap<String, Integer>();
		vec.put("maine", 2);
		// The trailing comma is dropped, and the word count for maine picks the Maine Portland
		// over the more populous Oregon one.
		assertEquals("Portland, Maine, United States", tagger.extendWithFilters("Portland,", vec).first());
		assertEquals("Washington, United States", tagger.extendWithFilters("Wash.", vec).first());
		// Reading Wash. as Washington counts as one resolved abbreviation.
		assertEquals(1, tagger.getResolvedAcronyms());
		assertNull(tagger.extendWithFilters("Atlantis", vec));
		assertEquals(new Pair<String, Integer>("United States", 0), tagger.extend("United States", vec));
		// extend alone returns the country with 0, but the filters reject an area as large as a
		// country, just as they reject an unknown name.
		assertNull(tagger.extendWithFilters("United States", vec));
	}
}
