// Stand-in for the ad SDK's banner view (com.google.ads.AdView), which no registry serves and which
// is an ad service, not rebuilt: a plain grey box with the word "Ad". It fetches nothing.
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.DKGRAY);
		setBackgroundColor(Color.LTGRAY);
		setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
	}

	/** Shows no ad: the placeholder stays. */
	public void loadAd(AdRequest request) {
	}
}
