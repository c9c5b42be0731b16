/*
 * Builds a ChartHelper over a real WebView with seven times and seven heights and calls loadGraph.
 * It then reads back the last URL that the Robolectric shadow recorded, which must be a single
 * javascript: call to GotGraph holding every pair in order.
 */
package com.pellerel.velodroidlib.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChartHelperTest {

	@Test
	public void loadGraphSendsEveryPairToThePage() {
		WebView webView = new WebView(RuntimeEnvironment.getApplication());
		ArrayList<Long> times = new ArrayList<Long>(Arrays.asList(10L, 20L, 30L, 40L, 50L, 60L, 70L));
		ArrayList<Double> heights = new ArrayList<Double>(Arrays.asList(1.5, 2.0, 3.0, 4.0, 5.0, 6.0, 7.5));

		new ChartHelper(webView, times, heights).loadGraph();

		// The heights 2.0 to 6.0 are expected as 2 to 6, while 1.5 and 7.5 keep their fraction.
		// The helper therefore has to print whole doubles without a trailing .0, and the times as
		// plain integers.
		assertEquals("javascript:GotGraph([{\"data\":[[10,1.5],[20,2],[30,3],[40,4],[50,5],[60,6],[70,7.5]]}])",
				shadowOf(webView).getLastLoadedUrl());
	}
}
