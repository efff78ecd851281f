/*
 * Checks two entry points of Tester against files and a database that TestRun prepares before each
 * test. The first test feeds a temporary word file to main and reads back the words main writes.
 * The second stores two pages and captures what playWithOverflow prints for one keyword.
 */
package net.cyrenex.research.geo.tagging;

import static net.cyrenex.research.geo.TestRun.output;
import static net.cyrenex.research.geo.TestRun.read;
import static net.cyrenex.research.geo.TestRun.write;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashSet;

import net.cyrenex.research.geo.TestRun;

import org.junit.Before;
import org.junit.Test;

public class TesterTest {

	@Before
	public void prepare() throws Exception {
		TestRun.prepare();
	}

	@Test
	public void mainSplitsTheBridgeWordsOfTheFourColumnLines() throws Exception {
		// Only the first, second and fourth lines have exactly four columns. The three-column and
		// five-column lines must be skipped, so the expected words are of and in.
		write("bridge_words.temp", "Paris of France 3\nOslo in Norway 2\nnot a bridge\nLyon of France 1\nRome in Italy 7 extra\n");
		Tester.main(new String[0]);
		// Comparing as sets ignores line order, and it also hides whether the repeated of is
		// written twice.
		assertEquals(new HashSet<String>(Arrays.asList("of", "in")),
				new HashSet<String>(Arrays.asList(read("bridge_words.txt").split("\n"))));
	}

	@Test
	public void playWithOverflowPrintsTheLengthsOfTheStoredPagesOfJaneDoe() throws Exception {
		String html = "<html><head><title>Jane Doe</title></head><body><p>Jane Doe is a lawyer.</p></body></html>";
		try (Connection connection = TestRun.dbpedia()) {
			TestRun.execute(connection, "INSERT INTO pages (id, keyword, url, html) VALUES (1, 'Jane Doe', 'http://example.org/jane', '" + html + "'),"
					+ " (2, 'John Roe', 'http://example.org/john', '<html></html>')");
		}
		// The expected text is the title, a full stop and a space, then the paragraph and a
		// newline: 8 + 2 + 21 + 1 = 32 characters.
		String fullText = "Jane Doe. Jane Doe is a lawyer.\n";
		// Only the page with the queried keyword is printed: its URL, the length of its stored
		// HTML, the length of its text, then an empty line. The second page must not appear.
		assertEquals("http://example.org/jane\n" + html.length() + "\n" + fullText.length() + "\n\n",
				output(() -> new Tester().playWithOverflow("Jane Doe")));
	}
}
