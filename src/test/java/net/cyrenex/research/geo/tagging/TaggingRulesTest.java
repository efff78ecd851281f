/*
 * Exercises the static helpers of TaggingUtils and the counting done by ToponymResolver and
 * ToponymScorer, all on small hand-made inputs.
 */
package net.cyrenex.research.geo.tagging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;

public class TaggingRulesTest {

	@Test
	public void aTagMatchesTheGroundTruthWhenTheShorterIsAWholeWordOfTheLonger() {
		// Ohio is a whole word of Ohio River, so one matching tag is enough even though Lima
		// matches nothing.
		assertTrue(TaggingUtils.taggingMatches(Arrays.asList("Lima", "Ohio"), new HashSet<String>(Arrays.asList("Ohio River"))));
		assertTrue(TaggingUtils.taggingMatches(Arrays.asList("Allen County, Ohio"), new HashSet<String>(Arrays.asList("Ohio"))));
		// Ohio appears in Ohioan only as a prefix, not as a word, so there is no match.
		assertFalse(TaggingUtils.taggingMatches(Arrays.asList("Ohioan"), new HashSet<String>(Arrays.asList("Ohio"))));
	}

	@Test
	public void namesAndPlacesAreSplitIntoTheirParts() {
		// The brackets are removed but their content stays.
		assertEquals("John Smith politician", TaggingUtils.extractBrackets("John Smith (politician)"));
		assertEquals("Jane Doe", TaggingUtils.extractBrackets("Jane Doe"));
		assertEquals(Arrays.asList("Lima", "Allen County", "Ohio", "United States"),
				TaggingUtils.separateToponym("Lima, Allen County (Ohio);United States"));
		assertEquals(Arrays.asList("Adnan", "Menderes", "Jr"), TaggingUtils.separateNameTokens("Adnan_Menderes, Jr"));
		assertTrue(TaggingUtils.isInEntity("Lima Senior High School", "Lima, Ohio"));
		// The letters lima inside Climax do not form a whole word, so the place is not in the
		// entity.
		assertFalse(TaggingUtils.isInEntity("Climax High School", "Lima"));
	}

	@Test
	public void intervalsAreOrderedByStartThenEndAndApartByTheirGap() {
		// Equal starts fall back to comparing ends: 3 < 4 gives -1.
		assertEquals(-1, TaggingUtils.compareInterval(new SimpleEntry<Integer, Integer>(1, 3), new SimpleEntry<Integer, Integer>(1, 4)));
		assertEquals(1, TaggingUtils.compareInterval(new SimpleEntry<Integer, Integer>(2, 3), new SimpleEntry<Integer, Integer>(1, 9)));
		assertEquals(0, TaggingUtils.compareInterval(new SimpleEntry<Integer, Integer>(2, 3), new SimpleEntry<Integer, Integer>(2, 3)));
		// The gap from end 3 to start 7 is 4; overlapping intervals give 0.
		assertEquals(4, TaggingUtils.intervalDistance(1, 3, 7, 9));
		assertEquals(0, TaggingUtils.intervalDistance(1, 8, 7, 9));
	}

	/**
	 * Builds a tagged token list in which commas are O and every other word is LOCATION.
	 */
	private static List<CoreLabel> toponym(String... words) {
		List<CoreLabel> labels = new ArrayList<CoreLabel>();
		for (String word : words) {
			CoreLabel label = new CoreLabel();
			label.setWord(word);
			label.set(CoreAnnotations.AnswerAnnotation.class, ",".equals(word) ? "O" : "LOCATION");
			labels.add(label);
		}
		return labels;
	}

	@Test
	public void theResolvedToponymIsTheMostCountedFirstNameWithItsLongestForm() {
		ToponymResolver resolver = new ToponymResolver();
		assertNull(resolver.getResolvedToponym());
		resolver.add(toponym("Lima"), 1);
		resolver.add(toponym("Toronto"), 1);
		resolver.add(toponym("Lima", ",", "Ohio"), 1);
		// Lima is the first word of two mentions, so its count is 2, and the kept form is the
		// longer Lima , Ohio with three tokens.
		assertEquals(Integer.valueOf(2), resolver.getResolvedToponym().getValue());
		assertEquals(3, resolver.getResolvedToponym().getKey().size());
	}

	@Test
	public void theScoreOfAToponymSumsItsCountsOverItsDistances() {
		ToponymScorer scorer = new ToponymScorer();
		scorer.setDistance(Integer.MAX_VALUE);
		scorer.addDistance(3, 2);
		scorer.addDistance(Integer.MAX_VALUE, 1);
		// A count of 2 at distance 3 gives 2 / 4, and a count of 1 at MAX_VALUE gives 1 /
		// MAX_VALUE.
		assertEquals(2 / 4.0 + 1.0 / Integer.MAX_VALUE, scorer.getScore(3), 1e-12);
		assertEquals(3, scorer.getDistance());
		// getDistance keeps the smallest distance, 3, and the frequency sums the counts, 2 + 1.
		assertEquals(3, scorer.getFrequency());
	}
}
