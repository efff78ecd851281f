/*
 * Runs DOMTreeAnalyzer.main on one page written fresh before each test and checks the counts it
 * prints.
 */
package net.cyrenex.research.geo.tagging;

import static net.cyrenex.research.geo.TestRun.output;
import static net.cyrenex.research.geo.TestRun.write;
import static org.junit.Assert.assertEquals;

import net.cyrenex.research.geo.TestRun;

import org.junit.Before;
import org.junit.Test;

public class DOMTreeAnalyzerTest {

	@Before
	public void prepare() throws Exception {
		TestRun.prepare();
		// The entity name appears twice, and the expected output counts two toponyms as well.
		write("data/helioid/9282_13923.html", "<html><body><p>Shawnee High School is a public school in Lima, Ohio.</p>"
				+ "<div>Every spring the students of Shawnee High School travel to Toronto.</div></body></html>");
	}

	@Test
	public void mainCountsTheEntityAndToponymMentionsOfThePage() throws Exception {
		String out = output(() -> DOMTreeAnalyzer.main(new String[0]));
		assertEquals("2 entities\n2 toponyms\n", out);
	}
}
