/*
 * Picks the place a web page most likely ties to an entity by measuring how many tokens lie
 * between each toponym mention and the nearest entity mention. geotag parses the HTML through
 * BaseTagger and flattens the sentences into one token list with entity and toponym intervals. It
 * groups mentions by lowercase text into ToponymScorer objects, sorts them by distance, frequency
 * and length, and resolves the closest ones with extendWithFilters. The sorted candidates, the
 * token list and the mention counts stay in fields, so printMatrix2, groundTruthRanking and
 * printStats depend on a prior geotag call for the same page.
 */
package net.cyrenex.research.geo.tagging.taggers;

import edu.stanford.nlp.io.IOUtils;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.util.Pair;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.cyrenex.research.geo.tagging.ITagger;
import net.cyrenex.research.geo.tagging.SimpleToponym;
import net.cyrenex.research.geo.tagging.TaggingUtils;
import net.cyrenex.research.geo.tagging.ToponymResolver;
import net.cyrenex.research.geo.tagging.ToponymScorer;
import net.cyrenex.research.geo.tagging.WebPage;


public class SemiNearestTagger extends BaseTagger implements ITagger {

	/**
	 * Relative path that printMatrix2 opens on its first call and closeMatrixWriter closes, so
	 * every matrix row of a run goes to one writer.
	 */
	private static final String MATRIX_WRITER_FILE = "org-all-62000.new2.txt";
	public static int IN_ENTITY_RESOLVED_COUNT = 0;
	/**
	 * Candidates from the last geotag call, sorted nearest first; printMatrix2 and printStats may
	 * set their resolved place and similarity.
	 */
	private List<ToponymScorer> candidates;
	private String entity;
	private String url;
	/**
	 * Occurrence count per lowercase toponym string on the last page, passed to extendWithFilters.
	 */
	private Map<String, Integer> vec;
	/**
	 * All tokens of the page in one list; the entity and toponym offsets index into it.
	 */
	private List<CoreLabel> tokens;
	/**
	 * When true, geotag skips the shortcut that gives distance 0 to toponyms contained in the
	 * entity name.
	 */
	private boolean isPersonName=false;
	private ToponymScorer toponymScorer;
	private Map<String, ToponymScorer> scorerMap;
	private PrintWriter matrixWriter;

	public SemiNearestTagger(String taggerName) {
		super(taggerName);
	}

	public SemiNearestTagger(String taggerName, boolean isPersonName) {
		super(taggerName);
		this.isPersonName=isPersonName;
	}

	

	public ToponymScorer getToponymScorer() {
		return toponymScorer;
	}

	public void setToponymScorer(ToponymScorer toponymScorer) {
		this.toponymScorer = toponymScorer;
	}

	public Map<String, ToponymScorer> getScorerMap() {
		return scorerMap;
	}

	public void setScoreMap(Map<String, ToponymScorer> scorerMap) {
		this.scorerMap = scorerMap;
	}


	/**
	 * A new key starts at 1; for example, three mentions of "Paris" and "paris" give vec["paris"]
	 * = 3.
	 */
	private static void addToToponymVector(Map<String, Integer> vec, String w) {
		Integer v=vec.get(w);
		vec.put(w, v==null?1:v+1);
	}

	/**
	 * Prints the entity, the semicolon-separated ground truth and up to 24 resolved
	 * candidates to the matrix file and to standard output.
	 */
	public void printMatrix2(String entity, Set<String> gtSet, WebPage page) {
		// Only candidates that resolve use up the limit, so unresolvable ones earlier in the list
		// do not reduce the 24 rows.
		int limit=24;
		if (matrixWriter==null)
			matrixWriter=IOUtils.getPrintWriterIgnoringExceptions(MATRIX_WRITER_FILE);
		matrixWriter.println(entity+" "+getUrl()+" "+page.getId());
		System.out.println(entity+" "+getUrl()+" "+page.getId());
		for (String s: gtSet) {
		    matrixWriter.print(s+";");
		    System.out.print(s+";");
		}
		matrixWriter.println();
		System.out.println();

		for (int i=0; i<candidates.size(); i++) {
			ToponymScorer ts = candidates.get(i);
			// Uses the token text when the scorer has tokens, otherwise the place resolved
			// earlier.
			String topoStr=ts.getToponym()==null?ts.getResolvedPlace():labelsToString(ts.getToponym());
			// Resolution is redone against the current vec; a null result clears any earlier
			// place, so that candidate is not printed.
			Pair<String, Integer> pair=topoStr==null?null:extendWithFilters(topoStr, vec);
			if (pair!=null) {
                ts.setResolvedPlace(pair.first());
                ts.setSimilarity(pair.second());
			} else
			    ts.setResolvedPlace(null);
			topoStr=ts.getResolvedPlace();
			if (topoStr!=null) {
	            boolean isMatched=topoStr==null?false:TaggingUtils.taggingMatches(TaggingUtils.separateToponym(topoStr), gtSet);
	            collectCandidate(topoStr, ts.getMethods(), ts.getDistances(), ts.getSimilarity(), isMatched);
	            if (--limit<=0)
	                break;
			}
		}
	}

	/**
	 * Writes one row: method flags, number of distances, each distance, similarity, 1 or 0 for a
	 * ground-truth match, then the place in brackets.
	 */
	private void collectCandidate(String topoStr, Integer methods,
			List<Pair<Integer, Integer>> distances, int similarity,
			boolean isMatched) {
	    matrixWriter.print(methods+" "+distances.size());
	    System.out.print(methods+" "+distances.size());
	    for (int i = 0; i < distances.size(); i++) {
            // geotag adds every distance with weight 1; any other weight prints a message and ends
            // the JVM.
            if (distances.get(i).second()!=1) {
                System.out.println("distance pair second != 1");
                System.exit(-1);
            }
            matrixWriter.print(" "+distances.get(i).first());
            System.out.print(" "+distances.get(i).first());
        }
	    matrixWriter.println(" "+similarity+" "+(isMatched?1:0)+" ["+topoStr+"]");
	    System.out.println(" "+similarity+" "+(isMatched?1:0)+" ["+topoStr+"]");
	}

	@Override
	public String geotag(String entity, String html) {
		// Stored for the isInEntity check below and for the header printStats writes.
		setEntity(entity);
		List<String> nameTokens = TaggingUtils.separateNameTokens(entity);
		List<List<AbstractMap.SimpleEntry<Integer, Integer>>> entities = new ArrayList<List<AbstractMap.SimpleEntry<Integer, Integer>>>();
		List<List<AbstractMap.SimpleEntry<Integer, Integer>>> toponyms = new ArrayList<List<AbstractMap.SimpleEntry<Integer, Integer>>>();
		vec=new HashMap<String, Integer>();
		tr = new ToponymResolver();

		init(html);
		if (contents == null) {
			return "No resolved toponym: cannot parse html.";
		}
		String fullText = combine(contents);
		List<List<CoreLabel>> sents = classifier.classify(fullText);
		annotate(sents, nameTokens, entities, toponyms);
        
		tokens = new ArrayList<CoreLabel>();
		List<AbstractMap.SimpleEntry<Integer, Integer>> entSeq=new ArrayList<AbstractMap.SimpleEntry<Integer,Integer>>();
        List<AbstractMap.SimpleEntry<Integer, Integer>> tpoSeq=new ArrayList<AbstractMap.SimpleEntry<Integer,Integer>>();
        // Afterwards the offsets in entSeq and tpoSeq index into tokens, which is how
        // getToponymByOffset reads them.
        sequentialize(sents, entities, toponyms, tokens, entSeq, tpoSeq);
        
      // Local map that shadows the field; it is saved with setScoreMap at the end. Mentions that
      // differ only in case share one scorer.
      Map<String, ToponymScorer> scorerMap=new HashMap<String, ToponymScorer>();
        int tpoIndex=0, entIndex=0;
        for (tpoIndex=0; tpoIndex<tpoSeq.size(); tpoIndex++) {
            List<CoreLabel> toponym = getToponymByOffset(tokens, tpoSeq.get(tpoIndex));
            String topoStr=labelsToString(toponym);
            addToToponymVector(vec, topoStr.toLowerCase());
            
            ToponymScorer ts=scorerMap.get(topoStr.toLowerCase());
            if (ts==null) {
            	ts=new ToponymScorer();
            	ts.setToponym(toponym);
            	ts.setDistance(Integer.MAX_VALUE);
            	scorerMap.put(topoStr.toLowerCase(), ts);
            }
            
            // A toponym that is part of the entity name itself counts as distance 0, unless the
            // entity is a person name.
            if ((!isPersonName) && TaggingUtils.isInEntity(entity, topoStr))
            	ts.addDistance(0, 1);
            else {
	            // entIndex only moves forward and stops at the first entity interval not ordered
	            // before this toponym. That entity and the one before it are the nearest
	            // neighbours when both sequences ascend. With no entity mentions, dist stays
	            // Integer.MAX_VALUE.
	            while (entIndex<entSeq.size() && compareInterval(entSeq.get(entIndex), tpoSeq.get(tpoIndex))<0)
	            		entIndex++;
	            int dist=Integer.MAX_VALUE;
	            if (entIndex<entSeq.size())
					dist=Math.min(dist, distance(entSeq.get(entIndex), tpoSeq.get(tpoIndex)));
	            if (entIndex>0)
	            	dist=Math.min(dist, distance(entSeq.get(entIndex-1), tpoSeq.get(tpoIndex)));
	            ts.addDistance(dist, 1);
            }
        }
        
        candidates=new ArrayList<ToponymScorer>(scorerMap.values());
        // Orders by smaller distance, then higher frequency, then more tokens; full ties keep
        // their relative order because Collections.sort is stable.
        Collections.sort(candidates, new Comparator<ToponymScorer>() {
        	@Override
        	public int compare(ToponymScorer ts0, ToponymScorer ts1) {
        		if (ts0.getDistance()!=ts1.getDistance())
        			return ts0.getDistance()<ts1.getDistance()?-1:1;
        		if (ts0.getFrequency()!=ts1.getFrequency())
        			return ts0.getFrequency()>ts1.getFrequency()?-1:1;
        		if (ts0.getToponym().size()!=ts1.getToponym().size())
        			return ts0.getToponym().size()>ts1.getToponym().size()?-1:1;
        		return 0;
        	}
        });

        ToponymScorer ans=null;
        for (int i=0; i<candidates.size(); i++) {
        	ToponymScorer ts=candidates.get(i);
        	// Once a place is resolved, only candidates with the same distance are still compared;
        	// for example, if the first resolvable candidate has distance 2, the loop stops at the
        	// first candidate with distance 3.
        	if (ans!=null && ts.getDistance()>ans.getDistance()) // prune only when an answer is found
        		break;
        	
        	// A null pair means the string cannot be resolved; that candidate is skipped and may
        	// lack a resolved place afterwards.
        	Pair<String, Integer> pair=extendWithFilters(labelsToString(ts.getToponym()), vec);
			if (pair!=null) {
                ts.setResolvedPlace(pair.first());
                ts.setSimilarity(pair.second());
                if (ans==null || isBetter(ts, ans))
                	ans=ts;
 			}
        }
        setScoreMap(scorerMap);
        setToponymScorer(ans);
        return ans==null||ans.getResolvedPlace()==null? "No resolved toponym: no toponyms found." : ans.getResolvedPlace();
	}

	/**
	 * Returns the 1-based rank among candidates that already have a resolved place, or -1 if none
	 * matches. Which candidates count depends on which earlier calls resolved them.
	 */
	public int groundTruthRanking(Set<String> gtSet) {
	    int rank=0;
	    for (int i = 0; i < candidates.size(); i++) {
            ToponymScorer ts = candidates.get(i);
            if (ts.getResolvedPlace()!=null) {
	            rank++;
	            if (TaggingUtils.taggingMatches(TaggingUtils.separateToponym(ts.getResolvedPlace()), gtSet))
	                return rank;
            }
        }
        return -1;
    }

	public void printStats(PrintWriter pw) {
		// Looks at the top five candidates at most, resolving any that are still unresolved.
		int rank=0, consider=Math.min(5, candidates.size());
		int gtRank=-1;

		pw.println("["+entity+"]: "+url);
		pw.println("tokens: "+tokens.size());
		for (int i=0; i<consider; i++) {
			ToponymScorer ts=candidates.get(i);
			if (ts.getResolvedPlace()==null) {
				Pair<String, Integer> pair=extendWithFilters(labelsToString(ts.getToponym()), vec);
				if (pair!=null) {
					ts.setResolvedPlace(pair.first());
					ts.setSimilarity(pair.second());
				} 
			}

			rank++;
			boolean isMatched=ts.getResolvedPlace()==null?false:TaggingUtils.taggingMatches(TaggingUtils.separateToponym(ts.getResolvedPlace()), gtSet);
			// Tab-separated columns: distance, similarity, frequency, token text, resolved place
			// and whether it matches gtSet.
			pw.println(ts.getDistance()+"\t"+ts.getSimilarity()+"\t"+ts.getFrequency()+"\t"+labelsToString(ts.getToponym())+"\t"+ts.getResolvedPlace()+"\t"+isMatched);
			if (isMatched && gtRank<0)
				gtRank=rank;
		}
		// First 1-based rank within the top five whose place matches, or -1.
		pw.println(gtRank);
		pw.println();
	}

	/**
	 * Higher similarity wins, then higher frequency, then more tokens; a full tie returns false,
	 * so the earlier, closer candidate is kept.
	 */
	private boolean isBetter(ToponymScorer ts, ToponymScorer ans) {
		if (ts.getSimilarity()!=ans.getSimilarity())
			if(ts.getSimilarity()>ans.getSimilarity())
				return true;
			else return false;
		if (ts.getFrequency()!=ans.getFrequency())
			if(ts.getFrequency()>ans.getFrequency())
				return true;
			else return false;
		if (ts.getToponym().size()>ans.getToponym().size())
			return true;
		return false;
	}

	/**
	 * Compares the lists position by position. At each position, the shorter string must be
	 * contained whole in the longer one, or isAbbr must accept the pair. standardized needs at
	 * least as many elements as original. An empty original returns true.
	 */
	public static boolean toponymsMatch(List<String> original,
			List<String> standardized) {
		for (int i=0; i<original.size(); i++) {
			String s=original.get(i), t=standardized.get(i);
			if ((s.length()>=t.length() && TaggingUtils.containsWhole(s, Arrays.asList(t)))
					|| (s.length()<t.length() && TaggingUtils.containsWhole(t, Arrays.asList(s)))
					|| isAbbr(s, t))
				continue;
			else return false;
		}
		return true;
	}

	private List<CoreLabel> getToponymByOffset(List<CoreLabel> tokens, AbstractMap.SimpleEntry<Integer, Integer> offset) {
		// Start offset is inclusive and end is exclusive; the result is a view backed by tokens.
		return tokens.subList(offset.getKey(), offset.getValue());
	}

	/**
	 * Gap in tokens between two [start, end) intervals, 0 when they touch or overlap; for example,
	 * [2,4) and [7,9) give max start 7 minus min end 4 = 3, while [2,5) and [4,6) give 0.
	 */
	private int distance(AbstractMap.SimpleEntry<Integer, Integer> se1,
			AbstractMap.SimpleEntry<Integer, Integer> se2) {
		int a=Math.min(se1.getValue(), se2.getValue()), b=Math.max(se1.getKey(), se2.getKey());
		return a>=b?0:b-a;
	}

	/**
	 * Compares the token indices corresponding to the interval represented by the given {@link AbstractMap.SimpleEntry} objects. 
	 * @param se1 a {@link AbstractMap.SimpleEntry} presentation of the offsets of start and end tokens.
	 */
	private static int compareInterval(AbstractMap.SimpleEntry<Integer, Integer> se1, AbstractMap.SimpleEntry<Integer, Integer> se2) {
		// Orders by start offset, then by end offset; returns 0 only for identical intervals.
		return se1.getKey()<se2.getKey() || (se1.getKey().equals(se2.getKey()) && se1.getValue()<se2.getValue())? -1:(se2.getKey()<se1.getKey() || (se1.getKey().equals(se2.getKey()) && se2.getValue()<se1.getValue())?1:0); 
	}

	public void closeMatrixWriter() {
		IOUtils.closeIgnoringExceptions(matrixWriter);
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

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Demo that runs a place search, a relevancy score, toponym splitting and an abbreviation
	 * check for one place name.
	 */
	public static void main(String[] args) {    
	    try {
			BaseTagger tagger = new SemiNearestTagger("");
			List<SimpleToponym> topos = tagger.search("Los Angeles");
			for (SimpleToponym t : topos) {
				System.out.println(t.getLocation());
			}
			System.out.println(BaseTagger
					.calcRelevancy("Los Angeles",
							"Los Angeles-Long Beach-Santa Ana, California, United States"));
			List<String> toponyms = TaggingUtils.separateToponym("Los Angeles-Long Beach-Santa Ana, California, United States");
			System.out.println(toponyms);
			System.out.println(BaseTagger.isAbbr("Los Angeles", "Los Angeles-Long Beach-Santa Ana"));

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
