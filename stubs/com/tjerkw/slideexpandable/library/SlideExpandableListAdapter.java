// Stand-in for the slide-expandable list library (com.tjerkw.slideexpandable.library), which no
// registry serves: wraps a list adapter so that in each row a click on the toggle view shows or
// hides the row's expandable view. One row is open at a time; the open row is remembered by
// position and applied again each time a row is (re)built.
package com.tjerkw.slideexpandable.library;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public class SlideExpandableListAdapter extends BaseAdapter {
	private final ListAdapter wrapped;
	private final int toggleButtonId;
	private final int expandableViewId;
	private int openPosition = -1;

	public SlideExpandableListAdapter(ListAdapter wrapped, int toggleButtonId, int expandableViewId) {
		this.wrapped = wrapped;
		this.toggleButtonId = toggleButtonId;
		this.expandableViewId = expandableViewId;
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = wrapped.getView(position, convertView, parent);
		View expandable = row.findViewById(expandableViewId);
		// The expandable view appears or vanishes at once here, whereas the library's adapter
		// slides it open and shut with an animation.
		if (expandable != null) expandable.setVisibility(position == openPosition ? View.VISIBLE : View.GONE);
		View toggle = row.findViewById(toggleButtonId);
		if (toggle != null) {
			toggle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openPosition = openPosition == position ? -1 : position;
					notifyDataSetChanged();
				}
			});
		}
		if (parent instanceof ActionSlideExpandableListView) ((ActionSlideExpandableListView) parent).bindActions(row, position);
		return row;
	}

	@Override
	public int getCount() {
		return wrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return wrapped.getItemId(position);
	}

	@Override
	public boolean isEnabled(int position) {
		return wrapped.isEnabled(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return wrapped.areAllItemsEnabled();
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return wrapped.getItemViewType(position);
	}

	@Override
	public boolean hasStableIds() {
		return wrapped.hasStableIds();
	}
}
