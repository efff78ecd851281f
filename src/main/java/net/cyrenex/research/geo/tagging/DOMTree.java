/*
 * Root of the DOM tree that also lists every node in allNodes, indexed by id, and measures how far
 * apart two nodes lie.
 */
package net.cyrenex.research.geo.tagging;

import java.util.ArrayList;
import java.util.List;

public class DOMTree extends DOMElement
{
	public final List<DOMNode> allNodes = new ArrayList<DOMNode>();
	
	public DOMTree() {
		this("root");
	}
	
	public DOMTree(String tagName) {
		super(tagName);
		this.setId(0);
		allNodes.add(this);
	}
	
	@Override
	public boolean isRoot() {
		return true;
	}
	
	/**
	 * Lifts the deeper node to the other's level, then climbs both until they meet. The result is
	 * the larger subtree token total plus one, taken over the two children of the common ancestor
	 * reached last. If node2 is a child of node1 and holds 4 tokens, the result is 5; for the same
	 * node it is 0.
	 */
	public int distance(DOMNode node1, DOMNode node2) { 
		DOMNode prev1 = null;
		DOMNode prev2 = null;
		
		while (node1 != null && node2 != null && node1.getLevel() > node2.getLevel()) {
			prev1 = node1; node1 = node1.getParent(); 
		}
		while (node1 != null && node2 != null && node1.getLevel() < node2.getLevel()) {
			prev2 = node2; node2 = node2.getParent(); 
		}
		while (node1 != null && node2 != null && node1 != node2) {
			prev1 = node1; node1 = node1.getParent(); 
			prev2 = node2; node2 = node2.getParent();
		}
		
		int cost1 = prev1 == null ? 0 : prev1.getTotalTokens() + 1;
		int cost2 = prev2 == null ? 0 : prev2.getTotalTokens() + 1;
		
		return Math.max(cost1, cost2);
	}
	
	public int distance(int id1, int id2) {
		if (id1 < 0 || id1 >= allNodes.size() || id2 < 0 || id2 >= allNodes.size())
			return -1;
		
		return distance(allNodes.get(id1), allNodes.get(id2));
	}
	
	/**
	 * The id is the node's index in allNodes, which is what distance(int, int) relies on.
	 */
	public void recordNode(DOMNode node) {
		node.setId(allNodes.size());
		allNodes.add(node);
	}
}
