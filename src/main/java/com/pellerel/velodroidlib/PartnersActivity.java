/*
 * Shows the partners layout, whose clickable views carry their target URL as a tag and call
 * visitPartner.
 */
package com.pellerel.velodroidlib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;

public class PartnersActivity extends VelodroidActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.partners_activity);
	}
	
	/**
	 * The clicked view's tag must be a URL string. It is sent as the analytics label when a
	 * tracker exists, then opened with ACTION_VIEW before this screen closes.
	 */
	public void visitPartner(View v){
		if (getTracker() != null){
			getTracker().sendEvent(getString(R.string.ga_category_internet), getString(R.string.ga_action_visit_partner), (String)v.getTag(), 0L);
		}
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String)v.getTag())));
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		return false;
	}

}
