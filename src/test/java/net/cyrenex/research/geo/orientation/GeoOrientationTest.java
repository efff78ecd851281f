/*
 * Tests the orientation code against the GeoNames stub started once for the class. It covers
 * document summaries, a non-ASCII place name, failed lookups that are asked again, province
 * abbreviations, and MentionTree's choice of one candidate per mention. Lookups reach the stub
 * through the geonames.server property that TestRun sets, so the stub has to stay on one port.
 */
package net.cyrenex.research.geo.orientation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import net.cyrenex.research.geo.TestRun;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class GeoOrientationTest {

	/**
	 * GeoNames ids used to build ancestor chains for the MentionTree tests.
	 */
	private static final int EARTH = 6295630, NORTH_AMERICA = 6255149, US = 6252001, OREGON = 5744337, MAINE = 4971068,
			WASHINGTON = 5815135, PORTLAND_OREGON = 5746545, PORTLAND_MAINE = 4975802, SEATTLE = 5809844;

	/**
	 * Shared by all tests; the failure test stops it and restarts it on the same port.
	 */
	private static HttpServer geoNames;

	@BeforeClass
	public static void prepare() throws Exception {
		TestRun.prepare();
		geoNames = TestRun.startGeoNames();
	}

	@Test
	public void documentGeoOrientationSummarizesTheChosenPlacesOfTheText() {
		List<GeoOrientation> orientations = GeoOrientationSummerizer.documentGeoOrientation("Jane Smith practices law in Portland, "
				+ "where she moved after years in Seattle. She is admitted to the bar in Oregon and Washington, "
				+ "and she often represents clients in Portland courts.");
		// the mentioned places that score above the mentioned places below them: Oregon (2, Portland's two mentions) and
		// Washington (1), each with 0.7 * (3 + 0.49 * (3 + 0.343 * 3)) from the three mentions of the United States and its ancestors;
		// the ancestors themselves are not mentioned
		assertEquals(2, orientations.size());
		assertEquals("Washington", orientations.get(0).getGeoEntity().getName());
		// 3 + 0.343 * 3 = 4.029; 3 + 0.49 * 4.029 = 4.97421; 0.7 * 4.97421 = 3.481947.
		// Washington's one mention gives 4.481947 and Oregon's two give 5.481947, so the list runs
		// from the lower score to the higher.
		assertEquals(4.481947, orientations.get(0).getScore(), 1e-9);
		assertEquals("Oregon", orientations.get(1).getGeoEntity().getName());
		assertEquals(5.481947, orientations.get(1).getScore(), 1e-9);
	}

	@Test
	public void aPlaceNameOutsideAsciiIsSearchedAsItIsWritten() {
		List<GeoOrientation> orientations = GeoOrientationSummerizer.documentGeoOrientation("Jan Kowalski is an attorney in Gdańsk.");
		assertEquals("Gdańsk", orientations.get(0).getGeoEntity().getName());
	}

	@Test
	public void aSearchThatFailsIsNotKeptAndIsAskedAgainLater() throws Exception {
		// Kept so the restarted stub lands on the address that the geonames.server property
		// already names.
		int port = geoNames.getAddress().getPort();
		geoNames.stop(0);
		try {
			assertNull(GeoNamesWS.searchGeoName("toronto", -1)); // nothing answers
			// A second server on the same port: it answers edmonton with a GeoNames error status
			// and every other query with JSON cut off mid-object.
			HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", port), 0);
			failing.createContext("/", exchange -> {
				byte[] reply = (exchange.getRequestURI().getQuery().contains("edmonton")
						? "{\"status\":{\"message\":\"the hourly limit of 1000 credits has been exceeded\",\"value\":19}}"
						: "{\"totalResultsCount\":1,\"geonames\":[{\"geonameId\":61").getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			});
			failing.start();
			assertNull(GeoNamesWS.searchGeoName("edmonton", -1)); // an error reply
			assertNull(GeoNamesWS.searchGeoName("london", -1)); // a cut reply
			failing.stop(0);
		} finally {
			// Restarting in finally gives later tests a working server even when an assertion
			// above fails.
			geoNames = TestRun.startGeoNames(port);
		}
		// The same names now resolve, so none of the three null answers was kept.
		assertEquals("Toronto", GeoNamesWS.searchGeoName("toronto", -1).get(0).getName());
		assertEquals("Edmonton", GeoNamesWS.searchGeoName("edmonton", -1).get(0).getName());
		assertEquals("London", GeoNamesWS.searchGeoName("london", -1).get(0).getName());
	}

	@Test
	public void abbreviationsOfProvincesAreWrittenOut() {
		assertEquals("Offices in Toronto, Ontario and Vancouver, British Columbia",
				HardCodedRules.convert("Offices in Toronto, Ont. and Vancouver, B.C."));
	}

	/**
	 * Registers the first id as a candidate for the label and links each id to the next as its
	 * parent, for example PORTLAND_OREGON to OREGON and OREGON to US.
	 */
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
		// Portland, Oregon wins label 0 because it shares OREGON with label 1's candidate, while
		// Portland, Maine shares only US and the ancestors above it.
		assertEquals(Arrays.asList(PORTLAND_OREGON, OREGON, SEATTLE), tree.getLabelAssignments());
	}

	@Test
	public void labelAssignmentsGiveATieToTheCandidateThatEnteredFirst() {
		MentionTree tree = new MentionTree(1);
		addCandidate(tree, 0, PORTLAND_MAINE, MAINE, US);
		addCandidate(tree, 0, PORTLAND_OREGON, OREGON, US);
		// Both candidates share only US, so the tie goes to the one added first.
		assertEquals(Arrays.asList(PORTLAND_MAINE), tree.getLabelAssignments());
	}
}
