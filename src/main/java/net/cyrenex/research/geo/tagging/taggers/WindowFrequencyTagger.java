/*
 * Picks the place most often mentioned near an entity in a web page's text. Sentences are
 * classified, and entity and toponym spans are found per sentence and then flattened into offsets
 * over one token list. Each toponym within WINDOW_SIZE tokens of the closest entity mention before
 * or after it is added to a resolver with weight 1, and the resolver's choice is returned as text.
 */
package net.cyrenex.research.geo.tagging.taggers;

import edu.stanford.nlp.io.IOUtils;
import edu.stanford.nlp.ling.CoreLabel;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import net.cyrenex.research.geo.tagging.ITagger;
import net.cyrenex.research.geo.tagging.TaggingUtils;
import net.cyrenex.research.geo.tagging.ToponymResolver;

public class WindowFrequencyTagger extends BaseTagger implements ITagger {
	private static int WINDOW_SIZE = 60;

	public WindowFrequencyTagger(String taggerName) {
		super(taggerName);
	}

	@Override
	public String geotag(String entity, String html) {
		List<String> nameTokens = TaggingUtils.separateNameTokens(entity);
		List<List<AbstractMap.SimpleEntry<Integer, Integer>>> entities = new ArrayList<>();
		List<List<AbstractMap.SimpleEntry<Integer, Integer>>> toponyms = new ArrayList<>();
		tr = new ToponymResolver();
		init(html);
		if (contents == null)
			return "No resolved toponym: cannot parse html.";
		String fullText = combine(contents);
		List<List<CoreLabel>> sents = classifier.classify(fullText);
		annotate(sents, nameTokens, entities, toponyms);
		List<CoreLabel> tokens = new ArrayList<>();
		List<AbstractMap.SimpleEntry<Integer, Integer>> entSeq = new ArrayList<>();
		List<AbstractMap.SimpleEntry<Integer, Integer>> tpoSeq = new ArrayList<>();
		sequentialize(sents, entities, toponyms, tokens, entSeq, tpoSeq);
		// entIndex only moves forward because both span lists are in text order. After the inner
		// loop it points at the first mention that does not sort before the toponym, so only that
		// mention and the one before it are checked.
		for (int tpoIndex = 0, entIndex = 0; tpoIndex < tpoSeq.size(); tpoIndex++) {
			for (; entIndex < entSeq.size()
					&& compareInterval(entSeq.get(entIndex),
							tpoSeq.get(tpoIndex)) < 0; entIndex++)
				;
			boolean isNear = false;
			if (entIndex < entSeq.size()
					&& isNearTo(entSeq.get(entIndex), tpoSeq.get(tpoIndex)))
				isNear = true;
			if (entIndex > 0
					&& !isNear
					&& isNearTo(entSeq.get(entIndex - 1), tpoSeq.get(tpoIndex)))
				isNear = true;
			if (isNear) {
				AbstractMap.SimpleEntry<Integer, Integer> offset = tpoSeq
						.get(tpoIndex);
				List<CoreLabel> topo = tokens.subList(offset.getKey(),
						offset.getValue());
				tr.add(topo, 1);
			}
		}

		AbstractMap.SimpleEntry<List<CoreLabel>, Integer> result = tr.getResolvedToponym();
		if (result == null) {
			return "No resolved toponym: no toponyms found.";
		}
		return labelsToString(result.getKey());
	}

	/**
	 * Spans are near when the gap between them, the later start minus the earlier end, is at most
	 * WINDOW_SIZE, and overlapping spans always count as near. E.g. mention [10,12) and toponym
	 * [70,72) give 12 + 60 >= 70, so they are near.
	 */
	private static boolean isNearTo(AbstractMap.SimpleEntry<Integer, Integer> se1,
			AbstractMap.SimpleEntry<Integer, Integer> se2) {
		int a = Math.min(se1.getValue(), se2.getValue());
		int b = Math.max(se1.getKey(), se2.getKey());
		if (a + WINDOW_SIZE >= b)
			return true;
		else
			return false;
	}

	/**
	 * Orders spans by start, then by end, returning 0 for equal spans. Starts are compared with
	 * intValue because == on Integer objects compares references.
	 */
	private static int compareInterval(AbstractMap.SimpleEntry<Integer, Integer> se1,
			AbstractMap.SimpleEntry<Integer, Integer> se2) {
		return se1.getKey() < se2.getKey()
				|| (se1.getKey().intValue() == se2.getKey().intValue() && se1.getValue() < se2
						.getValue()) ? -1 : (se2.getKey() < se1.getKey()
				|| (se1.getKey().intValue() == se2.getKey().intValue() && se2.getValue() < se1
						.getValue()) ? 1 : 0);
	}

	public static void main(String[] args) {
		try {
			String html = IOUtils.slurpFile("data/test.html");
			String entity = "University of Alberta";
			System.out.println(new WindowFrequencyTagger("").geotag(entity,
					html));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
