// Stand-in for AChartEngine (org.achartengine.renderer.XYSeriesRenderer), which no registry serves:
// how one series is drawn.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

/**
 * Colour and stroke are held in this class itself, while in AChartEngine they come from
 * SimpleSeriesRenderer, which this stub does not extend.
 */
public class XYSeriesRenderer {
	private int color = Color.BLUE;
	private PointStyle pointStyle = PointStyle.POINT;
	private boolean fillBelowLine, fillPoints;
	private int fillBelowLineColor = Color.TRANSPARENT;
	private float lineWidth = 1f;
	private BasicStroke stroke;

	public void setColor(int color) { this.color = color; }
	public int getColor() { return color; }
	public void setPointStyle(PointStyle style) { pointStyle = style; }
	public PointStyle getPointStyle() { return pointStyle; }
	public void setFillBelowLine(boolean fill) { fillBelowLine = fill; }
	public boolean isFillBelowLine() { return fillBelowLine; }
	public void setFillBelowLineColor(int color) { fillBelowLineColor = color; }
	public int getFillBelowLineColor() { return fillBelowLineColor; }
	public void setFillPoints(boolean fill) { fillPoints = fill; }
	public boolean isFillPoints() { return fillPoints; }
	public void setLineWidth(float width) { lineWidth = width; }
	public float getLineWidth() { return lineWidth; }
	public void setStroke(BasicStroke stroke) { this.stroke = stroke; }
	public BasicStroke getStroke() { return stroke; }
}
