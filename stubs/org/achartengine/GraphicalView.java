// Stand-in for AChartEngine (org.achartengine.GraphicalView), which no registry serves: a plain
// chart view. Inside the renderer's margins it draws the axes, an optional grid, the axis
// titles and the end values of each axis, and each series as a polyline (filled below when
// asked, with dots for PointStyle.CIRCLE) scaled from the axis ranges to the view.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This view has no touch handling, so the chart neither pans nor zooms, whereas AChartEngine's
 * GraphicalView does both when the renderer enables them.
 */
public class GraphicalView extends View {
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final String dateFormat;
	private final Paint paint = new Paint();

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String dateFormat) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
		this.dateFormat = dateFormat;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		XYMultipleSeriesRenderer r = renderer;
		int[] m = r.getMargins();
		float left = m[1], top = m[0], right = getWidth() - m[3], bottom = getHeight() - m[2];
		if (right <= left || bottom <= top) return;
		paint.reset();
		paint.setAntiAlias(r.isAntialiasing());
		canvas.drawColor(r.getMarginsColor());
		if (r.isApplyBackgroundColor()) {
			paint.setColor(r.getBackgroundColor());
			canvas.drawRect(left, top, right, bottom, paint);
		}

		double minX = r.getXAxisMin(), maxX = r.getXAxisMax(), minY = r.getYAxisMin(), maxY = r.getYAxisMax();
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			XYSeries s = dataset.getSeriesAt(i);
			if (s.getItemCount() == 0) continue;
			if (Double.isNaN(r.getXAxisMin())) minX = Double.isNaN(minX) ? s.getMinX() : Math.min(minX, s.getMinX());
			if (Double.isNaN(r.getXAxisMax())) maxX = Double.isNaN(maxX) ? s.getMaxX() : Math.max(maxX, s.getMaxX());
			if (Double.isNaN(r.getYAxisMin())) minY = Double.isNaN(minY) ? s.getMinY() : Math.min(minY, s.getMinY());
			if (Double.isNaN(r.getYAxisMax())) maxY = Double.isNaN(maxY) ? s.getMaxY() : Math.max(maxY, s.getMaxY());
		}
		if (Double.isNaN(minX + maxX + minY + maxY)) return;
		if (maxX <= minX) maxX = minX + 1;
		if (maxY <= minY) maxY = minY + 1;
		float sx = (float) ((right - left) / (maxX - minX)), sy = (float) ((bottom - top) / (maxY - minY));

		paint.setColor(r.getLabelsColor());
		paint.setStrokeWidth(1);
		if (r.isShowGrid()) {
			paint.setAlpha(70);
			for (int k = 1; k < 4; k++) {
				canvas.drawLine(left + (right - left) * k / 4, top, left + (right - left) * k / 4, bottom, paint);
				canvas.drawLine(left, top + (bottom - top) * k / 4, right, top + (bottom - top) * k / 4, paint);
			}
			paint.setAlpha(255);
		}
		canvas.drawLine(left, bottom, right, bottom, paint);
		canvas.drawLine(left, top, left, bottom, paint);
		if (r.isShowLabels()) {
			paint.setTextSize(r.getLabelsTextSize());
			paint.setTextAlign(r.getXLabelsAlign());
			// Only the two end values of each axis get a label here, whereas AChartEngine spreads
			// several evenly spaced labels along each axis.
			drawLabel(canvas, xLabel(minX), left, bottom + r.getLabelsTextSize(), r.getXLabelsAngle());
			drawLabel(canvas, xLabel(maxX), right, bottom + r.getLabelsTextSize(), r.getXLabelsAngle());
			paint.setTextAlign(r.getYLabelsAlign());
			DecimalFormat yFormat = new DecimalFormat("0.#");
			canvas.drawText(yFormat.format(minY), left - 4, bottom, paint);
			canvas.drawText(yFormat.format(maxY), left - 4, top + r.getLabelsTextSize(), paint);
		}
		// Only the axis titles are drawn, with no chart title and no legend, whereas AChartEngine
		// also draws the chart title and, by default, a legend of the series titles.
		paint.setTextSize(r.getAxisTitleTextSize());
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(r.getXTitle(), (left + right) / 2, getHeight() - 4, paint);
		canvas.save();
		canvas.rotate(-90, r.getAxisTitleTextSize(), (top + bottom) / 2);
		canvas.drawText(r.getYTitle(), r.getAxisTitleTextSize(), (top + bottom) / 2, paint);
		canvas.restore();

		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		for (int i = 0; i < dataset.getSeriesCount() && i < r.getSeriesRendererCount(); i++) {
			drawSeries(canvas, dataset.getSeriesAt(i), r.getSeriesRendererAt(i), left, bottom, minX, minY, sx, sy);
		}
		canvas.restore();
	}

	private void drawSeries(Canvas canvas, XYSeries s, XYSeriesRenderer sr, float left, float bottom, double minX, double minY, float sx, float sy) {
		int n = s.getItemCount();
		if (n == 0) return;
		float[] xs = new float[n], ys = new float[n];
		Path line = new Path();
		for (int j = 0; j < n; j++) {
			xs[j] = left + (float) (s.getX(j) - minX) * sx;
			ys[j] = bottom - (float) (s.getY(j) - minY) * sy;
			if (j == 0) line.moveTo(xs[j], ys[j]); else line.lineTo(xs[j], ys[j]);
		}
		paint.reset();
		paint.setAntiAlias(renderer.isAntialiasing());
		if (sr.isFillBelowLine()) {
			Path fill = new Path(line);
			fill.lineTo(xs[n - 1], bottom);
			fill.lineTo(xs[0], bottom);
			fill.close();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(sr.getFillBelowLineColor());
			canvas.drawPath(fill, paint);
		}
		paint.setColor(sr.getColor());
		if (sr.getLineWidth() > 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(sr.getLineWidth());
			BasicStroke stroke = sr.getStroke();
			if (stroke != null) {
				paint.setStrokeCap(stroke.getCap());
				paint.setStrokeJoin(stroke.getJoin());
				paint.setStrokeMiter(stroke.getMiter());
				if (stroke.getIntervals() != null && stroke.getIntervals().length >= 2) {
					paint.setPathEffect(new DashPathEffect(stroke.getIntervals(), stroke.getPhase()));
				}
			}
			canvas.drawPath(line, paint);
			paint.setPathEffect(null);
		}
		if (sr.getPointStyle() == PointStyle.CIRCLE) {
			paint.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			for (int j = 0; j < n; j++) canvas.drawCircle(xs[j], ys[j], renderer.getPointSize(), paint);
		}
	}

	private String xLabel(double x) {
		return dateFormat != null ? new SimpleDateFormat(dateFormat).format(new Date((long) x)) : new DecimalFormat("0.#").format(x);
	}

	private void drawLabel(Canvas canvas, String text, float x, float y, float angle) {
		canvas.save();
		canvas.rotate(angle, x, y);
		canvas.drawText(text, x, y, paint);
		canvas.restore();
	}
}
