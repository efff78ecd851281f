package net.cyrenex.research.geo.orientation;

import edu.stanford.nlp.ie.AbstractSequenceClassifier;
import edu.stanford.nlp.ie.crf.CRFClassifier;
import edu.stanford.nlp.io.IOUtils;
import edu.stanford.nlp.ling.CoreLabel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the (static) core class of this project
 * which handles the logic of document-level geo-orientation estimation.
 * 
 *
 */
public class GeoOrientationSummerizer {

	private static final String serializedClassifier = "classifiers/english.all.3class.distsim.crf.ser.gz";
	
	/**
	 * Loaded once at class initialization, from a path relative to the working directory.
	 */
	private static final AbstractSequenceClassifier<CoreLabel> classifier = CRFClassifier.getClassifierNoExceptions(serializedClassifier);
	
	/**
	 * Get mentions from a tweet
	 * @param annotatedTweet The tweet with mentions annotated. For example:
	 * 						 "I have been highly involved in the American music industry from <LOCATION>Hawaii</LOCATION> to <LOCATION>Oregon</LOCATION>."
	 * @return The mention list: List<String>
	 */
	private static List<String> getLocations(String annotatedTweet) {
		// Splitting on both tags puts mention texts at odd indices. For example, "a
		// <LOCATION>X</LOCATION> b" gives ["a ", "X", " b"]. A tag at the very start still yields
		// a leading empty piece, so the odd-index rule holds.
		String[] pieces = annotatedTweet.split("<LOCATION>|</LOCATION>");
		List<String> ret = new ArrayList<String>();
		for (int i = 1; i < pieces.length; i+=2) {
			ret.add(pieces[i]);
		}
		return ret;
	}
	
	/**
	 * Document-level geo-orientation resolution: from document text to orientation list 
	 * @param text document text
	 * @return the list of geo-orientations
	 */
	public static List<GeoOrientation> documentGeoOrientation(String text) {
		text = HardCodedRules.convert(text);
		String annotated = classifier.classifyWithInlineXML(text);
		
		List<String> mentions = getLocations(annotated);
		
		Map<String, GeoMention> mentionMap = new HashMap<String, GeoMention>();
		List<GeoMention> geoMentions = new ArrayList<GeoMention>();
		
		// Get geo-mentions from the extract mention list
		for (String mention: mentions) {
			// Lower-casing makes case variants share one GeoMention and one count.
			mention = mention.toLowerCase();
			GeoMention geoMention = mentionMap.get(mention);
			if (geoMention == null) { // a new geo-mention
				List<GeoEntity> candidates = GeoNamesWS.searchGeoName(mention, -1);
				// A mention without candidates is not stored, so each repeat searches again; the
				// result is served from the search cache.
				if (candidates != null && candidates.size() != 0) {
					geoMention = new GeoMention(mention, candidates);
					mentionMap.put(mention, geoMention);
					geoMentions.add(geoMention);
				}
			} else { // 'candidates' is already calculated, just increase this mention's count
				geoMention.setCount(geoMention.getCount()+1);
			}
		}
		
		// Label i is the index in geoMentions. getLabelAssignments returns ids in label order, so
		// assignment.get(i) belongs to geoMentions.get(i).
		int labelCount = geoMentions.size();
		MentionTree mt = new MentionTree(labelCount);
		for (int i = 0; i < geoMentions.size(); i++) {
			GeoMention mention = geoMentions.get(i);
			int label = i;
			for (GeoEntity cand: mention.getCandidates()) {
				int id = cand.getGeoNameId();
				mt.addIdLabelPair(id, label);
				// Reverse process parents to build tree, ex: Xiamen/Fujian/China -> China/Fujian/Xiamen
				int[] parentIds = cand.getParents();
				for (int j = parentIds.length - 1; j >= 0; j--) {
					int parentId = parentIds[j];
					// Each link overwrites an earlier parent of the same id in the tree.
					mt.setParent(id, parentId);
					id = parentId;
				}
			}
		}
		
		// After get mention-geoName tree, we need to disambiguation the mentions, namely, to assign a label of GeoName to a mention
		List<Integer> assignment = mt.getLabelAssignments();
		List<GeoEntity> selectedEntities = new ArrayList<GeoEntity>();
		for (int i = 0; i < assignment.size(); i++) {
			GeoMention mention = geoMentions.get(i);
			Integer id = assignment.get(i);
			// Every label has at least one candidate, so id is not null here. The count is written
			// onto the cached entity, which GeoTree reads as the mention weight.
			GeoEntity entity = GeoNamesWS.getGeoEntity(id);
			entity.setCount(mention.getCount());
			
			selectedEntities.add(entity);
		}
		
		// Now we get geo-orientation from the geo-entities
		return GeoTree.getOrientations(selectedEntities);
		
	}
	
	/**
	 * For testing
	 * @param args
	 */
	public static void main(String[] args) {
		// Stops after this many .txt files; other files are skipped without counting.
		int processLimit = 10; // needed test docs
		
		int processed = 0;
		File dir = new File("data/lawyers/lawyers/law3");
		for (File file: dir.listFiles()) {
			if (!file.getAbsolutePath().endsWith(".txt"))
				continue;
			String text = IOUtils.slurpFileNoExceptions(file);
			
			if (text == null)
				continue;
			
			System.out.println((++processed) + ": " + file.getName());

			List<GeoOrientation> oris = documentGeoOrientation(text);
			
			for (GeoOrientation ori: oris) {
				StringBuilder sb = new StringBuilder(ori.getGeoEntity().getName());
				// Prints ancestors nearest first after the name, e.g. Xiamen/Fujian/China.
				for (int i = ori.getGeoEntity().getParents().length - 1; i >= 0; i--) {
					sb.append("/").append(GeoNamesWS.getGeoEntity(ori.getGeoEntity().getParents()[i]).getName());
				}
				System.out.println(sb.toString() + " " + ori.getScore());
			}
			
			if (processed == processLimit)
				break;
		}
	}

}
