package net.cyrenex.research.geo.tagging;

import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * A name found in a page (a toponym or another named entity) with the token intervals where it occurs.
 */
public class AnyEntity {
	public int index;
	public String name;
	public boolean isToponym;
	public List<CoreLabel> labels;
	/**
	 * One Pair per occurrence of the name, giving its token interval; the list starts empty.
	 */
	public List<Pair<Integer, Integer>> invertedList = new ArrayList<Pair<Integer, Integer>>();

	public AnyEntity(int index, String name, boolean isToponym) {
		this.index = index;
		this.name = name;
		this.isToponym = isToponym;
	}
}
