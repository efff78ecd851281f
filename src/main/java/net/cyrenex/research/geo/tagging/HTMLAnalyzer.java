/*
 * Counts the HTML files in a data directory whose extracted text contains one of a few location
 * phrases, printing running totals.
 */
package net.cyrenex.research.geo.tagging;

import edu.stanford.nlp.io.IOUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class HTMLAnalyzer {

	public static final String HTML_PATH = "data/helioid/";
	
	public static final List<String> keywords = Arrays.asList(
			"located in",
			"born in",
			"based in",
			"moved to"
			);
	
	public static void main(String[] args) {
		File dir = new File(HTML_PATH);
		// Counters start from earlier totals; files are skipped until the read count reaches
		// total, and after that each file is processed.
		int total = 66784;
		int predicateCount = 7567;
		int tempCount = 0;
		
		for (File file : dir.listFiles()) {
			if (!file.getName().endsWith(".html"))
				continue;

			String html = IOUtils.slurpFileNoExceptions(file);
			if (html == null)
				continue;
			
			if (++tempCount < total) continue; // skip files until the starting count is reached
			
			String fullText = TaggingUtils.extractFullText(html);
			total++;
			
			if (containsLocationPredicates(fullText)) {
				predicateCount++;
				System.out.println("total = " + total + " predicate = " + predicateCount);
			}
		}
		
		System.out.println("total = " + total + " predicate = " + predicateCount);
	}

	private static boolean containsLocationPredicates(String fullText) {
		return TaggingUtils.containsWhole(fullText, keywords);
	}

}
