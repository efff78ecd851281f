package net.cyrenex.research.geo.orientation;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import net.cyrenex.research.geo.TestRun;

import org.junit.BeforeClass;
import org.junit.Test;

public class GeoOrientationTest {

	private static final int EARTH = 6295630, NORTH_AMERICA = 6255149, US = 6252001, OREGON = 5744337, MAINE = 4971068,
			WASHINGTON = 5815135, PORTLAND_OREGON = 5746545, PORTLAND_MAINE = 4975802, SEATTLE = 5809844;

	@BeforeClass
	public static void prepare() throws Exception {
		TestRun.prepare();
		TestRun.startGeoNames();
	}

	@Test
	public void documentGeoOrientationSummarizesTheChosenPlacesOfTheText() {
		List<GeoOrientation> orientations = GeoOrientationSummerizer.documentGeoOrientation("Jane Smith practices law in Portland, "
				+ "where she moved after years in Seattle. She is admitted to the bar in Oregon and Washington, "
				+ "and she often represents clients in Portland courts.");
		// Portland (twice), Oregon, Seattle and Washington all lie in the United States:
		// its score is 3 + 0.7 * (3 + 0.49 * 3) for the three mentions below it and its ancestors
		assertEquals(1, orientations.size());
		assertEquals("United States", orientations.get(0).getGeoEntity().getName());
		assertEquals(6.129, orientations.get(0).getScore(), 1e-9);
	}

	@Test
	public void abbreviationsOfProvincesAreWrittenOut() {
		assertEquals("Offices in Toronto, Ontario and Vancouver, British Columbia",
				HardCodedRules.convert("Offices in Toronto, Ont. and Vancouver, B.C."));
	}

	private static void addCandidate(MentionTree tree, int label, int... idAndAncestors) {
		tree.addIdLabelPair(idAndAncestors[0], label);
		for (int i = 0; i + 1 < idAndAncestors.length; i++)
			tree.setParent(idAndAncestors[i], idAndAncestors[i + 1]);
	}

	@Test
	public void labelAssignmentsPickTheCandidateThatSharesItsRegionWithTheOtherMentions() {
		MentionTree tree = new MentionTree(3);
		addCandidate(tree, 0, PORTLAND_MAINE, MAINE, US, NORTH_AMERICA, EARTH);
		addCandidate(tree, 0, PORTLAND_OREGON, OREGON, US, NORTH_AMERICA, EARTH);
		addCandidate(tree, 1, OREGON, US, NORTH_AMERICA, EARTH);
		addCandidate(tree, 2, SEATTLE, WASHINGTON, US, NORTH_AMERICA, EARTH);
		assertEquals(Arrays.asList(PORTLAND_OREGON, OREGON, SEATTLE), tree.getLabelAssignments());
	}

	@Test
	public void labelAssignmentsGiveATieToTheCandidateThatEnteredFirst() {
		MentionTree tree = new MentionTree(1);
		addCandidate(tree, 0, PORTLAND_MAINE, MAINE, US);
		addCandidate(tree, 0, PORTLAND_OREGON, OREGON, US);
		assertEquals(Arrays.asList(PORTLAND_MAINE), tree.getLabelAssignments());
	}
}
