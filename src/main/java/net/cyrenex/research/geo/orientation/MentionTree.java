/*
 * Records the candidate GeoNames ids of each mention label and the parent links between ids, then
 * picks one id per label by how many labels sit under its ancestors. Each id gets a dense index in
 * the order first seen, and parents and labels are indexed in parallel.
 */
package net.cyrenex.research.geo.orientation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The tree to find optimal label-id assignments
 *
 */
public class MentionTree {
	
	int labelCount;
	Map<Integer, Integer> id2index = new HashMap<Integer, Integer>();
	List<Integer> parents = new ArrayList<Integer>();
	List<Set<Integer>> labels = new ArrayList<Set<Integer>>();
	
	public MentionTree(int labelCount) {
		this.labelCount = labelCount;
	}
	
	public Integer addId(Integer id) {
		Integer index = id2index.get(id);
		if (index == null) {
			index = parents.size();
			id2index.put(id, index);
			
			parents.add(null);
			labels.add(new HashSet<Integer>());
		}
		
		return index;
	}
	
	public void addIdLabelPair(Integer id, Integer label) {
		Integer index = id2index.get(id);
		if (index == null)
			index = addId(id);
		labels.get(index).add(label);
	}
	
	/**
	 * A later call for the same id replaces its earlier parent.
	 */
	public void setParent(Integer id, Integer parentId) {
		Integer childIndex = addId(id);
		Integer parentIndex = addId(parentId);
		
		parents.set(childIndex, parentIndex);
	}
	
	public Integer getParent(Integer id) {
		Integer index = id2index.get(id);
		return index == null ? null : parents.get(index);
	}
	
	public List<Integer> getLabelAssignments() {
		List<Integer> result = new ArrayList<Integer>();
		
		// the labels carried by each node or any node under it
		List<Set<Integer>> labelsBelow = new ArrayList<Set<Integer>>();
		for (int index = 0; index < parents.size(); index++)
			labelsBelow.add(new HashSet<Integer>());
		// Walks up from each node, so a node's set holds its own labels and those of every node
		// under it.
		for (int index = 0; index < parents.size(); index++)
			for (Integer node = index; node != null; node = parents.get(node))
				labelsBelow.get(node).addAll(labels.get(index));
		
		Integer[] ids = new Integer[parents.size()];
		for (Map.Entry<Integer, Integer> entry : id2index.entrySet())
			ids[entry.getValue()] = entry.getKey();
		
		// for each label, the id whose ancestors hold the most mentions; a tie goes to the id that entered first
		for (int label = 0; label < labelCount; label++) {
			Integer best = null;
			int bestMentions = -1;
			for (int index = 0; index < ids.length; index++) {
				if (!labels.get(index).contains(label))
					continue;
				int mentions = 0;
				// Sums the distinct labels under each strict ancestor. For example, say label 0
				// sits on ids A (parent X) and B (parent Y), and label 1 on C (parent X). Then X
				// holds {0,1} and Y holds {0}, so A scores 2, B scores 1, and A wins.
				for (Integer node = parents.get(index); node != null; node = parents.get(node))
					mentions += labelsBelow.get(node).size();
				if (mentions > bestMentions) {
					best = ids[index];
					bestMentions = mentions;
				}
			}
			// Null when no id carries this label; the list has one entry per label, in label
			// order.
			result.add(best);
		}
		
		return result;
	}
}
