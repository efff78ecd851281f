/*
 * Picks a location for an entity by scoring candidate places from two sources over one combined
 * text of the page. geotag classifies the text and records where the entity name occurs. It then
 * extracts LOCATION spans and organization or person spans, each with its token gap to the nearest
 * mention. Location spans become scorers directly (method bit 1); nearby other names are looked up
 * in DBPedia, and each comma-separated part of the result becomes a scorer (bit 2). Scorers are
 * sorted by frequency over distance before selectToponym picks the answer, so groundTruthRanking
 * and printMatrix only make sense after geotag.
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

/**
 * Selects toponyms among extracted toponyms and other names. 
 * The ranking score is calculated based on the proximity to the
 * entity name mentioned in the article and frequency of the
 * toponym.
 * 
 */
public class SecondCombinedNameTagger extends BaseTagger implements ITagger {
  private static String DISPLAY_ORG_FILE_NAME = "organizations.68000.txt";
  /**
   * Other names whose closest entity mention is more than this many tokens away are never looked
   * up.
   */
  private static final Integer MAX_TOKENS_BETWEEN_OTHER_NAMES = 100;
  public static int IN_ENTITY_RESOLVED_COUNT = 0;
  /**
   * Scorers sorted by descending score in geotag; selectToponym sets their resolved places.
   */
  private List<ToponymScorer> candidates;
  private String entity;
  /**
   * Counts of candidate place strings passed to extendWithFilters; toponym keys are lowercased,
   * DBPedia parts are added as returned.
   */
  private Map<String, Integer> vec;
  public int totalDBPediaHits = 0;
  private boolean isPersonName = false;
  /**
   * Loaded once from forbidden.txt, one name per line; isSuitable compares it with lowercased
   * names, so only lowercase entries can match.
   */
  public static Set<String> forbiddenNames = new HashSet<String>();

  static {
    String names = IOUtils.slurpFileNoExceptions("forbidden.txt");
    if (names != null) {
      forbiddenNames.addAll(Arrays.asList(names.split("\n")));
    }
  }
  
  private List<Pair<Integer, Integer>> entSeq;
  /**
   * first and second are token indexes usable with subList; third is the gap to the nearest entity
   * mention, or Integer.MAX_VALUE when there is none.
   */
  private List<Triple<Integer, Integer, Integer>> tpoSeq;
  // first-second = start end index of other names
  // third = distance
  private List<Triple<Integer, Integer, Integer>> otherNames;
  // key = toponym string
  private Map<String, ToponymScorer> scorerMap;
  /**
   * Tokens of all sentences in order, so every span index is global to the page text.
   */
  private List<CoreLabel> tokens;
  private PrintWriter matrixWriter;
  
  public SecondCombinedNameTagger(String taggerName, boolean isPersonName) {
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
   * Counts only candidates with a resolved place, in sorted order, and returns the 1-based rank of
   * the first that matches the ground truth, or -1. Candidates that selectToponym never reached
   * still carry their lowercased key as resolved place.
   */
  public int groundTruthRanking(Set<String> gtSet) {
    int rank = 0;
    for (int i = 0; i < candidates.size(); i ++) {
      ToponymScorer ts = candidates.get(i);
      if (ts.getResolvedPlace() != null) {
        rank ++;
        if (TaggingUtils.taggingMatches(
            TaggingUtils.separateToponym(ts.getResolvedPlace()), gtSet)) {
          return rank;
        }
      }
    }
    return -1;
  }

  /**
   * Each position matches when the longer string contains the shorter as a whole, or isAbbr holds.
   * standardized must be at least as long as original, and an empty original matches.
   */
  public static boolean toponymsMatch(List<String> original,
      List<String> standardized) {
    for (int i = 0; i < original.size(); i ++) {
      String s = original.get(i);
      String t = standardized.get(i);
      if (!((s.length() >= t.length() && TaggingUtils.containsWhole(s, 
          Arrays.asList(t))) ||
          (s.length() < t.length() && TaggingUtils.containsWhole(t, 
              Arrays.asList(s))) ||
          isAbbr(s, t))) {
        return false;
      }
    }
    return true;
  }

  private static void addToToponymVector(Map<String, Integer> vec, String w) {
    Integer v = vec.get(w);
    vec.put(w, v == null ? 1 : v + 1);
  }

  /**
   * Higher similarity wins, then higher frequency; a full tie returns false, so the earlier,
   * higher-sorted candidate stays the answer.
   */
  private boolean isBetter(ToponymScorer ts, ToponymScorer ans) {
    if (ts.getSimilarity() != ans.getSimilarity()) {
      if (ts.getSimilarity() > ans.getSimilarity()) {
        return true;
      } else
        return false;
    }
    if (ts.getFrequency() != ans.getFrequency()) {
      if (ts.getFrequency() > ans.getFrequency()) {
        return true;
      } else
        return false;
    }
    return false;
  }

  private List<CoreLabel> getToponymByOffset(List<CoreLabel> tokens, int start, int end) {
    return tokens.subList(start, end);
  }

  /**
   * Token gap between spans [a,b) and [c,d), 0 when they overlap or touch. Example: a=10, b=12,
   * c=15, d=17 gives s=12, t=15, so 3; swapping the spans gives the same.
   */
  private int distance(int a, int b, int c, int d) {
    int s = Math.min(b, d);
    int t = Math.max(a, c);
    // S -> T: start -> end
    return s >= t ? 0 : t - s;
  }

  /*
   * Filter forbidden names.
   */
  private boolean isSuitable(String name) {
    name = name.toLowerCase();
    // Lowercasing first makes the substring tests case-insensitive; the leading space in ' news'
    // and ' press' means they match only after another word.
    return !(name.contains("media") || name.contains("magazine")
        || name.contains(" news") || name.contains(" press") ||
        forbiddenNames.contains(name));
  }

  /*
   * Extract toponyms or other names among named entity recognition results. 
   * flag==1: extract toponyms; flag==2: extract other names.
   */
  private List<Triple<Integer, Integer, Integer>> extractNames(int flag) {
    List<Triple<Integer, Integer, Integer>> names =
        new ArrayList<Triple<Integer, Integer, Integer>>();
    // k only moves forward through entSeq, which works because spans are found in increasing start
    // order and mentions are stored in text order.
    int k = 0;
    for (int i = 0; i < tokens.size(); i ++) {
      String ner = tokens.get(i).get(CoreAnnotations.AnswerAnnotation.class);
      if ((flag == 1 && "LOCATION".equals(ner)) ||
          (flag == 2 && ner != null)) {
        int j = -1;
        if (flag == 1) {
          j = matchToponym(tokens, i);
          if (j < 0) {
            // With no toponym match j stays i, so the j > i test below drops this token.
            j = i;
          }
        } else {
          // Only labels starting with ORG or PER form spans, running over following tokens with
          // the same label; other labels such as LOCATION give j = i and are dropped.
          if (ner.startsWith("ORG") || ner.startsWith("PER")) {
            for (j = i + 1; j < tokens.size(); j ++) {
              if (ner.equals(tokens.get(j).get(CoreAnnotations.AnswerAnnotation.class)))
                continue;
              break;
            }
          } else {
            j = i;
          }
        }
        if (j > i) {
          Triple<Integer, Integer, Integer> triple =
              new Triple<Integer, Integer, Integer>(i, j, Integer.MAX_VALUE);
          if (flag == 2) i = j - 1; // go on after a name; the later part of a toponym (Oregon of "Portland, Oregon") counts as well
          // Skips mentions that end at or before the span start, leaving k at the next mention.
          while (k < entSeq.size() && entSeq.get(k).second <= triple.first) {
            k ++;
          }
          // A next mention starting before the span ends overlaps it, and the span is not kept.
          // Otherwise the distance is the smaller gap to mention k and mention k-1.
          if (!(k < entSeq.size() && entSeq.get(k).first < triple.second)) {
            if (k < entSeq.size()) {
              triple.third = distance(triple.first, triple.second,
                                      entSeq.get(k).first, entSeq.get(k).second);
            }
            if (k > 0) {
              triple.third = Math.min(triple.third,
                  distance(triple.first, triple.second,
                      entSeq.get(k - 1).first, entSeq.get(k - 1).second));
            }
            names.add(triple);
          }
        }
      }
    }
    return names;
  }

  private void annotate2(String fullText, List<String> nameTokens) {
    List<List<CoreLabel>> sents = classifier.classify(fullText);
    entSeq = new ArrayList<Pair<Integer, Integer>>();
    tokens = new ArrayList<CoreLabel>();
    int totalTokens = 0;
    for (List<CoreLabel> sent : sents) {
      for (int i = 0; i < sent.size(); i ++) {
        int j = -1;
        // matchEntity gives the index where a match ends, or a negative value; after a match i
        // jumps to j so scanning resumes past it.
        if ((j = matchEntity(nameTokens, sent, i)) >= 0) {
          // Sentence-local indexes are offset by the token counts of earlier sentences to make
          // them global.
          entSeq.add(new Pair<Integer, Integer>(totalTokens + i,
              totalTokens + j));
          i = j;
        }
      }
      totalTokens += sent.size();
      tokens.addAll(sent);
    }
    // Must run after the loop, since extractNames reads tokens and entSeq.
    tpoSeq = extractNames(1);
    otherNames = extractNames(2);
  }

  /**
   * One scorer per key; a new one starts at distance Integer.MAX_VALUE before addDistance merges
   * this occurrence. ORing the mask gives 3 for a place reached by both toponyms and other names,
   * which the sort does not boost.
   */
  private void updateToponymScorers(Map<String, ToponymScorer> scorerMap,
      String topoStr, List<CoreLabel> labels, int dist, int frequency, int methodMask) {
    ToponymScorer ts = scorerMap.get(topoStr);
    if (ts == null) {
      ts = new ToponymScorer();
      if (labels != null) {
        ts.setToponym(labels); // for toponyms
      }
      if (topoStr != null) {
        ts.setResolvedPlace(topoStr); // for other names
      }
      ts.setDistance(Integer.MAX_VALUE);
      scorerMap.put(topoStr, ts);
    }
    ts.addDistance(dist, frequency);
    ts.setMethods(ts.getMethods() | methodMask);
  }

  private void processToponymNames(String entity) {
    // toponyms inside the entity name count as distance 0 unless the entity is a person
    for (Triple<Integer, Integer, Integer> tp : tpoSeq) {
      List<CoreLabel> toponym =
          getToponymByOffset(tokens, tp.first, tp.second);
      String topoStr = labelsToString(toponym);
      addToToponymVector(vec, topoStr.toLowerCase());
      // Each occurrence is counted once in vec and added with frequency 1 and method bit 1 under
      // its lowercased text.
      updateToponymScorers(scorerMap, topoStr.toLowerCase(), toponym,
          !isPersonName && TaggingUtils.isInEntity(entity, topoStr) ?
              0 : tp.third,
          1, 1);
    }
  }

  private void processOtherNames() {
    /*
     * For other names: append their hierachy into the candidates list.
     */
    Map<String, Pair<Integer, Integer>> nameInfo =
        new HashMap<String, Pair<Integer, Integer>>();
    // Per lowercased name, keeps the smallest distance in first and the occurrence count in
    // second.
    for (Triple<Integer, Integer, Integer> other : otherNames) {
      String name =
          TaggingUtils.joinLabels(tokens.subList(other.first, other.second))
              .toLowerCase();
      if (isSuitable(name)) {
        Pair<Integer, Integer> pair = nameInfo.get(name);
        if (pair == null) {
          pair = new Pair<Integer, Integer>(Integer.MAX_VALUE, 0);
          nameInfo.put(name, pair);
        }
        pair.second ++;
        pair.first = Math.min(pair.first, other.third);
      }
    }
    for (Map.Entry<String, Pair<Integer, Integer>> entry : nameInfo.entrySet()) {
      Pair<Integer, Integer> pair = entry.getValue();
      // Names too far from every mention, including names with no mention at all (MAX_VALUE), are
      // skipped before any DBPedia query.
      if (pair.first > MAX_TOKENS_BETWEEN_OTHER_NAMES) {
        continue;
      }
      String word = entry.getKey().toLowerCase();
      Set<String> dbpediaResult = KnowledgeDatabase.queryDBPedia(word);
      if (dbpediaResult == null) {
        continue;
      }
      // Each comma-separated part gets the name's count and closest distance. Example: a name seen
      // 3 times, nearest 5 tokens away, with result "Springfield,Ohio" passes distance 5 and
      // frequency 3 for both springfield and ohio.
      for (String compositeToponym : dbpediaResult) {
        String[] singles = compositeToponym.split(",");
        for (String single : singles) {
          TaggingUtils.addToMap(vec, single, pair.second);
          updateToponymScorers(scorerMap, single.toLowerCase(), null,
              pair.first, pair.second, 2);
        }
      }
    }
  }

  /**
   * Walks candidates in sorted order and stops at the first whose distance exceeds the current
   * answer's. A null result from extendWithFilters clears the candidate's resolved place.
   * Otherwise the returned place and similarity are stored, and isBetter decides whether the
   * candidate replaces the answer.
   */
  private ToponymScorer selectToponym() {
    ToponymScorer ans = null;
    for (int i = 0; i < candidates.size(); i ++) {
      ToponymScorer ts = candidates.get(i);
      if (ans != null && (ts.getDistance() > ans.getDistance())) {
        break;
      }
      String topoStr =
          ts.getToponym() == null ? ts.getResolvedPlace()
              : labelsToString(ts.getToponym());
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
  
  /*
   * Writes a row when exactly one of the best toponym-based and the best
   * other-name-based answers matches the ground truth.
   */
  public void printMatrix(String entity, Set<String> gtSet) {
    String[] answers = new String[2];
    int[] selected = new int[] {-1, -1};
    // Method 1 takes the highest-sorted toponym-based candidate with a resolved place, and method
    // 2 the highest other-name one. selected[2 - method] keeps a candidate carrying both bits from
    // being used twice.
    for (int method = 1; method <= 2; method ++) {
      for (int i = 0; i < candidates.size(); i ++) {
        ToponymScorer ts = candidates.get(i);
        if ((ts.getMethods() & method) != 0 && selected[2 - method] != i) {
          answers[method - 1] = ts.getResolvedPlace();
          if (answers[method - 1] != null) {
            selected[method - 1] = i;
            break;
          }
        }
      }
    }
    if (answers[0] == null || answers[1] == null) {
      return;
    }
    boolean firstCorrect = TaggingUtils.taggingMatches(TaggingUtils.separateToponym(answers[0]), gtSet);
    boolean secondCorrect = TaggingUtils.taggingMatches(TaggingUtils.separateToponym(answers[1]), gtSet);
    if (firstCorrect ^ secondCorrect) {
      // The label is 1 when the toponym-based answer is the correct one and -1 when the other-name
      // answer is.
      printRow(firstCorrect, 
          candidates.get(selected[0]).getDistance(), candidates.get(selected[0]).getFrequency(), 
          candidates.get(selected[1]).getDistance(), candidates.get(selected[1]).getFrequency(), 
          answers[0], answers[1]);
    }
  }
  
  private void printRow(boolean firstCorrect,
      int d1, int f1, int d2, int f2, String topo1, String topo2) {
    // Rows where either candidate has no mention distance are dropped.
    if (d1 == Integer.MAX_VALUE || d2 == Integer.MAX_VALUE) {
      return;
    }
    if (matrixWriter == null) {
      matrixWriter = IOUtils.getPrintWriterIgnoringExceptions(
          "person-plot2-for-svm-950000.txt");
    }
    matrixWriter.println(String.format("%d %d %d %d %d",
        firstCorrect ? 1 : -1,
        d1, f1, d2, f2));
    System.out.println(String.format("%d %d %d %d %d",
        firstCorrect ? 1 : -1, d1, f1, d2, f2));
  }

  @Override
  public String geotag(String entity, String html) {
    setEntity(entity);
    init(html);
    if (contents == null) {
      return "No resolved toponym: cannot parse html.";
    }
    List<String> nameTokens = TaggingUtils.separateNameTokens(entity);
    String fullText = combine(contents);
    annotate2(fullText, nameTokens);
    // Per-call state is rebuilt here, so candidates from the previous page are discarded.
    vec = new HashMap<String, Integer>();
    tr = new ToponymResolver();
    scorerMap = new HashMap<String, ToponymScorer>();
    processToponymNames(entity);
    processOtherNames();
    candidates = new ArrayList<ToponymScorer>(scorerMap.values());
    final double frequencyBoosting = 3.0;
    Collections.sort(candidates, new Comparator<ToponymScorer>() {
      @Override
      public int compare(ToponymScorer ts0, ToponymScorer ts1) {
        // Score is frequency divided by distance + 1, with 1000 used for Integer.MAX_VALUE;
        // candidates found only through other names (methods == 2) are multiplied by 3. Example: a
        // toponym with frequency 4 at distance 1 scores 4/2 = 2.0, and an other-name place with
        // frequency 2 at distance 3 scores 2*3/4 = 1.5, so the toponym sorts first.
        long d0 = ts0.getDistance() < Integer.MAX_VALUE ?
            ts0.getDistance() + 1 : 1000;
        long d1 = ts1.getDistance() < Integer.MAX_VALUE ? 
            ts1.getDistance() + 1 : 1000;
        double s0 = ts0.getMethods() == 2 ?
            ts0.getFrequency() * frequencyBoosting / d0 :
              ts0.getFrequency() * 1.0 / d0;
        double s1 = ts1.getMethods() == 2 ?
            ts1.getFrequency() * frequencyBoosting / d1 : 
              ts1.getFrequency() * 1.0 / d1;
        // Returning -1 for the higher score gives descending order.
        return s0 == s1 ? 0 : (s0 < s1 ? 1 : -1);
      }
    });
    ToponymScorer ans = selectToponym();
    String answer =
        ans != null && ans.getResolvedPlace() != null ? ans.getResolvedPlace()
            : "No resolved toponym: no toponyms found.";
    // Drops one trailing comma from the resolved place.
    if (answer.endsWith(",")) {
      answer = answer.substring(0, answer.length() - 1);
    }
    return answer;
  }
  
  /**
   * Call once printMatrix calls are finished; the writer is open only if printRow wrote a row.
   */
  public void closeMatrixWriter() {
    IOUtils.closeIgnoringExceptions(matrixWriter);
  }

  /**
   * Demo run of the person-name tagger on one stored page with ground truth and a source URL, then
   * prints the display file.
   */
  public static void main(String[] args) {
    try {
      DISPLAY_ORG_FILE_NAME = "temp.txt";
      String html = IOUtils.slurpFile("data/helioid/690945_62082.html");
      String entity = "Adnan Menderes";
      SecondCombinedNameTagger tagger = new SecondCombinedNameTagger("other names", true);
      tagger.setGroundTruth(new HashSet<String>(
          Arrays.asList("Ottoman Empire", "Turkey")));
      tagger.setUrl("http://news.bbc.co.uk/onthisday/low/dates/stories/february/17/newsid_2546000/2546299.stm");
      System.out.println(tagger.geotag(entity, html));
      System.out.println(IOUtils.slurpFileNoExceptions(DISPLAY_ORG_FILE_NAME));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
