/*
 * Aggregates one document's toponym mentions and picks the winning one. add keys each mention by
 * its leading run of LOCATION-labelled words, summing deltas for that key in counter and keeping
 * the longest label list seen for it in fullname, so both maps hold the same keys.
 * getResolvedToponym picks the highest count, getGroundTruthInfo adds the stored toponyms that
 * match a ground-truth set, and displayInfo writes that list to a file.
 */
package net.cyrenex.research.geo.tagging;

import edu.stanford.nlp.io.IOUtils;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.cyrenex.research.geo.tagging.taggers.BaseTagger;

public class ToponymResolver {
	private Map<String, Integer> counter;
	private Map<String, List<CoreLabel>> fullname;
	
	public ToponymResolver() {
		counter = new HashMap<String, Integer>();
		fullname = new HashMap<String, List<CoreLabel>>();
	}
	
	public Collection<List<CoreLabel>> getToponyms() {
		return fullname.values();
	}
	
	/**
	 * Mentions that share a key add their deltas together, and the stored list is replaced only by
	 * a strictly longer one, so between lists of equal length the first one added is kept.
	 */
	public void add(List<CoreLabel> toponym, int delta) {
		String s = extractFirst(toponym);
		if(counter.containsKey(s)) {
			counter.put(s, delta+counter.get(s));
			if(fullname.get(s).size() < toponym.size()) {
				fullname.put(s, toponym);
			}
		} else {
			counter.put(s, delta);
			fullname.put(s, toponym);
		}
	}
	
	/**
	 * Appends words from the start while the answer label is LOCATION, so New/LOCATION
	 * York/LOCATION ,/O gives "New York"; the final substring drops the trailing space.
	 */
	private String extractFirst(List<CoreLabel> toponym) {
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<toponym.size();i++) {
			if(!"LOCATION".equals(toponym.get(i).get(CoreAnnotations.AnswerAnnotation.class)))
				break;
			sb.append(toponym.get(i).word());
			sb.append(' ');
		}
		return sb.substring(0, sb.length()-1);
	}
	
	/**
	 * A tie on count goes to the longer stored list; null is returned unless the best count is
	 * above zero.
	 */
	public SimpleEntry<List<CoreLabel>, Integer> getResolvedToponym() {
		List<CoreLabel> maxLabels = null;
		Integer maxCount = 0;
		for(Entry<String, Integer> pair : counter.entrySet()) {
			if(pair.getValue() > maxCount || pair.getValue().equals(maxCount) && fullname.get(pair.getKey()).size()>maxLabels.size() ) {
				maxCount = pair.getValue();
				maxLabels = fullname.get(pair.getKey());
			}
		}
		
		// no candidate with a positive count
		if(maxCount > 0)
			return new SimpleEntry<List<CoreLabel>, Integer>(maxLabels, maxCount);
		
		return null;
	}
	
	/**
	 * 
	 * @param gtSet ground truth set
	 * @return the resolved toponym, followed by the toponyms that match the ground truth.
	 */
	public List<SimpleEntry<List<CoreLabel>, Integer>> getGroundTruthInfo(Set<String> gtSet) {
		List<SimpleEntry<List<CoreLabel>, Integer>> result = new ArrayList<SimpleEntry<List<CoreLabel>, Integer>>();
		SimpleEntry<List<CoreLabel>, Integer> resolved = getResolvedToponym();
		if(resolved == null) {
			return result;
		}
		
		result.add(resolved);
		// Each stored toponym is split by separateToponym and matched by whole words against the
		// ground truth, so the resolved toponym can appear a second time here.
		for(Entry<String, List<CoreLabel>> entry : fullname.entrySet()) {
			String tag = BaseTagger.labelsToString(entry.getValue());
			List<String> list = TaggingUtils.separateToponym(tag);
			if(TaggingUtils.taggingMatches(list, gtSet)) {
				Integer count = counter.get(entry.getKey());
				if(count != null) {
					SimpleEntry<List<CoreLabel>, Integer> candidate = new SimpleEntry<List<CoreLabel>, Integer>(entry.getValue(), count);
					result.add(candidate);
				}
					
			}
		}
		
		return result;
	}
	
	/**
	 * Write the key infomation of ToponymResolver to a file.
	 * @param gtSet ground truth set
	 * @param path output file
	 * @return 1 if there are candidates besides the resolved toponym, 0 otherwise
	 */
	public int displayInfo(Set<String> gtSet, String path) {
		List<SimpleEntry<List<CoreLabel>, Integer>> info = getGroundTruthInfo(gtSet);
		
		StringBuilder sb = new StringBuilder();
		sb.append("Ground Truth: ");
		for(String s : gtSet) {
			sb.append(s+"; ");
		}
		sb.append('\n');
		sb.append("Candidates:\n");
		int count = 0;
		for(SimpleEntry<List<CoreLabel>, Integer> entry : info) {
			sb.append(++count+". "+BaseTagger.labelsToString(entry.getKey())+": "+entry.getValue());
			sb.append('\n');
		}
		
		IOUtils.writeStringToFileNoExceptions(sb.toString(), path, "UTF-8");
		return info.size() > 1 ? 1 : 0;
	}
	
	public static void main(String[] args) {
		// Shows what the ", " or ";" split yields: this string prints [A], [B], [C] and [United
		// States].
		String s = "A, B;C, United States";
		for(String token : s.split(", |;") )
			System.out.println("["+token+"]");
		
	}
	
	
}
