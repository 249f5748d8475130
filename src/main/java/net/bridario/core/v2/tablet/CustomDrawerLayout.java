/*
 * DrawerLayout variant that always measures itself with EXACTLY specs at the sizes it is given.
 */
package net.bridario.core.v2.tablet;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

public class CustomDrawerLayout extends DrawerLayout {

	public CustomDrawerLayout(Context context) {
		super(context);
	}

	public CustomDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rewraps both specs as EXACTLY with the parent's size, which DrawerLayout expects; for
        // example AT_MOST 800 becomes EXACTLY 800, and UNSPECIFIED 0 becomes EXACTLY 0.
        super.onMeasure(MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec),
                                            MeasureSpec.EXACTLY));
    }

}
