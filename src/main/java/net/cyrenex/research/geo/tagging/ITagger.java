/*
 * Contract for a geotagger: given ground truth, it tags an entity's page and reports results.
 */
package net.cyrenex.research.geo.tagging;

import java.util.Set;

public interface ITagger {
	String getTaggerName();

	void setGroundTruth(Set<String> gtSet);

	String geotag(String entity, String html);

	void displayGroundTruthStats();

	String getTestingResults();
}
