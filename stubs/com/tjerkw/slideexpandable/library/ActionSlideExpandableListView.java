// Stand-in for the slide-expandable list library (com.tjerkw.slideexpandable.library), which no
// registry serves: a ListView whose rows (built through a SlideExpandableListAdapter) expand and
// collapse, and whose action views, named by id, report their clicks with the row and position.
package com.tjerkw.slideexpandable.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class ActionSlideExpandableListView extends ListView {
	private OnActionClickListener listener;
	private int[] buttonIds = new int[0];

	public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface OnActionClickListener {
		void onClick(View itemView, View clickedView, int position);
	}

	/** The listener hears clicks on the views with these ids in every row. */
	public void setItemActionListener(OnActionClickListener listener, int... buttonIds) {
		this.listener = listener;
		this.buttonIds = buttonIds;
	}

	void bindActions(final View row, final int position) {
		for (int id : buttonIds) {
			View button = row.findViewById(id);
			if (button == null) continue;
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (listener != null) listener.onClick(row, v, position);
				}
			});
		}
	}
}
