/*
 * Base for nodes of the DOM tree, holding an id, depth, parent, ordered children and a token
 * count. DOMTreeBuilder sets that count to a text node's own count, or for an element to the sum
 * over its subtree.
 */
package net.cyrenex.research.geo.tagging;

import java.util.ArrayList;
import java.util.List;

public abstract class DOMNode
{
	private int id;
	
	private int level;
	private DOMNode parent;
	private List<DOMNode> children;
	private int totalTokens;
	
	public DOMNode() {
		children = new ArrayList<DOMNode>();
	}
	
	public boolean isRoot() {
		return false;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public DOMNode getParent() {
		return parent;
	}

	public void setParent(DOMNode parent) {
		this.parent = parent;
	}

	/**
	 * Returns the live list, so changes to it change the node; getChildrenCopy returns a separate
	 * snapshot.
	 */
	public final List<DOMNode> getChildren() {
		return children;
	}

	public void addChild(DOMNode node) {
		children.add(node);
	}
	
	public List<DOMNode> getChildrenCopy() {
		return new ArrayList<DOMNode>(children);
	}
	
	public int getTotalTokens() {
		return totalTokens;
	}
	
	public void setTotalTokens(int totalTokens) {
		this.totalTokens = totalTokens;
	}

}
