/*
 * Evaluates geotagging taggers on person entities by comparing the toponyms they pick from stored
 * web pages with known ground-truth locations. prepareTests loads the entities and their ground
 * truth, from a serialized cache or from a PostgreSQL query, into currentPages. testWithTagger
 * then reads each entity's pages from a local directory and resolves each page's URL through
 * getURL. For each page it runs the taggers in order and scores the first resolved answer. Running
 * precision, recall and F-measure go to the console and a log file. The database connection is
 * opened lazily by initialize and closed by dispose, and the static filenameToURL cache is written
 * back to disk after every new lookup.
 */
package net.cyrenex.research.geo.tagging;

import edu.stanford.nlp.io.IOUtils;
import edu.stanford.nlp.util.Pair;

import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.cyrenex.research.geo.tagging.taggers.BaseTagger;
import net.cyrenex.research.geo.tagging.taggers.CombinedNameTagger;
import net.cyrenex.research.geo.tagging.taggers.NearestTagger;
import net.cyrenex.research.geo.tagging.taggers.SecondCombinedNameTagger;
import net.cyrenex.research.geo.tagging.taggers.SemiNearestTagger;
import net.cyrenex.research.geo.tagging.taggers.ThirdCombinedNameTagger;

public class TaggingPersonsMain {

	/**
	 * Pages whose HTML has more characters than this are skipped and are not counted in any total.
	 */
	private static final int MAX_HTML_LENGTH = 10000000;

	/**
	 * getLocalTest searches this directory; getURL expects file names shaped like
	 * "<groundTruthId>_<pageId>.<ext>".
	 */
	private static final String DATA_HELIOID = "data/helioid/";

	private static final String PERSON_PAGES_PATH = "person_pages.dat";

	private static final String PERSON_URL_PATH = "person_urls.dat";

	/**
	 * The system property dbpedia.url overrides this default JDBC URL.
	 */
	private static String jdbcURL = System.getProperty("dbpedia.url", "jdbc:postgresql://203.0.113.5:5432/dbpedia");

	private static String username = "DB_USERNAME";

	private static String password = "DB_PASSWORD";

	/**
	 * Opened on first use by whichever query method finds it null, and released by dispose.
	 */
	private Connection connection = null;

	private boolean saveDB;

	/**
	 * Entities under test, set by prepareTests; each holds its id, original name, label and ground
	 * truth, but no HTML or URL.
	 */
	private List<WebPage> currentPages;

	/**
	 * Static, so every instance shares one cache of page file name to URL; it is loaded once when
	 * the class is initialized.
	 */
	private static Map<String, String> filenameToURL;

	static {
		filenameToURL = (Map<String, String>) BaseTagger.deserialize(PERSON_URL_PATH);
		// When there is no cache file to deserialize, the map starts empty.
		if (filenameToURL == null)
			filenameToURL = new HashMap<String, String>();
	}

	public boolean isSaveDB() {
		return saveDB;
	}

	public void setSaveDB(boolean saveDB) {
		this.saveDB = saveDB;
	}

	/**
	 * Close failures are swallowed.
	 */
	public void dispose() {
		if (null != connection) {
			try {
				connection.close();
			} catch (SQLException e) {
				;
			}
		}
	}

	/**
	 * A missing driver or a failed connection ends the process with status -1, so callers never
	 * see either exception.
	 */
	public void initialize() {
		try {
			Class.forName("org.postgresql.Driver");
			connection = DriverManager.getConnection(jdbcURL, username, password);
			connection.setAutoCommit(true);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (SQLException e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Returns one page per distinct (html, url) row stored for this ground-truth id, copying id,
	 * entity, ground truth and original from the given page.
	 */
	public List<WebPage> getTest(WebPage page) throws SQLException {
		List<WebPage> result = new ArrayList<WebPage>();
		if (null == connection)
			initialize();
		String sql = "SELECT DISTINCT html, url FROM pages WHERE ground_truth_id = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(sql);
			ps.setInt(1, page.getId());
			rs = ps.executeQuery();
			while (rs.next())
				result.add(new WebPage(page.getId(), page.getEntity(), rs.getString(1), rs.getString(2), page.getGroundTruth(), page.getOriginal()));
		} finally {
			if (null != rs) {
				try {
					rs.close();
				} catch (SQLException e) {
					;
				}
			}
			if (null != ps) {
				try {
					ps.close();
				} catch (SQLException e) {
					;
				}
			}
		}
		return result;
	}

	/**
	 * A cached URL is returned without touching the database; otherwise the file name is parsed
	 * and looked up by page id and ground-truth id.
	 */
	public String getURL(String filename) throws SQLException {
		if (filenameToURL.containsKey(filename))
			return filenameToURL.get(filename);

		if (null == connection)
			initialize();
		String sql = "SELECT url FROM pages WHERE id = ? AND ground_truth_id = ?";
		// Example: for "data/helioid/12_345.html" the parse starts after the last separator, the
		// underscore splits the name and the first '.' after it ends the id, giving groundTruthId
		// 12 and id 345; a name without an underscore or dot makes substring throw.
		int start = filename.lastIndexOf(File.separator) + 1;
		int underscore = filename.indexOf('_', start);
		int end = filename.indexOf('.', underscore);

		Integer groundTruthId = Integer.parseInt(filename.substring(start, underscore));
		Integer id = Integer.parseInt(filename.substring(underscore + 1, end));

		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setInt(1, id);
		ps.setInt(2, groundTruthId);

		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			if (rs != null && rs.next()) {
				String result = rs.getString(1);
				filenameToURL.put(filename, result);
				// The whole map is rewritten to disk after each new hit, so later runs reuse the
				// lookups.
				BaseTagger.serialize(filenameToURL, PERSON_URL_PATH);
				return result;
			}
		} finally {
			if (null != rs) {
				try {
					rs.close();
				} catch (SQLException ignore) {
				}
			}
			if (null != ps) {
				try {
					ps.close();
				} catch (SQLException ignore) {
				}
			}
		}

		// No matching row; a null result is not cached, so this file name is queried again on its
		// next call.
		return null;
	}

	/**
	 * Load the test entities from the local cache, or from the ground truth
	 * table if no cache exists.
	 * 
	 * @param maxId
	 * @throws SQLException
	 */
	private void prepareTests(int maxId) throws SQLException {
		// Once the cache file exists it is used as is, so a different maxId has no effect until
		// that file is removed.
		currentPages = loadLocalPages();
		if (currentPages != null)
			return;
		currentPages = new ArrayList<WebPage>();
		if (null == connection)
			initialize();
		// Selects ground-truth rows referenced by pages with id strictly between 62000 and maxId,
		// ordered by entity; with maxId 68000 that is page ids 62001 to 67999.
		String sql = new StringBuilder("SELECT id, bag, full_location, entity FROM ground_truth WHERE id IN ").append("(SELECT DISTINCT ground_truth_id FROM pages WHERE id > 62000 AND id < ").append(maxId)
				.append(") ").append("ORDER BY entity").toString();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				String s = rs.getString(4);
				// The bag and full_location columns are joined with ";" and split into toponyms;
				// HTML and URL stay null because pages are read later from disk.
				WebPage page = new WebPage(rs.getInt(1), null, null, null,
						TaggingUtils.separateToponym(rs.getString(2) + ";" + rs.getString(3)), s);
				// The display entity has underscores turned into spaces and is passed through
				// extractBrackets, while the raw string is kept as the original.
				page.setEntity(TaggingUtils.extractBrackets(s.replace('_', ' ')));
				currentPages.add(page);
			}
		} finally {
			if (null != rs) {
				try {
					rs.close();
				} catch (SQLException e) {
					;
				}
			}
			if (null != ps) {
				try {
					ps.close();
				} catch (SQLException e) {
					;
				}
			}
		}

		saveLocalPages(currentPages);
	}

	private void saveLocalPages(List<WebPage> currentPages) {
		BaseTagger.serialize(currentPages, PERSON_PAGES_PATH);
	}

	private List<WebPage> loadLocalPages() {
		List<WebPage> deserialized = (List<WebPage>) BaseTagger.deserialize(PERSON_PAGES_PATH);
		return deserialized;
	}

	/**
	 * A file matches only if its name starts with the id followed by "_", so id 12 accepts
	 * "12_345.html" but not "123_1.html". URLs are left empty and the path is recorded so getURL
	 * can resolve it later.
	 */
	private List<WebPage> getLocalTest(final WebPage page) {
		List<WebPage> result = new ArrayList<WebPage>();
		File dir = new File(DATA_HELIOID);
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File directory, String fileName) {
				return fileName.startsWith(page.getId() + "_");
			}
		};
		for (File file : dir.listFiles(filter)) {
			WebPage newPage = new WebPage(page.getId(), page.getEntity(), IOUtils.slurpFileNoExceptions(file), "", page.getGroundTruth(), page.getOriginal());
			newPage.setFilename(file.getPath());
			result.add(newPage);
		}
		return result;
	}

	/**
	 * Run the taggers over the locally stored pages of each entity and report
	 * precision, recall and F-measure.
	 * 
	 * @param taggers
	 *            taggers tried in order until one resolves a toponym
	 * @param resultFile
	 *            the log file to write results to
	 * @param maxId
	 */
	public void testWithTagger(ITagger[] taggers, String resultFile, int maxId) {

		System.out.println("Testing with taggers:");
		for (ITagger tagger : taggers)
			System.out.print(tagger.getTaggerName() + " ");
		System.out.println();

		List<String> sampleIncorrect = new ArrayList<String>();
		List<String> sampleAnswer = new ArrayList<String>();
		List<Set<String>> sampleGroundTruth = new ArrayList<Set<String>>();
		List<String> sampleEntity = new ArrayList<String>();
		List<String> sampleURL = new ArrayList<String>();


		try {
			prepareTests(maxId);
			System.out.println("Got " + currentPages.size() + " keywords for testing.");
		} catch (SQLException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		int totalCorrect = 0;
		int totalOccurred = 0;
		int totalIncorrect = 0;
		int foundButMissed = 0;
		int totalNoGroundTruth = 0;

		// Receives one line per scored page only when the winning tagger is a SemiNearestTagger.
		PrintWriter statsWriter = IOUtils.getPrintWriterIgnoringExceptions("temp.txt");
		PrintWriter logger = IOUtils.getPrintWriterIgnoringExceptions(resultFile);

		try {
			int keywordCount = 0;
			for (WebPage current : currentPages) {
				String keyword = current.getEntity();
				String original = current.getOriginal();
				List<String> groundTruth = current.getGroundTruth();
				// Ground truth is trimmed into a set, so duplicates collapse and padded names
				// still match.
				Set<String> gtSet = new HashSet<String>();
				for (String s : groundTruth)
					gtSet.add(s.trim());
				try {
					System.out.println("Getting tests for keyword: " + keyword);
					List<WebPage> tests = getLocalTest(current);
					// Entities with no local pages are skipped and do not advance keywordCount.
					if (tests.size() == 0)
						continue;
					System.out.println(++keywordCount + ". " + keyword + ": ");
					logger.println(keywordCount + ". " + keyword + ": ");
					int correct = 0;
					int occurred = 0;
					int incorrect = 0;
					int noGroundTruth = 0;
					for (int i = 0; i < tests.size(); i++) {
						WebPage page = tests.get(i);
						if (page.getHtml().length() > MAX_HTML_LENGTH) {
							continue;
						}
						String url = getURL(page.getFilename());
						String fullText = TaggingUtils.extractFullText(page.getHtml());
						// Pages whose text lacks the original entity name as a whole match are
						// dropped uncounted. Pages containing none of the ground-truth toponyms
						// are counted only in noGroundTruth.
						if (!TaggingUtils.containsWhole(fullText, Arrays.asList(original))) {
							continue;
						}
						if (!TaggingUtils.containsWhole(fullText, gtSet)) {
							noGroundTruth++;
							continue;
						}
						// occurred is the recall denominator: pages that mention both the entity
						// and a ground-truth toponym.
						occurred++;
						ITagger tagger = null;
						String tag = null;
						// Each tagger is given the ground truth, URL and file name before geotag.
						// The first non-null answer not starting with "No resolved toponym" wins
						// and has one trailing comma removed. The casts require every tagger to
						// extend BaseTagger.
						for (int taggerId = 0; taggerId < taggers.length; taggerId++) {
							tagger = taggers[taggerId];
							tagger.setGroundTruth(gtSet);
							((BaseTagger) tagger).setUrl(url);
							((BaseTagger) tagger).setFilename(page.getFilename());
							tag = tagger.geotag(original, page.getHtml());
							if (tag != null && !tag.startsWith("No resolved toponym")) {
								// delete the last ","
								if (tag.endsWith(","))
									tag = tag.substring(0, tag.length() - 1);
								break;
							}
						}

						// If no tagger resolves a toponym, the page stays in occurred but is
						// neither correct nor incorrect, which lowers recall but not precision.
						if (tag == null || tag.startsWith("No resolved toponym"))
							continue;
						// find matched tags
						List<String> tagResult = TaggingUtils.separateToponym(tag);
						boolean isCorrect = TaggingUtils.taggingMatches(tagResult, gtSet);

						if (isCorrect)
							correct++;
						else
							incorrect++;

						// tagger still refers to the tagger whose answer was accepted, so only
						// that tagger prints its matrix.
						if (tagger instanceof CombinedNameTagger) {
							((CombinedNameTagger) tagger).printMatrix(original, gtSet);
						}
						if (tagger instanceof SecondCombinedNameTagger) {
							((SecondCombinedNameTagger) tagger).printMatrix(original, gtSet);
						}
						if (tagger instanceof ThirdCombinedNameTagger) {
							((ThirdCombinedNameTagger) tagger).printMatrix2(original, gtSet, page);
						}
						if (tagger instanceof SemiNearestTagger) {
							ToponymScorer ts = ((SemiNearestTagger) tagger).getToponymScorer();
							Integer minDist = ts.getDistance();
							List<Pair<Integer, Integer>> dists = ts.getDistances();
							// Each stats line holds a 1/0 correctness flag, the minimum distance
							// and eleven calcP scores for exponents 1.0 through 2.0.
							statsWriter.print(isCorrect ? 1 : 0);
							statsWriter.print(" " + minDist);
							for (int x = 10; x <= 20; x++)
								statsWriter.print(" " + calcP(x, dists));
							statsWriter.println();
						}
					}

					System.out.println(occurred + " " + correct + " " + incorrect);
					logger.println(occurred + " " + correct + " " + incorrect);
					totalCorrect += correct;
					totalIncorrect += incorrect;
					totalOccurred += occurred;
					totalNoGroundTruth += noGroundTruth;
					// Totals accumulate across entities and are printed after each one. For
					// example, 6 correct, 2 incorrect and 10 occurred give precision 0.75 and
					// recall 0.6.
					if (totalCorrect + totalIncorrect > 0 && totalOccurred > 0) {
						double precision = totalCorrect * 1.0 / (totalCorrect + totalIncorrect);
						double recall = totalCorrect * 1.0 / totalOccurred;
						System.out.println("Precision: " + precision + ", Recall: " + recall + ", F-Measure: " + FMeasure.fmeasure(precision, recall));
						logger.println("Precision: " + precision + ", Recall: " + recall + ", F-Measure: " + FMeasure.fmeasure(precision, recall));
					}
					System.out.println();
				} catch (Exception e) {
					e.printStackTrace(System.out);
					System.out.println("Failed to process keyword: " + keyword);
				}
			}

			// Overall counts are stored only on the first tagger.
			BaseTagger tagger = (BaseTagger) taggers[0];
			tagger.setTotalTests(totalOccurred);
			tagger.setCorrectTests(totalCorrect);
			tagger.setIncorrectTests(totalIncorrect);

			System.out.println("Overall: " + totalOccurred + " " + totalCorrect + " " + totalIncorrect + "(found but missed: " + foundButMissed + ")");
			System.out.println("total number of pages without ground truth: " + totalNoGroundTruth);
			System.out.println("In-entity resolved toponyms: " + NearestTagger.IN_ENTITY_RESOLVED_COUNT);
			logger.println("Overall: " + totalOccurred + " " + totalCorrect + " " + totalIncorrect + "(found but missed: " + foundButMissed + ")");
			logger.println("total number of pages without ground truth: " + totalNoGroundTruth);
			logger.println("In-entity resolved toponyms: " + NearestTagger.IN_ENTITY_RESOLVED_COUNT);
		} finally {
			// Runs even if testing throws, closing the connection and both writers.
			dispose();
			IOUtils.closeIgnoringExceptions(statsWriter);
			IOUtils.closeIgnoringExceptions(logger);
		}

		System.out.println("Resolved Acronyms: " + ((BaseTagger) taggers[0]).getResolvedAcronyms());

		System.out.println("sampled");
		for (int i = 0; i < sampleIncorrect.size(); i++) {

			String filename = sampleIncorrect.get(i);
			String answer = sampleAnswer.get(i);
			Set<String> groundTruth = sampleGroundTruth.get(i);
			System.out.println(i + ". " + sampleEntity.get(i));
			System.out.println(filename);
			System.out.println(sampleURL.get(i));
			System.out.println("answer: " + answer);
			System.out.print("groundtruth: ");
			for (String s : groundTruth)
				System.out.print(s + "; ");
			System.out.println("\n");
		}

	}

	/**
	 * Sums second × (first + 1)^(−x/10) over the pairs, so small distances weigh most. For x = 10,
	 * the pairs (0,3) and (4,2) give 3 + 2/5 = 3.4, printed as "3.40000000". The sort reorders the
	 * caller's list in place.
	 */
	private String calcP(int x, List<Pair<Integer, Integer>> dists) {
		double value = 0d;
		Collections.sort(dists); // ascending order
		for (int i = 0; i < dists.size(); i++)
			value += Math.pow(dists.get(i).first + 1, -x * 0.1) * dists.get(i).second;

		return String.format("%.8f", value);
	}

	/**
	 * Runs one ThirdCombinedNameTagger over pages below id 68000 and writes the log to a fixed
	 * file. The instanceof checks close the matrix writer of whichever combined tagger class
	 * matches.
	 */
	public static void main(String[] args) {
		TaggingPersonsMain inst = new TaggingPersonsMain();
		try {
			ITagger tagger = new ThirdCombinedNameTagger("Third Combined name tagger", true);
			int maxId = 68000;
			inst.testWithTagger(new ITagger[] { tagger }, "person-log-95000.temp.txt", maxId);
			if (tagger instanceof CombinedNameTagger)
				((CombinedNameTagger) tagger).closeMatrixWriter();
			if (tagger instanceof SecondCombinedNameTagger)
				((SecondCombinedNameTagger) tagger).closeMatrixWriter();
			if (tagger instanceof ThirdCombinedNameTagger)
				((ThirdCombinedNameTagger) tagger).closeMatrixWriter();
		} finally {
			// dispose already ran inside testWithTagger; this call also covers a failure before
			// testing starts.
			inst.dispose();
		}
	}
}
