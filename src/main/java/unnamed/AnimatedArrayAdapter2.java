package unnamed;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * ArrayAdapter whose subclasses animate each row themselves (getAnimatedView) with the
 * interpolator they choose (defineInterpolator), using the shared state kept here: which
 * positions were already animated, the last animated position, the scroll speed and the
 * duration.
 */
public abstract class AnimatedArrayAdapter2 extends ArrayAdapter<Object> {

    protected final ScrollSpeedListener scrollListener;
    protected final SparseBooleanArray positionsMapper = new SparseBooleanArray();
    protected int previousPostition = -1;
    protected double speed;
    protected long animDuration;
    protected Interpolator interpolator;
    protected View v;

    @SuppressWarnings("unchecked")
    public AnimatedArrayAdapter2(Context context, ScrollSpeedListener scrollListener, List<?> objects) {
        super(context, 0, (List<Object>) objects);
        this.scrollListener = scrollListener;
        defineInterpolator();
    }

    protected abstract void defineInterpolator();

    protected abstract View getAnimatedView(int position, View convertView, ViewGroup parent);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getAnimatedView(position, convertView, parent);
    }
}
