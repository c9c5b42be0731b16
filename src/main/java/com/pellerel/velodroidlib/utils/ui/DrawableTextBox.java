package com.pellerel.velodroidlib.utils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.pellerel.velodroidlib.Constants;
import com.pellerel.velodroidlib.R;

/**
 * This class is for drawing a Drawable TextBox using a TextView.
 * 
 * It differs from the ordinary Drawable Text in that it is a TextView (or an
 * Image + Text if an icon is supplied). It will expand to fit the width of the
 * text.
 */
public class DrawableTextBox extends Drawable {
	private Context mContext;
	private NinePatchDrawable mBackground;
	private Drawable mIcon;
	private TextView mTextView;
	private int mWidth, mHeight;

	public DrawableTextBox(Context inContext, NinePatchDrawable background,
			Drawable icon, String text) {

		if (Constants.DEBUG)
			Log.d("Velodroid", "DrawableTextBox: onCreate");

		mContext = inContext;
		mBackground = background;
		mIcon = icon;
		
		if (Constants.DEBUG) Log.d("Velodroid", "DrawableTextBox: The text says: "+text);

		mTextView = new TextView(mContext);
		mTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		mTextView.setText(text);
		mTextView.setTextColor(inContext.getResources().getColor(
				R.color.text_colour));
		mTextView.setCompoundDrawablesWithIntrinsicBounds(mIcon, null, null,
				null);
		// The nine-patch padding counts toward the measured size.
		mTextView.setBackgroundDrawable(mBackground);
		resetBounds();
	}


	/** Set the text, measure it and go for it. */
	public void setText(String text) {
		mTextView.setText(text);
		// Re-measure before invalidating so the redraw uses the new size.
		resetBounds();
		invalidateSelf();
	}

	public String getText() {
		return (String)mTextView.getText();
	}
	
	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		
		if (Constants.DEBUG)
			Log.d("Velodroid", "DrawableTextBox: Drawing:"+
					" L" + bounds.left +
					" T" + bounds.top +
					" R" + bounds.right +
					" B" + bounds.bottom + " ");
		
		if (Constants.DEBUG) Log.d("Velodroid", 
				"DrawableTextBox: Writing text: "+mTextView.getText());
		
		// The TextView is never attached to a window, so it has to be laid out here by hand before
		// it can draw. It is drawn at the canvas origin.
		mTextView.layout(0, 0, mWidth, mHeight);
		mTextView.draw(canvas);
	}
	
	@Override
	protected void onBoundsChange(Rect bounds) {
		// Only logs the new bounds.
		if (Constants.DEBUG)
			Log.d("Velodroid", "DrawableTextBox: onBoundsChange:"+
					" L" + bounds.left +
					" T" + bounds.top +
					" R" + bounds.right +
					" B" + bounds.bottom + " ");
	}
	
	/**
	 * Take care of getting the dimensions right.
	 */
	private void resetBounds() {

		// An empty label leaves only the icon, so the icon-to-text gap is dropped to keep the box
		// tight around it.
		if (mTextView.getText().length() == 0) {
			mTextView.setCompoundDrawablePadding(0);
		} else {
			mTextView.setCompoundDrawablePadding(3);
		}

		
		// Measuring with no constraints lets the box grow to the full text width rather than
		// wrapping.
		mTextView.measure(TextView.MeasureSpec.UNSPECIFIED,
				TextView.MeasureSpec.UNSPECIFIED);
		mWidth = mTextView.getMeasuredWidth();
		mHeight = mTextView.getMeasuredHeight();

		// The bounds always start at the origin and match the measured size, which the intrinsic
		// getters report.
		this.setBounds(0, 0, mWidth, mHeight);
	}
	

	/**
	 * Required method for Drawable Class
	 */
	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	/**
	 * Required method for Drawable Class
	 */
	@Override
	public void setAlpha(int alpha) {
	}

	/**
	 * Required method for Drawable Class
	 */
	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getIntrinsicWidth() {
		if (Constants.DEBUG)
			Log.d("Velodroid", "DrawableTextBox: gIntrinsicW: " + mWidth);
		return mWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		if (Constants.DEBUG)
			Log.d("Velodroid", "DrawableTextBox: gIntrinsicH: " + mHeight);

		return mHeight;
	}
	
}
