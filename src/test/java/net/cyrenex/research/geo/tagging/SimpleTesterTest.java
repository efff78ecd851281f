/*
 * Feeds SimpleTester.main a small data file and checks the six histogram files it writes.
 */
package net.cyrenex.research.geo.tagging;

import static net.cyrenex.research.geo.TestRun.read;
import static net.cyrenex.research.geo.TestRun.write;
import static org.junit.Assert.assertEquals;

import net.cyrenex.research.geo.TestRun;

import org.junit.Before;
import org.junit.Test;

public class SimpleTesterTest {

	@Before
	public void prepare() throws Exception {
		TestRun.prepare();
	}

	@Test
	public void mainWritesTheDistanceAndFrequencyHistogramsOfCorrectAndIncorrectCandidates() throws Exception {
		// entity and URL, then a line per candidate: methods, frequency, the distances, similarity, label
		write(SimpleTester.TEST_DATA_FILE, "Jane Doe http://a.example/1\n1 2 3 5 2 1\n2 1 7 0 0\nJohn Roe http://a.example/2\n1 1 3 1 1\n");
		SimpleTester.main(new String[0]);
		// Each candidate line carries as many distances as its frequency. Label-1 candidates give
		// distances 3, 5 and 3; the label-0 candidate gives 7.
		assertEquals("3 2\n5 1\n", read("person-plot3-dist-correct.txt"));
		assertEquals("1 1\n2 1\n", read("person-plot3-freq-correct.txt"));
		assertEquals("7 1\n", read("person-plot3-dist-incorrect.txt"));
		assertEquals("1 1\n", read("person-plot3-freq-incorrect.txt"));
		assertEquals("3 1.0\n3 1.0\n5 1.0\n7 0.0\n", read("person-plot3-dist-all.txt"));
		// Frequency 1 occurs once correct and once incorrect, so each of its candidates gets 0.5.
		assertEquals("1 0.5\n1 0.5\n2 1.0\n", read("person-plot3-freq-all.txt"));
	}
}
