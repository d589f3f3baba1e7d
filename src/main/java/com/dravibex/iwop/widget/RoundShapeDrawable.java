package com.dravibex.iwop.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Fills its canvas with a single-color rounded rectangle. Alpha and color filters are ignored.
 */
public class RoundShapeDrawable extends Drawable {
    private int mRadius;
    private int mColor;
    private Paint p;
    /**
     * colorRes is used directly as a color value.
     */
    public RoundShapeDrawable(int radius, int colorRes) {
        mRadius = radius;
        mColor = colorRes;
        p = new Paint();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(mColor);
        p.setAntiAlias(true);
        // Size comes from the canvas, not from getBounds(), so the shape fills whatever canvas it
        // is drawn on.
        RectF shape = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawRoundRect(shape, mRadius, mRadius, p);
    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // 0 is PixelFormat.UNKNOWN.
        return 0;
    }

    public void setColor(int color) {
        mColor = color;
        p.setColor(mColor);
        invalidateSelf();
    }
}
