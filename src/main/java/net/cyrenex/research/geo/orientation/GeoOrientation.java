package net.cyrenex.research.geo.orientation;

/**
 * A geo-orientation of a document: a GeoNames entity and its score
 */
public class GeoOrientation {
	private GeoEntity geoEntity;
	private double score;

	/**
	 * The score is the value computed in GeoTree, and results are sorted by it in ascending order.
	 */
	public GeoOrientation(GeoEntity geoEntity, double score) {
		this.geoEntity = geoEntity;
		this.score = score;
	}

	public GeoEntity getGeoEntity() {
		return geoEntity;
	}

	public double getScore() {
		return score;
	}
}
