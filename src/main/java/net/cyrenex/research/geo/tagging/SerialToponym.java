/*
 * Copies seven values of a GeoNames Toponym into its own fields at construction and overrides
 * their getters to return those fields. An instance can then be written and read back by Java
 * serialization and still be used wherever a Toponym is expected.
 */
package net.cyrenex.research.geo.tagging;

import java.io.Serializable;

import org.geonames.InsufficientStyleException;
import org.geonames.Toponym;

/**
 * A Toponym that survives Java serialization (the geonames.dat cache):
 * Toponym itself is not Serializable, so the values are kept in fields of this class.
 */
public class SerialToponym extends Toponym implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String featureCode;
	private String adminName1;
	private String countryName;
	private Integer population;
	private double longitude;
	private double latitude;

	/**
	 * Any of the source's getters may throw InsufficientStyleException; it is passed on and no
	 * instance is built.
	 */
	public SerialToponym(Toponym toponym) throws InsufficientStyleException {
		name = toponym.getName();
		featureCode = toponym.getFeatureCode();
		adminName1 = toponym.getAdminName1();
		countryName = toponym.getCountryName();
		population = toponym.getPopulation();
		longitude = toponym.getLongitude();
		latitude = toponym.getLatitude();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getFeatureCode() {
		return featureCode;
	}

	@Override
	public String getAdminName1() {
		return adminName1;
	}

	@Override
	public String getCountryName() {
		return countryName;
	}

	@Override
	public Integer getPopulation() {
		return population;
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	@Override
	public double getLatitude() {
		return latitude;
	}
}
