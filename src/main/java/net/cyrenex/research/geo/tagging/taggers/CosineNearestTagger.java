/*
 * Picks one resolved place for a named entity from an HTML page. The page text is classified into
 * labelled sentences, and entity and toponym mentions become token-offset intervals. Each distinct
 * lower-cased toponym gets a scorer holding its frequency and its smallest token gap to an entity
 * mention. Scorers are sorted by gap, then frequency, then length, and the first five are passed
 * with the frequency vector to extendWithFilters; of those that resolve, the highest similarity
 * wins. geotag fills the entity, vec, candidates and tokens fields, so groundTruthRanking and
 * printStats must run after it on the same instance.
 */
package net.cyrenex.research.geo.tagging.taggers;

import edu.stanford.nlp.io.IOUtils;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.util.Pair;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.cyrenex.research.geo.tagging.ITagger;
import net.cyrenex.research.geo.tagging.TaggingUtils;
import net.cyrenex.research.geo.tagging.ToponymResolver;
import net.cyrenex.research.geo.tagging.ToponymScorer;

public class CosineNearestTagger extends BaseTagger implements ITagger {

	public static int IN_ENTITY_RESOLVED_COUNT = 0;

	private String entity;
	/**
	 * Lower-cased toponym text mapped to its mention count for the last page; geotag and
	 * printStats both pass it to extendWithFilters.
	 */
	private Map<String, Integer> vec;
	private List<ToponymScorer> candidates;
	private List<CoreLabel> tokens;
	private String url;

	public CosineNearestTagger(String taggerName) {
		super(taggerName);
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	private static void addToToponymVector(Map<String, Integer> vec, String w) {
		Integer v = vec.get(w);
		vec.put(w, v == null ? 1 : v + 1);
	}

	@Override
	public String geotag(String entity, String html) {
		this.setEntity(entity);
		final List<String> nameTokens = TaggingUtils.separateNameTokens(entity);

		List<List<SimpleEntry<Integer, Integer>>> entities = new ArrayList<>();
		List<List<SimpleEntry<Integer, Integer>>> toponyms = new ArrayList<>();

		vec = new HashMap<>();

		tr = new ToponymResolver();

		init(html);

		if (contents == null) {
			// html parse failed
			return "No resolved toponym: cannot parse html.";
		}

		String fullText = combine(contents);

		// tokenize, sentence segmentation and NER
		List<List<CoreLabel>> sents = classifier.classify(fullText);

		annotate(sents, nameTokens, entities, toponyms);

		// sequentialization
		tokens = new ArrayList<>();
		List<SimpleEntry<Integer, Integer>> entSeq = new ArrayList<>();
		List<SimpleEntry<Integer, Integer>> tpoSeq = new ArrayList<>();
		sequentialize(sents, entities, toponyms, tokens, entSeq, tpoSeq);

		// choosing the best toponym
		Map<String, ToponymScorer> scorerMap = new HashMap<>();
		// entIndex lives outside the loop and is never reset, so the scan over entity intervals
		// advances together with the scan over toponyms; this relies on both sequences being in
		// ascending interval order.
		for (int tpoIndex = 0, entIndex = 0; tpoIndex < tpoSeq.size(); tpoIndex++) {
			List<CoreLabel> toponym = getToponymByOffset(tokens,
					tpoSeq.get(tpoIndex));

			// frequency statistics
			String topoStr = labelsToString(toponym);
			addToToponymVector(vec, topoStr.toLowerCase());
			// Mentions are grouped case-insensitively, and the token list of the first mention is
			// the one kept for scoring and resolution.
			ToponymScorer ts = scorerMap.get(topoStr.toLowerCase());
			if (ts == null) {
				ts = new ToponymScorer();
				ts.setToponym(toponym);
				ts.setFrequency(1);
				ts.setDistance(Integer.MAX_VALUE);
				scorerMap.put(topoStr.toLowerCase(), ts);
			} else {
				ts.setFrequency(ts.getFrequency() + 1);
			}

			// A toponym accepted by isInEntity gets gap 0, the lowest value distance can return,
			// so it sorts ahead of every other candidate.
			if (TaggingUtils.isInEntity(entity, topoStr)) {
				ts.setDistance(0); // make sure is the minimum
			} else {
				// distance statistics
				// O(M+N), two pointer method
				for (; entIndex < entSeq.size(); entIndex++) {
					if (compareInterval(entSeq.get(entIndex),
							tpoSeq.get(tpoIndex)) < 0) {
						// until entSeq.get(entIndex) is not fully before
						// tpoSeq.get(tpoIndex)
						continue;
					} else {
						break;
					}
				}
				// After the scan, entIndex points at the first entity interval not ordered before
				// the toponym and entIndex - 1 at the last one before it; only these two
				// neighbours are measured, each guarded against running off an end.
				if (entIndex < entSeq.size()) {
					int dist = distance(entSeq.get(entIndex),
							tpoSeq.get(tpoIndex));
					if (dist < ts.getDistance()) {
						ts.setDistance(dist);
					}
				}
				if (entIndex > 0) {
					int dist = distance(entSeq.get(entIndex - 1),
							tpoSeq.get(tpoIndex));
					if (dist < ts.getDistance()) {
						ts.setDistance(dist);
					}
				}
			}
		}

		candidates = new ArrayList<>(scorerMap.values());
		Collections.sort(candidates, new Comparator<ToponymScorer>() {
			@Override
			public int compare(ToponymScorer ts0, ToponymScorer ts1) {
				if (ts0.getDistance() != ts1.getDistance()) {
					return ts0.getDistance() < ts1.getDistance() ? -1 : 1;
				}
				if (ts0.getFrequency() != ts1.getFrequency()) {
					return ts0.getFrequency() > ts1.getFrequency() ? -1 : 1;
				}
				if (ts0.getToponym().size() != ts1.getToponym().size()) {
					return ts0.getToponym().size() > ts1.getToponym().size() ? -1
							: 1;
				}

				return 0;
			}
		});

		ToponymScorer ans = null;

		// Decremented before the check, so only candidates 0 to 4 are tried: with 8 candidates,
		// consider runs 4, 3, 2, 1, 0 and then -1 breaks at index 5.
		int consider = 5;
		for (int i = 0; i < candidates.size(); i++) {
			ToponymScorer ts = candidates.get(i);
			if (--consider < 0) {
				break;
			}
			Pair<String, Integer> pair = extendWithFilters(
					labelsToString(ts.getToponym()), vec);
			if (pair != null) {
				ts.setResolvedPlace(pair.first());
				ts.setSimilarity(pair.second());
				// isBetter replaces only on a strict win, so on a full tie the earlier,
				// better-sorted candidate stays.
				if (ans == null || isBetter(ts, ans)) {
					ans = ts;
				}
			}
		}

		return ans != null && ans.getResolvedPlace() != null ? ans
				.getResolvedPlace() : "No resolved toponym: no toponyms found.";
	}

	/**
	 * Returns the 1-based rank of the first candidate whose resolved place matches gtSet, counting
	 * only candidates that have a resolved place, or -1 if none matches.
	 */
	public int groundTruthRanking(final Set<String> gtSet) {
		int rank = 0;
		for (int i = 0; i < candidates.size(); i++) {
			ToponymScorer ts = candidates.get(i);
			if (ts.getResolvedPlace() != null) {
				rank++;
				if (TaggingUtils.taggingMatches(
						TaggingUtils.separateToponym(ts.getResolvedPlace()),
						gtSet)) {
					return rank;
				}
			}
		}
		return -1;
	}

	/**
	 * Prints the entity and url, the token count, one tab-separated row per top-five candidate
	 * (gap, similarity, frequency, toponym, place, match flag) and then the rank of the first
	 * match or -1. Unresolved candidates among the first five are resolved here, and unlike
	 * groundTruthRanking the rank counts every printed row.
	 */
	public void printStats(PrintWriter pw) {
		int rank = 0;
		int consider = Math.min(5, candidates.size());
		int gtRank = -1;
		pw.println("[" + entity + "]: " + url);
		pw.println("tokens: " + tokens.size());
		for (int i = 0; i < consider; i++) {
			ToponymScorer ts = candidates.get(i);
			if (ts.getResolvedPlace() == null) {
				// not searched
				Pair<String, Integer> pair = extendWithFilters(
						labelsToString(ts.getToponym()), vec);
				if (pair != null) {
					ts.setResolvedPlace(pair.first());
					ts.setSimilarity(pair.second());
				}
			}
			++rank;
			boolean isMatched = false;
			if (ts.getResolvedPlace() != null
					&& TaggingUtils
							.taggingMatches(TaggingUtils
									.separateToponym(ts.getResolvedPlace()),
									gtSet)) {
				isMatched = true;
			}
			pw.println(ts.getDistance() + "\t" + ts.getSimilarity() + "\t"
					+ ts.getFrequency() + "\t"
					+ labelsToString(ts.getToponym()) + "\t"
					+ ts.getResolvedPlace() + "\t" + isMatched);
			if (isMatched && gtRank < 0) {
				gtRank = rank;
			}
		}
		pw.println(gtRank);
		pw.println();
	}

	/**
	 * Higher similarity wins, then higher frequency, then strictly more tokens; a full tie returns
	 * false.
	 */
	private boolean isBetter(ToponymScorer ts, ToponymScorer ans) {
		if (ts.getSimilarity() != ans.getSimilarity()) {
			return ts.getSimilarity() > ans.getSimilarity() ? true : false;
		}

		if (ts.getFrequency() != ans.getFrequency()) {
			return ts.getFrequency() > ans.getFrequency() ? true : false;
		}

		if (ts.getToponym().size() > ans.getToponym().size()) {
			return true;
		}

		return false;
	}

	/**
	 * True when each original[i] pairs with standardized[i] so that the longer string passes
	 * containsWhole for the shorter, or isAbbr accepts them; standardized needs at least as many
	 * entries as original, and an empty original gives true.
	 */
	public static boolean toponymsMatch(List<String> original,
			List<String> standardized) {
		for (int i = 0; i < original.size(); i++) {
			String s = original.get(i);
			String t = standardized.get(i);
			if ((s.length() >= t.length() && TaggingUtils.containsWhole(s,
					Arrays.asList(t)))
					|| (s.length() < t.length() && TaggingUtils.containsWhole(
							t, Arrays.asList(s))) || isAbbr(s, t)) {

			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * get the toponym by an SimpleEntry<Integer, Integer> offset
	 */
	private List<CoreLabel> getToponymByOffset(List<CoreLabel> tokens,
			SimpleEntry<Integer, Integer> offset) {
		// The key is the start and the value the exclusive end; the result is a view backed by
		// tokens.
		return tokens.subList(offset.getKey(), offset.getValue());
	}

	/**
	 * calculate the distance between two intervals
	 */
	private int distance(SimpleEntry<Integer, Integer> se1,
			SimpleEntry<Integer, Integer> se2) {
		// Gap between the later start and the earlier end: entity [2,5) and toponym [8,10) give a
		// = 5, b = 8, so 3; overlapping or touching intervals give 0.
		int a = Math.min(se1.getValue(), se2.getValue());
		int b = Math.max(se1.getKey(), se2.getKey());
		return a >= b ? 0 : b - a;
	}

	/**
	 * compare two intervals
	 * 
	 * @return -1 if se1.start < se2.start or if (se1.start == se2.start &&
	 *         se1.end < se2.end) 1 if se1.start > se2.start or if (se1.start ==
	 *         se2.start && se1.end > se2.end) 0 if se1.start == se2.start &&
	 *         se1.end == se2.end
	 */
	private static int compareInterval(SimpleEntry<Integer, Integer> se1,
			SimpleEntry<Integer, Integer> se2) {
		// intValue() is needed for the equality tests because == on two Integer objects compares
		// references.
		if (se1.getKey() < se2.getKey()
				|| (se1.getKey().intValue() == se2.getKey().intValue() && se1.getValue() < se2
						.getValue())) {
			return -1;
		} else if (se2.getKey() < se1.getKey()
				|| (se1.getKey().intValue() == se2.getKey().intValue() && se2.getValue() < se1
						.getValue())) {
			return 1;
		}
		return 0;
	}

	public static void main(String[] args) {
		String path = "data/helioid/";
		try {
			String html = IOUtils.slurpFile(path + "999_286.html");
			String entity = "21st Century Charter School of Gary";

			ITagger tagger = new CosineNearestTagger("");
			System.out.println(tagger.geotag(entity, html));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
