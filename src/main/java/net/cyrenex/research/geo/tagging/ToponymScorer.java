/*
 * Collects the evidence for one candidate place. Each addDistance call records a (distance, count)
 * pair and updates the frequency and minimum distance. The caller sets the similarity, resolved
 * place and method bits.
 */
package net.cyrenex.research.geo.tagging;

import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class ToponymScorer {
	private List<CoreLabel> toponym;
	private int minDistance;
	private int frequency;
	private String resolvedPlace;
	private int similarity;
	private int methods;
	private List<Pair<Integer, Integer>> distances = 
			new ArrayList<Pair<Integer, Integer>>(); 
	private Double score;
	
	/**
	 * Method 3 sums count/(distance+1): pairs (0,2) and (4,1) give 2/1 + 1/5 = 2.2.
	 * Integer.MAX_VALUE is used unchanged, so the +1 cannot overflow. Other method numbers give
	 * 0.0. The first result is cached and returned for any later methodNo until setScore replaces
	 * it.
	 */
	public Double getScore(int methodNo){
		if(score==null){
			score = 0.0;
			switch(methodNo) {
			case 3:
				for(Pair<Integer, Integer> pair: distances){
					score += pair.second * 1.0 / (pair.first==Integer.MAX_VALUE? pair.first: pair.first+1);
				}
				break;
			default:
				break;
			}
		}
		return score;
	}
	
	public void setScore(Double s){
		this.score = s;
	}
	
	public int getMethods() {
		return methods;
	}

	public void setMethods(int method) {
		this.methods = method;
	}
	
	public List<Pair<Integer, Integer>> getDistances() {
		return distances;
	}

	public void addDistance(Integer dist, Integer count) {
		distances.add(new Pair<Integer, Integer>(dist, count));
		this.frequency += count;
		// minDistance starts at 0, so callers set it to Integer.MAX_VALUE first; otherwise no
		// non-negative distance becomes the minimum.
		if(dist < minDistance){
			minDistance = dist;
		}
	}

	public List<CoreLabel> getToponym() {
		return toponym;
	}
	public void setToponym(List<CoreLabel> toponym) {
		this.toponym = toponym;
	}

	public int getDistance() {
		return minDistance;
	}
	public void setDistance(int distance) {
		this.minDistance = distance;
	}

	public int getFrequency() {
		return frequency;
	}
	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public String getResolvedPlace() {
		return resolvedPlace;
	}
	public void setResolvedPlace(String resolvedPlace) {
		this.resolvedPlace = resolvedPlace;
	}

	public int getSimilarity() {
		return similarity;
	}
	public void setSimilarity(int similarity) {
		this.similarity = similarity;
	}
}
