/*
 * Draws a bar filled in the theme's main colour, 20 density-independent pixels high, whose width
 * is the view's measured width times a ratio. The ratio comes from a constructor or from setRatio,
 * which asks for a redraw. Every constructor calls initialise before anything else, so the paint
 * and rectangle exist before onDraw runs.
 */
package com.pellerel.velodroidlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A Horizontal Bar, drawn to a fraction of its width given by the ratio.
 */
public class HorizontalBarView extends View {
	

	private Paint paint;
	private RectF rect;
	/**
	 * Starts at 0.0 unless given, so the bar has zero width until setRatio is called.
	 */
	private double ratio;
	private int colour;
	
	public HorizontalBarView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    initialise(context);
	}
	public HorizontalBarView(Context context, double ratio) {
		super(context);
		initialise(context);
		this.ratio = ratio;
	}
	public HorizontalBarView(Context context) {
	    super(context);
	    initialise(context);
	}
	
	/**
	 * Creates the paint and rectangle used by onDraw, so it must run before the first draw.
	 */
	public void initialise(Context context) {

		TypedValue typedValue = new TypedValue();
	    context.getTheme().resolveAttribute(R.attr.theme_colour_main, typedValue, true);
		colour = typedValue.data;	
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(colour);
		rect = new RectF();
	}
	
	public void setRatio(double ratio) {
		this.ratio = ratio;
		invalidate();
	}
	
	
	@Override
	public void onDraw(Canvas canvas) {			 
		float density = getResources().getDisplayMetrics().density;
		// Converts 20 dp to pixels and rounds to the nearest pixel, so a density of 1.5 gives
		// 30.5, which becomes 30.
		int height = (int)((20 * density) + 0.5f);
		int width = getMeasuredWidth();
		// Truncates toward zero, so a width of 300 with a ratio of 0.5 gives 150 pixels.
		int toDraw = (int) (width * ratio);		
		// Shifts the bar one pixel right and down, keeping its width and height.
		rect.set(1, 1, toDraw + 1, height + 1);
		canvas.drawRect(rect,paint);
	}
	
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
	    // Takes the full size allowed by the parent's specs in both dimensions, whatever their
	    // mode.
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    int width = MeasureSpec.getSize(widthMeasureSpec);
	    int height = MeasureSpec.getSize(heightMeasureSpec);
	    setMeasuredDimension(width, height);
	}
}
