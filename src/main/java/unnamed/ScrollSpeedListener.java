package unnamed;

import android.widget.AbsListView;

/**
 * Scroll listener of a list that measures how fast it scrolls, in rows per second, so that the
 * animated adapters can shorten their row animations while the list moves quickly.
 */
public class ScrollSpeedListener implements AbsListView.OnScrollListener {

    private int previousFirstVisibleItem = 0;
    private long previousEventTime = 0;
    private double speed = 0;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (previousFirstVisibleItem != firstVisibleItem) {
            long currTime = System.currentTimeMillis();
            long timeToScrollOneElement = currTime - previousEventTime;
            speed = timeToScrollOneElement > 0 ? 1000.0 / timeToScrollOneElement : 0;
            previousFirstVisibleItem = firstVisibleItem;
            previousEventTime = currTime;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            speed = 0;
        }
    }

    public double getSpeed() {
        return speed;
    }
}
