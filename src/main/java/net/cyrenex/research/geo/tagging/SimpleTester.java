/*
 * Reads test cases from a text file and tallies, for candidates labelled 1 and for all other
 * candidates, how often each distance and each frequency occurs. Each case is a header line: its
 * last whitespace token is kept in url and the rest, joined by spaces, in entity. Candidate lines
 * beginning with a digit follow the header, and nextTest turns them into DataPoints. The line
 * field carries one line of lookahead between calls, so cases must be read in order. main sends
 * every case through plot(tester), which merges the counts and writes sorted text files; tag ranks
 * candidates with getScore under METHOD_MASK.
 */
package net.cyrenex.research.geo.tagging;

import edu.stanford.nlp.io.IOUtils;
import edu.stanford.nlp.util.Pair;
import edu.stanford.nlp.util.StringUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleTester {
	private String entity;
	private String url;
	public static final String TEST_DATA_FILE = "person-all-candidates-158000.1686.txt";

	private BufferedReader reader;
	private String line;

	public class DataPoint implements Comparable<DataPoint> {
		private static final double eps = 1e-12;
		Integer label;
		Integer methods;
		Integer similarity;
		Integer frequency;
		List<Integer> distances;
		Double score;

		public DataPoint() {
			distances = new ArrayList<Integer>();
		}

		/**
		 * Orders by descending score, and scores within eps count as equal and fall back to higher
		 * frequency first; for example, scores 0.5 against 0.3 give x = 0.2, so this returns -1
		 * and this point sorts first.
		 */
		@Override
		public int compareTo(DataPoint dp) {
			/*
			 * Apparently we put the larger score in the front.
			 */
			double x = score - dp.score;
			if (Math.abs(x) > eps)
				return x < 0.0 ? 1 : -1;
			/* In case of tie, put more frequency first */
			return dp.frequency - this.frequency;
		}
	}

	public SimpleTester(String inputFile) throws FileNotFoundException {
		reader = new BufferedReader(new FileReader(inputFile));
	}

	public List<DataPoint> nextTest() throws IOException {
		// Reuses the line that ended the previous candidate block as this header, reading afresh
		// only on the first call.
		if (line == null)
			line = reader.readLine();
		// An empty line ends the whole stream, not just the case, because the next call will again
		// find the same empty line here.
		if (line == null || line.length() == 0)
			return null;
		String[] parts = line.split("\\s+");
		/* The last part is URL */
		url = parts[parts.length - 1];
		entity = StringUtils.join(Arrays.asList(parts).subList(0, parts.length - 1), " ");
		/* Start reading the candidates info */
		List<DataPoint> result = new ArrayList<DataPoint>();
		// A candidate line holds methods, frequency, that many distances, then similarity and
		// label as the last two tokens; "3 2 4 7 55 1" gives distances [4, 7], similarity 55 and
		// label 1.
		while ((line = reader.readLine()) != null && line.length() > 0 && Character.isDigit(line.charAt(0))) {
			parts = line.split("\\s+");
			DataPoint dp = new DataPoint();
			dp.methods = Integer.parseInt(parts[0]);
			dp.frequency = Integer.parseInt(parts[1]);
			for (int i = 0; i < dp.frequency; i++)
				dp.distances.add(Integer.parseInt(parts[2 + i]));
			dp.similarity = Integer.parseInt(parts[parts.length - 2]);
			dp.label = Integer.parseInt(parts[parts.length - 1]);
			result.add(dp);
		}
		return result;
	}

	private static void plot(String filename, Map<Integer, Integer> map) {
		// If the file cannot be opened, nothing is written and no error is raised.
		PrintWriter pw = IOUtils.getPrintWriterIgnoringExceptions(filename);
		if (pw == null)
			return;
		List<Integer> keys = new ArrayList<Integer>(map.keySet());
		Collections.sort(keys);
		for (Integer key : keys)
			pw.println(key + " " + map.get(key));
		IOUtils.closeIgnoringExceptions(pw);
	}

	public void closeReader() {
		IOUtils.closeIgnoringExceptions(reader);
	}

	public static double A2_DEFAULT = 45.8263;
	public static double A2 = A2_DEFAULT;
	public static int METHOD_MASK = 0;

	/**
	 * Bit 0 of method picks the per-distance term: when clear it is 1/(d+1), so d = 0 adds 1 and d
	 * = 3 adds 0.25; when set it is 1 - 1/(1+exp(-d/A2)), which is 0.5 at d = 0 and falls as d
	 * grows. Bit 1 multiplies the sum by frequency.
	 */
	private static double getScore(DataPoint dp, int method) {
		double result = 0.0;
		for (int i = 0; i < dp.distances.size(); i++) {
			double di = dp.distances.get(i);
			if ((method & 0x01) == 0)
				result += 1.0 / (di + 1.0);
			else
				result += 1.0 - 1.0 / (1 + Math.exp(-di / A2));
		}
		if ((method & 0x02) > 0)
			return result * dp.frequency;
		return result;
	}

	private static int tag(List<DataPoint> test) {
		for (DataPoint dp : test)
			dp.score = getScore(dp, METHOD_MASK);
		// After sorting, the highest score comes first, so its label is the answer; an empty list
		// makes get(0) throw.
		Collections.sort(test);
		return test.get(0).label;
	}

	public static void main(String[] args) {
		SimpleTester tester = null;
		try {
			tester = new SimpleTester(TEST_DATA_FILE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		List<DataPoint> test = null;
		try {
			plot(tester);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The reader is closed whether or not reading failed.
			tester.closeReader();
		}
	}
	
	private static void plot(SimpleTester tester) throws IOException {
		Map<Integer, Integer> distCorrectCount = new HashMap<Integer, Integer>();
		Map<Integer, Integer> freqCorrectCount = new HashMap<Integer, Integer>();
		Map<Integer, Integer> distIncorrectCount = new HashMap<Integer, Integer>();
		Map<Integer, Integer> freqIncorrectCount = new HashMap<Integer, Integer>();
		List<DataPoint> test;
		while ((test = tester.nextTest()) != null) {
			for (DataPoint dp : test) {
				// Only label 1 counts as correct, and every other label counts as incorrect.
				if (dp.label == 1)
					updateCounts(dp, distCorrectCount, freqCorrectCount);
				else 
					updateCounts(dp, distIncorrectCount, freqIncorrectCount);
			}
		}
		
		Map<Integer, Pair<Integer, Integer>> distAll = new HashMap<Integer, Pair<Integer,Integer>>();
		Map<Integer, Pair<Integer, Integer>> freqAll = new HashMap<Integer, Pair<Integer,Integer>>();
		mergeCounts(distCorrectCount, distIncorrectCount, distAll);
		mergeCounts(freqCorrectCount, freqIncorrectCount, freqAll);
		
		plot("person-plot3-freq-correct.txt", freqCorrectCount);
		plot("person-plot3-dist-correct.txt", distCorrectCount);
		plot("person-plot3-freq-incorrect.txt", freqIncorrectCount);
		plot("person-plot3-dist-incorrect.txt", distIncorrectCount);
		plotAll("person-plot3-freq-all.txt", freqAll);
		plotAll("person-plot3-dist-all.txt", distAll);
	}

	private static void plotAll(String filename, Map<Integer, Pair<Integer, Integer>> map) {
		PrintWriter pw = IOUtils.getPrintWriterIgnoringExceptions(filename);
		if (pw == null)
			return;
		List<Integer> keys = new ArrayList<Integer>(map.keySet());
		Collections.sort(keys);
		// Each key's share of correct counts is written once per occurrence, so key 5 with 3
		// correct and 1 incorrect yields four lines of "5 0.75".
		for (Integer key : keys) {
			int correct = map.get(key).first;
			int incorrect = map.get(key).second;
			int count = map.get(key).first + map.get(key).second;
			for (int i = 0; i < count; i++)
				pw.println(key + " " + (correct * 1.0 / (correct + incorrect)));
		}
		IOUtils.closeIgnoringExceptions(pw);
	}

	private static void mergeCounts(Map<Integer, Integer> distCorrectCount,
																	Map<Integer, Integer> distIncorrectCount,
																	Map<Integer, Pair<Integer, Integer>> distAll) {
		// The first value collects correct counts and the second collects incorrect ones; a key
		// present in only one map keeps 0 on the other side.
		for (Integer key : distCorrectCount.keySet()) {
			Pair<Integer, Integer> pair = distAll.get(key);
			if (pair == null) {
				pair = new Pair<Integer, Integer>(0, 0);
				distAll.put(key, pair);
			}
			pair.first = pair.first + distCorrectCount.get(key);
		}
		
		for (Integer key : distIncorrectCount.keySet()) {
			Pair<Integer, Integer> pair = distAll.get(key);
			if (pair == null) {
				pair = new Pair<Integer, Integer>(0, 0);
				distAll.put(key, pair);
			}
			pair.second = pair.second + distIncorrectCount.get(key);
		}
	}

	private static void updateCounts(DataPoint dp, 
																	Map<Integer, Integer> distCount,
																	Map<Integer, Integer> freqCount) {
		// Every occurrence of a distance adds one to its bucket, while each data point adds
		// exactly one to its frequency bucket.
		for (Integer dist : dp.distances) {
			Integer x;
			distCount.put(dist, ((x = distCount.get(dist)) == null ? 0 : x) + 1);
		}
		Integer x;
		freqCount.put(dp.frequency, ((x = freqCount.get(dp.frequency)) == null ? 0 : x) + 1);
	}
}
