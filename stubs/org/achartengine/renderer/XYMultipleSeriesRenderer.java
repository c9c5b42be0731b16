// Stand-in for AChartEngine (org.achartengine.renderer.XYMultipleSeriesRenderer), which no registry
// serves: the settings of one chart and the renderers of its series. The plain chart view
// draws with the sizes, colours, margins, titles, axis ranges, grid and labels; zoom, pan and
// legend settings are held but the view has no zoom, pan or legend.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

import java.util.ArrayList;
import java.util.List;

/**
 * Each axis has only one range here, whereas AChartEngine keeps ranges for several scales and also
 * offers getters and setters that take a scale index.
 */
public class XYMultipleSeriesRenderer {
	private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
	private float axisTitleTextSize = 12, chartTitleTextSize = 15, labelsTextSize = 10, legendTextSize = 12, pointSize = 3, xLabelsAngle;
	private int[] margins = { 20, 30, 10, 20 };
	private Align xLabelsAlign = Align.CENTER, yLabelsAlign = Align.CENTER;
	private String xTitle = "", yTitle = "";
	private boolean zoomXEnabled = true, zoomYEnabled = true, panXEnabled = true, panYEnabled = true, zoomButtonsVisible;
	private boolean showLegend = true, antialiasing = true, showGrid, showLabels = true, applyBackgroundColor;
	private int marginsColor = Color.TRANSPARENT, labelsColor = Color.LTGRAY, backgroundColor = Color.BLACK;
	/**
	 * An unset axis end is NaN here, while AChartEngine marks it with MathHelper.NULL_VALUE, which
	 * is Double.MAX_VALUE, and tests it with isMinXSet and its like.
	 */
	private double xAxisMin = Double.NaN, xAxisMax = Double.NaN, yAxisMin = Double.NaN, yAxisMax = Double.NaN;
	private double[] panLimits;

	/**
	 * This stub takes and returns XYSeriesRenderer, while AChartEngine types these methods with
	 * the parent SimpleSeriesRenderer.
	 */
	public void addSeriesRenderer(XYSeriesRenderer r) { renderers.add(r); }
	public int getSeriesRendererCount() { return renderers.size(); }
	public XYSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }

	public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
	public float getAxisTitleTextSize() { return axisTitleTextSize; }
	public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }
	public void setLabelsTextSize(float size) { labelsTextSize = size; }
	public float getLabelsTextSize() { return labelsTextSize; }
	public void setLegendTextSize(float size) { legendTextSize = size; }
	public void setPointSize(float size) { pointSize = size; }
	public float getPointSize() { return pointSize; }
	/** Top, left, bottom, right, in pixels. */
	public void setMargins(int[] margins) { this.margins = margins; }
	public int[] getMargins() { return margins; }
	public void setXLabelsAlign(Align align) { xLabelsAlign = align; }
	public Align getXLabelsAlign() { return xLabelsAlign; }
	public void setYLabelsAlign(Align align) { yLabelsAlign = align; }
	public Align getYLabelsAlign() { return yLabelsAlign; }
	public void setXLabelsAngle(float angle) { xLabelsAngle = angle; }
	public float getXLabelsAngle() { return xLabelsAngle; }
	public void setXTitle(String title) { xTitle = title; }
	public String getXTitle() { return xTitle; }
	public void setYTitle(String title) { yTitle = title; }
	public String getYTitle() { return yTitle; }

	public void setZoomEnabled(boolean x, boolean y) { zoomXEnabled = x; zoomYEnabled = y; }
	public void setPanEnabled(boolean x, boolean y) { panXEnabled = x; panYEnabled = y; }
	public void setPanLimits(double[] limits) { panLimits = limits; }
	public void setZoomButtonsVisible(boolean visible) { zoomButtonsVisible = visible; }
	public void setShowLegend(boolean show) { showLegend = show; }
	public void setAntialiasing(boolean on) { antialiasing = on; }
	public boolean isAntialiasing() { return antialiasing; }
	public void setShowGrid(boolean show) { showGrid = show; }
	public boolean isShowGrid() { return showGrid; }
	public void setShowLabels(boolean show) { showLabels = show; }
	public boolean isShowLabels() { return showLabels; }

	public void setMarginsColor(int color) { marginsColor = color; }
	public int getMarginsColor() { return marginsColor; }
	public void setLabelsColor(int color) { labelsColor = color; }
	public int getLabelsColor() { return labelsColor; }
	public void setBackgroundColor(int color) { backgroundColor = color; }
	public int getBackgroundColor() { return backgroundColor; }
	public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }
	public boolean isApplyBackgroundColor() { return applyBackgroundColor; }

	/** An axis end left unset (NaN) follows the data. */
	public void setXAxisMin(double v) { xAxisMin = v; }
	public double getXAxisMin() { return xAxisMin; }
	public void setXAxisMax(double v) { xAxisMax = v; }
	public double getXAxisMax() { return xAxisMax; }
	public void setYAxisMin(double v) { yAxisMin = v; }
	public double getYAxisMin() { return yAxisMin; }
	public void setYAxisMax(double v) { yAxisMax = v; }
	public double getYAxisMax() { return yAxisMax; }
}
