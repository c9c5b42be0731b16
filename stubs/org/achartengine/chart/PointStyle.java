// Stand-in for AChartEngine (org.achartengine.chart.PointStyle), which no registry serves:
// how a series marks its points: POINT marks none, CIRCLE draws a dot.
package org.achartengine.chart;

public enum PointStyle {
	/**
	 * AChartEngine also has X, SQUARE, TRIANGLE and DIAMOND, which this stub lacks.
	 */
	POINT, CIRCLE
}
