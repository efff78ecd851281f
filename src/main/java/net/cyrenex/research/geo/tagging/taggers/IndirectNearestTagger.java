package net.cyrenex.research.geo.tagging.taggers;

import edu.stanford.nlp.io.IOUtils;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.util.Pair;
import edu.stanford.nlp.util.Triple;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.AbstractMap;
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
import net.cyrenex.research.geo.tagging.TaggingUtils;
import net.cyrenex.research.geo.tagging.ToponymResolver;
import net.cyrenex.research.geo.tagging.ToponymScorer;

/**
 * Indirectly consider relations of other PERSON and ORGANIZATION in the same document.
 */
public class IndirectNearestTagger extends BaseTagger implements ITagger {
	/**
	 * Other names farther than this many tokens from the entity are not written to the output
	 * file.
	 */
	private static final Integer MAX_TOKENS_BETWEEN_OTHER_NAMES = 100;
	private static final int MAX_ORG_NAME_LENGTH = 40;
	public static int IN_ENTITY_RESOLVED_COUNT = 0;
	
	private List<ToponymScorer> candidates;
	private String entity;
	private Map<String, Integer> vec;
	private List<CoreLabel> tokens;
	/**
	 * c1 weights the direct distance and c2 the other-name distance in indirectDistance.
	 */
	private float c1 = 0.8f, c2 = 0.2f;
	private int indirectUpdateCount = 0;

	public IndirectNearestTagger(String taggerName) {
		super(taggerName);
	}
	
	public int getIndirectUpdateCount() {
		return indirectUpdateCount;
	}

	public void setIndirectUpdateCount(int indirectUpdateCount) {
		this.indirectUpdateCount = indirectUpdateCount;
	}

	public float getC1() {
		return c1;
	}

	public void setC1(float c1) {
		this.c1 = c1;
	}

	public float getC2() {
		return c2;
	}

	public void setC2(float c2) {
		this.c2 = c2;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	private static void addToToponymVector(Map<String, Integer> vec, String w) {
		Integer v = vec.get(w);
		vec.put(w, v == null ? 1 : v + 1);
	}

	/**
	 * Returns the 1-based rank of the first candidate whose resolved place matches gtSet. Only
	 * resolved candidates are counted, and the result is -1 when none matches. Reads candidates
	 * from the most recent geotag call.
	 */
	public int groundTruthRanking(Set<String> gtSet) {
		int rank = 0;
		for (int i = 0; i < candidates.size(); ++i) {
			ToponymScorer ts = candidates.get(i);
			if (ts.getResolvedPlace() != null) {
				++rank;
				if (TaggingUtils.taggingMatches(TaggingUtils.separateToponym(ts.getResolvedPlace()), gtSet)) {
					return rank;
				}
			}
		}
		return -1;
	}

	public void printStats(PrintWriter pw) {
		int rank = 0;
		// Looks at the top five candidates at most. It then prints the rank of the first match
		// among them, or -1.
		int consider = Math.min(5, candidates.size());
		int gtRank = -1;
		
		pw.println("[" + entity + "]: " + super.getUrl());
		pw.println("tokens: " + tokens.size());
		for (int i = 0; i < consider; ++i) {
			ToponymScorer ts = candidates.get(i);
			// Candidates after the early break in geotag were never resolved, so they are resolved
			// here on demand.
			if (ts.getResolvedPlace() == null) {
				Pair<String, Integer> pair = extendWithFilters(labelsToString(ts.getToponym()), vec);
				if (pair != null) {
					ts.setResolvedPlace(pair.first());
					ts.setSimilarity(pair.second());
				}
			}
			++rank;
			boolean isMatched = (ts.getResolvedPlace() != null && TaggingUtils.taggingMatches(TaggingUtils.separateToponym(ts.getResolvedPlace()), gtSet));
			pw.println(ts.getDistance() +
					"\t" + ts.getSimilarity() +
					"\t" + ts.getFrequency() + 
					"\t" + labelsToString(ts.getToponym()) +
					"\t" + ts.getResolvedPlace() +
					"\t" + isMatched);
			if (isMatched && gtRank < 0) gtRank = rank;			
		}	
		pw.println(gtRank);
		pw.println();
	}

	/**
	 * return if ts is better than ans, assuming distance(ts) <= distance(ans)
	 * @param ts one toponym scorer to be compared with ans. 
	 * @param ans the other toponym scorer assumed closer or equal to ts. 
	 * @return
	 */
	private boolean isBetter(ToponymScorer ts, ToponymScorer ans) {
		// Higher similarity wins, then higher frequency, then more tokens. A full tie keeps ans,
		// so the earlier, nearer candidate stays.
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
		if (ts.getToponym().size() > ans.getToponym().size()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * check if two toponyms matches
	 * @param original
	 * @param standardized
	 * @return
	 */
	public static boolean toponymsMatch(List<String> original, List<String> standardized) {
		// each part must contain the other as a whole word, or be an abbreviation of it
		for (int i = 0; i < original.size(); ++i) {
			// Parts are compared position by position, so standardized must have at least as many
			// parts as original. Its extra parts are ignored.
			String s = original.get(i);
			String t = standardized.get(i);
			// The empty branch lets this position pass; a position failing all three tests rejects
			// the whole pair.
			if ((s.length() >= t.length() && TaggingUtils.containsWhole(s, Arrays.asList(t))) ||
					(s.length() < t.length() && TaggingUtils.containsWhole(t, Arrays.asList(s))) ||
					(isAbbr(s, t))
					) {
			} else {
				return false;
			}
		}
		return true;
	}

	private List<CoreLabel> getToponymByOffset(List<CoreLabel> tokens, AbstractMap.SimpleEntry<Integer, Integer> offset) {
		// Offsets are [start, end) as in List.subList; the result is a view sharing the tokens
		// list.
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
		// a is the earlier end and b the later start. Example: [2,5) and [8,10) give a=5, b=8,
		// distance 3. Overlapping or touching intervals such as [2,5) and [5,7) give 0.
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
		// Orders by start, then by end; equal intervals compare as 0.
		if (se1.getKey() < se2.getKey() || (se1.getKey().equals(se2.getKey()) && se1.getValue() < se2.getValue())) {
			return -1;
		}
		if (se2.getKey() < se1.getKey() || (se1.getKey().equals(se2.getKey()) && se2.getValue() < se1.getValue())) {
			return 1;
		}		
		return 0;
	}

	@Override
	public String geotag(String entity, String html) {
		this.setEntity(entity);
		List<String> split = TaggingUtils.separateNameTokens(entity);
		List<List<AbstractMap.SimpleEntry<Integer, Integer>>> entities = new ArrayList<List<AbstractMap.SimpleEntry<Integer, Integer>>>();
		List<List<AbstractMap.SimpleEntry<Integer, Integer>>> toponyms = new ArrayList<List<AbstractMap.SimpleEntry<Integer, Integer>>>();
		// vec, tokens and candidates are fields replaced on every call, so printStats and
		// groundTruthRanking describe only the latest geotag call.
		vec = new HashMap<String, Integer>();
		
		tr = new ToponymResolver();
		init(html);
		if (contents == null) {
			return "No resolved toponym: cannot parse html.";
		}
		String fullText = combine(contents);
		List<List<CoreLabel>> sents = classifier.classify(fullText);

		annotate(sents, split, entities, toponyms);

		tokens = new ArrayList<CoreLabel>();
		List<AbstractMap.SimpleEntry<Integer, Integer>> entSeq = new ArrayList<AbstractMap.SimpleEntry<Integer, Integer>>();
		List<AbstractMap.SimpleEntry<Integer, Integer>> tpoSeq = new ArrayList<AbstractMap.SimpleEntry<Integer, Integer>>();		
		// The forward-only scan below assumes entSeq and tpoSeq are in compareInterval order.
		sequentialize(sents, entities, toponyms, tokens, entSeq, tpoSeq);
		// Must run after sequentialize, because getOtherNames reads the tokens field.
		List<Triple<Integer, Integer, Integer>> others = this.getOtherNames(entSeq);

		Map<String, ToponymScorer> scorerMap = new HashMap<String, ToponymScorer>();
		int tpoIndex = 0, entIndex = 0;
		for (tpoIndex = 0; tpoIndex < tpoSeq.size(); ++ tpoIndex) {
			List<CoreLabel> toponym = getToponymByOffset(tokens, tpoSeq.get(tpoIndex));

			String topoStr = labelsToString(toponym);
			addToToponymVector(vec, topoStr.toLowerCase());
			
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
			if (TaggingUtils.isInEntity(entity, topoStr)) {
				ts.setDistance(0);
			} else {
				// Two-pointer merge: entIndex stops at the first entity not ordered before this
				// toponym and is kept across toponyms. The entity at entIndex and the one before
				// it are the nearest on either side.
				for (; entIndex < entSeq.size() && compareInterval(entSeq.get(entIndex), tpoSeq.get(tpoIndex)) < 0; ++entIndex);
				if (entIndex < entSeq.size()) {
					int dist = distance(entSeq.get(entIndex), tpoSeq.get(tpoIndex));
					if (dist < ts.getDistance()) {
						ts.setDistance(dist);
					}
				}
				if (entIndex > 0) {
					int dist = distance(entSeq.get(entIndex - 1), tpoSeq.get(tpoIndex));
					if (dist < ts.getDistance()) {
						ts.setDistance(dist);
					}
				}
				boolean considerOthers = false;
				if (considerOthers) {
					boolean updated = false;
					for (Triple<Integer, Integer, Integer> other : others) {
						int d1 = distance(new AbstractMap.SimpleEntry<Integer, Integer>(other.first, other.second),
								tpoSeq.get(tpoIndex));
						int d2 = other.third;
						int d = indirectDistance(d1, d2);
						if (d < ts.getDistance()) {
							ts.setDistance(d);
							updated = true;
						}
					}
					if (updated) ++indirectUpdateCount;
				}
			}
		}
		
		// output other names, debug purpose
		boolean plotOrgs = true;
		if (plotOrgs) {
			Map<String, Integer> orgDists = new HashMap<String, Integer>();
			for (Triple<Integer, Integer, Integer> other : others) {
				// The tag of the first token decides the type of the whole span.
				String ner = tokens.get(other.first).get(CoreAnnotations.AnswerAnnotation.class);
				String s = joinLabels(tokens.subList(other.first, other.second));
				if (ner != null && ner.startsWith("ORG") && isSuitable(s) && 
						(!orgDists.containsKey(s) || other.third < orgDists.get(s))) {
					orgDists.put(s, other.third);
				}
			}
			PrintWriter out = null;
			BufferedWriter bw = null;
			try {
				// Opened in append mode, so each call adds one block. The returned answer does not
				// depend on this output.
				bw = new BufferedWriter(new FileWriter("organizations.68000.txt", true));
				out = new PrintWriter(bw);				
				out.println("[" + entity + "] " + super.getFilename());
				out.println(super.getUrl());
				int orgCount = 0;
				for (Map.Entry<String, Integer> entry : orgDists.entrySet()) {
					if (entry.getValue() <= MAX_TOKENS_BETWEEN_OTHER_NAMES && entry.getKey().length() <= MAX_ORG_NAME_LENGTH) {
						out.println(entry.getKey() + " @ " + entry.getValue());
						++orgCount;
					}
				}
				out.println();
				System.out.println(orgCount + " near orgs");
			} catch (IOException e) {
			} finally {
				if (bw != null) {
					try {
						bw.close();
					} catch (IOException e) {
					}
				}
				if (out != null) {
					out.close();
				}
			}
		}
		
		
		candidates = new ArrayList<ToponymScorer>(scorerMap.values());
		Collections.sort(candidates, new Comparator<ToponymScorer>() {
			@Override
			public int compare(ToponymScorer ts0, ToponymScorer ts1) {
				// nearer first
				if (ts0.getDistance() != ts1.getDistance()) {					
					return ts0.getDistance() < ts1.getDistance() ? -1 : 1;
				}
				// then more frequent first
				if (ts0.getFrequency() != ts1.getFrequency()) {
					return ts0.getFrequency() > ts1.getFrequency() ? -1 : 1;
				}
				// then longer toponym first
				if (ts0.getToponym().size() != ts1.getToponym().size()) {
					return ts0.getToponym().size() > ts1.getToponym().size() ? -1 : 1;
				}
				return 0;
			}
		});
		
		ToponymScorer ans = null;
		for (int i = 0; i < candidates.size(); ++i) {
			ToponymScorer ts = candidates.get(i);
			// Candidates are sorted by distance first, so once one is farther than the answer, no
			// later one can be as near. Only equally near candidates compete through isBetter.
			if (ans != null && ts.getDistance() > ans.getDistance()) {
				break;
			}
			Pair<String, Integer> pair = extendWithFilters(labelsToString(ts.getToponym()), vec);
			if (pair != null) {
				ts.setResolvedPlace(pair.first());
				ts.setSimilarity(pair.second());
				if (ans == null || isBetter(ts, ans)) {
					ans = ts;
				}
			}
		}
		return ans != null && ans.getResolvedPlace() != null ? ans.getResolvedPlace() : 
			"No resolved toponym: no toponyms found.";
	}
	
	public static Set<String> forbiddenNames = new HashSet<String>();
	static {
		// Loaded once when the class is initialized, one name per line.
		String names = IOUtils.slurpFileNoExceptions("forbidden.txt");
		if (names != null) {
			forbiddenNames.addAll(Arrays.asList(names.split("\n")));
		}
	}
	
	/**
	 * Names are lowercased before the checks, so forbidden entries only match if stored in lower
	 * case. " press" needs a leading space, so a name beginning with "press" passes that test.
	 */
	private boolean isSuitable(String name) {
		name = name.toLowerCase();
		if (name.contains("media")) return false;
		if (name.contains("magazine")) return false;
		if (name.contains(" press")) return false;
		if (forbiddenNames.contains(name)) return false;
		return true;
	}

	/**
	 * join all tokens of labels
	 * @param labels
	 * @return
	 */
	private String joinLabels(List<CoreLabel> labels) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < labels.size(); ++i) {
			sb.append(labels.get(i).word());
			if (i + 1 < labels.size()) {
				sb.append(' ');
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the weighted distance of directly measured distance (distTp) and indirect distance (distOp).
	 * The parameters c1 and c2 weight the direct and the indirect distance.
	 * <p> Indirect distance is measured with other person and ORGANIZATION names.
	 * @param distTp
	 * @param distOp
	 * @return
	 */
	private int indirectDistance(int distTp, int distOp) {
		// Example with the defaults 0.8 and 0.2, distTp=10 and distOp=20: round(8.0 + 4.0) = 12.
		return Math.round(distTp * c1 + distOp * c2);
	}
	
	/**
	 * get other person and organization names and compute their min distances to the entity names.
	 * Names overlapping an entity occurrence are skipped.
	 * @param ners
	 * @return triples of (start, end, distance) for each other person or organization name.
	 */
	private List<Triple<Integer, Integer, Integer>> getOtherNames(List<AbstractMap.SimpleEntry<Integer, Integer>> ners) {
		// use token index, since overlap can easily tell by using [start, end) of each entity segment
		int k = 0;
		// k only moves forward, so ners must be ordered by start and must not overlap.
		List<Triple<Integer, Integer, Integer>> result = new ArrayList<Triple<Integer, Integer, Integer>>();
		for (int i = 0; i < tokens.size(); ++i) {
			String ner = tokens.get(i).get(CoreAnnotations.AnswerAnnotation.class);
			if (ner == null) continue;
			else if (ner.startsWith("ORG") || ner.startsWith("PER")) {
				int j;
				// A name is a maximal run of tokens sharing the exact same tag, so j > i always
				// holds.
				for (j = i + 1; j < tokens.size(); ++j) {
					if (!ner.equals(tokens.get(j).get(CoreAnnotations.AnswerAnnotation.class)))
						break;
				}
				if (j > i) {
					while (k < ners.size() && ners.get(k).getValue() <= i) ++k;
					// The name is kept only when no entity occurrence overlaps it, that is, the
					// next one starts at or after j.
					if (k >= ners.size() || ners.get(k).getKey() >= j) {
						AbstractMap.SimpleEntry<Integer, Integer> entry = new AbstractMap.SimpleEntry<Integer, Integer>(i, j);
						// With no entity occurrence at all, the distance stays Integer.MAX_VALUE.
						int dist = Integer.MAX_VALUE;
						if (k < ners.size()) {
							dist = this.distance(entry, ners.get(k));
						}
						if (k > 0) {
							dist = Math.min(dist, distance(entry, ners.get(k - 1)));
						}
						result.add(new Triple<Integer, Integer, Integer>(i, j, dist));
					}
				}
				// With the loop's ++i, scanning resumes at j, the first token after the name.
				i = j - 1;
			}
		}
		return result;
	}

	/**
	 * For testing
	 */
	public static void main(String[] args) {
		try {
			String html = IOUtils.slurpFile("data/temp/1.html");
			String entity = "Abbott High School";
			IndirectNearestTagger tagger = new IndirectNearestTagger("indirect");
			System.out.println(tagger.geotag(entity, html));
			System.out.println(tagger.getIndirectUpdateCount());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
