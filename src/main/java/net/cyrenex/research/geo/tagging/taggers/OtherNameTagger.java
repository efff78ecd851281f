/*
 * Guesses the place an entity (a person's name) belongs to from an HTML page, using two sources of
 * evidence. geotag parses the page, classifies it, and turns entity mentions and toponym mentions
 * into token intervals over one flat token list. Each distinct toponym gets a score from its token
 * distance to the nearest entity mention, how often it occurs and its length, and the best one is
 * resolved through extendWithFilters. Organization and person names near the entity are then
 * looked up in DBpedia, and the places returned are tallied. The tallied place wins unless the
 * text toponym lies within one token of an entity mention. geotag fills entity, tokens, vec,
 * candidates and toponymCounts, so groundTruthRanking and printStats must run after it.
 */
package net.cyrenex.research.geo.tagging.taggers;

import edu.stanford.nlp.io.IOUtils;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.util.Pair;
import edu.stanford.nlp.util.StringUtils;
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
import net.cyrenex.research.geo.tagging.KnowledgeDatabase;
import net.cyrenex.research.geo.tagging.TaggingUtils;
import net.cyrenex.research.geo.tagging.ToponymResolver;
import net.cyrenex.research.geo.tagging.ToponymScorer;

public class OtherNameTagger extends BaseTagger implements ITagger {
    
    /**
     * Not final so that main can redirect the output to another file before building a tagger.
     */
    private static String DISPLAY_ORG_FILE_NAME = "organizations.68000.txt";
    
    /**
     * Other names farther than this many tokens from the nearest entity mention are ignored.
     */
    private static final Integer MAX_TOKENS_BETWEEN_OTHER_NAMES = 100;
    private static final int MAX_ORG_NAME_LENGTH = 40;
    
    private static final Integer OTHER_COUNT_THRESHOLD = 3;
    
    public static int IN_ENTITY_RESOLVED_COUNT = 0;
        
    // List of candidates
    private List<ToponymScorer> candidates;
    private String entity;
    // vector: toponym frequencies in the parsed text
    private Map<String, Integer> vec;
    // tokenized parsed text
    private List<CoreLabel> tokens;
    /**
     * c1 and c2 weight the two distances in indirectDistance.
     */
    private float c1 = 0.8f;
    private float c2 = 0.2f;
    private int indirectUpdateCount = 0;
    
    /**
     * Place name to tally, rebuilt from scratch by each tagWithOtherNames call and then passed to
     * extendWithFilters by geotag.
     */
    private Map<String, Integer> toponymCounts;
    
    /**
     * Grows across calls and is never reset; only displayOtherNameDistances increments it, once
     * per name that DBpedia knows.
     */
    public int totalDBPediaHits = 0;
    
    /**
     * Opening and closing the display file empties it, so the blocks that
     * displayOtherNameDistances appends start fresh for each new tagger. The null check skips the
     * close when no writer comes back.
     */
    public OtherNameTagger(String taggerName) {
        super(taggerName);
        
        // truncate the display file
        PrintWriter pw = IOUtils.getPrintWriterIgnoringExceptions(DISPLAY_ORG_FILE_NAME);
        if (pw != null) pw.close();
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

    /**
     * Weighted blend of two distances, rounded to the nearest int. With the defaults, d1=10 and
     * d2=20 give round(8 + 4) = 12.
     */
    private int indirectDistance(int d1, int d2) {
        return Math.round(d1 * c1 + d2 * c2);
    }
    
    // Append the other names found near the entity, with their DBpedia places, to the display file
    private void displayOtherNameDistances(List<Triple<Integer, Integer, Integer>> others, String tag, int dist) {
        // Result code: -1 when there is no tag or the tag is one of the "No resolved toponym"
        // messages, 1 when the tag matches the ground truth, 0 otherwise.
        int flag = -1;
        if (tag != null && !tag.startsWith("No resolved toponym")) {
            List<String> tagResult = TaggingUtils.separateToponym(tag);
            flag = TaggingUtils.taggingMatches(tagResult, gtSet) ? 1 : 0;
        }
        
        // orgDists[s] = minimum distance of other name s to the entity
        Map<String, Integer> orgDists = new HashMap<String, Integer>();
        for (Triple<Integer, Integer, Integer> other : others) {
            String s = joinLabels(tokens.subList(other.first, other.second));
            // Keeps the smallest distance seen for each unsuitable-filtered name. Unlike
            // tagWithOtherNames, the key keeps its original case, so "Acme" and "ACME" are
            // separate entries.
            if (isSuitable(s) && (!orgDists.containsKey(s) || other.third < orgDists.get(s))) {
                orgDists.put(s, other.third);
            }
        }
        
        PrintWriter out = null;
        BufferedWriter bw = null;
        try {
            // Opened with append set to true, so each call adds one block after those already
            // written since the constructor emptied the file.
            bw = new BufferedWriter(new FileWriter(DISPLAY_ORG_FILE_NAME, true));
            out = new PrintWriter(bw);
            out.println(entity);
            out.println(super.getFilename());
            out.println(super.getUrl());
            out.println("ground truth:");
            for (String s : gtSet) {
                out.print(" [" + s + "]");
            }
            out.println();
            int orgCount = 0;
            for (Map.Entry<String, Integer> entry : orgDists.entrySet()) {
                String word = entry.getKey().toLowerCase();
                Set<String> dbpediaResult = KnowledgeDatabase.queryDBPedia(word);
                // Only names with a non-empty DBpedia result are printed, numbered from 1 in the
                // map's iteration order.
                if (dbpediaResult != null && dbpediaResult.size() > 0) {
                    orgCount++;
                    out.println(orgCount + ": " + entry.getValue() + " " + entry.getKey() + " " + StringUtils.join(dbpediaResult, "; "));
                    totalDBPediaHits++;
                }
            }
            out.println("result: " + flag + " " + tag);
            out.println("distance: " + dist);
            out.println();
        } catch (IOException e) {
        } finally {
            if (bw != null) try {
                bw.close();
            } catch (IOException e) {}
            if (out != null) {
                out.close();
            }
        }
    }
    
    // Increment the count of w in vec
    private static void addToToponymVector(Map<String, Integer> vec, String w) {
        Integer v = vec.get(w);
        vec.put(w, v == null ? 1 : v+1);
    }
    
    /**
     * Walks candidates in their sorted order but counts only those that have a resolved place. It
     * returns the 1-based rank of the first one matching gtSet, or -1. The parameter hides any
     * inherited gtSet field.
     */
    public int groundTruthRanking(Set<String> gtSet) {
        int rank = 0;
        for (int i = 0; i < candidates.size(); i++) {
            ToponymScorer ts = candidates.get(i);
            if (ts.getResolvedPlace() != null) {
                rank++;
                List<String> knownToponym = TaggingUtils.separateToponym(ts.getResolvedPlace());
                if (TaggingUtils.taggingMatches(knownToponym, gtSet)) {
                    return rank;
                }
            }
        }
        return -1;
    }
    
    public void printStats(PrintWriter pw) {
        // Reports the top five candidates at most. Any of them still unresolved are resolved here
        // and updated in place, so this call changes candidates.
        int rank = 0, consider = Math.min(5, candidates.size());
        int gtRank = -1;
        pw.println("[" + entity + "]: " + super.getUrl());
        pw.println("tokens: " + tokens.size());
        for (int i = 0; i < consider; i++) {
            ToponymScorer ts = candidates.get(i);
            if (ts.getResolvedPlace() == null) {
                Pair<String, Integer> pair = extendWithFilters(labelsToString(ts.getToponym()), vec);
                if (pair != null) {
                    ts.setResolvedPlace(pair.first());
                    ts.setSimilarity(pair.second());
                } 
            }
            rank++;
            boolean isMatched = (ts.getResolvedPlace() != null) && TaggingUtils.taggingMatches(TaggingUtils.separateToponym(ts.getResolvedPlace()), gtSet);
            pw.println(ts.getDistance() + "\t" + ts.getSimilarity() + "\t" + ts.getFrequency() + "\t" + labelsToString(ts.getToponym()) + "\t" + ts.getResolvedPlace() + "\t" + isMatched);
            // Unlike groundTruthRanking, rank here counts every listed candidate, resolved or not.
            // gtRank stays -1 when none of the top five matches.
            if (isMatched && gtRank < 0) {
                gtRank = rank;
            }
        }
        pw.println(gtRank);
        pw.println();
    }
    
    /**
     * Ordering used to choose among resolved candidates: higher similarity first, then higher
     * frequency, then more tokens. A full tie returns false, so the earlier candidate stays.
     */
    private boolean isBetter(ToponymScorer ts, ToponymScorer ans) {
        if (ts.getSimilarity() != ans.getSimilarity()) {
            if (ts.getSimilarity() > ans.getSimilarity()) {
                return true;
            } else {
                return false;
            }
        } else if (ts.getFrequency() != ans.getFrequency()) {
            if (ts.getFrequency() > ans.getFrequency()) {
                return true;
            } else {
                return false;
            }
        } else if (ts.getToponym().size() > ans.getToponym().size()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Compares the two lists token by token over the length of original, so standardized needs at
     * least that many entries. An empty original returns true.
     */
    public static boolean toponymsMatch(List<String> original, List<String> standardized) {
        for (int i = 0; i < original.size(); i++) {
            String s = original.get(i);
            String t = standardized.get(i);
            // A token pair passes when the shorter string is found whole in the longer one
            // according to TaggingUtils.containsWhole, or when isAbbr accepts the pair. The first
            // pair that fails ends the check with false.
            if ((s.length() < t.length() || !TaggingUtils.containsWhole(s, Arrays.asList(t))) &&
                (s.length() >= t.length() || !TaggingUtils.containsWhole(t, Arrays.asList(s))) &&
                !isAbbr(s, t)) {
                return false;
            }
        }
        return true;
    }
    
    private List<CoreLabel> getToponymByOffset(List<CoreLabel> tokens, AbstractMap.SimpleEntry<Integer, Integer> offset) {
            return tokens.subList(offset.getKey(), offset.getValue());
    }

    /**
     * Gap in tokens between two half-open intervals; overlapping or touching intervals give 0. For
     * [2,4) and [7,9): min end 4, max start 7, result 3. For [2,4) and [4,6) the result is 0.
     */
    private int distance(AbstractMap.SimpleEntry<Integer, Integer> se1, AbstractMap.SimpleEntry<Integer, Integer> se2) {
        int a = Math.min(se1.getValue(), se2.getValue());
        int b = Math.max(se1.getKey(), se2.getKey());
        return a >= b ? 0 : b - a;
    }

    private int distance(int a, int b, int c, int d) {
        int s = Math.min(b, d);
        int t = Math.max(a, c);
        return s >= t ? 0 : t - s;
    }

    /**
     * Orders intervals by start, then by end. After the first test fails, the second holds only
     * when both bounds are equal, so 0 means identical and 1 means se1 comes after.
     */
    private static int compareInterval(AbstractMap.SimpleEntry<Integer, Integer> se1, AbstractMap.SimpleEntry<Integer, Integer> se2) {
            // se1 before se2
            if (se1.getKey() < se2.getKey() || (se1.getKey().equals(se2.getKey()) && se1.getValue() < se2.getValue())) {
                    return -1;
            // same interval
            } else if (se2.getKey() >= se1.getKey() && (!se1.getKey().equals(se2.getKey()) || se2.getValue() >= se1.getValue())) {
                    return 0;
            }
            return 1;
    }
    
    /**
     * Rejects names containing "media", "magazine", " news" or " press", and names in
     * forbiddenNames. The leading space means "news" as the first word passes. The lookup uses the
     * lowercased name, so only lowercase entries in the set can match.
     */
    private boolean isSuitable(String name) {
        name = name.toLowerCase();
        return !(name.contains("media") ||
                 name.contains("magazine") ||
                 name.contains(" news") ||
                 name.contains(" press") ||
                 forbiddenNames.contains(name));
    }

    private String joinLabels(List<CoreLabel> labels) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < labels.size(); i++) {
            sb.append(labels.get(i).word());
            if (i + 1 < labels.size()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    // Organization and person names as (begin, end exclusive, distance to the nearest entity mention)
    private List<Triple<Integer, Integer, Integer>> getOtherNames(List<AbstractMap.SimpleEntry<Integer, Integer>> entSeq) {
        List<Triple<Integer, Integer, Integer>> result;
        Triple<Integer, Integer, Integer> triple;
        String ner;
        int k = 0;
        result = new ArrayList<>();
        // Each name is a maximal run of tokens carrying exactly the same answer label that starts
        // with ORG or PER. Setting i to j-1 makes the loop resume after the run.
        for (int i = 0; i < tokens.size(); i++) {
            triple = null;
            ner = tokens.get(i).get(CoreAnnotations.AnswerAnnotation.class);
            if (ner != null && (ner.startsWith("ORG") || ner.startsWith("PER"))) {
                int j = i+1;
                while (j < tokens.size() && ner.equals(tokens.get(j).get(CoreAnnotations.AnswerAnnotation.class))) j++;
                triple = new Triple<Integer, Integer, Integer>(i, j, Integer.MAX_VALUE);
                // Jumps to the last token of the run so the next pass starts after the name.
                i = j-1;
            }
            if (triple != null) {
                // compute distance
                while (k < entSeq.size() && entSeq.get(k).getValue() <= triple.first) {
                    k++;
                }
                // k only moves forward, so this relies on entSeq being sorted by position. After
                // the skip, entSeq[k] is the first mention ending after the name starts. A name
                // that overlaps it is dropped, which leaves out names that are part of an entity
                // mention.
                if (k >= entSeq.size() || entSeq.get(k).getKey() >= triple.second) {
                    if (k < entSeq.size()) {
                        // Distance is the smaller gap to the next and to the previous entity
                        // mention. With no entity mentions at all it stays Integer.MAX_VALUE and
                        // the name is still kept.
                        triple.third = distance(triple.first, triple.second, entSeq.get(k).getKey(), entSeq.get(k).getValue());
                    }
                    if (k > 0) {
                        triple.third = Math.min(triple.third, distance(triple.first, triple.second, entSeq.get(k-1).getKey(), entSeq.get(k-1).getValue()));
                    }
                    result.add(triple);
                }
            }
        }
        return result;
    }

    /**
     * Builds the same tallies as the single-argument overload below and stores them in
     * toponymCounts. Nothing is returned.
     */
    private void tagWithOtherNames(List<Triple<Integer, Integer, Integer>> others, Map<String, ToponymScorer> scorerMap) {
        // orgDists[s] = {minimum distance to the entity, frequency}
        // the places DBpedia gives for each nearby name are counted in toponymCounts
        Map<String, Pair<Integer, Integer>> orgDists = new HashMap<String, Pair<Integer, Integer>>();
        for (Triple<Integer, Integer, Integer> other : others) {
            String s = joinLabels(tokens.subList(other.first, other.second)).toLowerCase();
            if (isSuitable(s)) {
                Pair<Integer, Integer> pair = orgDists.get(s);
                if (pair == null) {
                    pair = new Pair<Integer, Integer>(Integer.MAX_VALUE, 0);
                    orgDists.put(s, pair);
                }
                pair.second++;
                pair.first = Math.min(pair.first, other.third);
            }
        }
        toponymCounts = new HashMap<String, Integer>();
        for (Map.Entry<String, Pair<Integer, Integer>> entry : orgDists.entrySet()) {
            Pair<Integer, Integer> pair = entry.getValue();
            // Names whose closest occurrence is more than 100 tokens from an entity mention add
            // nothing to the tally.
            if (pair.first > MAX_TOKENS_BETWEEN_OTHER_NAMES) continue;
            String word = entry.getKey().toLowerCase();
            Set<String> dbpediaResult = KnowledgeDatabase.queryDBPedia(word);
            if (dbpediaResult != null) {
                for (String compositeToponym : dbpediaResult) {
                    for (String single : compositeToponym.split(",")) {
                        TaggingUtils.addToMap(toponymCounts, single, pair.second);
                        ToponymScorer ts = scorerMap.get(single);
                        if (ts == null) {
                            ts = new ToponymScorer();
                            ts.setResolvedPlace(single);
                        }
                        
                    }
                }
            }
        }
    }
    
    /**
     * Groups suitable names by lowercase text and records, for each one, its smallest distance to
     * the entity and how many times it occurs. It then tallies the DBpedia places of every name
     * close enough and returns the place with the top tally, together with that tally.
     */
    private Pair<String, Integer> tagWithOtherNames(List<Triple<Integer, Integer, Integer>> others) {
        // orgDists[s] = {minimum distance to the entity, frequency}
        // the places DBpedia gives for each nearby name are counted in toponymCounts
        Map<String, Pair<Integer, Integer>> orgDists = new HashMap<String, Pair<Integer, Integer>>();
        for (Triple<Integer, Integer, Integer> other : others) {
            String s = joinLabels(tokens.subList(other.first, other.second)).toLowerCase();
            if (isSuitable(s)) {
                Pair<Integer, Integer> pair = orgDists.get(s);
                if (pair == null) {
                    pair = new Pair<Integer, Integer>(Integer.MAX_VALUE, 0);
                    orgDists.put(s, pair);
                }
                // second counts occurrences and first keeps the minimum distance, starting from
                // Integer.MAX_VALUE so the first occurrence always replaces it.
                pair.second++;
                pair.first = Math.min(pair.first, other.third);
            }
        }
        toponymCounts = new HashMap<String, Integer>();
        for (Map.Entry<String, Pair<Integer, Integer>> entry : orgDists.entrySet()) {
            Pair<Integer, Integer> pair = entry.getValue();
            if (pair.first > MAX_TOKENS_BETWEEN_OTHER_NAMES) continue;
            String word = entry.getKey().toLowerCase();
            Set<String> dbpediaResult = KnowledgeDatabase.queryDBPedia(word);
            if (dbpediaResult != null) {
                for (String compositeToponym : dbpediaResult) {
                    for (String single : compositeToponym.split(",")) {
                        // Each DBpedia result is split on commas, and every piece is passed to
                        // TaggingUtils.addToMap with the name's occurrence count. The pieces are
                        // not trimmed.
                        TaggingUtils.addToMap(toponymCounts, single, pair.second);
                    }
                }
            }
        }

        // highest count first, ties by name
        List<Map.Entry<String, Integer>> toponymList = new ArrayList<Map.Entry<String, Integer>>(toponymCounts.entrySet());
        // With tallies {Turkey=5, Istanbul=3, Ankara=3}, the order is Turkey, then Ankara before
        // Istanbul, because equal tallies fall back to ascending name.
        Collections.sort(toponymList, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> e1, Map.Entry<String, Integer> e2) {
                if (!e1.getValue().equals(e2.getValue())) {
                    return e1.getValue() > e2.getValue() ? -1 : 1;
                }
                return e1.getKey().compareTo(e2.getKey());
            }
        });
        // null when no nearby name produced any DBpedia place.
        return toponymList.size() > 0 ? new Pair<String, Integer>(toponymList.get(0).getKey(), toponymList.get(0).getValue()) : null;
    }
    
    /**
     * Returns a place string, or a message starting with "No resolved toponym" when the page
     * cannot be parsed, or when nothing is resolved and no other name yields a place.
     */
    @Override
    public String geotag(String entity, String html) {
        setEntity(entity);
        List<String> nameTokens = TaggingUtils.separateNameTokens(entity);
        List<List<AbstractMap.SimpleEntry<Integer, Integer>>> entities = new ArrayList<>();
        List<List<AbstractMap.SimpleEntry<Integer, Integer>>> toponyms = new ArrayList<>();
        vec = new HashMap<>();
        tr = new ToponymResolver();
        
        // Parse HTML
        init(html);
        if (contents == null) {
            return "No resolved toponym: cannot parse html.";
        }
        String fullText = combine(contents);
        
        List<List<CoreLabel>> sents = classifier.classify(fullText);
        annotate(sents, nameTokens, entities, toponyms);
        
        tokens = new ArrayList<>();
        // Sequence of entities
        List<AbstractMap.SimpleEntry<Integer, Integer>> entSeq = new ArrayList<>();
        // Sequence of toponyms (stored as a pair)
        List<AbstractMap.SimpleEntry<Integer, Integer>> tpoSeq = new ArrayList<>();
        
        // Build content-based elements
        sequentialize(sents, entities, toponyms, tokens, entSeq, tpoSeq);
        
        Map<String, ToponymScorer> scorerMap = new HashMap<String, ToponymScorer>();
        int tpoIndex = 0, entIndex = 0;
        // Toponym occurrences are merged by lowercase text: the first one found sets the stored
        // token list, and later ones add to the frequency. The nearest distance over all
        // occurrences is kept.
        for (tpoIndex = 0; tpoIndex < tpoSeq.size(); tpoIndex++) {
            // Get the next toponym and its offset
            List<CoreLabel> toponym = getToponymByOffset(tokens, tpoSeq.get(tpoIndex));
            String topoStr = labelsToString(toponym);
            addToToponymVector(vec, topoStr.toLowerCase());
            // Add it to scorerMap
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
            // A toponym found inside the entity name itself gets distance 0 outright, and the
            // entity pointer is left where it is.
            if (TaggingUtils.isInEntity(entity, topoStr)) {
                ts.setDistance(0);
            } else {
                // Update entIndex
                while (entIndex < entSeq.size() && compareInterval(entSeq.get(entIndex), tpoSeq.get(tpoIndex)) < 0) {
                    entIndex++;
                }
                // Update score of current toponym
                // entSeq[entIndex] after tpoSeq[tpoIndex], with no other entity in between
                if (entIndex < entSeq.size()) {
                    // entIndex only moves forward, which relies on tpoSeq being in text order. It
                    // stops at the first entity mention not ordered before this toponym; that
                    // mention and the one before it are the closest on each side.
                    int dist = distance(entSeq.get(entIndex), tpoSeq.get(tpoIndex));
                    if (dist < ts.getDistance()) {
                        ts.setDistance(dist);
                    }
                }
                // entSeq[entIndex] before tpoSeq[tpoIndex], with no other entity in between
                if (entIndex > 0) {
                    int dist = distance(entSeq.get(entIndex - 1), tpoSeq.get(tpoIndex));
                    if (dist < ts.getDistance()) {
                        ts.setDistance(dist);
                    }
                }
            }
        }
        candidates = new ArrayList<>(scorerMap.values());
        // Closest first, then more frequent, then more tokens.
        Collections.sort(candidates, new Comparator<ToponymScorer>() {
            @Override
            public int compare(ToponymScorer ts0, ToponymScorer ts1) {
                if (ts0.getDistance() != ts1.getDistance()) {
                    return ts0.getDistance() < ts1.getDistance() ? -1 : 1;
                } else if (ts0.getFrequency() != ts1.getFrequency()) {
                    return ts0.getFrequency() > ts1.getFrequency() ? -1 : 1;
                } else if (ts0.getToponym().size() != ts1.getToponym().size()) {
                    return ts0.getToponym().size() > ts1.getToponym().size() ? -1 : 1;
                } else {
                    return 0;
                }
            }
        });
        
        ToponymScorer ans = null;
        for (int i = 0; i < candidates.size(); i++) {
            ToponymScorer ts = candidates.get(i);
            // After the first resolvable candidate, only candidates at that same smallest distance
            // are considered. Unresolvable candidates ahead of it are passed over.
            if (ans != null && ts.getDistance() > ans.getDistance()) break;
            Pair<String, Integer> pair = extendWithFilters(labelsToString(ts.getToponym()), vec);
            if (pair != null) {
                ts.setResolvedPlace(pair.first());
                ts.setSimilarity(pair.second());
                if (ans == null || isBetter(ts, ans)) {
                    ans = ts;
                }
            }
        }
        
        String answer = (ans == null || ans.getResolvedPlace() == null) ? "No resolved toponym: no toponyms found." : ans.getResolvedPlace();
        // Drops one trailing comma from the resolved place.
        if (answer.endsWith(",")) answer = answer.substring(0, answer.length() - 1);

        List<Triple<Integer, Integer, Integer>> others = getOtherNames(entSeq);
        boolean plotOrgs = false;
        if (plotOrgs) displayOtherNameDistances(others, answer, ans == null ? -1 : ans.getDistance());
        boolean isTaggingWithOtherNames = true;
        if (isTaggingWithOtherNames) {
            Pair<String, Integer> tagFromOtherNames = tagWithOtherNames(others);
            // Without any place from the other names, the text-based answer (possibly the error
            // message) is returned as it is.
            if (tagFromOtherNames == null) return answer;
            Pair<String, Integer> extended = extendWithFilters(tagFromOtherNames.first(), toponymCounts);
            // If the filters reject the tallied place, the place itself is used.
            if (extended == null) extended = new Pair<String, Integer>(tagFromOtherNames.first(), 1);
            if (answer != null && ans != null) {
                // The text toponym is kept only when it is inside, overlapping, touching or one
                // token away from an entity mention. For example, distance 1 keeps the text
                // answer, while 2, or no resolved toponym at all, returns the other-name place.
                if (ans.getDistance() < 2) {
                    return answer;
                } else {
                    return extended.first();
                }
            } else {
                return extended.first();
            }
        }
        return answer;
    }
    

    /**
     * Demo run on one stored page with a fixed entity, ground truth and URL, printing the result
     * and the display file.
     */
    public static void main(String[] args) {
        try {
            // Set before the tagger is built, so the constructor empties this file instead of the
            // default one.
            DISPLAY_ORG_FILE_NAME = "temp.txt";            
            String html = IOUtils.slurpFile("data/helioid/690945_62082.html");
            String entity = "Adnan Menderes";
            
            OtherNameTagger tagger = new OtherNameTagger("other names");
            tagger.setGroundTruth(new HashSet<String>(Arrays.asList("Ottoman Empire", "Turkey")));
            tagger.setUrl("http://news.bbc.co.uk/onthisday/low/dates/stories/february/17/newsid_2546000/2546299.stm");
            String result = tagger.geotag(entity, html);
            System.out.println(result);
            System.out.println(IOUtils.slurpFileNoExceptions(DISPLAY_ORG_FILE_NAME));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lines of forbidden.txt in the working directory, loaded once when the class is initialized;
     * isSuitable rejects names that match one exactly.
     */
    public static Set<String> forbiddenNames = new HashSet<String>();
    static {
        // If the file can't be read, the null check leaves the set empty.
        String names = IOUtils.slurpFileNoExceptions("forbidden.txt");
        if (names != null) {
            forbiddenNames.addAll(Arrays.asList(names.split("\n")));
        }
    }
    
}
