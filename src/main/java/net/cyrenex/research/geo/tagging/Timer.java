/*
 * Measures elapsed wall-clock seconds; startTimer must run before endTimer.
 */
package net.cyrenex.research.geo.tagging;

public class Timer {
	private long start;

	public void startTimer() {
		start = System.currentTimeMillis();
	}

	/**
	 * @return the seconds since startTimer
	 */
	public double endTimer() {
		return (System.currentTimeMillis() - start) / 1000.0;
	}
}
