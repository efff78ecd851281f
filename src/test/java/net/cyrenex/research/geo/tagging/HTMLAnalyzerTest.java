/*
 * Writes 66823 small pages, the even-numbered ones holding the phrase born in Ohio. It then runs
 * HTMLAnalyzer.main and checks its output: one line per matching page after the resume point, then
 * a totals line.
 */
package net.cyrenex.research.geo.tagging;

import static net.cyrenex.research.geo.TestRun.output;
import static net.cyrenex.research.geo.TestRun.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import net.cyrenex.research.geo.TestRun;

import org.junit.Before;
import org.junit.Test;

public class HTMLAnalyzerTest {

	private static final int PAGES = 66823;

	@Before
	public void prepare() throws Exception {
		TestRun.prepare();
		for (int i = 0; i < PAGES; i++)
			write(HTMLAnalyzer.HTML_PATH + i + ".html", "<html><body><p>Page " + i
					+ (i % 2 == 0 ? " was written by a man born in Ohio." : " is about the weather.") + "</p></body></html>");
		// A non-HTML file with the same phrase; the expected counts include only .html files.
		write(HTMLAnalyzer.HTML_PATH + "notes.txt", "born in Ohio");
	}

	@Test
	public void mainCountsThePagesWithLocationPredicatesAfterTheFirst66783() throws Exception {
		// the program resumes with the 66,784th page of the folder, in the order the folder lists them
		int resumed = 0, predicates = 0, seen = 0;
		for (File file : new File(HTMLAnalyzer.HTML_PATH).listFiles()) {
			if (!file.getName().endsWith(".html") || ++seen < 66784)
				continue;
			resumed++;
			if (Integer.parseInt(file.getName().replace(".html", "")) % 2 == 0)
				predicates++;
		}
		String[] lines = output(() -> HTMLAnalyzer.main(new String[0])).trim().split("\n");
		// 66823 - 66783 = 40 pages lie past the resume point.
		assertEquals(PAGES - 66783, resumed);
		assertEquals(predicates, lines.length - 1);
		// The totals add this run's counts to 66784 and 7567.
		assertEquals("total = " + (66784 + resumed) + " predicate = " + (7567 + predicates), lines[lines.length - 1]);
	}
}
