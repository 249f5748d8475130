package unnamed;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * ArrayAdapter whose rows slide up into place the first time each one is shown while the list
 * scrolls down; the faster the list scrolls (ScrollSpeedListener), the shorter the slide.
 * Subclasses build the rows in getRowView.
 */
public abstract class AnimatedArrayAdapter extends ArrayAdapter<Object> {

    protected final ScrollSpeedListener scrollListener;
    protected final SparseBooleanArray positionsMapper = new SparseBooleanArray();
    protected int previousPostition = -1;

    @SuppressWarnings("unchecked")
    public AnimatedArrayAdapter(Context context, ScrollSpeedListener scrollListener, List<?> objects) {
        super(context, 0, (List<Object>) objects);
        this.scrollListener = scrollListener;
    }

    protected abstract View getRowView(int position, View convertView, ViewGroup parent);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = getRowView(position, convertView, parent);
        if (v != null && !positionsMapper.get(position) && position > previousPostition) {
            previousPostition = position;
            positionsMapper.put(position, true);
            double speed = scrollListener != null ? scrollListener.getSpeed() : 0;
            long duration = speed > 0 ? Math.max(100, (long) (400 / speed)) : 400;
            v.setTranslationY(v.getHeight() > 0 ? v.getHeight() : 100);
            v.animate().translationY(0).setDuration(Math.min(duration, 400)).start();
        }
        return v;
    }
}
