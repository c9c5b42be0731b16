// Stand-in for AChartEngine (org.achartengine.ChartFactory), which no registry serves:
// builds the plain chart view for a dataset and its renderer.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
	public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		// Unequal dataset and renderer series counts pass here, whereas AChartEngine throws
		// IllegalArgumentException.
		return new GraphicalView(context, dataset, renderer, null);
	}

	/** x values are dates in milliseconds, labelled with the SimpleDateFormat pattern given. */
	public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
		return new GraphicalView(context, dataset, renderer, format);
	}
}
