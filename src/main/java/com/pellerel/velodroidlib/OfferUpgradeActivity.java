/*
 * Shows the upgrade layout and wires its button to open the paid app's listing. It tries the
 * market: URI first and, if starting that throws, opens the web page instead.
 */
package com.pellerel.velodroidlib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

/**
 * The screen the home screen opens when no free rides are left: it says so and offers the paid
 * app's store listing. It starts no ride.
 */
public class OfferUpgradeActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offer_upgrade);
		findViewById(R.id.btn_upgrade).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The web listing is opened when no app handles the market: scheme.
				try {
					// startActivity throws ActivityNotFoundException when nothing handles the
					// scheme; catching Exception also routes any other failure to the web
					// fallback.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pellerel.velodroid")));
				} catch (Exception ex) {
					Log.e("Velodroid", "No application installed for the market");
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id=com.pellerel.velodroid")));
				}
			}
		});
	}
}
