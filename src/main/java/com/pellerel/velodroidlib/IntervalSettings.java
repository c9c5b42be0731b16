package com.pellerel.velodroidlib;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pellerel.velodroidlib.content.MyTracksProviderUtils;
import com.pellerel.velodroidlib.services.ITrackRecordingService;

import java.util.ArrayList;

/**
 * Allows management of Intervals. Intervals can be added or removed. Intervals can be adjusted 
 * on the screen
 */
public class IntervalSettings extends VelodroidActivity {

	/**
	 * Display dialog ID for the time picker dialog.
	 */
	private final int TIME_DIALOG_ID = 0;

	private Toast displayedToast;
	private ITrackRecordingService trackRecordingService;
	IntervalAdapter adapter;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		this.setContentView(R.layout.intervals_list);

		/* Set up the adapter */
		adapter = new IntervalAdapter(this);
		setListAdapter(adapter);
		getListView().setEmptyView(findViewById(android.R.id.empty));
		findViewById(android.R.id.empty).setOnClickListener(
				new View.OnClickListener() {
					/*
					 * Adds a first interval when the empty view is clicked.
					 * 
					 * @param v The view that was clicked.
					 */
					@Override
					public void onClick(View v) {
						tryAddInterval(120);
					}
				});
	}

	private void setListAdapter(ListAdapter adapter) { 
		ListView lv = (ListView)findViewById(android.R.id.list);
		lv.setAdapter(adapter);
	}

	@Override
	public void onPause() {
		// Save before pausing so that edits and removals are persisted when leaving the screen.
		adapter.saveIntervals();
		super.onPause();
	}

	/**
	 * Adds a new Interval At the end of the List
	 * 
	 * @param v
	 */
	public void onAddNewIntervalClick(View v) {
		// A new interval copies the last one's duration, or uses 120 seconds when the list is
		// empty.
		int lastInterval = 120;
		if (adapter.size() != 0) {
			lastInterval = adapter.getIntervalAt(adapter.size() - 1);
		}
		tryAddInterval(lastInterval);
	}

	private void tryAddInterval(int duration) {
		// Intervals cannot be added while a ride is recording; the user sees a message instead.
		if (!isRecording()) {
			adapter.addInterval(duration);
		} else {
			Toast.makeText(this, getString(R.string.intervals_cannot_add),
					Toast.LENGTH_LONG).show();
		}
	}


	public ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}
	
	private static class IntervalAdapter extends BaseAdapter {
		private final Context context;
		private ArrayList<Integer> intervals;
		private LayoutInflater vi;

		public IntervalAdapter(Context c) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			context = c;
			// Intervals are loaded from the provider once, when the adapter is built.
			intervals = MyTracksProviderUtils.Factory.get(context).getIntervals();
			notifyDataSetChanged();
			vi = LayoutInflater.from(c);
		}

		/**
		 * The number of items in the list is determined by the number of
		 * intervals in our array.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			return intervals.size();
		}

		/**
		 * Since the data comes from an array, just returning the index is
		 * sufficent to get at the data. If we were using a more complex data
		 * structure, we would return whatever object represents one row in the
		 * list.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Use the index as a unique id
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		public int getIntervalAt(int position) {
			return intervals.get(position);
		}

		public int size() {
			return intervals.size();
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// The position is captured so that this row's listeners update and remove their own
			// entry.
			final int pos = position;
			final View v = vi.inflate(R.layout.intervals_list_item, null);
			String durationText = convertSecondsToString(intervals.get(position));
							 
			((TextView) v.findViewById(R.id.interval_duration))
					.setText(durationText);
			((SeekBar) v.findViewById(R.id.interval_bar)).setMax(3600);
			((SeekBar) v.findViewById(R.id.interval_bar)).setProgress(convertSecondsToProgress(intervals.get(position)));
			((SeekBar) v.findViewById(R.id.interval_bar)).setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {	
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						int seconds = convertProgressToSeconds(progress);
						// This writes straight into the shared list. It reaches the provider only
						// when saveIntervals runs in onPause.
						intervals.set(pos, seconds);
						((TextView) v.findViewById(R.id.interval_duration))
						.setText(convertSecondsToString(seconds));
					}
					public void onStartTrackingTouch(SeekBar seekBar) {}
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Snap short durations to fixed steps
						int seconds = convertProgressToSeconds(seekBar.getProgress());
						// Values are snapped: below 15 becomes 15, 16–39 becomes 30, 40–49 becomes
						// 45 and 50–89 becomes 60. Exactly 15 and 90 or more stay as they are.
						// setProgress triggers onProgressChanged again, which stores the snapped
						// value.
						if( seconds < 15 ) {
							seekBar.setProgress(convertSecondsToProgress(15));
						} else if ( seconds > 15 && seconds < 40 ) {
							seekBar.setProgress(convertSecondsToProgress(30));
						} else if ( seconds >= 40 && seconds < 50 ) {
							seekBar.setProgress(convertSecondsToProgress(45));
						} else if ( seconds >= 50 && seconds < 90 ) {
							seekBar.setProgress(convertSecondsToProgress(60));
						}
					}
				}
			);
			v.findViewById(R.id.interval_remove_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Removing shifts later entries down by one. notifyDataSetChanged rebuilds the
					// rows so their captured positions match again.
					intervals.remove(pos);
					notifyDataSetChanged();
				}
			});
			return v;
		}
		
		/**
		 * Clears the intervalList
		 */
		public void clearIntervals() {
			intervals.clear();
			notifyDataSetChanged();
		}
		
		/**
		 * Adds an interval to the end and notifies the updater
		 * @param duration The duration of the new interval do be added
		 */
		public void addInterval(int duration){
			intervals.add(duration);
			notifyDataSetChanged();
		}
		
		/**
		 * Saves the Intervals through the provider.
		 */
		public void saveIntervals() {
			if(Constants.DEBUG) Log.d("Velodroid", "Save intervals was called");
			MyTracksProviderUtils.Factory.get(context).updateIntervals(intervals);
		}
		
		/**
		 * Converts a progress number into a number of seconds.
		 * @param progress The progress number from the seekbar
		 * @return The number of seconds
		 */
		private int convertProgressToSeconds(int progress) {
			int seconds = 0;
			
			// Progress 0–1200 is 20 units per second, covering 0–60 seconds; e.g. 600 gives 30.
			if ( progress <= 1200 ) {
				/*
				 * First third of the seek bar 
				 */
				seconds = progress / 20;
			}
			else if ( progress > 1200 &&  progress < 2400 ) {
				/*
				 * Second 3rd of the seek bar 
				 */
				seconds = (int) ((progress * 0.449 - 478.8) * 60.0 / 60.0);
			} else {
				// Progress 2400 gives 600 seconds; the bar maximum of 3600 gives 3600 seconds.
				seconds = (int) ((progress * 2.5 - 5400.0) / 60.0 * 60.0);
			}
			
			return seconds;
		}
		
		private int convertSecondsToProgress(int seconds) {
			int progressNum = 0;
			
			// Inverse of the mapping above; e.g. 60 gives 1200, 300 gives 1734, 600 gives 2400.
			if ( seconds <= 60 ) {
				/*
				 * First third of the seek bar 
				 */
				progressNum = seconds * 20;
			}
			else if ( seconds > 60 && seconds < 600 ) {
				/*
				 * Second 3rd of the seek bar 
				 */
				progressNum = (int) ((seconds + 478.8) / 0.449);
			} else {
				progressNum = (int) ((seconds + 5400) / 2.5);
			}
			
			return progressNum;
		}
		
		/**
		 * Formats a number of seconds as a readable duration in seconds or minutes.
		 * @param time
		 */
		private String convertSecondsToString(int time) {
			String formatted = "";
			// Minutes are truncated; e.g. 150 seconds shows as 2 minutes. 60–119 seconds uses the
			// singular word.
			if ( time < 60 ) {
				formatted = String.valueOf(time) + " " + context.getString(R.string.seconds);
			} else if ( time >= 60 && time < 120 ) {
				formatted = String.valueOf(time / 60) + " " + context.getString(R.string.minute);
			} else {
				formatted = String.valueOf(time / 60) + " " + context.getString(R.string.minutes);
			}
			return formatted;
		}
	}
}
