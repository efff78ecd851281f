/*
 * Guesses the place an entity is tied to from the text of a web page. The page text is classified
 * into tokens, and mentions of the entity are located. Two kinds of candidate are then gathered:
 * location spans found by the classifier, and organization or person names whose places are looked
 * up in DBPedia. Each candidate becomes a scorer keyed by its lowercased place string, holding its
 * token distances to the nearest entity mention; candidates are sorted by score and selectToponym
 * picks among the closest. geotag must run first, since groundTruthRanking and printMatrix2 read
 * the candidates and vector it leaves in fields.
 */
package net.cyrenex.research.geo.tagging.taggers;

import edu.stanford.nlp.io.IOUtils;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.util.Pair;
import edu.stanford.nlp.util.Triple;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.cyrenex.research.geo.tagging.ITagger;
import net.cyrenex.research.geo.tagging.KnowledgeDatabase;
import net.cyrenex.research.geo.tagging.TaggingUtils;
import net.cyrenex.research.geo.tagging.ToponymResolver;
import net.cyrenex.research.geo.tagging.ToponymScorer;
import net.cyrenex.research.geo.tagging.WebPage;

public class ThirdCombinedNameTagger extends BaseTagger implements ITagger {
	public static int IN_ENTITY_RESOLVED_COUNT = 0; // DEBUG
	private List<ToponymScorer> candidates;
	private String entity;
	/**
	 * Counts how often each place string appears among located toponyms and DBPedia results;
	 * extendWithFilters reads it when resolving candidates.
	 */
	private Map<String, Integer> vec;
	public int totalDBPediaHits = 0;
	private boolean isPersonName = false;
	public static Set<String> forbiddenNames = new HashSet<>();
	/**
	 * Token offsets of entity mentions in the flattened token list, in text order, which
	 * extractNames walks with a single forward index.
	 */
	private List<Pair<Integer, Integer>> entSeq;
	/**
	 * Spans as (start, end, token distance to the nearest entity mention), with Integer.MAX_VALUE
	 * left when the page has no mention.
	 */
	private List<Triple<Integer, Integer, Integer>> tpoSeq;
	private List<Triple<Integer, Integer, Integer>> otherNames;
	private Map<String, ToponymScorer> scorerMap;
	private List<CoreLabel> tokens;
	private PrintWriter matrixWriter;
	private static final String MATRIX_LOG_FILE = "person-all.new1.txt";
	private static String DISPLAY_ORG_FILE_NAME = "organizations.68000.txt";

	static {
		// isSuitable lowercases a name before looking it up here, so only lowercase lines of this
		// file can ever match.
		String names = IOUtils.slurpFileNoExceptions("forbidden.txt");
		if (names != null)
			forbiddenNames.addAll(Arrays.asList(names.split("\n")));
	}

	public ThirdCombinedNameTagger(String taggerName, boolean isPersonName) {
		super(taggerName);
		this.isPersonName = isPersonName;
	}

	public boolean isPersonName() {
		return isPersonName;
	}

	public void setPersonName(boolean isPersonName) {
		this.isPersonName = isPersonName;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	/**
	 * Returns the 1-based position of the first matching candidate, counting only candidates that
	 * still have a resolved place, or -1; e.g. if the first candidate is unresolved and the second
	 * matches, the result is 1.
	 */
	public int groundTruthRanking(Set<String> gtSet) {
		int rank = 0;
		for (int i = 0; i < candidates.size(); i++) {
			ToponymScorer ts = candidates.get(i);
			if (ts.getResolvedPlace() != null) {
				rank++;
				if (TaggingUtils.taggingMatches(
						TaggingUtils.separateToponym(ts.getResolvedPlace()), gtSet))
					return rank;
			}
		}

		return -1;
	}

	/**
	 * Compares the lists pair by pair at the same index, so standardized must be at least as long
	 * as original. A pair passes when the shorter string is contained whole in the longer or
	 * isAbbr accepts it; empty input yields true.
	 */
	public static boolean toponymsMatch(List<String> original,
			List<String> standardized) {
		for (int i = 0; i < original.size(); i++) {
			String s = original.get(i);
			String t = standardized.get(i);
			if ((s.length() >= t.length() || !TaggingUtils.containsWhole(t,
					Arrays.asList(s)))
					&& (s.length() < t.length() || !TaggingUtils.containsWhole(s,
							Arrays.asList(t)))
					&& !isAbbr(s, t))
				return false;
		}

		return true;
	}

	private static void addToToponymVector(Map<String, Integer> vec, String w) {
		Integer v = vec.get(w);
		vec.put(w, v == null ? 1 : v + 1);
	}

	/**
	 * Higher similarity wins, then higher frequency; a full tie keeps the current answer, so the
	 * earlier, higher-scored candidate stays.
	 */
	private boolean isBetter(ToponymScorer ts, ToponymScorer ans) {
		if (ts.getSimilarity() != ans.getSimilarity()) {
			if (ts.getSimilarity() > ans.getSimilarity())
				return true;
			else
				return false;
		}
		
		if (ts.getFrequency() != ans.getFrequency()) {
			if (ts.getFrequency() > ans.getFrequency())
				return true;
			else
				return false;
		}
		
		return false;
	}

	private List<CoreLabel> getToponymByOffset(List<CoreLabel> tokens,
			int start, int end) {
		return tokens.subList(start, end);
	}

	/**
	 * Returns the gap in tokens between spans [a,b) and [c,d), or 0 when they touch or overlap;
	 * e.g. (2,4,7,9) gives s=4, t=7 and a gap of 3.
	 */
	private int distance(int a, int b, int c, int d) {
		int s = Math.min(b, d);
		int t = Math.max(a, c);
		return s >= t ? 0 : t - s;
	}

	private boolean isSuitable(String name) {
		name = name.toLowerCase();
		
		if (name.contains("media") || name.contains("magazine") || name.contains(" news") 
				|| name.contains(" press"))
			return false;
		
		if (forbiddenNames.contains(name))
			return false;
		
		return true;
	}

	/**
	 * Flag 1 collects LOCATION spans extended by matchToponym, and flag 2 collects runs of one ORG
	 * or PER label. Spans that overlap an entity mention are dropped; the rest get their distance
	 * to the mentions on either side.
	 */
	private List<Triple<Integer, Integer, Integer>> extractNames(int flag) {
		List<Triple<Integer, Integer, Integer>> names = new ArrayList<>();
		int k = 0;

		for (int i = 0; i < tokens.size(); i++) {
			String ner = tokens.get(i).get(CoreAnnotations.AnswerAnnotation.class);
			if ((flag != 1 || "LOCATION".equals(ner)) && 
			(flag != 2 || (ner != null && (ner.startsWith("ORG") || ner.startsWith("PER"))))) {
				int j = -1;
				if (flag == 1) {
					// A LOCATION token that matchToponym cannot extend gives j = i and is skipped
					// by the check below.
					j = matchToponym(tokens, i);
					if (j < 0)
						j = i;
				} else {
					for (j = i + 1; j < tokens.size()
							&& ner.equals(tokens.get(j).get(CoreAnnotations.AnswerAnnotation.class)); j++) {
					}
				}
				if (j > i) {
					Triple<Integer, Integer, Integer> triple = new Triple<Integer, Integer, Integer>(
							i, j, Integer.MAX_VALUE);
					if (flag == 2) i = j - 1; // go on after a name; the later part of a toponym (Oregon of "Portland, Oregon") counts as well
					// k only moves forward, which works because spans come in increasing start
					// order; it stops at the first mention ending after the span starts.
					for (; k < entSeq.size()
							&& entSeq.get(k).second <= triple.first; k++) {
					}				
					// The span is kept only when that mention starts at or after the span's end,
					// so the two do not overlap.
					if (k >= entSeq.size() || entSeq.get(k).first >= triple.second) {
						if (k < entSeq.size())
							triple.third = distance(triple.first, triple.second,
									entSeq.get(k).first, entSeq.get(k).second);
						if (k > 0)
							triple.third = Math.min(triple.third, distance(
									triple.first, triple.second,
									entSeq.get(k - 1).first,
									entSeq.get(k - 1).second));
						names.add(triple);
					}
				}
			}
		}

		return names;
	}

	/**
	 * Fills tokens with the sentences flattened in order, and fills entSeq with mention offsets
	 * shifted by the tokens of earlier sentences, so both index the same list that extractNames
	 * reads.
	 */
	private void annotate2(String fullText, List<String> nameTokens) {
		List<List<CoreLabel>> sents = classifier.classify(fullText);

		entSeq = new ArrayList<>();
		tokens = new ArrayList<>();
		int totalTokens = 0;
		for (List<CoreLabel> sent : sents) {
			for (int i = 0; i < sent.size(); i++) {
				int j = -1;
				if ((j = matchEntity(nameTokens, sent, i)) >= 0) {
					entSeq.add(new Pair(totalTokens + i, totalTokens + j));
					i = j;
				}
			}

			totalTokens += sent.size();
			tokens.addAll(sent);
		}

		tpoSeq = extractNames(1);
		otherNames = extractNames(2);
	}

	//-- 1. collect statistics from toponym names and DBPedia names
	//-- 2. select the best toponym.
	
	private void updateToponymScorers(Map<String, ToponymScorer> scorerMap, String topoStr, List<CoreLabel> labels, 
			int dist, int frequency, int methodMask) {
		// One scorer exists per place string, and the first sighting creates it with distance
		// Integer.MAX_VALUE. Each sighting then adds its distance and ORs in its source bit: 1 for
		// located toponyms, 2 for DBPedia, so 3 means both.
		ToponymScorer ts = scorerMap.get(topoStr);
		if (ts == null) {
			ts = new ToponymScorer();
			if (labels != null)
				ts.setToponym(labels);
			if (topoStr != null)
				ts.setResolvedPlace(topoStr);
			ts.setDistance(Integer.MAX_VALUE);
			scorerMap.put(topoStr, ts);
		}
		
		ts.addDistance(dist, frequency);
		ts.setMethods(ts.getMethods() | methodMask);
	}
	
	// log toponym names to vector and scorers
	private void processToponymNames(String entity) {
		for (Triple<Integer, Integer, Integer> tp : tpoSeq) {
			List<CoreLabel> toponym = getToponymByOffset(tokens, tp.first, tp.second);
			String topoStr = labelsToString(toponym);
			addToToponymVector(vec, topoStr.toLowerCase());
			// For an organization entity, a toponym that sits inside the entity name itself counts
			// as distance 0; person names always use the measured distance.
			updateToponymScorers(scorerMap, topoStr.toLowerCase(), toponym, !isPersonName && TaggingUtils.isInEntity(entity, topoStr) ? 0 : tp.third, 1, 1);
		}
	}

	private void processOtherNames() {
		for (Triple<Integer, Integer, Integer> other : otherNames) {
			String name = TaggingUtils.joinLabels(
					tokens.subList(other.first, other.second)).toLowerCase();
			if (!isSuitable(name))
				continue;
			// Names with no lookup result are skipped; each result may list several places
			// separated by commas, and each piece counts on its own.
			Set<String> dbpediaResult = KnowledgeDatabase.queryDBPedia(name);
			if (dbpediaResult == null)
				continue;
			for (String compositeToponym : dbpediaResult) {
				String[] singles = compositeToponym.split(",");
				for (String single : singles)
					TaggingUtils.addToMap(vec, single, 1);
				for (String single : singles) {
					updateToponymScorers(scorerMap, single.toLowerCase(), null, other.third, 1, 2);
				}
			}				
		}
	}

	/**
	 * Walks candidates in score order and stops at the first one whose distance exceeds that of
	 * the answer so far. A candidate that extendWithFilters rejects loses its resolved place.
	 */
	private ToponymScorer selectToponym() {
		ToponymScorer ans = null;
		for (int i = 0; i < candidates.size(); i++) {
			ToponymScorer ts = candidates.get(i);
			// if there've been one answer, stop when distances increase.
			if (ans != null && ts.getDistance() > ans.getDistance())
				break;
			String topoStr = ts.getToponym() == null ? ts.getResolvedPlace() : labelsToString(ts.getToponym());
			Pair<String, Integer> pair = extendWithFilters(topoStr, vec);
			if (pair != null) {
				ts.setResolvedPlace(pair.first());
				ts.setSimilarity(pair.second());
				if (ans == null || isBetter(ts, ans))
					ans = ts;
			} else {
				ts.setResolvedPlace(null);
			}
		}
		return ans;
	}

	private static final int MATRIX_ROWS = 24;
	
	/**
	 * Writes a header of entity, URL and page id, then the ground-truth places separated by
	 * semicolons, then one row per resolving candidate, up to MATRIX_ROWS rows, echoing each line
	 * to standard output. Unlike selectToponym, it re-resolves every candidate and does not stop
	 * early.
	 */
	public void printMatrix2(String entity, Set<String> gtSet, WebPage page) {
		int limit = MATRIX_ROWS;
		if (matrixWriter == null)
            matrixWriter = IOUtils.getPrintWriterIgnoringExceptions(MATRIX_LOG_FILE);
		matrixWriter.println(entity + " " + this.getUrl() + " " + page.getId());
		System.out.println(entity + " " + this.getUrl() + " " + page.getId());
		for (String s : gtSet) {
			matrixWriter.print(s + ";");
			System.out.print(s + ";");
		}
		matrixWriter.println();
		System.out.println();
		for (int i = 0; i < candidates.size(); i++) {
			ToponymScorer ts = candidates.get(i);
			String topoStr = ts.getToponym() == null ? ts.getResolvedPlace() : labelsToString(ts.getToponym());
			// Candidates without any place string are not passed to extendWithFilters.
			Pair<String, Integer> pair = topoStr == null ? null : extendWithFilters(topoStr, vec);
			if (pair != null) {
				ts.setResolvedPlace(pair.first());
				ts.setSimilarity(pair.second());
			} else {
				ts.setResolvedPlace(null);
			}
			topoStr = ts.getResolvedPlace();
			if (topoStr != null) {
				boolean isMatched = (topoStr == null) ? false : 
					TaggingUtils.taggingMatches(TaggingUtils.separateToponym(topoStr), gtSet);
				collectCandidate(topoStr, ts.getMethods(), ts.getDistances(), ts.getSimilarity(), isMatched);
				// Only resolved candidates count toward the row limit.
				if (--limit <= 0)
					return;
			}
		}
	}

	/**
	 * Row layout: method bits, number of distances, each distance, similarity, 1 or 0 for a
	 * ground-truth match, and the place in brackets.
	 */
	private void collectCandidate(String topoStr, Integer methods,
			List<Pair<Integer, Integer>> distances, int similarity,
			boolean isMatched) {
		matrixWriter.print(methods + " " + distances.size());
		System.out.print(methods + " " + distances.size());
		for (int i = 0; i < distances.size(); i++) {
			// Every updateToponymScorers call in this class records frequency 1, so each pair's
			// second value is expected to be 1, and the process exits otherwise.
			if (distances.get(i).second != 1) {
				System.out.println("distance pair second != 1");
				System.exit(-1);
			}
			matrixWriter.print(" " + distances.get(i).first);
			System.out.print(" " + distances.get(i).first);
		}
		matrixWriter.println(" " + similarity + " " + (isMatched ? 1 : 0) + " [" + topoStr + "]");
		System.out.println(" " + similarity + " " + (isMatched ? 1 : 0) + " [" + topoStr + "]");
	}

	// use NER to extract tokens
	// using dbpedia to find toponyms for other names.
	// using distance score computing method to rate name candidates.
	@Override
	public String geotag(String entity, String html) {
		setEntity(entity);
		init(html);
		if (contents == null)
			return "No resolved toponym: cannot parse html.";
		List<String> nameTokens = TaggingUtils.separateNameTokens(entity);
		String fullText = combine(contents);
		
		annotate2(fullText, nameTokens);
		
		vec = new HashMap<String, Integer>();
		// vec, tr and scorerMap are rebuilt on each call, so nothing carries over from a previous
		// page.
		tr = new ToponymResolver();
		scorerMap = new HashMap<String, ToponymScorer>();
		
		this.processToponymNames(entity);
		this.processOtherNames();
		candidates = new ArrayList<ToponymScorer>(scorerMap.values());
		// Sorts by getScore(3) in descending order, so selectToponym sees the best-scored
		// candidates first.
		Collections.sort(candidates, new Comparator<ToponymScorer>() {

			@Override
			public int compare(ToponymScorer ts0, ToponymScorer ts1) {
				double s0 = ts0.getScore(3);
				double s1 = ts1.getScore(3);
				return s0 == s1 ? 0 : (s0 < s1 ? 1 : -1);
			}
			
		});
		ToponymScorer ans = selectToponym();

		String answer = ans != null && ans.getResolvedPlace() != null ? ans.getResolvedPlace() : "No resolved toponym: no toponyms found.";
		
		// A trailing comma left on the resolved place is removed.
		if (answer.endsWith(","))
			answer = answer.substring(0, answer.length() - 1);
		
		return answer;
	}

	public void closeMatrixWriter() {
		IOUtils.closeIgnoringExceptions(matrixWriter);
	}

	public static void main(String[] args) {
		try {
			// The file printed after tagging is read from this reassigned name.
			DISPLAY_ORG_FILE_NAME = "temp.txt";
			String html = IOUtils.slurpFile("data/helioid/690945_62082.html");
			String entity = "Adnan Menderes";
			ThirdCombinedNameTagger tagger = new ThirdCombinedNameTagger("other names", true);
			tagger.setGroundTruth(new HashSet<String>(Arrays.asList("Ottoman Empire", "Turkey")));
			tagger.setUrl("http://news.bbc.co.uk/onthisday/low/dates/stories/february/17/newsid_2546000/2546299.stm");
			System.out.println(tagger.geotag(entity, html));
			System.out.println(IOUtils.slurpFileNoExceptions(DISPLAY_ORG_FILE_NAME));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
