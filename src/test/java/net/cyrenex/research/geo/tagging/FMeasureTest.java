/*
 * Checks the F1 to F4 values printed by FMeasure.main against the general formula.
 */
package net.cyrenex.research.geo.tagging;

import static net.cyrenex.research.geo.TestRun.output;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FMeasureTest {

	@Test
	public void mainPrintsTheF1ToF4MeasuresOfItsPrecisionAndRecall() throws Exception {
		String[] lines = output(() -> FMeasure.main(new String[0])).trim().split("\n");
		assertEquals("F-measures", lines[0].trim());
		double p = 0.5653518948182521, r = 0.4056603773584906;
		// F_b = (1 + b²)pr / (b²p + r); b from 1 to 4 gives the factors 2, 5, 10, 17 and 1, 4, 9,
		// 16.
		double[] expected = { 2 * p * r / (p + r), 5 * p * r / (4 * p + r), 10 * p * r / (9 * p + r), 17 * p * r / (16 * p + r) };
		for (int b = 1; b <= 4; b++)
			assertEquals(expected[b - 1], Double.parseDouble(lines[b].trim().substring(("F" + b + ": ").length())), 1e-12);
	}
}
