/*
 * Holds one GeoNames entity for serialization: its id, population, name, ancestor ids and a
 * mention count that stays zero until setCount is called. Population is set only by the
 * constructor and has no getter.
 */
package net.cyrenex.research.geo.orientation;

import java.io.Serializable;

/**
 * A GeoNames entity with its ancestors (root first) and the count of its mentions
 */
public class GeoEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private int geoNameId;
	private long population;
	private String name;
	/**
	 * Ancestor ids, root first; the constructor stores the caller's array itself.
	 */
	private int[] parents;
	private int count;

	public GeoEntity(int geoNameId, long population, String name, int[] parents) {
		this.geoNameId = geoNameId;
		this.population = population;
		this.name = name;
		this.parents = parents;
	}

	public int getGeoNameId() {
		return geoNameId;
	}

	public String getName() {
		return name;
	}

	public int[] getParents() {
		return parents;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
