/*
 * Lays out every adapter view side by side in one LinearLayout inside a horizontal scroller, and
 * rebuilds the whole row whenever the adapter reports a change. Call setAdapter before any change
 * can be reported, because the rebuild reads the adapter. A click on a built view reaches the
 * listener with that view's position and item id.
 */
package com.zenmemex.player;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

// A horizontally scrolling row of its adapter's views (the on-demand file strip)
public class HorizontalListView extends HorizontalScrollView {

	private final LinearLayout row;
	private ListAdapter adapter;
	private AdapterView.OnItemClickListener onItemClickListener;

	/**
	 * This observer is registered on each adapter that is set. On any change it empties the row
	 * and builds it again from scratch.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillRow();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		row = new LinearLayout(context);
		addView(row);
	}

	public void setAdapter(ListAdapter newAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = newAdapter;
		// newAdapter must not be null, because the observer is registered on it right away.
		adapter.registerDataSetObserver(observer);
		fillRow();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	public void scrollTo(int x) {
		scrollTo(x, 0);
	}

	private void fillRow() {
		row.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			// No convert view is passed, so the adapter makes a fresh view for every position on
			// each rebuild.
			View item = adapter.getView(position, null, row);
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onItemClickListener != null) {
						// There is no AdapterView here, so the parent argument is null. The
						// listener is read at click time, so a listener set after the row was
						// built still receives clicks.
						onItemClickListener.onItemClick(null, v, position, adapter.getItemId(position));
					}
				}
			});
			row.addView(item);
		}
	}
}
