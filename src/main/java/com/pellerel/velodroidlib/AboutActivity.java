/*
 * Builds the about screen: onCreate inflates the layout, then adds theme-styled link buttons to a
 * holder view, choosing which store buttons appear by comparing the integer variant resource with
 * Constants values. It then reads this package's version name and fills two text views with the
 * version, about text, contact lines and thanks, turning any addresses in them into links. Each
 * button opens its page through an ACTION_VIEW intent. Store buttons first try the market: scheme
 * and fall back to a web page when that launch throws. The options menu is suppressed.
 */
package com.pellerel.velodroidlib;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;

public class AboutActivity extends VelodroidActivity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);

		LinearLayout placeholder = (LinearLayout)findViewById(R.id.about_button_holder);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are in pixels, 10 on the left and right and none on the top and bottom, and this
		// one params object is shared by every button added below.
		layoutParams.setMargins(10,0,10,0);

		TypedValue typedValue = new TypedValue();
		// Theme dependent button drawable and text colour
		getTheme().resolveAttribute(R.attr.theme_drawable_button, typedValue, false);
		// With resolveRefs false, data holds the drawable's resource id rather than a resolved
		// value, and getDrawable loads it from that id. The id is copied out here before the same
		// TypedValue is reused for the colour.
		int coloured_button = typedValue.data;
		
		// Here references are followed, so data carries the final colour value that every button
		// uses for its text.
		getTheme().resolveAttribute(R.attr.theme_colour_text_on_main, typedValue, true);
		int text_on_main_colour = typedValue.data;
		
		Button btnFacebook = new Button(this);
		btnFacebook.setBackgroundDrawable(getResources().getDrawable(coloured_button));
		btnFacebook.setTextColor(text_on_main_colour);
		btnFacebook.setText("Facebook");
		btnFacebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View viewParam){
				Intent myIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.facebook.com/examplecyclingapp"));
				startActivity(myIntent);
			}
		});
		
		btnFacebook.setShadowLayer(0.0f, 0.1f, -1.0f, Color.GRAY);
		placeholder.addView(btnFacebook, layoutParams);
		
		Button btnTwitter = new Button(this);
		btnTwitter.setBackgroundDrawable(getResources().getDrawable(coloured_button));
		btnTwitter.setTextColor(text_on_main_colour);
		btnTwitter.setText("Twitter");
		btnTwitter.setShadowLayer(0.0f, 0.1f, -1.0f, Color.GRAY);
		btnTwitter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View viewParam){
				Intent myIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://twitter.com/#!/examplecyclingapp"));
				startActivity(myIntent);
			}
		});
		placeholder.addView(btnTwitter, layoutParams);

		// The variant resource picks the store buttons. The free value reveals the layout's hidden
		// upgrade button, pointing at the other package's listing, and adds a store button for
		// this package. The paid value adds one store button. Any other value leaves only the two
		// social buttons.
		if (getResources().getInteger(R.integer.variant) == Constants.PLAY_FREE) {	
			((Button)findViewById(R.id.btn_upgrade)).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.btn_upgrade)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View viewParam){
					Intent myIntent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse("market://details?id=com.pellerel.velodroid"));
					// Launching the market: URI throws when no app handles it, so the catch
					// retries with the matching web page instead.
					try {
					    startActivity(myIntent);
					} catch (Exception e) {
						Log.e("Velodroid", "No application installed for the market");	
						startActivity(new Intent(Intent.ACTION_VIEW, 
								Uri.parse("http://play.google.com/store/apps/details?id=com.pellerel.velodroid")));
					}
				}
			});
			
			Button btnGooglePlay = new Button(this);
			btnGooglePlay.setBackgroundDrawable(getResources().getDrawable(coloured_button));
			btnGooglePlay.setTextColor(text_on_main_colour);
			btnGooglePlay.setText("Google Play");
			btnGooglePlay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View viewParam){
					Intent myIntent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse("market://details?id=com.pellerel.velodroidfreeversion"));
					try {
					    startActivity(myIntent);
					} catch (Exception e) {
						Log.e("Velodroid", "No application installed for the market");	
						startActivity(new Intent(Intent.ACTION_VIEW, 
								Uri.parse("http://play.google.com/store/apps/details?id=com.pellerel.velodroidfreeversion")));
					}
				}
			});
			btnGooglePlay.setShadowLayer(0.0f, 0.1f, -1.0f, Color.GRAY);
			placeholder.addView(btnGooglePlay, layoutParams);
		} else if (getResources().getInteger(R.integer.variant) == Constants.PLAY_PAID) {
			Button btnGooglePlay = new Button(this);
			btnGooglePlay.setBackgroundDrawable(getResources().getDrawable(coloured_button));
			btnGooglePlay.setTextColor(text_on_main_colour);
			btnGooglePlay.setText("Google Play");
			btnGooglePlay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View viewParam){
					Intent myIntent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse("market://details?id=com.pellerel.velodroid"));
					try {
					    startActivity(myIntent);
					} catch (Exception e) {
						Log.e("Velodroid", "No application installed for the market");	
						startActivity(new Intent(Intent.ACTION_VIEW, 
								Uri.parse("http://play.google.com/store/apps/details?id=com.pellerel.velodroid")));
					}
				}
			});
			btnGooglePlay.setShadowLayer(0.0f, 0.1f, -1.0f, Color.GRAY);
			placeholder.addView(btnGooglePlay, layoutParams);
		}
		// Requests a redraw now that the buttons have been added in code.
		placeholder.invalidate();

		// If this package's info cannot be found, the error is logged and both text views keep
		// whatever the layout gave them.
		try {
			String versionInfo = getPackageManager()
				.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA)
				.versionName;

				String title = String.format("About %s", getString(R.string.app_name));
				String version = String.format("Version: %s", versionInfo);
				// Four string resources are joined by single newlines, and the result is shown
				// after the version line and one blank line.
				String about_text = getString(R.string.about_text)
				+ "\n" + getString(R.string.about_email)
				+ "\n" + getString(R.string.about_weburl)
				+ "\n" + getString(R.string.about_copyright_message);

				TextView txt_message = (TextView) findViewById(R.id.about_text);
				TextView txt_thanks = (TextView) findViewById(R.id.about_thanks_text);
				SpannableString s1 = new SpannableString(about_text);
				SpannableString sthanks = new SpannableString(getString(R.string.about_thanks));
				txt_message.setPadding(5,5,5,5);
				txt_thanks.setPadding(5,5,5,5);
				txt_message.setText(version + "\n\n" + s1); 
				txt_thanks.setText(sthanks);
				// Linkify.ALL makes web addresses, email addresses, phone numbers and map
				// addresses tappable in both views.
				Linkify.addLinks(txt_thanks, Linkify.ALL);
				Linkify.addLinks(txt_message, Linkify.ALL);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Velodroid", e.toString(), e);
		}
	}
	
	/* No options menu on this screen. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps any options menu from being shown.
		return false;
	}
}
