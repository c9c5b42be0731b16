// Stand-in for AChartEngine (org.achartengine.renderer.BasicStroke), which no registry serves:
// the cap, join, miter limit and dash pattern of a series line.
package org.achartengine.renderer;

import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;

public class BasicStroke {
	private final Cap cap;
	private final Join join;
	private final float miter;
	private final float[] intervals;
	private final float phase;

	public BasicStroke(Cap cap, Join join, float miter, float[] intervals, float phase) {
		this.cap = cap;
		this.join = join;
		this.miter = miter;
		this.intervals = intervals;
		this.phase = phase;
	}

	public Cap getCap() {
		return cap;
	}

	public Join getJoin() {
		return join;
	}

	public float getMiter() {
		return miter;
	}

	public float[] getIntervals() {
		return intervals;
	}

	public float getPhase() {
		return phase;
	}
}
