package net.bridario.core.v2.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Draws a marker icon from a view: the content view (a plain text view unless one is set), with
 * the given text put in its first TextView, measured at its wanted size and drawn into a bitmap.
 */
public class IconGenerator {

    private final FrameLayout mContainer;
    private View mContentView;

    public IconGenerator(Context context) {
        mContainer = new FrameLayout(context);
        setContentView(new TextView(context));
    }

    public void setContentView(View contentView) {
        mContainer.removeAllViews();
        mContainer.addView(contentView);
        mContentView = contentView;
    }

    /** The icon with this text (e.g. the number of places in a cluster). */
    public Bitmap makeIcon(CharSequence text) {
        TextView textView = findTextView(mContentView);
        if (textView != null) {
            textView.setText(text);
        }
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mContainer.measure(unspecified, unspecified);
        int width = Math.max(1, mContainer.getMeasuredWidth());
        int height = Math.max(1, mContainer.getMeasuredHeight());
        mContainer.layout(0, 0, width, height);
        Bitmap icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mContainer.draw(new Canvas(icon));
        return icon;
    }

    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
