// Stand-in for AChartEngine (org.achartengine.model.XYSeries), which no registry serves:
// a titled list of (x, y) values with their extremes.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
	private final String title;
	private final List<double[]> points = new ArrayList<double[]>();
	private double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

	public XYSeries(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Points stay in the order they are added, and the same x may appear more than once, unlike
	 * AChartEngine, which keeps its points ordered by x.
	 */
	public synchronized void add(double x, double y) {
		points.add(new double[] { x, y });
		minX = Math.min(minX, x);
		maxX = Math.max(maxX, x);
		minY = Math.min(minY, y);
		maxY = Math.max(maxY, y);
	}

	public synchronized double getX(int index) {
		return points.get(index)[0];
	}

	public synchronized double getY(int index) {
		return points.get(index)[1];
	}

	public synchronized int getItemCount() {
		return points.size();
	}

	public double getMinX() {
		return minX;
	}

	public double getMaxX() {
		return maxX;
	}

	public double getMinY() {
		return minY;
	}

	public double getMaxY() {
		return maxY;
	}
}
