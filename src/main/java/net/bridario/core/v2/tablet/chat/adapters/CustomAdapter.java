/*
 * Base adapter that gives each row an entry animation. Subclasses build the row in getRowView, and
 * this class animates a row the first time it appears while scrolling down, using a decelerate
 * interpolator.
 */
package net.bridario.core.v2.tablet.chat.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.util.List;

import unnamed.AnimatedArrayAdapter2;
import unnamed.ScrollSpeedListener;

public abstract class CustomAdapter extends AnimatedArrayAdapter2 {

	public CustomAdapter(Context context, ScrollSpeedListener scrollListener,
			List<?> objects) {
		super(context, scrollListener, objects);
	}
	
	@Override
	protected void defineInterpolator() {
		interpolator=new DecelerateInterpolator();
	}
	
	protected abstract View getRowView(int position, View view, ViewGroup parent);

	/**
	 * A row animates only when positionsMapper does not yet mark its position and the position is
	 * beyond previousPostition. For example, after row 10 has animated, scrolling back to row 3
	 * does not animate it. The duration is always 1000 ms.
	 */
	@Override
	public View getAnimatedView(int position, View view, ViewGroup parent) {
		v = getRowView(position, view, parent);
		if(v!=null && !positionsMapper.get(position)){
			if (position > previousPostition) {
				speed = scrollListener.getSpeed();
				animDuration = 1000;
				if (animDuration > 1000)
					animDuration = 1000;
				previousPostition = position;
				v.setTranslationX(0);
				v.animate().translationY(0).rotation(0)
						.setDuration(animDuration).setStartDelay(0).start();
				positionsMapper.put(position, true);
			}
		}
		return v;
	}
}
