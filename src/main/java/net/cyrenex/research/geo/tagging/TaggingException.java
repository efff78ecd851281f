/*
 * Checked exception for tagging failures, carrying only a message.
 */
package net.cyrenex.research.geo.tagging;

public class TaggingException extends Exception {
	private static final long serialVersionUID = 1L;

	public TaggingException(String message) {
		super(message);
	}
}
