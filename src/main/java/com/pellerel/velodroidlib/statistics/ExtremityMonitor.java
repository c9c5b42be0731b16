/*
 * update folds each value into both bounds, so after one value min and max both equal it. A NaN
 * makes both NaN, since Math.min and Math.max return NaN for it.
 */
package com.pellerel.velodroidlib.statistics;

/**
 * Keeps the smallest and largest of the values it is given. Before any value, min is
 * Double.POSITIVE_INFINITY and max is Double.NEGATIVE_INFINITY.
 */
public class ExtremityMonitor {

	private double min = Double.POSITIVE_INFINITY;
	private double max = Double.NEGATIVE_INFINITY;

	public void update(double value) {
		min = Math.min(min, value);
		max = Math.max(max, value);
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}
}
