/*
 * Holds an answer string, two integer values and a list of distances through getters and setters,
 * with the frequency derived from the list rather than stored.
 */
package net.cyrenex.research.geo.tagging;

import java.util.List;

public class TagInfo {
	private String answer;
	private Integer minDistance;
	private Integer cosineSimilarity;
	private List<Integer> distances;
	
	public String getAnswer() {
		return answer;
	}
	public void setAnswer(String answer) {
		this.answer = answer;
	}
	public Integer getMinDistance() {
		return minDistance;
	}
	public void setMinDistance(Integer minDistance) {
		this.minDistance = minDistance;
	}
	public Integer getCosineSimilarity() {
		return cosineSimilarity;
	}
	public void setCosineSimilarity(Integer cosineSimilarity) {
		this.cosineSimilarity = cosineSimilarity;
	}
	public List<Integer> getDistances() {
		return distances;
	}
	public void setDistances(List<Integer> distances) {
		this.distances = distances;
	}
	/**
	 * Returns 0 when no list has been set, so callers always get a number; a list of three
	 * distances gives 3.
	 */
	public Integer getFrequency() {
		return distances == null ? 0 : distances.size();
	}
}
