/*
 * Pairs a name with its geotag for display; the score is optional and stays null until setScore is
 * called.
 */
package net.cyrenex.research.geo.tagging.services;

public class RenderrableGeoTag {
	private String name;
	private String geotag;
	private Double score;

	public RenderrableGeoTag(String name, String geotag) {
		this.name = name;
		this.geotag = geotag;
	}

	public String getName() {
		return name;
	}

	public String getGeotag() {
		return geotag;
	}

	public Double getScore() {
		return score;
	}

	public void setScore(Double score) {
		this.score = score;
	}
}
