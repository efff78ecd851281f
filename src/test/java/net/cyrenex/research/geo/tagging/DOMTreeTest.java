/*
 * Checks the text trees built by DOMExtractor and DOMTreeBuilder, and the queries of DOMTree and
 * DOMTreeAnalyzer, against one small page written before each test. Text nodes from the builder
 * end with an added period; those from the extractor do not.
 */
package net.cyrenex.research.geo.tagging;

import static net.cyrenex.research.geo.TestRun.output;
import static net.cyrenex.research.geo.TestRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import net.cyrenex.research.geo.TestRun;

import org.junit.Before;
import org.junit.Test;

public class DOMTreeTest {

	/**
	 * The script's text must reach neither tree; Detroit sits in an inline b tag inside the
	 * paragraph.
	 */
	private static final String PAGE = "<html><head><title>Selfridge</title><script>var hidden = 1;</script></head>"
			+ "<body><h1>Selfridge Public School</h1><p>The School District is in <b>Detroit</b>, Michigan.</p></body></html>";

	@Before
	public void prepare() throws Exception {
		TestRun.prepare();
		write("data/helioid/8870_13018.html", PAGE);
	}

	@Test
	public void domExtractorPrintsTheTextTreeOfThePage() throws Exception {
		String out = output(() -> DOMExtractor.main(new String[0]));
		// Each printed line holds an index, a depth and the node indented by that depth.
		assertTrue(out, out.contains("0 - 0 <root>\n1 - 1  <html>\n"));
		assertTrue(out, out.contains(" - 3    <p>\n"));
		assertTrue(out, out.contains(" - 4     [The School District is in]\n"));
		assertTrue(out, out.contains(" - 4     [Detroit]\n"));
		assertFalse(out, out.contains("hidden"));
	}

	@Test
	public void domTreeBuilderPrintsEachNodeWithItsTokenTotal() throws Exception {
		String out = output(() -> DOMTreeBuilder.main(new String[0]));
		// the tokens of the text as the page has it, before the period is added
		assertTrue(out, out.contains("[The School District is in.] - 5\n"));
		assertTrue(out, out.contains("[Detroit.] - 1\n"));
		assertTrue(out, out.contains("[, Michigan.] - 3\n"));
		// The paragraph sums its text nodes, 5 + 1 + 3 = 9, and body adds the heading's 3 for a
		// total of 12.
		assertTrue(out, out.contains("<p> - 9\n"));
		assertTrue(out, out.contains("<h1> - 3\n"));
		assertTrue(out, out.contains("<body> - 12\n"));
	}

	@Test
	public void anInlineTagKeepsTheTextOfTheBlocksInsideIt() {
		// A div inside an inline span still joins the surrounding text, so the last node holds all
		// of it instead of a separate block.
		String page = "<html><body><span>Contact the office in <div>Lansing, Michigan</div></span></body></html>";
		DOMTree extracted = new DOMExtractor("office").extract(page), built = new DOMTreeBuilder("office").extract(page);
		assertEquals("[Contact the office in Lansing, Michigan]", extracted.allNodes.get(extracted.allNodes.size() - 1).toString());
		assertEquals("[Contact the office in Lansing, Michigan.]", built.allNodes.get(built.allNodes.size() - 1).toString());
	}

	@Test
	public void treeDistanceIsTheTokensOfTheSubtreeBelowTheCommonAncestor() {
		DOMTree tree = new DOMTreeBuilder("Detroit").extract(PAGE);
		DOMNode sentence = tree.allNodes.stream().filter(n -> n.toString().equals("[The School District is in.]")).findFirst().get();
		DOMNode city = tree.allNodes.stream().filter(n -> n.toString().equals("[Detroit.]")).findFirst().get();
		DOMNode title = tree.allNodes.stream().filter(n -> n.toString().equals("[Selfridge.]")).findFirst().get();
		// A node's distance to itself is 0.
		assertEquals(0, tree.distance(city, city));
		// the larger of the two subtrees below the common ancestor, plus one
		assertEquals(6, tree.distance(sentence, city));
		// Sentence and city meet at the paragraph, giving 5 + 1 = 6. Title and city meet only at
		// html, where the body side has 12 tokens, giving 12 + 1 = 13.
		assertEquals(13, tree.distance(title, city));
		// An index one past the last node yields -1.
		assertEquals(-1, tree.distance(0, tree.allNodes.size()));
	}

	@Test
	public void analyzerFindsTheTextBlockThatHoldsAnOffset() {
		DOMTreeAnalyzer analyzer = new DOMTreeAnalyzer(PAGE, "Detroit");
		// Builds the tree that the offset queries below search.
		analyzer.buildTree();
		int start = analyzer.getFullText().indexOf("Detroit");
		// Detroit's character span maps to the very node recorded with the first entity mention.
		assertSame(analyzer.getEntities().get(0).first, analyzer.getDOMTextNode(start, start + 7));
		// Offsets just past Detroit fall in the following text node.
		assertEquals("[, Michigan.]", analyzer.getDOMTextNode(start + 8, start + 10).toString());
		// An offset beyond the text finds no node.
		assertEquals(null, analyzer.getDOMTextNode(10000, 10001));
	}
}
