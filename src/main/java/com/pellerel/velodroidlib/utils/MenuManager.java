package com.pellerel.velodroidlib.utils;

import android.content.Intent;
import android.net.Uri;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pellerel.velodroidlib.AboutActivity;
import com.pellerel.velodroidlib.Dashboard;
import com.pellerel.velodroidlib.ManageRides;
import com.pellerel.velodroidlib.PartnersActivity;
import com.pellerel.velodroidlib.R;
import com.pellerel.velodroidlib.RideWithGpsSettings;
import com.pellerel.velodroidlib.RunningTabs;
import com.pellerel.velodroidlib.VelodroidActivity;
import com.pellerel.velodroidlib.VelodroidSettings;

/**
 * Utility Class to make managing the common menu items easier 
 * so they don't have to be duplicated in several places
 */
public class MenuManager {
	/** Handle clicks for all the common menu items.
	 * Should be the body of each activity's onOptionsItemSelected
	 * @param item: the menu item 
	 */
	public static boolean onOptionsItemClick(MenuItem item, VelodroidActivity callingActivity) {
		// Each common action has a main id and a matching "_sub" id, so it works from either place
		// in the menu. Both ids must be checked in every branch.
		if(item.getItemId() == R.id.menu_settings 
				|| item.getItemId() == R.id.menu_settings_sub) {
			callingActivity.startActivity(new Intent(callingActivity, VelodroidSettings.class));
			return true;
		} else if(item.getItemId() == R.id.menu_about 
				|| item.getItemId() == R.id.menu_about_sub) {
			callingActivity.startActivity(new Intent(callingActivity, AboutActivity.class));
			return true;
		} else if(item.getItemId() == R.id.menu_ride_data 
				|| item.getItemId() == R.id.menu_ride_data_sub) {
			callingActivity.startActivity(new Intent(callingActivity, ManageRides.class));
			return true;
		} else if(item.getItemId() == R.id.menu_help 
				|| item.getItemId() == R.id.menu_help_sub) {
			// The tracker may be null. In that case no event is sent, but the browser is still
			// opened.
			if (callingActivity.getTracker()!=null) {
				callingActivity.getTracker().sendEvent(callingActivity.getString(R.string.ga_category_internet), 
						callingActivity.getString(R.string.ga_action_open_faq), 
						callingActivity.getString(R.string.ga_action_open_faq), 0L);
			}
			// ACTION_VIEW with a web URI is handled by whatever app the device picks for it, not
			// by an activity of this app.
			callingActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.cycling-app.example/faq")));
			return true;
		} else if(item.getItemId() == R.id.menu_partners 
				|| item.getItemId() == R.id.menu_partners_sub) {
			callingActivity.startActivity(new Intent(callingActivity, PartnersActivity.class));
			return true;
		} else if(item.getItemId() == R.id.menu_ride_with_gps_account 
				|| item.getItemId() == R.id.menu_ride_with_gps_account_sub) {
			callingActivity.startActivity(new Intent(callingActivity, RideWithGpsSettings.class));
			return true;
		} else if(item.getItemId() == R.id.menu_ride_with_gps_website 
				|| item.getItemId() == R.id.menu_ride_with_gps_website_sub) {
			if (callingActivity.getTracker()!=null) {
				callingActivity.getTracker().sendEvent(callingActivity.getString(R.string.ga_category_internet), 
						callingActivity.getString(R.string.ga_action_go_to_rwgps), 
						callingActivity.getString(R.string.ga_action_go_to_rwgps), 0L);
			}
			callingActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://ridewithgps.com")));
			return true;
		}
		//support "home"/up button
		else if (item.getItemId() == android.R.id.home){
			// With FLAG_ACTIVITY_CLEAR_TOP, activities above an existing Dashboard in the task are
			// closed, so going up does not stack another Dashboard on top.
			Intent intent = new Intent(callingActivity, Dashboard.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			callingActivity.startActivity(intent);
		}
		//stop recording active ride
		else if (item.getItemId() == R.id.menu_stop){
			// The request to stop travels as an extra whose key and value are the same constant.
			// CLEAR_TOP returns to the RunningTabs already in the task.
			Intent intent = new Intent(callingActivity, RunningTabs.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(RunningTabs.STOP_RECORDING, RunningTabs.STOP_RECORDING);
			callingActivity.startActivity(intent);
		}

		// Home, stop and any id not matched above all end here, so every item is reported to the
		// caller as handled.
		return true;
	}
	/** Handle clicks for all the common menu items.
	 * Should be the body of each activity's onOptionsItemSelected
	 * 
	 * @param item: the menu item 
	 * @param callingActivity: The running tabs activity
	 */
	public static boolean onOptionsItemClick(MenuItem item,
			RunningTabs callingActivity) {
		
		// This overload has the same branches as the one above but no menu_stop branch.
		if(item.getItemId() == R.id.menu_settings 
				|| item.getItemId() == R.id.menu_settings_sub) {
			callingActivity.startActivity(new Intent(callingActivity, VelodroidSettings.class));
			return true;
		} else if(item.getItemId() == R.id.menu_about 
				|| item.getItemId() == R.id.menu_about_sub) {
			callingActivity.startActivity(new Intent(callingActivity, AboutActivity.class));
			return true;
		} else if(item.getItemId() == R.id.menu_ride_data 
				|| item.getItemId() == R.id.menu_ride_data_sub) {
			callingActivity.startActivity(new Intent(callingActivity, ManageRides.class));
			return true;
		} else if(item.getItemId() == R.id.menu_help 
				|| item.getItemId() == R.id.menu_help_sub) {
			if (callingActivity.getTracker()!=null) {
				callingActivity.getTracker().sendEvent(callingActivity.getString(R.string.ga_category_internet), 
						callingActivity.getString(R.string.ga_action_open_faq), 
						callingActivity.getString(R.string.ga_action_open_faq), 0L);
			}
			callingActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.cycling-app.example/faq")));
			return true;
		} else if(item.getItemId() == R.id.menu_partners 
				|| item.getItemId() == R.id.menu_partners_sub) {
			callingActivity.startActivity(new Intent(callingActivity, PartnersActivity.class));
			return true;
		} else if(item.getItemId() == R.id.menu_ride_with_gps_account 
				|| item.getItemId() == R.id.menu_ride_with_gps_account_sub) {
			callingActivity.startActivity(new Intent(callingActivity, RideWithGpsSettings.class));
			return true;
		} else if(item.getItemId() == R.id.menu_ride_with_gps_website 
				|| item.getItemId() == R.id.menu_ride_with_gps_website_sub) {
			if (callingActivity.getTracker()!=null) {
				callingActivity.getTracker().sendEvent(callingActivity.getString(R.string.ga_category_internet), 
						callingActivity.getString(R.string.ga_action_go_to_rwgps), 
						callingActivity.getString(R.string.ga_action_go_to_rwgps), 0L);
			}
			callingActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://ridewithgps.com")));
			return true;
		}else if (item.getItemId() == android.R.id.home){
			Intent intent = new Intent(callingActivity, Dashboard.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			callingActivity.startActivity(intent);
		}
		// Ids not matched above are also reported as handled.
		return true;
	}
	/**
	 * @param menu A reference to the menu being created
	 * @param recording Boolean true if Velodroid is currently recording, false if not
	 * @param callingActivity A referenfce to the activity calling this method
	 * @return always true
	 */
	public static boolean onCreateOptionsMenu(Menu menu, boolean recording, SherlockFragmentActivity callingActivity) {		
		MenuInflater inflater = callingActivity.getSupportMenuInflater();

		// abs_menu must define menu_ride_data and menu_stop, or the findItem calls below return
		// null and throw.
		inflater.inflate(R.menu.abs_menu, menu);

		if (recording){
			// While a ride is recording, ride data cannot be opened and the stop item is shown.
			menu.findItem(R.id.menu_ride_data).setEnabled(false);
			//show stop servise when recording
			menu.findItem(R.id.menu_stop).setVisible(true);
		}

		return true;
	}
	/**
	 * @param menu A reference to the menu being created
	 * @param recording Boolean true if Velodroid is currently recording, false if not
	 * @param callingActivity A referenfce to the activity calling this method
	 * @return always true
	 */
	public static boolean onCreateOptionsMenu(Menu menu, boolean recording, boolean rideHasRwgpsLink,
			SherlockMapActivity callingActivity) {		

		MenuInflater inflater = callingActivity.getSupportMenuInflater();

		inflater.inflate(R.menu.abs_menu, menu);
		
		// When not recording, this map screen is reviewing a saved ride. The review group replaces
		// the normal group.
		if (recording)
			menu.findItem(R.id.menu_ride_data).setEnabled(false);
			    
		else {
			//show extra menu options when reviewing a saved ride
			menu.setGroupVisible(R.id.review_menu_items, true);
			menu.setGroupVisible(R.id.normal_menu_options, false);
			
			//options to change the link/send a ride to ride with gps
			if (rideHasRwgpsLink) {
				// Exactly one of open and upload is visible: open when the ride is already linked,
				// upload when it is not.
				menu.findItem(R.id.open_with_rwgps).setVisible(true);
				menu.findItem(R.id.upload_to_rwgps).setVisible(false);
			} else {
				menu.findItem(R.id.open_with_rwgps).setVisible(false);
				menu.findItem(R.id.upload_to_rwgps).setVisible(true);
			}
		}
		 
		return true;
	}
}
