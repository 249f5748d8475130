package net.bridario.core.v2.ui.shop;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The drawer indicator of the head bars: three bars (the menu sign) that turn into an arrow as the
 * drawer slides open. setParameter takes the slide offset (0 closed, 1 open); setFlip tells the
 * way back, so that closing keeps turning the same way instead of unwinding.
 */
public class DrawerArrowDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float size;
    private final float barLength;
    private final float barGap;
    private final float headLength;
    private float parameter;
    private boolean flip;

    public DrawerArrowDrawable(Resources resources) {
        float density = resources.getDisplayMetrics().density;
        size = 24 * density;
        barLength = 18 * density;
        barGap = 5 * density;
        headLength = 8 * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(Color.WHITE);
    }

    public void setStrokeColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setParameter(float parameter) {
        this.parameter = Math.max(0f, Math.min(1f, parameter));
        invalidateSelf();
    }

    public void setFlip(boolean flip) {
        this.flip = flip;
        invalidateSelf();
    }

    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float p = parameter;
        float half = barLength / 2;
        // The arrow is drawn pointing right and turned half a turn while opening: it ends pointing
        // left. Flipped (opened), it goes on turning to a whole turn while closing.
        float angle = flip ? 360f - 180f * p : 180f * p;
        float head = (float) (headLength / Math.sqrt(2));

        canvas.save();
        canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
        canvas.rotate(angle);
        // middle bar
        canvas.drawLine(-half, 0, lerp(half, half - paint.getStrokeWidth() / 2, p), 0, paint);
        // top and bottom bars, which become the sides of the head
        canvas.drawLine(lerp(-half, half - head, p), lerp(-barGap, -head, p), half, lerp(-barGap, 0, p), paint);
        canvas.drawLine(lerp(-half, half - head, p), lerp(barGap, head, p), half, lerp(barGap, 0, p), paint);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) size;
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
