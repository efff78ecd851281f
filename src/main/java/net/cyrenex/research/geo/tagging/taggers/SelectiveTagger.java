/*
 * Finds, for each organisation or person name in a web page, the place most related to it.
 * initHTML must run first: it fills contents through the base class and throws when that fails.
 * selectiveTag then classifies the combined text, indexes every distinct toponym and name with the
 * token spans where it occurs, and scores each name's neighbours by span distance, using toponyms
 * directly and DBPedia lookups for other names. The best candidate that passes the frequency
 * filter becomes a RenderrableGeoTag. Per-document state lives in instance fields, so one instance
 * handles one document at a time.
 */
package net.cyrenex.research.geo.tagging.taggers;

import edu.stanford.nlp.io.IOUtils;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.cyrenex.research.geo.tagging.AnyEntity;
import net.cyrenex.research.geo.tagging.ITagger;
import net.cyrenex.research.geo.tagging.KnowledgeDatabase;
import net.cyrenex.research.geo.tagging.TaggingException;
import net.cyrenex.research.geo.tagging.TaggingUtils;
import net.cyrenex.research.geo.tagging.Timer;
import net.cyrenex.research.geo.tagging.ToponymScorer;
import net.cyrenex.research.geo.tagging.services.RenderrableGeoTag;

public class SelectiveTagger extends BaseTagger implements ITagger {

	public static int IN_ENTITY_RESOLVED_COUNT = 0;
	public int totalDBPediaHits = 0;
	private boolean isPersonName = false;
	
	/**
	 * Loaded once per class from forbidden.txt, one entry per line. isSuitable lowercases names
	 * before the lookup, so only lowercase entries can match.
	 */
	public static Set<String> forbiddenNames = new HashSet<String>();
	static {
		String names = IOUtils.slurpFileNoExceptions("forbidden.txt");
		if (names != null) {
			forbiddenNames.addAll(Arrays.asList(names.split("\n")));
		}
	}
	
	public boolean isPersonName() {
		return isPersonName;
	}

	public void setPersonName(boolean isPersonName) {
		this.isPersonName = isPersonName;
	}
	
	public SelectiveTagger(String taggerName, boolean isPersonName) {
		super(taggerName);
		this.isPersonName = isPersonName;
	}
	
	/**
	 * Ranks by similarity first and frequency second. For example, similarity 3 vs 3 with
	 * frequency 5 vs 2 returns true, while a full tie returns false, so the earlier, higher-scored
	 * candidate stays chosen.
	 */
	private boolean isBetter(ToponymScorer ts, ToponymScorer ans) {
		
		if (ts.getSimilarity() != ans.getSimilarity()) {
			if (ts.getSimilarity() > ans.getSimilarity()) {
				return true;
			} else {
				return false;
			}
		}
		if (ts.getFrequency() != ans.getFrequency()) {
			if (ts.getFrequency() > ans.getFrequency()) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	private boolean isSuitable(String name) {
		name = name.toLowerCase();
		// " news" and " press" need a leading space, so "fox news" is rejected but "newsweek"
		// passes, while "media" matches inside any word, such as "multimedia".
		if (name.contains("media") || name.contains("magazine") 
				|| name.contains(" news") || name.contains(" press")) {
			return false;
		}
		if (forbiddenNames.contains(name)) {
			return false;
		}
		return true;
	}

	/* 2-level Inverted Index */
	
	private Map<String, Integer> name2index;
	/**
	 * An entity's position in this list equals its index, which is the value name2index maps its
	 * lowercased text to.
	 */
	private List<AnyEntity> entities;
	
	/**
	 * Tokens of all sentences in one list, so spans use document-wide positions.
	 */
	private List<CoreLabel> tokens;
	private List<AnyEntity> nameSeq;
	
	/**
	 * Scans the tokens for spans of the requested kind and registers each one through getNameID.
	 * Flag 1 takes LOCATION tokens whose end comes from matchToponym; flag 2 takes runs of tokens
	 * with the same ORG- or PER-prefixed label. The first token must pass isSuitable, and for
	 * names an unsuitable later token drops the span, though the span is still skipped. The result
	 * comes from a set, so each entity appears once and in no fixed order.
	 */
	private List<AnyEntity> extractNames(int flag /* 1 for toponyms, 2 for named entity */) {
		Set<Integer> resultSet = new HashSet<Integer>();
		for (int i = 0, k = 0, j; i < tokens.size(); i++) {
			String ner = tokens.get(i).get(CoreAnnotations.AnswerAnnotation.class);
			if ((flag != 1 || "LOCATION".equals(ner)) && (flag != 2 || ner != null && (ner.startsWith("ORG") || ner.startsWith("PER"))) && isSuitable(tokens.get(i).word())) {
				
				j = -1;
				boolean suitable = true;
				if(flag==1){
					int l = matchToponym(tokens,i);
					// A negative match makes j equal to i, so the span is empty and nothing is
					// recorded.
					j = (l>=0)?l:i;
				}else{
					for (j = i+1; j < tokens.size()
							&& ner.equals(tokens.get(j).get(CoreAnnotations.AnswerAnnotation.class)); j+=1) {
						if(!isSuitable(tokens.get(j).word()))
							suitable = false;
					}
				}
				
				if (j > i && suitable) {
					k = getNameID(tokens, i, j, flag==1);
					resultSet.add(k);
				}
				if (j > i) {
					// Moves i to the span's last token so the loop's increment resumes at j. For
					// example, an organisation over tokens 4 to 6 gives j = 7, i becomes 6, and
					// scanning continues at 7.
					i = j - 1;
				}
			}
		}
		List<AnyEntity> result = new ArrayList<AnyEntity>();
		for (Integer index : resultSet) {
			result.add(entities.get(index));
		}
		return result;
	}
	
	/**
	 * Looks up the lowercased span text and creates an entity on first sight, with the next free
	 * index and the first occurrence's labels. It then appends the half-open span [i, j) to that
	 * entity's inverted list. A location and a name with the same text share one entity, typed by
	 * whichever pass saw it first.
	 */
	private int getNameID(List<CoreLabel> tokens, int i, int j, boolean isToponym) {
		String name = TaggingUtils.joinLabels(tokens.subList(i, j)).toLowerCase();
		AnyEntity entity = null;
		Integer index = name2index.get(name);
		if (index == null) {
			index = entities.size();
			entity = new AnyEntity(index, name, isToponym);
			entity.labels = tokens.subList(i, j);
			entities.add(entity);
			
			name2index.put(name, index);
		} else {
			entity = entities.get(index);
		}
		entity.invertedList.add(new Pair<Integer, Integer>(i, j));
		return index;
	}
	
	private void annotate3(String fullText) {
		List<List<CoreLabel>> sents = classifier.classify(fullText);
		tokens = new ArrayList<CoreLabel>();
		for (List<CoreLabel> sent : sents) {
			tokens.addAll(sent);
		}
		
		entities = new ArrayList<AnyEntity>();
		name2index = new HashMap<String, Integer>();
		
		// Toponyms are registered first, so text that is both a location and a name becomes a
		// toponym entity. Only the second pass's names are tagged.
		extractNames(1);
		nameSeq = extractNames(2);
		for (AnyEntity entity : entities) {
			// Sorts each entity's spans by Pair's natural order before distanceInvertedLists
			// compares them.
			Collections.sort(entity.invertedList);
		}
	}

	/**
	 * Keeps one scorer per place string in scorerMap. A new scorer starts at distance
	 * Integer.MAX_VALUE before its first addDistance. methodMask bits are ORed, so 1 marks a
	 * direct toponym, 2 a DBPedia hit, and 3 both.
	 */
	private void updateToponymScorers(Map<String, ToponymScorer> scorerMap, String topoStr, List<CoreLabel> labels, int dist, int frequency, int methodMask) {
		
		ToponymScorer ts = scorerMap.get(topoStr);
		if (ts == null) {
			ts = new ToponymScorer();
			if (labels != null) {
				ts.setToponym(labels);
			}
			if (topoStr != null) {
				ts.setResolvedPlace(topoStr);
			}
			ts.setDistance(Integer.MAX_VALUE);
			
			scorerMap.put(topoStr, ts);
		}
		
		ts.addDistance(dist, frequency);
		ts.setMethods(ts.getMethods() | methodMask);
	}
	
	private List<ToponymScorer> candidates;
	private Map<String, Integer> vec;
	private Map<String, ToponymScorer> scorerMap;
	
	/**
	 * Walks candidates in score order and stops at the first one farther away than the current
	 * best. Each visited candidate is checked by extendWithFilters against vec, and a null result
	 * clears its resolved place. Returns null when no candidate passes.
	 */
	private ToponymScorer selectToponym() {
		ToponymScorer ans = null;
		for (int i = 0; i < candidates.size(); i++) {
			
			ToponymScorer ts = candidates.get(i);
			if (ans != null && ts.getDistance() > ans.getDistance()) {
				break;
			}
			
			String topoStr = (ts.getToponym() == null)? ts.getResolvedPlace(): labelsToString(ts.getToponym());
			
			Pair<String, Integer> pair = extendWithFilters(topoStr, vec);
			if (pair != null) {
				ts.setResolvedPlace(pair.first());
				ts.setSimilarity(pair.second());
				if (ans == null || isBetter(ts, ans)) {
					ans = ts;
				}
			} else {
				ts.setResolvedPlace(null);
			}
		}
		return ans;
	}
	
	public void initHTML(String html) throws TaggingException {
		super.init(html);
		if(contents==null)
			throw new TaggingException("No resolved toponym: cannot parse html.");
	}
	
	public List<RenderrableGeoTag> selectiveTag() {
		List<RenderrableGeoTag> result = new ArrayList<RenderrableGeoTag>();
		String fullText = combine(contents);
		
		/* classification + NER */
		Timer timer = new Timer();
		timer.startTimer();
		annotate3(fullText);
		System.out.println("annotation: " + timer.endTimer());
		
		// Shared across all names in the document, so each toponym's frequency is added again for
		// every name processed.
		vec = new HashMap<String, Integer>();
		/* for each name, process its content */
		for (AnyEntity namedEntity : nameSeq) {
			scorerMap = new HashMap<String, ToponymScorer>();
			int[] dist = new int[entities.size()];
			int index = namedEntity.index;
			/* update all of the toponyms according to their distances to this name */
			for (int i = 0; i < entities.size(); i++) {
				if (i == index) {
					dist[i] = 0;
				} else {
					AnyEntity temp = entities.get(i);
					int frequency = temp.invertedList.size();
					dist[i] = distanceInvertedLists(namedEntity.invertedList, temp.invertedList);					
					/*** single toponym ***/
					if (temp.isToponym) {
						TaggingUtils.addToMap(vec, temp.name, frequency);
						updateToponymScorers(scorerMap, temp.name, temp.labels, dist[i], frequency, 1);
					}
					/*** use DBPedia ***/
					else {
						if(isSuitable(temp.name)){
							Set<String> dbpedia = KnowledgeDatabase.queryDBPedia(temp.name);
							if (dbpedia != null) {
								for (String compositeToponym : dbpedia) {
									// A DBPedia result may hold several places separated by
									// commas. Each piece is counted in vec as given but keyed in
									// scorerMap in lowercase.
									String[] singles = compositeToponym.split(",");
									for (String single : singles) {
										TaggingUtils.addToMap(vec, single, frequency);
										updateToponymScorers(scorerMap, single.toLowerCase(), null, dist[i], frequency, 2);
									}
								}
							}
						}
					}
				}
			}
			/* find the most relevant toponym */
			candidates = new ArrayList<ToponymScorer>(scorerMap.values());
			// Highest getScore(3) first; equal scores compare as equal.
			Collections.sort(candidates, new Comparator<ToponymScorer>() {

				public int compare(ToponymScorer ts0, ToponymScorer ts1) {
					double s0 = ts0.getScore(3);
					double s1 = ts1.getScore(3);
					return s0 == s1 ? 0 : (s0 < s1 ? 1 : -1);
				}
			});
			ToponymScorer ans = selectToponym();
			String answer = (ans != null && ans.getResolvedPlace() != null) ? ans.getResolvedPlace() : null;
			if (answer != null && answer.endsWith(",")) {
				answer = answer.substring(0, answer.length()-1);
			}
			// A name with no resolved place produces no tag, so the result can hold fewer tags
			// than there are names.
			if (answer != null) {
				RenderrableGeoTag geotag = new RenderrableGeoTag(labelsToString(namedEntity.labels),answer);
				geotag.setScore(ans.getScore(3));
				result.add(geotag);
			}
		}
		return result;
	}

	/**
	 * Always throws; this tagger is driven through initHTML and selectiveTag instead.
	 */
	public String geotag(String entity, String html) {
		throw new UnsupportedOperationException("This method is not intented to be used for tagging.");
	}

	public static void main(String args[]) {
		
		try {
			String html = IOUtils.slurpFile("data/helioid/690945_62082.html");
			SelectiveTagger tagger = new SelectiveTagger("other names", true);
			tagger.setUrl("http://news.bbc.co.uk/onthisday/low/dates/stories/february/17/newsid_2546000/2546299.stm");
			Timer timer = new Timer();
			timer.startTimer();
			tagger.initHTML(html);
			System.out.println("initHTML: " + timer.endTimer());
			List<RenderrableGeoTag> tags = tagger.selectiveTag();
			for(RenderrableGeoTag tag : tags){
				System.out.println("(" + tag.getName() + ", " + tag.getGeotag() + ", " + tag.getScore() + ")"); 
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TaggingException e) {
			e.printStackTrace();
		}
	}
}
