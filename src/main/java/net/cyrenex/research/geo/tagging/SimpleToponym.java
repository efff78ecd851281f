/*
 * Holds a location as a canonical name with population and coordinates, built either from a
 * GeoNames Toponym or from stored values. The id stays null until setId assigns one.
 */
package net.cyrenex.research.geo.tagging;

import net.cyrenex.research.geo.tagging.taggers.BaseTagger;

import org.geonames.InsufficientStyleException;
import org.geonames.Toponym;

/**
 * A row of the GeoNames cache (test.db): a canonical location name with its population and coordinates.
 */
public class SimpleToponym {
	private Integer id;
	private String location;
	private Long population;
	private Double longitude;
	private Double latitude;

	public SimpleToponym(Toponym toponym) throws InsufficientStyleException {
		// A missing population stays null instead of failing on unboxing; otherwise the Integer is
		// widened to Long.
		this(BaseTagger.getCanonicalName(toponym),
				toponym.getPopulation() == null ? null : toponym.getPopulation().longValue(),
				toponym.getLongitude(), toponym.getLatitude());
	}

	public SimpleToponym(String location, Long population, Double longitude, Double latitude) {
		this.location = location;
		this.population = population;
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public String getLocation() {
		return location;
	}

	public Long getPopulation() {
		return population;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
