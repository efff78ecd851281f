/*
 * Geotags an entity by voting across text blocks. Each paragraph in which annotate finds an entity
 * mention gets its own ToponymResolver, filled with every toponym occurrence at weight 1. The
 * toponym that block resolver picks is then added, with its weight, to the page-level resolver tr.
 * tr's winner is returned as text.
 */
package net.cyrenex.research.geo.tagging.taggers;

import edu.stanford.nlp.ling.CoreLabel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import net.cyrenex.research.geo.tagging.ITagger;
import net.cyrenex.research.geo.tagging.TaggingUtils;
import net.cyrenex.research.geo.tagging.ToponymResolver;

public class TextBlockFrequencyTagger extends BaseTagger implements ITagger {

	public TextBlockFrequencyTagger(String taggerName) {
		super(taggerName);
	}

	@Override
	public String geotag(String entity, String html) {
		List<String> nameTokens = TaggingUtils.separateNameTokens(entity);
		List<List<AbstractMap.SimpleEntry<Integer, Integer>>> entities = new ArrayList<List<AbstractMap.SimpleEntry<Integer, Integer>>>();
		List<List<AbstractMap.SimpleEntry<Integer, Integer>>> toponyms = new ArrayList<List<AbstractMap.SimpleEntry<Integer, Integer>>>();
		tr = new ToponymResolver();

		init(html);
		if (contents == null) {
			return "No resolved toponym: cannot parse html.";
		}
		// Each paragraph is classified on its own, so offsets in toponyms index into that
		// paragraph's sentences.
		for (String paragraph : contents) {
			List<List<CoreLabel>> sents = classifier.classify(paragraph);
			annotate(sents, nameTokens, entities, toponyms);
			ToponymResolver blockResolver = new ToponymResolver();
			// Blocks with no entity mention in entities give no vote.
			if (sum(entities)==0)
				continue;
			for (int i = 0; i < sents.size(); i++) {
				List<AbstractMap.SimpleEntry<Integer, Integer>> topoInSent = toponyms
						.get(i);
				for (AbstractMap.SimpleEntry<Integer, Integer> offset : topoInSent) {
					List<CoreLabel> toponym = sents.get(i).subList(
							offset.getKey(), offset.getValue());
					blockResolver.add(toponym, 1);
				}
			}
			AbstractMap.SimpleEntry<List<CoreLabel>, Integer> blockResult = blockResolver
					.getResolvedToponym();
			// A block that yields no toponym adds nothing to tr.
			if (blockResult != null)
				tr.add(blockResult.getKey(), blockResult.getValue());
		}
		AbstractMap.SimpleEntry<List<CoreLabel>, Integer> result = tr
				.getResolvedToponym();
		if (result == null)
			return "No resolved toponym: no toponyms found.";
		String s = labelsToString(result.getKey());
		return s;
	}

	/**
	 * Total number of intervals over all sentences; 0 when the list is empty.
	 */
	private int sum(List<List<AbstractMap.SimpleEntry<Integer, Integer>>> entities) {
		int sum=0;
		for (int i = 0; i < entities.size(); i++) {
			sum+=entities.get(i).size();
		}
		return sum;
	}

	/**
	 * Demo of the letter-check regex and of the separators used to split entity names.
	 */
	public static void main(String[] args) {
		
		System.out.println("()".matches(".*[a-zA-Z]+.*"));
		System.out.println("(a)".matches(".*[a-zA-Z]+.*"));
		
		String entity="A_B C;,D;";
		for (String s : entity.split("[\\s+_,;]"))
			System.out.println(s);
	}
}
