// Stand-in for AChartEngine (org.achartengine.model.XYMultipleSeriesDataset), which no registry
// serves: the series one chart shows.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
	private final List<XYSeries> series = new ArrayList<XYSeries>();

	public synchronized void addSeries(XYSeries s) {
		series.add(s);
	}

	public synchronized void removeSeries(int index) {
		series.remove(index);
	}

	public synchronized int getSeriesCount() {
		return series.size();
	}

	public synchronized XYSeries getSeriesAt(int index) {
		return series.get(index);
	}
}
