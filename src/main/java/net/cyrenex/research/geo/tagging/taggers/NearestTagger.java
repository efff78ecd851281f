/*
 * Geotags an entity mentioned in an HTML page by choosing the toponym that sits closest, in
 * tokens, to a mention of that entity. geotag parses the page and runs the inherited classifier
 * over the combined text. It then flattens the per-sentence entity and toponym spans into one
 * token list with half-open offset pairs. It walks the toponyms in order with a single entity
 * cursor and keeps every toponym tied at the smallest gap, while toponyms whose words also occur
 * in the entity name are collected separately and take precedence. The winner goes through
 * extendWithFilters together with lowercase counts of all toponyms seen.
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
import java.util.List;
import java.util.Map;

import net.cyrenex.research.geo.tagging.ITagger;
import net.cyrenex.research.geo.tagging.TaggingUtils;
import net.cyrenex.research.geo.tagging.ToponymResolver;

public class NearestTagger extends BaseTagger implements ITagger {
	
	public NearestTagger(String taggerName) {
		super(taggerName);
	}
	
	/**
	 * Counts how many times each lowercased toponym string occurs on the page; the first
	 * occurrence stores 1.
	 */
	private static void addToToponymVector(Map<String, Integer> vec, String w) {
		Integer v = vec.get(w);
		vec.put(w, v == null ? 1 : v + 1);
	}
	
	/**
	 * Static, so it accumulates across all instances and calls; nothing here resets it.
	 */
	public static int IN_ENTITY_RESOLVED_COUNT = 0;
	
	@Override
	public String geotag(String entity, String html) {
		List<String> nameTokens = TaggingUtils.separateNameTokens(entity);
		
		List<List<AbstractMap.SimpleEntry<Integer, Integer>>> entities = new ArrayList<List<AbstractMap.SimpleEntry<Integer, Integer>>>();
		List<List<AbstractMap.SimpleEntry<Integer, Integer>>> toponyms = new ArrayList<List<AbstractMap.SimpleEntry<Integer, Integer>>>();
		Map<String, Integer> vec = new HashMap<String, Integer>();
		// tr is an inherited field, so it is replaced on each call; otherwise votes from an
		// earlier page would carry over.
		tr = new ToponymResolver();
		
		init(html);
		if (contents == null) return "No resolved toponym: cannot parse html.";
		
		String fullText = combine(contents);
		
		// extract nes
		List<List<CoreLabel>> sents = classifier.classify(fullText);
		
		annotate(sents, nameTokens, entities, toponyms);
		
		List<CoreLabel> tokens = new ArrayList<CoreLabel>();
		List<AbstractMap.SimpleEntry<Integer, Integer>> entSeq = new ArrayList<AbstractMap.SimpleEntry<Integer, Integer>>();
		List<AbstractMap.SimpleEntry<Integer, Integer>> tpoSeq = new ArrayList<AbstractMap.SimpleEntry<Integer, Integer>>();
		sequentialize(sents, entities, toponyms, tokens, entSeq, tpoSeq);
		
		/*****************************************************************************************
		 * algorithm: nearest toponym
		 *****************************************************************************************/
		
		ToponymResolver inEntityResolver = new ToponymResolver();
		
		List<CoreLabel> toponym;
		
		int tpoIndex = 0;
		int entIndex = 0;
		int dist, previousDist;
		int minDist = Integer.MAX_VALUE;
		
		for (tpoIndex = 0; tpoIndex < tpoSeq.size(); tpoIndex++) {
			toponym = getToponymByOffset(tokens, tpoSeq.get(tpoIndex));
			addToToponymVector(vec, labelsToString(toponym).toLowerCase());
			
			if (isInEntity(entity, toponym)) {
				inEntityResolver.add(toponym, 1);
			}
			
			// compare the toponym with the nearest entities after and before it
			for (; entIndex < entSeq.size(); entIndex++) {
				if (compareInterval(entSeq.get(entIndex), tpoSeq.get(tpoIndex)) >= 0)
					break;
			}
			if (entIndex < entSeq.size()) {
				dist = distance(entSeq.get(entIndex), tpoSeq.get(tpoIndex));			
				// A strictly smaller gap discards all earlier candidates, and an equal gap adds
				// one more vote. A toponym equally close to the entities on both sides is
				// therefore added twice.
				if (dist <= minDist) {
					if (dist < minDist) {
						tr = new ToponymResolver();
						minDist = dist;
					}
					tr.add(toponym, 1);
				}
			}
			
			if (entIndex > 0) {
				previousDist = distance(entSeq.get(entIndex - 1), tpoSeq.get(tpoIndex));
				if (previousDist <= minDist) {
					if (previousDist < minDist) {
						tr = new ToponymResolver();
						minDist = previousDist;
					}				
					tr.add(getToponymByOffset(tokens, tpoSeq.get(tpoIndex)), 1);
				}
			}
		}
		
		if (inEntityResolver.getToponyms().size() > 0) IN_ENTITY_RESOLVED_COUNT++;
		
		AbstractMap.SimpleEntry<List<CoreLabel>, Integer> result = null;
		String extended = null;
		Pair<String, Integer> pair = null;
		
		// In-entity toponyms are preferred; if extending the winner yields nothing, the
		// nearest-toponym result is used instead.
		if (inEntityResolver.getToponyms().size() > 0) {
			result = inEntityResolver.getResolvedToponym();
			String s = labelsToString(result.getKey());
			pair = extendWithFilters(s, vec);
			if (pair != null) extended = pair.first;
			if (extended != null) {
				return extended;
			}
		}
		
		result = tr.getResolvedToponym();
		if (result == null) return "No resolved toponym: no toponyms found.";
		String s = labelsToString(result.getKey());
		
		pair = extendWithFilters(s, vec);
		if (pair != null) extended = pair.first;
		if (extended != null) {
			return extended;
		}
		
		return "No resolved toponym: no toponyms found.";
	}
	
	/**
	 * Returns false at the first position where neither string contains the other as a whole word
	 * (the longer one is searched) and isAbbr rejects the pair. standardized needs at least as
	 * many elements as original; an empty original gives true.
	 */
	public static boolean toponymsMatch(List<String> original, List<String> standardized) {
		for (int i = 0; i < original.size(); i++) {
			String s = original.get(i);
			String t = standardized.get(i);
			
			if ((s.length() >= t.length() && TaggingUtils.containsWhole(s, Arrays.asList(t)))
					|| (s.length() < t.length() && TaggingUtils.containsWhole(t, Arrays.asList(s)))
					|| isAbbr(s, t))
				continue;
			return false;
		}
		return true;
	}
	
	/**
	 * Case-insensitive check that some toponym part occurs in the entity at position 0 or after a
	 * non-letter. Only the left boundary is tested, so "gary" also matches inside "garyville".
	 */
	private boolean isInEntity(String entity, List<CoreLabel> toponym) {
		List<String> parts = TaggingUtils.separateToponym(labelsToString(toponym));
		entity = entity.toLowerCase();
		for (String part : parts) {
			part = part.toLowerCase();
			int i = entity.indexOf(part);
			while (i >= 0 && i < entity.length()) {
				if (i == 0 || !Character.isLetter(entity.charAt(i - 1)))
					return true;
				// Resumes the search after the current occurrence.
				i = entity.indexOf(part, i + part.length());
			}
		}
		return false;
	}
	
	// return a toponym by a pair of index
	private List<CoreLabel> getToponymByOffset(List<CoreLabel> tokens, AbstractMap.SimpleEntry<Integer, Integer> offset) {	
		return tokens.subList(offset.getKey(), offset.getValue());
	}

	/**
	 * Gap between two half-open spans, with 0 when they overlap or touch. For example, (3,5) and
	 * (7,9) give 7 - 5 = 2, and (3,5) and (5,8) give 0.
	 */
	private int distance(AbstractMap.SimpleEntry<Integer, Integer> se1, AbstractMap.SimpleEntry<Integer, Integer> se2) {
		int minEnd = Math.min(se1.getValue(), se2.getValue());
		int maxStart = Math.max(se1.getKey(), se2.getKey());
		return (minEnd >= maxStart) ? 0 : maxStart - minEnd;
	}
	
	/**
	 * Orders spans by start, then by end. For example, (2,6) vs (2,4) gives 1; equal spans give 0.
	 */
	private static int compareInterval(AbstractMap.SimpleEntry<Integer, Integer> se1, AbstractMap.SimpleEntry<Integer, Integer> se2) {
		if (se1.getKey() < se2.getKey() || (se1.getKey().intValue() == se2.getKey().intValue() && se1.getValue() < se2.getValue())) return -1;
		if (se2.getKey() < se1.getKey() || (se1.getKey().intValue() == se2.getKey().intValue() && se2.getValue() < se1.getValue())) return 1;
		return 0;
	}
	
	/**
	 * Tags one stored page for a fixed entity and prints the result, or prints the stack trace if
	 * the file read fails.
	 */
	public static void main(String[] args) {
		try {
			String html = IOUtils.slurpFile("data/helioid/999_286.html");
			String entity = "21st Century Charter School of Gary";
			ITagger tagger = new NearestTagger("");
			System.out.println(tagger.geotag(entity, html));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
