/*
 * Draws a 90-degree arc that advances 8 degrees each animation frame for as long as the view is
 * visible, giving a spinning progress indicator.
 */
package net.bridario.core.v2.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An indeterminate progress indicator: an arc in the bar colour that turns while the view is shown.
 */
public class ProgressWheel extends View {

    private static final int BAR_WIDTH_DP = 4;
    private static final int ARC_DEGREES = 90;
    private static final int DEGREES_PER_FRAME = 8;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float startAngle;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(BAR_WIDTH_DP * context.getResources().getDisplayMetrics().density);
        barPaint.setColor(Color.GRAY);
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The arc is inset by half the stroke width so the stroke stays inside the padded area
        // instead of being clipped at the edges.
        float inset = barPaint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(bounds, startAngle, ARC_DEGREES, false, barPaint);
        if (getVisibility() == VISIBLE) {
            // The modulo keeps the angle between 0 and 359, so after 45 frames it wraps from 352
            // back to 0. Frames are requested only while the view is visible, so the spin stops
            // when hidden and resumes on the next redraw.
            startAngle = (startAngle + DEGREES_PER_FRAME) % 360;
            postInvalidateOnAnimation();
        }
    }
}
