/*
 * Small replacement for the HListView library (not served here): a horizontal list that shows
 * every row of its adapter, follows the adapter's changes, marks one checked row and scrolls to
 * a chosen row.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HListView extends HorizontalScrollView {

	public static final int CHOICE_MODE_NONE = 0;
	public static final int CHOICE_MODE_SINGLE = 1;

	private final LinearLayout row;
	private ListAdapter adapter;
	private int choiceMode = CHOICE_MODE_NONE;
	private int checked = -1;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}
	};

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		addView(row);
	}

	public void setChoiceMode(int choiceMode) {
		this.choiceMode = choiceMode;
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		adapter.registerDataSetObserver(observer);
		fill();
	}

	/** Rows are rebuilt through the adapter, which may hand back the old row view. */
	private void fill() {
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			View old = i < row.getChildCount() ? row.getChildAt(i) : null;
			View view = adapter.getView(i, old, row);
			if (view != old) {
				if (old != null) {
					row.removeViewAt(i);
				}
				row.addView(view, i);
			}
		}
		while (row.getChildCount() > count) {
			row.removeViewAt(count);
		}
		mark();
	}

	private void mark() {
		for (int i = 0; i < row.getChildCount(); i++) {
			row.getChildAt(i).setActivated(i == checked);
		}
	}

	public void setItemChecked(int position, boolean value) {
		if (choiceMode == CHOICE_MODE_SINGLE) {
			checked = value ? position : (checked == position ? -1 : checked);
			mark();
		}
	}

	public void setSelectionInt(int position) {
		if (position >= 0 && position < row.getChildCount()) {
			scrollTo(row.getChildAt(position).getLeft(), 0);
		}
	}
}
