package com.lordelin.recordlib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lordelin.recordlib.Utils;

/**
 * Ring around the record button. A faint full circle is always drawn; the progress arc starts at
 * the top and runs clockwise, progress / maxTime of the way round.
 */
public class CircleProgressBar extends View {

    private Paint mPaintBg;
    private Paint mPaintProgress;
    private RectF mOval;
    private float mStrokeWidth;
    private float mProgress;
    private int mMaxTime;
    /**
     * A cancelled ring shows no arc until the next setProgress.
     */
    private boolean mIsCancel;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mStrokeWidth = Utils.getInstance().dp2px(getContext(), 4);
        mPaintBg = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintBg.setStyle(Paint.Style.STROKE);
        mPaintBg.setStrokeWidth(mStrokeWidth);
        mPaintBg.setColor(Color.argb(60, 255, 255, 255));

        mPaintProgress = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintProgress.setStyle(Paint.Style.STROKE);
        mPaintProgress.setStrokeWidth(mStrokeWidth);
        mPaintProgress.setStrokeCap(Paint.Cap.ROUND);
        mPaintProgress.setColor(Color.parseColor("#1E88E5"));

        mOval = new RectF();
    }

    public void setMaxTime(int maxTime) {
        mMaxTime = maxTime;
        invalidate();
    }

    /**
     * progress is in the same unit as the max time (milliseconds for the record button).
     */
    public void setProgress(float progress) {
        mIsCancel = false;
        mProgress = progress;
        invalidate();
    }

    public void setCancel(boolean isCancel) {
        mIsCancel = isCancel;
        if (isCancel) {
            mProgress = 0;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = mStrokeWidth / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + half;
        float top = (getHeight() - size) / 2 + half;
        mOval.set(left, top, left + size - mStrokeWidth, top + size - mStrokeWidth);
        canvas.drawArc(mOval, 0, 360, false, mPaintBg);

        if (mIsCancel || mMaxTime <= 0 || mProgress <= 0) {
            return;
        }
        float sweep = 360f * Math.min(mProgress, mMaxTime) / mMaxTime;
        canvas.drawArc(mOval, -90, sweep, false, mPaintProgress);
    }
}
