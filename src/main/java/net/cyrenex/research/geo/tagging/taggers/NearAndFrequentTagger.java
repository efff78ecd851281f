/*
 * Picks a place for an entity name from the toponyms found in an HTML page. geotag parses the
 * page, tags the text, and flattens it into one token list holding the [start, end) spans of
 * entity mentions and toponyms. A toponym that occurs inside the entity name takes priority.
 * Otherwise the toponyms at the smallest token distance from any entity mention go into the
 * resolver `tr`. Whichever candidate wins is then widened with extendWithFilters, using page-wide
 * toponym counts.
 */
package net.cyrenex.research.geo.tagging.taggers;

import edu.stanford.nlp.io.IOUtils;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.util.Pair;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.cyrenex.research.geo.tagging.ITagger;
import net.cyrenex.research.geo.tagging.TaggingUtils;
import net.cyrenex.research.geo.tagging.ToponymResolver;

/**
 * Determines the nearest-then-frequent place name of one entity name
 */
public class NearAndFrequentTagger extends BaseTagger implements ITagger {
	/**
	 * A static, mutable count shared by every instance; it is raised once per geotag call that
	 * finds at least one toponym inside the entity name.
	 */
	public static int IN_ENTITY_RESOLVED_COUNT = 0;
	
	public NearAndFrequentTagger(String taggerName) {
		super(taggerName);
	}

	/**
	 * Counts occurrences per key. geotag uses lowercased toponym strings as keys, so "Paris" and
	 * "PARIS" share one count.
	 */
	private static void addToToponymVector(Map<String, Integer> vec, String w) {
		Integer v = vec.get(w);
		vec.put(w, v == null ? 1 : v + 1);
	}

	@Override
	public String geotag(String entity, String html) {
		List<String> split = TaggingUtils.separateNameTokens(entity);
		List<List<AbstractMap.SimpleEntry<Integer, Integer>>> entities = new ArrayList<List<AbstractMap.SimpleEntry<Integer, Integer>>>();
		List<List<AbstractMap.SimpleEntry<Integer, Integer>>> toponyms = new ArrayList<List<AbstractMap.SimpleEntry<Integer, Integer>>>();
		// Holds the page-wide toponym frequencies, which both extendWithFilters calls receive.
		Map<String, Integer> vec = new HashMap<String, Integer>();
		this.init(html);
		if (contents == null) {
			return "No resolved toponym: cannot parse html.";
		}

		String fullText = combine(contents);
		List<List<CoreLabel>> sents = this.classifier.classify(fullText);

		annotate(sents, split, entities, toponyms);

		List<CoreLabel> tokens = new ArrayList<CoreLabel>();
		List<AbstractMap.SimpleEntry<Integer, Integer>> entSeq = new ArrayList<AbstractMap.SimpleEntry<Integer, Integer>>();
		List<AbstractMap.SimpleEntry<Integer, Integer>> tpoSeq = new ArrayList<AbstractMap.SimpleEntry<Integer, Integer>>();		
		sequentialize(sents, entities, toponyms, tokens, entSeq, tpoSeq);
		
		// resolver for toponyms that occur inside the entity name
		ToponymResolver inEntityResolver = new ToponymResolver();
		// nearest resolver inherited from BaseTagger		
		
		int tpoIndex = 0, entIndex = 0;
		int minDist = Integer.MAX_VALUE;
		// entIndex only moves forward across all toponyms, so this relies on tpoSeq and entSeq
		// each being in compareInterval order.
		for (tpoIndex = 0; tpoIndex < tpoSeq.size(); ++ tpoIndex) {
			List<CoreLabel> toponym = getToponymByOffset(tokens, tpoSeq.get(tpoIndex));
			addToToponymVector(vec, labelsToString(toponym).toLowerCase());
			// A toponym is added here and also takes part in the distance ranking below; the
			// in-entity result wins later only if it extends.
			if (isInEntity(entity, toponym)) {
				inEntityResolver.add(toponym, 1);
			}
			// Skips entity spans that sort before this toponym. This leaves entIndex at the first
			// span not before it and entIndex - 1 at the last span before it.
			for (; entIndex < entSeq.size() && compareInterval(entSeq.get(entIndex), tpoSeq.get(tpoIndex)) < 0; ++entIndex);
			if (entIndex < entSeq.size()) {
				int dist = distance(entSeq.get(entIndex), tpoSeq.get(tpoIndex));
				// On a strict improvement the resolver is replaced, dropping farther candidates.
				// Ties add weight to the current one. A toponym whose distances to both
				// neighbouring mentions equal minDist is therefore added twice.
				if (dist <= minDist) {
					if (dist < minDist) {
						tr = new ToponymResolver();
						minDist = dist;
					}
					tr.add(toponym, 1);
				}
			}			
			if (entIndex > 0) {
				int dist = distance(entSeq.get(entIndex - 1), tpoSeq.get(tpoIndex));
				if (dist <= minDist) {
					if (dist < minDist) {
						tr = new ToponymResolver();
						minDist = dist;
					}
					tr.add(getToponymByOffset(tokens, tpoSeq.get(tpoIndex)), 1);
				}
			}			
		}
		// This counts documents, not toponyms.
		if (inEntityResolver.getToponyms().size() > 0) ++IN_ENTITY_RESOLVED_COUNT;
		
		AbstractMap.SimpleEntry<List<CoreLabel>, Integer> result = null;
		
		String extended = null;
		// Falls through to the nearest resolver when extendWithFilters returns null for the
		// in-entity choice.
		if (inEntityResolver.getToponyms().size() > 0) {
			result = inEntityResolver.getResolvedToponym();
			List<CoreLabel> ts = result.getKey();
			Pair<String, Integer> pair = extendWithFilters(labelsToString(ts), vec);
			if (pair != null) {
				return pair.first;
			}
		}
		
		result = tr.getResolvedToponym();
		if (result == null) {
			return "No resolved toponym: no toponyms found.";
		}
		String s = labelsToString(result.getKey());
		Pair<String, Integer> pair = extendWithFilters(s, vec);
		if (pair != null) {
			extended = pair.first;
		}
		// Unlike the in-entity path, the nearest result is returned even when it cannot be
		// extended, as the raw token text.
		return extended != null ? extended : s;
	}

	/**
	 * True when some part of the toponym occurs in the entity, case-insensitively, starting the
	 * entity or following a non-letter. Only the left boundary is checked. For entity "Sandia High
	 * School", "sandia" matches at 0, while "dia" at 3 follows 'n' and is rejected.
	 */
	private boolean isInEntity(String entity, List<CoreLabel> toponym) {
		List<String> parts = TaggingUtils.separateToponym(labelsToString(toponym));
		entity = entity.toLowerCase();
		for (String part : parts) {
			part = part.toLowerCase();
			// Each next search starts past the current hit, so overlapping hits are not revisited.
			for (int i = entity.indexOf(part); i >= 0 && i < entity.length(); i = entity.indexOf(part, i + part.length())) {
				if (i == 0 || !Character.isLetter(entity.charAt(i - 1))) {
					return true;
				}
				
			}
		}
		return false;
	}

	private List<CoreLabel> getToponymByOffset(List<CoreLabel> tokens, AbstractMap.SimpleEntry<Integer, Integer> offset) {
		return tokens.subList(offset.getKey(), offset.getValue());
	}
	
	/**
	 * Returns the distance between two named entities occur in token stream. Note that one of two named entities can
	 * completely overlap with the other one but they cannot be identical.  
	 * @param se1 <start, end> interval with tokens[start] included but not tokens[end] 
	 * @param se2 <start, end> interval with tokens[start] included but not tokens[end] 
	 * @return
	 */
	private int distance(AbstractMap.SimpleEntry<Integer, Integer> se1, AbstractMap.SimpleEntry<Integer, Integer> se2) {		
		// `a` is the earlier end and `b` the later start. For [2,5) and [8,10), a=5 and b=8,
		// giving a gap of 3. Overlapping or adjacent spans give 0, for example [2,5) with [4,6) or
		// with [5,7).
		int a = Math.min(se1.getValue(), se2.getValue());
		int b = Math.max(se1.getKey(), se2.getKey());
		return a >= b ? 0 : b - a;
	}
	
	/**
	 * Sorting entity index tuple in the following order. (1) s is smaller than t; (2) s is equal to t and e < t.
	 * @param se1
	 * @param se2
	 * @return negative if se1 < se2; 0 if se1 == se2; positive otherwise
	 */
	private static int compareInterval(AbstractMap.SimpleEntry<Integer, Integer> se1, AbstractMap.SimpleEntry<Integer, Integer> se2) {
		// Orders by start, then by end. [3,4) sorts before [3,6), which sorts before [4,5).
		if (se1.getKey() < se2.getKey() || (se1.getKey().equals(se2.getKey()) && se1.getValue() < se2.getValue())) {
			return -1;
		}
		if (se2.getKey() < se1.getKey() || (se1.getKey().equals(se2.getKey()) && se2.getValue() < se1.getValue())) {
			return 1;
		}		
		return 0;
	}
	


	/**
	 * Runs one page through the tagger with a ground truth set and prints the chosen place.
	 */
	public static void main(String[] args) {
		try {
			String html = IOUtils.slurpFile("data/helioid/8645_9177.html");
			String entity = "Sandia High School";
			ITagger tagger = new NearAndFrequentTagger("");
			tagger.setGroundTruth(new HashSet<String>(Arrays.asList("Albuquerque", "New Mexico")));			
			System.out.println(tagger.geotag(entity, html));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
