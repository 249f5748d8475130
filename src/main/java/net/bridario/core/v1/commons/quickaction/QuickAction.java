/*
 * A focusable pop-up whose content is one dark LinearLayout. Each addActionItem appends a TextView
 * showing the item's title with its icon on the left. A row keeps the index at which it was added.
 * On a click the pop-up is dismissed, then that index and the item's action id go to the listener.
 * show opens it below the anchor view.
 */
package net.bridario.core.v1.commons.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A small pop-up menu shown under a view, one row (or column) per ActionItem. A click on an item
 * closes the menu and tells the listener the item's position and action id.
 * The orientation is LinearLayout's: 0 horizontal, 1 vertical.
 */
public class QuickAction extends PopupWindow {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context mContext;
	private final LinearLayout mTrack;
	private final List<ActionItem> mItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener mListener;

	public QuickAction(Context context, int orientation) {
		super(context);
		mContext = context;
		mTrack = new LinearLayout(context);
		mTrack.setOrientation(orientation);
		// A dark background behind the white item text set in addActionItem.
		mTrack.setBackgroundColor(Color.parseColor("#333333"));
		setContentView(mTrack);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// The background is transparent, so only mTrack's colour shows. Together with focusable
		// and outside-touchable, the pop-up can be closed by touching outside it.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem action) {
		// The position is taken before the add, so the first item gets 0 and the second 1; the
		// click listener keeps this value.
		final int pos = mItems.size();
		mItems.add(action);
		// 10 dp in pixels, for example 20 px at density 2.0. It is used for the padding on every
		// side and for the gap between icon and text.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mContext.getResources().getDisplayMetrics());
		TextView item = new TextView(mContext);
		item.setText(action.getTitle());
		item.setTextColor(Color.WHITE);
		item.setGravity(Gravity.CENTER_VERTICAL);
		item.setPadding(pad, pad, pad, pad);
		item.setCompoundDrawablePadding(pad);
		item.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing before the callback means the listener acts with this pop-up already
				// gone.
				dismiss();
				// mListener is read at click time, so a listener set after the items were added is
				// still used.
				if (mListener != null) {
					mListener.onItemClick(QuickAction.this, pos, action.getActionId());
				}
			}
		});
		mTrack.addView(item);
	}

	public ActionItem getActionItem(int index) {
		// Index as passed to onItemClick; an index outside the added items throws.
		return mItems.get(index);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	public void show(View anchor) {
		showAsDropDown(anchor);
	}
}
