/*
 * A DOM tree node for an HTML element; it prints as its tag in angle brackets, like <p>.
 */
package net.cyrenex.research.geo.tagging;

public class DOMElement extends DOMNode
{
	private String tagName;

	public DOMElement(String tagName) {
		super();
		this.tagName = tagName;
	}

	@Override
	public String toString() {
		return new StringBuilder("<").append(tagName).append(">").toString();
	}
}
