package net.bridario.core.v2.gallerypush;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

/**
 * A stack of cards, one per item of its adapter, the first on top and each one below a little
 * lower. Flinging the top card sideways throws it off the stack and shows the next one.
 */
public class CardContainer extends FrameLayout {

	private ListAdapter mAdapter;
	private int mTopPosition;
	private final GestureDetector mGestures;
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			layoutCards();
		}
	};

	public CardContainer(Context context) {
		this(context, null);
	}

	public CardContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (Math.abs(velocityX) <= Math.abs(velocityY) || getChildCount() == 0) {
					return false;
				}
				final View top = getChildAt(getChildCount() - 1);
				top.animate().translationX(Math.signum(velocityX) * getWidth()).alpha(0).setDuration(250)
						.withEndAction(new Runnable() {
							@Override
							public void run() {
								mTopPosition++;
								layoutCards();
							}
						}).start();
				return true;
			}
		});
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		mTopPosition = 0;
		adapter.registerDataSetObserver(mObserver);
		layoutCards();
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/** Shows the cards from the current top one on, the top one added last so it is drawn above. */
	private void layoutCards() {
		removeAllViews();
		float step = getResources().getDisplayMetrics().density * 6;
		for (int i = mAdapter.getCount() - 1; i >= mTopPosition; i--) {
			View card = mAdapter.getView(i, null, this);
			card.setTranslationY(step * Math.min(i - mTopPosition, 3));
			addView(card, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		mGestures.onTouchEvent(ev);
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestures.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
