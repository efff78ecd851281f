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
		
		return result;
	}
}
