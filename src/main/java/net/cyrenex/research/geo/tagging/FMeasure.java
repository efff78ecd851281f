/*
 * Computes the F-beta score from precision and recall.
 */
package net.cyrenex.research.geo.tagging;

public class FMeasure
{
	
	public static void main(String[] args) {
		double p = 0.5653518948182521;
		double r = 0.4056603773584906;
		System.out.println("F-measures");
		for (int b = 1; b <= 4; b++) {
			System.out.println("F" + b + ": " + f(b, p, r));
		}
	}
	
	public static double fmeasure(double p, double r) {
		return f(1, p, r);
	}
	
	/**
	 * (1+b²)pr / (b²p + r); b = 1 gives the harmonic mean of p and r.
	 */
	public static double f(double b, double p, double r) {
		return ((1 + b * b) * p * r) / (p * b * b + r);
	}

}
