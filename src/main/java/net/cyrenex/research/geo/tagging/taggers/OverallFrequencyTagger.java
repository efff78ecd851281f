/*
 * Resolves an entity's location by how often places appear across the whole page. Each paragraph
 * of the parsed page is classified, and annotate collects its toponym spans. Every occurrence is
 * added with weight 1 to a ToponymResolver created for this call. Each span is printed as a trace
 * with its paragraph number and token offsets. The resolver's chosen toponym is returned as text,
 * or a message string when parsing fails or nothing was chosen.
 */
package net.cyrenex.research.geo.tagging.taggers;

import edu.stanford.nlp.io.IOUtils;
import edu.stanford.nlp.ling.CoreLabel;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.cyrenex.research.geo.tagging.ITagger;
import net.cyrenex.research.geo.tagging.TaggingUtils;
import net.cyrenex.research.geo.tagging.ToponymResolver;

/**
 * Resolves a toponym by the overall frequency of
 * all toponyms in the webpage.
 * 
 */
public class OverallFrequencyTagger extends BaseTagger implements ITagger {

  public OverallFrequencyTagger(String taggerName) {
    super(taggerName);
  }

  @Override
  public String geotag(String entity, String html) {
    List<String> nameTokens = TaggingUtils.separateNameTokens(entity);
    List<List<AbstractMap.SimpleEntry<Integer, Integer>>> entities = new ArrayList<List<AbstractMap.SimpleEntry<Integer, Integer>>>();
    List<List<AbstractMap.SimpleEntry<Integer, Integer>>> toponyms = new ArrayList<List<AbstractMap.SimpleEntry<Integer, Integer>>>();
    // A new resolver per call keeps counts from an earlier page out of this result.
    tr = new ToponymResolver();
    init(html);
    if (contents == null) {
      return "No resolved toponym: cannot parse html.";
    }
    int paraIndex = 0;
    for (String paragraph : contents) {
      List<List<CoreLabel>> sents = classifier.classify(paragraph);
      annotate(sents, nameTokens, entities, toponyms);
      // Incremented before printing, so paragraph numbers in the trace start at 1.
      paraIndex ++;
      for (int i = 0; i < sents.size(); i ++) {
        List<AbstractMap.SimpleEntry<Integer, Integer>> topoInSent = toponyms.get(i);
        for (AbstractMap.SimpleEntry<Integer, Integer> offset : topoInSent) {
          // Key and value are the span's start and end-exclusive end within sentence i.
          List<CoreLabel> toponym = sents.get(i).subList(offset.getKey(), offset.getValue());
          tr.add(toponym, 1);
          System.out.println(labelsToString(toponym) + "\t" + paraIndex + "\t" + offset.getKey() + "\t" + offset.getValue());
        }
      }
      // A blank line separates paragraphs in the trace.
      System.out.println();
    }
    AbstractMap.SimpleEntry<List<CoreLabel>, Integer> result = tr.getResolvedToponym();
    if (result == null) {
      return "No resolved toponym: no toponyms found.";
    }
    String s = labelsToString(result.getKey());
    return s;
  }

  /**
   * Demo run on one stored page with a fixed entity; a read failure is printed rather than thrown.
   */
  public static void main(String[] args) {
    try {
      String html = IOUtils.slurpFile("data/helioid/8645_9177.html");
      String entity = "Sandia High School";
      ITagger tagger = new OverallFrequencyTagger("");
      tagger.setGroundTruth(new HashSet<String>(
          Arrays.asList("Albuquerque", "New Mexico")));
      System.out.println(tagger.geotag(entity, html));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
