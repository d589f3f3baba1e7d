/*
 * Paints a solid rounded rectangle that fills the canvas in one color with a fixed corner radius.
 * setColor changes the color and asks for a redraw.
 */
package com.dravibex.iwop.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class RoundShapeDrawable extends Drawable {
    /**
     * Used as both the x and y corner radius, in pixels.
     */
    private int mRadius;
    private int mColor;
    private Paint mPaint;
    /**
     * color is a color value, not a resource id.
     */
    public RoundShapeDrawable(int radius, int color) {
        mRadius = radius;
        mColor = color;
        mPaint = new Paint();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // The paint is reconfigured on every draw, so a new mColor takes effect on the next draw.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColor);
        mPaint.setAntiAlias(true);
        // The rectangle is sized from the canvas dimensions rather than getBounds(), so it fills
        // whatever canvas it is drawn into.
        RectF shape = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawRoundRect(shape, mRadius, mRadius, mPaint);
    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    public void setColor(int color) {
        mColor = color;
        mPaint.setColor(mColor);
        // invalidateSelf asks the drawable's callback, usually its host view, to redraw with the
        // new color.
        invalidateSelf();
    }
}
