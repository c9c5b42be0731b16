/*
 * Turns two parallel lists, capture times and altitudes, into a JSON series and passes it to the
 * page in a WebView by evaluating a call to the JavaScript function GotGraph. The public loadGraph
 * pairs the lists index by index, and the private overload wraps those pairs as one series object
 * inside an outer array before sending it.
 */
package com.pellerel.velodroidlib.utils;

import android.util.Log;
import android.webkit.WebView;

import com.pellerel.velodroidlib.Constants;
import com.pellerel.velodroidlib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Populates an altitude graph shown in a WebView.
 * 
 */
public class ChartHelper {
	/**
	 * WebView that supplies the context for the title string and also receives the plot data.
	 */
	private WebView mAppView;
	private ArrayList<Long> mTimes;
	private ArrayList<Double> mAltitudes;

	/**
	 * Times and heights pair by index, so heights needs at least times.size() entries or
	 * loadGraph throws IndexOutOfBoundsException.
	 */
	public ChartHelper(WebView appView, ArrayList<Long> times, ArrayList<Double> heights) {
		mAppView = appView;
		mTimes = times;
		mAltitudes = heights;
	}

	public String getGraphTitle() {
		return mAppView.getContext().getString(R.string.chart_title);
	}

	public void loadGraph() {
		JSONArray plotData = new JSONArray();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

		if (Constants.DEBUG) {
			Log.d("Velodroid", "Times array size:" + mTimes.size());
		}

		// Every index is sent as a [time, altitude] pair; with 7 times, points 0 to 6 are plotted.
		for (int i = 0; i < mTimes.size(); i++) {
			JSONArray entry = new JSONArray();
			entry.put(mTimes.get(i));
			entry.put(mAltitudes.get(i));
			if (Constants.DEBUG) {
				Log.d("Velodroid", "Point:" + entry.toString());
			}
			plotData.put(entry);
		}

		loadGraph(plotData);
	}

	/**
	 * Two points produce [{"data":[[t0,a0],[t1,a1]]}]; empty lists still send [{"data":[]}].
	 */
	private void loadGraph(JSONArray plotData) {
		JSONArray list = new JSONArray();

		JSONObject totalPoints = new JSONObject();
		try {
			totalPoints.put("data", plotData);
		} catch (JSONException e) {
			if (Constants.DEBUG) {
				Log.d(this.getClass().getSimpleName(), "Got an exception while trying to parse JSON");
			}
			e.printStackTrace();
		}
		list.put(totalPoints);

		if (Constants.DEBUG) {
			Log.d(this.getClass().getSimpleName(), list.toString());
		}

		// The JSON text is pasted straight into a javascript: URL, so GotGraph receives it as an
		// array literal.
		mAppView.loadUrl("javascript:GotGraph(" + list.toString() + ")");
	}

	private JSONArray getPointOptionsJSON() {
		JSONArray options = new JSONArray();
		options.put("show");
		options.put(true);
		return options;
	}

	private JSONArray getLineOptionsJSON() {
		JSONArray options = new JSONArray();
		options.put("show");
		options.put(true);
		return options;
	}

}
