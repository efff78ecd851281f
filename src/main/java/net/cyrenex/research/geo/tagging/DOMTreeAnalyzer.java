/*
 * Turns one HTML page into a DOMTree and gathers its text nodes, entity spans and toponym spans
 * for later lookup. The page text is also joined into fullText. Call buildTree before any getter
 * that reads these; dispose releases the page, fullText, the block list and the shared static
 * reference.
 */
package net.cyrenex.research.geo.tagging;

import edu.stanford.nlp.io.IOUtils;
import edu.stanford.nlp.util.Triple;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class DOMTreeAnalyzer {
	
	private String html;
	private String entity;
	private String fullText;
	private DOMTree tree;
	
	private List<DOMTextNode> blocks;
	private List<Triple<DOMTextNode, Integer, Integer>> entities;
	private List<Triple<DOMTextNode, Integer, Integer>> toponyms;
	
	/**
	 * Points at the most recently constructed analyzer until that analyzer's dispose clears it.
	 */
	public static DOMTreeAnalyzer CURRENT_INSTANCE;

	public DOMTreeAnalyzer(String html, String entity) {
		this.html = html;
		this.entity = entity;
		
		CURRENT_INSTANCE = this; 
	}
	
	public List<Triple<DOMTextNode, Integer, Integer>> getEntities() {
		return entities;
	}

	public List<Triple<DOMTextNode, Integer, Integer>> getToponyms() {
		return toponyms;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getFullText() {
		return fullText;
	}

	public void setFullText(String fullText) {
		this.fullText = fullText;
	}

	public List<DOMTextNode> getBlocks() {
		return blocks;
	}

	public void setBlocks(List<DOMTextNode> blocks) {
		this.blocks = blocks;
	}

	public void buildTree() {
		DOMTreeBuilder extractor = new DOMTreeBuilder(entity);
		tree = extractor.extract(html);
		blocks = new ArrayList<DOMTextNode>();
		entities = new ArrayList<Triple<DOMTextNode,Integer,Integer>>();
		toponyms = new ArrayList<Triple<DOMTextNode,Integer,Integer>>();
		StringBuilder sb = new StringBuilder();
		
		for (DOMNode node : tree.allNodes) {
			if (node instanceof DOMTextNode) {
				String text = ((DOMTextNode) node).getText();
				// Texts are appended with no separator, so each block's range begins where the
				// previous one ends; for texts "Ohio." and "Cleveland." the ranges are [0,5) and
				// [5,15).
				int startIndex = sb.length();
				sb.append(text);
				int endIndex = sb.length();
				((DOMTextNode) node).setStartIndex(startIndex);
				((DOMTextNode) node).setEndIndex(endIndex);
				blocks.add((DOMTextNode) node);
				
				// Offsets are copied as the node stores them, without shifting them into fullText.
				for (AbstractMap.SimpleEntry<Integer, Integer> entityOffset : ((DOMTextNode) node).getEntityOffsets()) {
					entities.add(new Triple<DOMTextNode, Integer, Integer>((DOMTextNode) node, entityOffset.getKey(), entityOffset.getValue()));
				}
				
				for (AbstractMap.SimpleEntry<Integer, Integer> toponymOffset : ((DOMTextNode) node).getToponymOffsets()) {
					toponyms.add(new Triple<DOMTextNode, Integer, Integer>((DOMTextNode) node, toponymOffset.getKey(), toponymOffset.getValue()));
				}
			}
		}
		fullText = sb.toString();
	}
	
	/**
	 * Binary search over blocks, whose ranges rise in id order, for a block overlapping [start,
	 * end). With ranges [0,5), [5,15), [15,20), the query (6, 8) checks block 1 first and returns
	 * it. Returns null if no block overlaps, and needs buildTree to have run.
	 */
	public DOMTextNode getDOMTextNode(int start, int end) {
		int s = 0;
		int t = blocks.size() - 1;
		while (s <= t) {
			int md = (s + t) / 2;
			if (blocks.get(md).getEndIndex() <= start)
				s = md + 1;
			else {
				if (blocks.get(md).getStartIndex() < end)
					return blocks.get(md);
				t = md - 1;
			}
		}
		
		return null;
	}

	public DOMTree getTree() {
		return tree;
	}
	
	/**
	 * Only these fields are cleared; the tree, entities and toponyms stay reachable.
	 */
	public void dispose() {
		html = null;
		fullText = null;
		blocks = null;
		CURRENT_INSTANCE = null;
	}
	
	public static void main(String[] args) {
		String html = IOUtils.slurpFileNoExceptions("data/helioid/9282_13923.html");
		DOMTreeAnalyzer analyzer = new DOMTreeAnalyzer(html, "Shawnee High School");
		analyzer.buildTree();
		List<Triple<DOMTextNode, Integer, Integer>> entities = analyzer.getEntities();
		System.out.println(entities.size() + " entities");
		System.out.println(analyzer.getToponyms().size() + " toponyms");

	}

}
