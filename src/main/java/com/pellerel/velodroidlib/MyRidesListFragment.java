/*
 * Shows the stored rides as a slide-expandable list and forwards row and toolbar-button clicks to
 * the hosting activity. Every click goes through mCallback, so onAttach must bind the activity as
 * OnRideListItemSelectedListener first. onCreate reads the unit and recording-track preferences
 * from the VelodroidSettings file. NewRideAdapter reads those fields each time it binds a row, so
 * a change picked up by onSharedPreferenceChanged affects only rows bound afterwards. Each row
 * keeps a RideViewHolder in its view tag.
 */
package com.pellerel.velodroidlib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pellerel.velodroidlib.content.MyTracksProviderUtils;
import com.pellerel.velodroidlib.content.Track;
import com.pellerel.velodroidlib.statistics.RideStatistics;
import com.pellerel.velodroidlib.utils.UnitConversions;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

import java.util.List;

public class MyRidesListFragment 
	extends SherlockFragment 
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Set in onAttach, which the fragment lifecycle runs before onCreateView installs the click
	 * listener that uses it.
	 */
	OnRideListItemSelectedListener mCallback;
	/**
	 * True shows distances in kilometres, false in miles; read in onCreate and updated on
	 * preference change.
	 */
	private boolean metricUnits = true;
	private SharedPreferences preferences;
	/**
	 * Id of the track being recorded, or -1 when none; while it is not -1,
	 * NewRideAdapter.isEnabled disables every row.
	 */
	private long recordingTrackId;
	
	private List<Track> tracks;
	private MyTracksProviderUtils providerUtils;
	
	private NewRideAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		providerUtils = MyTracksProviderUtils.Factory.get(getActivity());
		preferences = getActivity().getSharedPreferences("VelodroidSettings", Context.MODE_PRIVATE);
		metricUnits = preferences.getBoolean(getString(R.string.metric_units_key), getActivity().getResources().getBoolean(R.bool.default_units_preference));
		recordingTrackId = preferences.getLong(getString(R.string.recording_track_key), -1);
		tracks = providerUtils.getAllTracksOrderedByTime();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.ride_list, null);
		
		// The adapter loads its own track list and the longest ride distance when it is built, so
		// each recreated view gets fresh data.
		adapter = new NewRideAdapter(providerUtils, getActivity());
		
		ActionSlideExpandableListView list = (ActionSlideExpandableListView)view.findViewById(android.R.id.list);
		
		// The wrapper makes expandable_toggle_button in each row open or close that row's
		// expandable toolbar.
		list.setAdapter(new SlideExpandableListAdapter(adapter, R.id.expandable_toggle_button, R.id.expandable));
		
		// Only clicks on the view ids listed after the listener arrive here, and they are
		// dispatched by id. The position is the list position, which is also the index into the
		// adapter's track list.
		list.setItemActionListener(new ActionSlideExpandableListView.OnActionClickListener(){

			@Override
			public void onClick(View itemView, View clickedView, int position) {
				if (clickedView.getId() == R.id.btn_expanded_fix_elevation){
					mCallback.onFixElevations(position);
				} else if (clickedView.getId() == R.id.btn_expanded_upload_rwgps){
					mCallback.onUploadToRwgps(position);
				} else if (clickedView.getId() == R.id.btn_expanded_open_rwgps){
					if (Constants.DEBUG)
						Log.d("Velodroid", "RidesListFragment: Trying to Open Ride in RWGPS, for position " + position);
					mCallback.onOpenWithRwgps(position);
				} else if (clickedView.getId() == R.id.btn_expanded_share){
					mCallback.onShareRide(position);
				} else if (clickedView.getId() == R.id.btn_expanded_more){
					mCallback.onMoreSelected(position);
				} else {

					// Reached for ride_list_item, the last registered id, which is a tap on the
					// row itself.
					mCallback.onRideListItemSelected(position);
				}	
			}
			
		}, R.id.btn_expanded_fix_elevation, R.id.btn_expanded_upload_rwgps, R.id.btn_expanded_open_rwgps, R.id.btn_expanded_share, R.id.btn_expanded_more, R.id.ride_list_item);		
		
		return view;
	}
	
	@Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a message naming the activity, instead of on the first
            // click.
            mCallback = (OnRideListItemSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRideListItemSelectedListener");
        }
    }
	
	/**
	 * Formats a millisecond duration as hours, minutes and seconds, with hours never wrapped at
	 * 24. Example: 3,723,000 ms gives hours 1, mins 62 - 60 = 2 and secs 3723 % 60 = 3, so
	 * "01:02:03".
	 */
	public static String convertToHMS(long time) {
        int hours = (int) (time / 3600000);
        int mins = (int) ((time / 1000 / 60) - (hours * 60));
        int secs = (int) ((time / 1000) % 60);

        return String.format("%02d:%02d:%02d", hours, mins, secs);
    }
	
	// ADAPTER FOR THE RIDES SCREEN
	
	class NewRideAdapter extends BaseAdapter {
		private static final int TYPE_RIDE = 0;

		private List<Track> tracks;
		private LayoutInflater layoutInflater = null;
		private Context context;
		private String unitString;

		/**
		 * Longest ride distance from the personal record, used as the full-length mark for each
		 * row's bar.
		 */
		private double maxDistance;
		
		public NewRideAdapter(MyTracksProviderUtils providerUtils, Context context) {
			this.tracks = providerUtils.getAllTracksOrderedByTime();
			this.context = context;
			this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.maxDistance = providerUtils.getPersonalRecord().getLongestRideDistance();
			// The unit suffix is chosen once, from metricUnits as it stands when the adapter is
			// built.
			this.unitString = metricUnits ? context.getResources().getString(R.string.kilometre) : context.getResources().getString(R.string.mile);
		}

		@Override
		public int getCount() {
			return tracks.size();
		}

		@Override
		public Object getItem(int i) {
			return tracks.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}
		
		@Override
		public boolean isEnabled(int i){
			// Every row is disabled while a recording track id is stored, and every row is enabled
			// once it is -1.
			return (recordingTrackId == -1);
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			View view = convertView;
			RideViewHolder holder;
			// Lookups are done only for a freshly inflated row; recycled rows bring their
			// RideViewHolder in the tag.
			if (view == null) {
				view = layoutInflater.inflate(R.layout.ride_list_item, viewGroup, false);
				holder = new RideViewHolder();
				holder.rideTitle = (TextView) view.findViewById(R.id.txt_ride_name);
				holder.rideDate = (TextView) view.findViewById(R.id.txt_ride_date);
				holder.rideDuration = (TextView) view.findViewById(R.id.txt_ride_duration);
				holder.rideDistance = (TextView) view.findViewById(R.id.txt_ride_distance);
				holder.barView = (HorizontalBarView) view.findViewById(R.id.bar_length);
				holder.uploadToRwgps = (Button) view.findViewById(R.id.btn_expanded_upload_rwgps);
				holder.openWithRwgps = (Button) view.findViewById(R.id.btn_expanded_open_rwgps);
				holder.expandableToolbar = view.findViewById(R.id.expandable);
				view.setTag(holder);
			} else {
				holder = (RideViewHolder) view.getTag();
			}
			
			Track t = tracks.get(i);
			RideStatistics stats = t.getStatistics();
			
			holder.rideTitle.setText(t.getName());
			holder.rideDate.setText(DateFormat.getDateFormat(getActivity()).format(stats.getStartTime()));
			// The total distance is treated as metres and divided by 1000; when metricUnits is
			// false it is also multiplied by KM_TO_MI. For example, 42,000 shows as 42 km, or 42
			// times KM_TO_MI miles.
			holder.rideDistance.setText(Constants.DISTANCE_FORMAT.format(metricUnits ? stats.getTotalDistance() / 1000 : (stats.getTotalDistance() / 1000) * UnitConversions.KM_TO_MI) + unitString);
			holder.rideDuration.setText(convertToHMS(stats.getMovingTime()));
			// The ratio is this ride's distance over the longest ride's: the longest ride gets 1.0
			// and one half as long gets 0.5.
			holder.barView.setRatio((stats.getTotalDistance() / maxDistance));
			if (Constants.DEBUG){
				if (t != null)
					Log.d("Velodroid", "RidesListFragment: For Track at " + i + "RWGPS Id = " + t.getRwgpsTripId());
			}
			// A trip id of -1 marks a ride not yet on RWGPS, so upload is offered; otherwise
			// opening it is offered. Both buttons are set on every bind because recycled rows keep
			// their old visibility.
			if (t == null || t.getRwgpsTripId() == -1L){
				holder.uploadToRwgps.setVisibility(View.VISIBLE);
				holder.openWithRwgps.setVisibility(View.GONE);
			} else {
				holder.uploadToRwgps.setVisibility(View.GONE);
				holder.openWithRwgps.setVisibility(View.VISIBLE);
			}
			// A recycled row may have been expanded, so hiding the toolbar makes every bound row
			// start collapsed.
			holder.expandableToolbar.setVisibility(View.GONE);

			return view;
		}
	}
	
	static class RideViewHolder {
		TextView rideTitle;
		TextView rideDate;
		TextView rideDuration;
		TextView rideDistance;
		HorizontalBarView barView;
		Button uploadToRwgps;
		Button openWithRwgps;
		View expandableToolbar;
	}
	
	/**
	 * Implemented by the host activity; each method receives the list position of the clicked row.
	 */
	public interface OnRideListItemSelectedListener {
		
		public void onRideListItemSelected(int position);

		public void onFixElevations(int position);

		public void onUploadToRwgps(int position);

		public void onOpenWithRwgps(int position);

		public void onShareRide(int position);

		public void onMoreSelected(int position);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A null key is ignored. Only the units and recording-track keys are handled, and other
		// keys leave state unchanged.
		if (key != null) {
			if (key.equals(getString(R.string.metric_units_key))) {
				metricUnits = sharedPreferences.getBoolean(getString(R.string.metric_units_key), getActivity().getResources().getBoolean(R.bool.default_units_preference));
			} else if (key.equals(getString(R.string.recording_track_key))){
				recordingTrackId  = sharedPreferences.getLong(getString(R.string.recording_track_key), -1);
			}
		}
	}

}
