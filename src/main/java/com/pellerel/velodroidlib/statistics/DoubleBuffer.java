/*
 * setNext writes at next and wraps, count stops at the capacity, and every read walks the held
 * values from oldest to newest.
 */
package com.pellerel.velodroidlib.statistics;

/**
 * A ring buffer of the last values set, for smoothing. getAverage is their mean; when weighted,
 * it is an exponential average in which each newer value counts with the given weight.
 */
public class DoubleBuffer {

	private final double[] values;
	private final double weight;
	private final boolean weighted;
	private int next;
	private int count;

	/**
	 * @param size the number of values kept
	 * @param weight the weight of each newer value in a weighted average
	 * @param weighted whether getAverage weights the values, or takes their plain mean
	 */
	public DoubleBuffer(int size, double weight, boolean weighted) {
		// size must be at least 1, because setNext indexes and wraps by the array length.
		this.values = new double[size];
		this.weight = weight;
		this.weighted = weighted;
	}

	public void setNext(double value) {
		values[next] = value;
		next = (next + 1) % values.length;
		if (count < values.length) count++;
	}

	/** True once as many values as the buffer holds have been set. */
	public boolean isFull() {
		return count == values.length;
	}

	/** The mean (or weighted average) of the values held, 0 when there are none. */
	public double getAverage() {
		if (count == 0) return 0;
		// Index of the oldest held value: with size 4, next 1 and count 4, first is (1 - 4 + 4) %
		// 4 = 1.
		int first = (next - count + values.length) % values.length;
		double average = values[first];
		double sum = 0;
		for (int i = 0; i < count; i++) {
			double value = values[(first + i) % values.length];
			sum += value;
			// Starting from the oldest value, each newer one is blended in: with weight 0.5, the
			// values 2 then 4 average to 3.
			if (i > 0) average = weight * value + (1 - weight) * average;
		}
		return weighted ? average : sum / count;
	}

	/** The last value set, 0 when there is none. */
	public double getPrevious() {
		return count == 0 ? 0 : values[(next - 1 + values.length) % values.length];
	}

	public void reset() {
		// Only the indices are reset; old values stay in the array but are never read, because
		// count is 0.
		next = 0;
		count = 0;
	}
}
