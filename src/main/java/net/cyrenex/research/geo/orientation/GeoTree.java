/*
 * Builds a tree of GeoNames ids from the selected entities and their ancestor chains, then picks
 * orientations. An orientation is a node whose score, after counts are summed upward and
 * discounted ancestor scores are blended in, beats the candidates above and below it.
 * getOrientations drives each run and resets the static node map and ROOT at its start.
 */
package net.cyrenex.research.geo.orientation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Geo-tree operations:<br><br>
 * A) from a list of candidate entities to the list of geo-orientations(many-to-one previously)<br>
 * <br>
 * B) calculate scores of geo-orientations<br>
 *
 */
public class GeoTree {
	private int id;
	private GeoTree parent;
	private Set<GeoTree> children = new HashSet<GeoTree>();
	private double score;
	private boolean isCandidate;
	
	/**
	 * Registry from id to node; the constructor adds to it, so within a run each id has one node.
	 */
	private static Map<Integer, GeoTree> map = new HashMap<Integer, GeoTree>();
	public static GeoTree ROOT;
	public static final double D = 0.7;
	
	/**
	 * ME-->A
	 * OR
	 * A-->B one of which is an orientation
	 * @param geoEntities entity candidates
	 * @return the geo-orientations sorted by ascending score
	 */
	public static List<GeoOrientation> getOrientations(List<GeoEntity> geoEntities) {
		map.clear();
		ROOT = null;
		for (GeoEntity entity: geoEntities) {
			GeoTree node = createTreeNode(entity.getGeoNameId());
			
			GeoTree[] ancs = new GeoTree[entity.getParents().length];
			
			// parents runs top to bottom, so walking from the end links the lowest ancestor to the
			// entity and each higher ancestor to the one below. Ancestors shared between entities
			// are reused through the map.
			for (int i=entity.getParents().length-1; i>=0; i--) {
				ancs[i] = createTreeNode(entity.getParents()[i]);
				
				// Set node as children of the lowest ancestor
				if (i==entity.getParents().length-1)
					ancs[i].addChild(node);
				else
					ancs[i].addChild(ancs[i+1]);
			}
			
			// the top-level ancestor, or the entity itself when it has no ancestors(unknown but possible situation)
			if (ROOT == null)
				ROOT = ancs.length > 0 ? ancs[0] : node;
		}
		// No entities, no tree
		if (ROOT == null)
			return new ArrayList<GeoOrientation>();
		// Set candidates
		for (GeoEntity entity: geoEntities) {
			// Each entity's count is added to its node's score, so two entities with the same id
			// add up.
			GeoTree node = map.get(entity.getGeoNameId());
			node.setScore(node.getScore() + entity.getCount());
			node.setCandidate(true); // for later use
		}
		
		// After this, each node's score is at least the sum of its children's scores.
		smoothCount(ROOT);
		
		List<GeoOrientation> result = new ArrayList<GeoOrientation>();
		findOrientations(ROOT, result, 0);

		Collections.sort(result, new Comparator<GeoOrientation>() {
			@Override
			public int compare(GeoOrientation lhs, GeoOrientation rhs) {
				double  diff = lhs.getScore() - rhs.getScore();
				return Math.abs(diff) < 1e-8 ? 0 : (diff < 0 ? -1 : 1);
			}
			
		});
		
		return result;
	}
	
	// DFS to find orientations and calculate scores
	private static double findOrientations(GeoTree node, List<GeoOrientation> result, double parentMax) {
		if (node.isCandidate()) {
			double s = calculateScore(node, D);
			if (s < parentMax) {
				node.setCandidate(false);
			} else {
				parentMax = s;
			}
		}
		
		double childMax = 0;
		for (GeoTree child: node.getChildren())
			childMax = Math.max(childMax, findOrientations(child, result, parentMax));
		
		if (node.isCandidate() && childMax < parentMax) {
			GeoEntity entity = GeoNamesWS.getGeoEntity(node.getId());
			result.add(new GeoOrientation(entity, parentMax));
			return parentMax;
		}
		
		node.setCandidate(false);	
		return childMax;
	}
	
	/**
	 * Weights shrink up the chain: 1, then d, then d*d*D. With score 2, parent 3 and a top-level
	 * grandparent 3, the result is 2 + 0.7*(3 + 0.49*3) = 5.129.
	 */
	private static double calculateScore(GeoTree node, double d) {
		if (node == null)
			return 0.0;
		
		return node.getScore() + d * calculateScore(node.parent, d*D);
	}
	
	/**
	 * Post-order: children are smoothed first, then the node takes their sum if it exceeds its own
	 * score.
	 */
	private static void smoothCount(GeoTree node) {
		double sum = 0;
		for (GeoTree child: node.getChildren()) {
			smoothCount(child);
			sum += child.getScore();
		}
		
		if (sum > node.getScore())
			node.setScore(sum);
	}
	
	public static GeoTree  createTreeNode(int id) {
		if (map.containsKey(id))
			return map.get(id);
		else
			return new GeoTree(id);
	}
	
	public GeoTree(int id) {
		this.id = id;
		this.score = 0;
		map.put(id, this);
	}
	
	public void addChild(GeoTree child) {
		if (child == null)
			return;
		this.children.add(child);
		child.setParent(this);
	}
	
	public boolean isCandidate() {
		return isCandidate;
	}

	public void setCandidate(boolean isCandidate) {
		this.isCandidate = isCandidate;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public GeoTree getById(int id) {
		return map.get(id);
	}
	
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public GeoTree getParent() {
		return parent;
	}
	public void setParent(GeoTree parent) {
		this.parent = parent;
	}
	public Set<GeoTree> getChildren() {
		return children;
	}
	public void setChildren(Set<GeoTree> children) {
		this.children = children;
	}
}
