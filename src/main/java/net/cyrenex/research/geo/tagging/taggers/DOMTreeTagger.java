/*
 * Picks a resolved place for a named entity using entity and toponym mentions that a
 * DOMTreeAnalyzer has located in DOM text nodes; the analyzer must be set before geotag runs. Each
 * distinct lower-cased toponym gets a scorer with its frequency and its smallest token gap to an
 * entity mention in the same node. Scorers are sorted by gap, then frequency, then token length.
 * They are tried in that order against extendWithFilters with the frequency vector, and the first
 * that resolves is returned.
 */
package net.cyrenex.research.geo.tagging.taggers;

import edu.stanford.nlp.io.IOUtils;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.util.Pair;
import edu.stanford.nlp.util.Triple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cyrenex.research.geo.tagging.DOMTextNode;
import net.cyrenex.research.geo.tagging.DOMTreeAnalyzer;
import net.cyrenex.research.geo.tagging.ITagger;
import net.cyrenex.research.geo.tagging.TaggingUtils;
import net.cyrenex.research.geo.tagging.ToponymResolver;
import net.cyrenex.research.geo.tagging.ToponymScorer;

public class DOMTreeTagger extends BaseTagger implements ITagger {

	public static int IN_ENTITY_RESOLVED_COUNT = 0;

	private DOMTreeAnalyzer analyzer;

	public DOMTreeTagger(String taggerName) {
		super(taggerName);
	}

	public DOMTreeAnalyzer getAnalyzer() {
		return analyzer;
	}

	public void setAnalyzer(DOMTreeAnalyzer analyzer) {
		this.analyzer = analyzer;
	}

	private static void addToToponymVector(Map<String, Integer> vec, String w) {
		Integer v = vec.get(w);
		vec.put(w, v == null ? 1 : v + 1);
	}

	@Override
	public String geotag(String entity, String html) {
		Map<String, Integer> vec = new HashMap<>();

		tr = new ToponymResolver();

		// choosing the best toponym
		Map<String, ToponymScorer> scorerMap = new HashMap<>();
		for (Triple<DOMTextNode, Integer, Integer> toponymTriple : analyzer
				.getToponyms()) {
			// Each triple is a text node plus a start and exclusive end token offset into that
			// node's token list.
			List<CoreLabel> toponym = toponymTriple.first.getTokens().subList(
					toponymTriple.second, toponymTriple.third);
			// frequency statistics
			String topoStr = labelsToString(toponym);
			addToToponymVector(vec, topoStr.toLowerCase());

			ToponymScorer ts = initToponymScorer(scorerMap, toponym, topoStr);

			if (TaggingUtils.isInEntity(entity, topoStr)) {
				ts.setDistance(0); // make sure is the minimum
			} else {
				// Every entity mention is checked for every toponym; mentions in other nodes are
				// skipped, so a toponym with no entity in its node keeps Integer.MAX_VALUE and
				// sorts after all measured ones.
				for (Triple<DOMTextNode, Integer, Integer> entityTriple : analyzer
						.getEntities()) {
					int dist = analyzer.getTree().distance(toponymTriple.first,
							entityTriple.first);
					if (dist == 0) {
						// only consider it when in the same DOM node
						dist = TaggingUtils.intervalDistance(
								toponymTriple.second, toponymTriple.third,
								entityTriple.second, entityTriple.third);
						if (dist < ts.getDistance()) {
							ts.setDistance(dist);
						}
					}
				}
			}
		}

		List<ToponymScorer> candidates = new ArrayList<>(scorerMap.values());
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

		// Candidates are tried in sorted order with no cap and no similarity comparison; the first
		// that resolves is returned.
		for (int i = 0; i < candidates.size(); i++) {
			ToponymScorer ts = candidates.get(i);
			Pair<String, Integer> pair = extendWithFilters(
					labelsToString(ts.getToponym()), vec);
			if (pair != null) {
				ts.setResolvedPlace(pair.first());
				ts.setSimilarity(pair.second());
			}

			if (ts.getResolvedPlace() != null) {
				return ts.getResolvedPlace();
			}
		}

		return "No resolved toponym: no toponyms found.";
	}

	/**
	 * Fetches the scorer for the lower-cased text and bumps its frequency, or creates one with
	 * frequency 1 and gap Integer.MAX_VALUE so that any measured gap replaces it; the first
	 * mention's token list is kept.
	 */
	private ToponymScorer initToponymScorer(
			Map<String, ToponymScorer> scorerMap, List<CoreLabel> toponym,
			String topoStr) {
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
		return ts;
	}

	public static void main(String[] args) {
		String path = "data/helioid/";
		try {
			String html = IOUtils.slurpFile(path + "999_286.html");
			String entity = "21st Century Charter School of Gary";

			DOMTreeTagger tagger = new DOMTreeTagger("");
			DOMTreeAnalyzer analyzer = new DOMTreeAnalyzer(html, entity);
			analyzer.buildTree();
			// Prints how many entity and toponym mentions the analyzer found before tagging.
			System.out.println(analyzer.getEntities().size() + " "
					+ analyzer.getToponyms().size());
			tagger.setAnalyzer(analyzer);
			System.out.println(tagger.geotag(entity, html));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
