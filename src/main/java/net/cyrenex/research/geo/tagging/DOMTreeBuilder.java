/*
 * Builds a DOMTree from an HTML string by walking the jsoup parse tree, as DOMExtractor does, and
 * also links each node to its parent and totals tokens per subtree. Skip-action tags are dropped,
 * inline tags collapse into one DOMTextNode, and other elements become DOMElements that are walked
 * in turn. Text nodes are filtered and normalised before they are kept, and the tree records every
 * kept node in document order.
 */
package net.cyrenex.research.geo.tagging;

import com.google.common.base.CharMatcher;

import edu.stanford.nlp.io.IOUtils;
import edu.stanford.nlp.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class DOMTreeBuilder
{
	
	public static final String ACTION_SKIP = "[[[SKIP]]]";
	public static final String ACTION_NO_SPACE = "[[[NO_SPACE]]]";
	public static final String ACTION_WHITESPACE = "[[[SPACE]]]";
	
	private static final Map<String, String> actionMap = new HashMap<String, String>();
	
	private static void setTagAction(String key, String value) {
		actionMap.put(key, value);
	}
	
	static {
		setTagAction("STYLE", ACTION_SKIP);
		setTagAction("SCRIPT", ACTION_SKIP);
		setTagAction("OPTION", ACTION_SKIP);
		setTagAction("OBJECT", ACTION_SKIP);
		setTagAction("EMBED", ACTION_SKIP);
		setTagAction("APPLET", ACTION_SKIP);
		setTagAction("LINK", ACTION_SKIP);
		
		setTagAction("A", ACTION_NO_SPACE);
		setTagAction("STRIKE", ACTION_NO_SPACE);
		setTagAction("U", ACTION_NO_SPACE);
		
		setTagAction("B", ACTION_NO_SPACE);
		setTagAction("I", ACTION_NO_SPACE);
		setTagAction("EM", ACTION_NO_SPACE);
		setTagAction("STRONG", ACTION_NO_SPACE);
		setTagAction("SPAN", ACTION_NO_SPACE);
		setTagAction("SUP", ACTION_NO_SPACE);
		setTagAction("CODE", ACTION_NO_SPACE);
		
		setTagAction("TT", ACTION_NO_SPACE);
		setTagAction("SUB", ACTION_NO_SPACE);
		setTagAction("VAR", ACTION_NO_SPACE);
		
		setTagAction("ABBR", ACTION_WHITESPACE);
		setTagAction("ACRONYM", ACTION_WHITESPACE);
		setTagAction("FONT", ACTION_NO_SPACE);
		
		setTagAction("NOSCRIPT", ACTION_SKIP);
	}
	
	private String entity;
	
	public DOMTreeBuilder(String entity) {
		this.entity = entity;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public DOMTree extract(String html) {
		Document doc = Jsoup.parse(html);
		DOMTree tree = new DOMTree();
		parse(doc, tree, tree, 1, 0);
		// Runs after the whole tree exists, since each element's total depends on all its
		// descendants.
		tree.setTotalTokens(calcTokens(tree));
		return tree;
	}
	
	/**
	 * Post-order sum: a text node returns its own count, and an element stores and returns the sum
	 * over its children, so an element with text children of 3 and 4 tokens gets 7.
	 */
	private int calcTokens(DOMNode node) {
		if (node == null) return 0;
		if (node instanceof DOMTextNode) {
			return ((DOMTextNode) node).getTotalTokens();
		}
		
		int sum = 0;
		for (DOMNode child : node.getChildren()) {
			sum += calcTokens(child);
		}
		
		node.setTotalTokens(sum);
		return sum;
	}
	
	/**
	 * Type 1 walks an element's children; type 2, used for text nodes, does nothing, so text nodes
	 * remain leaves.
	 */
	private void parse(Node jsoupNode, DOMTree tree, final DOMNode current, int type, int level) {
		if (jsoupNode == null)
			return;
		
		if (type == 1) {
			// eat element node
			for (Node jsoupChild : jsoupNode.childNodes()) {
				DOMNode child = null;
				int nextType = 0;
				if (jsoupChild instanceof Element) {
					String skippedText = getSkipText((Element) jsoupChild);
					// A non-null result means the element is either dropped (skip marker) or
					// collapsed into one text node whose inner markup is not walked.
					if (skippedText != null) {
						if (ACTION_SKIP.equals(skippedText))
							continue;
						child = new DOMTextNode(skippedText, entity);
						nextType = 2;
					} else {
						child = new DOMElement(((Element) jsoupChild).tagName());
						nextType = 1;
					}
				} else if (jsoupChild instanceof TextNode) {
					child = new DOMTextNode(((TextNode) jsoupChild).text(), entity);
					nextType = 2;
				}
				
				if (child != null) {
					if (child instanceof DOMTextNode) {
						// filter out texts that are too short or have no letters or digits
						String text = CharMatcher.WHITESPACE.trimFrom(((DOMTextNode) child).getText());
						// Keeps text with at least two characters after trimming and at least one
						// letter or digit. Text ending in a letter or digit gets a full stop, so
						// "Ohio" becomes "Ohio." while "Hi!" stays as is, and "A" or "--" is
						// dropped.
						if (text.length() > 1 && CharMatcher.JAVA_LETTER_OR_DIGIT.matchesAnyOf(text)) {
							if (CharMatcher.JAVA_LETTER_OR_DIGIT.matches(text.charAt(text.length() - 1)))
								text = text + ".";
							((DOMTextNode) child).setText(text);
						} else continue;
					}
					
					// Parent links and levels set here are what DOMTree.distance climbs.
					child.setParent(current);
					child.setLevel(level + 1);
					current.addChild(child);
					tree.recordNode(child);
					
					parse(jsoupChild, tree, child, nextType, level + 1);
				}
			}
		}
	}
	
	/**
	 * Returns null for tags with no action, the skip marker for skipped tags, and otherwise the
	 * element's flattened text. Direct text is appended as is, nested inline tags are flattened
	 * recursively, nested skipped tags are left out, and other nested elements contribute jsoup's
	 * text().
	 */
	private String getSkipText(Element elem) {
		String tagName = elem.tagName().toUpperCase();
		String action = actionMap.get(tagName);
		if (action == null)
			return null;
		
		if (ACTION_SKIP.equals(action))
			return action;
		
		StringBuilder sb = new StringBuilder();
		for (Node child : elem.childNodes()) {
			if (child instanceof TextNode) {
				sb.append(((TextNode) child).text());
				// ABBR and ACRONYM add a space after each text child; other inline tags add
				// nothing.
				if (ACTION_WHITESPACE.equals(action))
					sb.append(' ');
			}
			else if (child instanceof Element) {
				String next = getSkipText((Element) child);
				if (next != null && !ACTION_SKIP.equals(next))
					sb.append(next);
				else if (next == null)
					sb.append(((Element) child).text());
			}
		}
		
		return sb.toString();
	}
	
	public static void main(String[] args) {
		String html = IOUtils.slurpFileNoExceptions("data/helioid/8870_13018.html");
		String entity = "School District";
		DOMTreeBuilder extractor = new DOMTreeBuilder(entity);
		DOMTree tree = extractor.extract(html);
		
		for (DOMNode node : tree.allNodes) {
			System.out.println(node.getId() + " - " + node.getLevel() + " " + 
					StringUtils.repeat(' ', node.getLevel()) + node.toString() + " - " + 
					node.getTotalTokens());
		}

	}

}
