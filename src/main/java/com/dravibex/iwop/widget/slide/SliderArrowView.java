/*
 * Draws the edge bulge and chevron that follow a back-swipe: a filled, optionally bordered curve
 * whose width is mMaxWidth times a progress value, with a chevron that grows and fades in as
 * progress rises. SliderLayout feeds progress through the public setPer and the touch height
 * through setVerticlePosition. Each call recomputes the geometry fields and invalidates, and
 * onDraw rebuilds both paths from them. settleBack animates from the current progress to zero over
 * 300 ms, and a new setPer during that time cancels the animation so the finger takes over again.
 */
package com.dravibex.iwop.widget.slide;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.generallibrary.utils.Logger;

public class SliderArrowView extends FrameLayout {
    private Path mPath;
    private Paint mPaint,mPaintBorder;
    private float mCurveWidth;
    private int mHeight;
    /**
     * Top of the bulge; the curve spans mTop to mTop + mHeight, centred on the touch y.
     */
    public float mTop;
    private boolean mIsRunning;
    private boolean mHasInit;
    private DecelerateInterpolator mInterpolator;
    private ValueAnimator mVa;
    private SliderConfig config;



    private Path mPathArrow;
    private Paint mPaintArrow;
    /**
     * Chevron size at full progress, in px (3 dp and 4 dp).
     */
    private int mFinalArrowOffSetX;
    private int mFinalArrowOffSetY;
    private float mArrowOffsetX;
    private float mArrowOffsetY;
    private int mMaxWidth;

    public SliderArrowView(@NonNull Context context,int maxWidth,SliderConfig config) {
        super(context);
        mMaxWidth = maxWidth;
        this.config = config;
        init();
    }

    public SliderArrowView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.config = SliderConfigManager.getInstance().getConfig(context);
        init();
    }

    private void init(){
        mHasInit = true;
        mIsRunning = true;
        mInterpolator = new DecelerateInterpolator(1);
        setWillNotDraw(false);
        mPath = new Path();
        mPaint = new Paint();
        mPaint.setColor(config.mColorBg);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaintBorder = new Paint();
        mPaintBorder.setStyle(Paint.Style.STROKE);
        mPaintBorder.setAntiAlias(true);
        mPaintBorder.setColor(config.mColorBorder);
        if(config.mColorBorder!=0){
            mPaintBorder.setStrokeWidth(2);
        }

        mPaintArrow = new Paint();
        mPaintArrow.setColor(config.mColorArrow);
        mPaintArrow.setStyle(Paint.Style.STROKE);
        mPaintArrow.setStrokeCap(Paint.Cap.ROUND);
        mPaintArrow.setStrokeWidth(6);
        mPaintArrow.setAlpha(0);
        mPaintArrow.setAntiAlias(true);
        mPathArrow = new Path();

        mFinalArrowOffSetX = toPx(3);
        mFinalArrowOffSetY = toPx(4);


        // Reused for every settle; settleBack only replaces its start and end values.
        mVa = ValueAnimator.ofFloat(1,0);
        mVa.setDuration(300);
        mVa.setInterpolator(new DecelerateInterpolator(2));
        mVa.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float p = (float) animation.getAnimatedValue();
                // Animated frames skip the interpolator and do not cancel the animator that is
                // driving them.
                setPer(p,true);
            }
        });
        // Bulge height of 320 dp; the curve's widest point sits at half of it.
        mHeight = toPx(320);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(!mIsRunning){
            return;
        }
        if(!mHasInit){
            return;
        }

        mPath.reset();
        mPathArrow.reset();
        // The paths are reset before this check, so zero progress draws nothing.
        if(mCurveWidth<=0){
            return;
        }
        mPath.moveTo(0,mTop);

        // The first curve runs from the top down to the widest point at (mCurveWidth, centre); the
        // second mirrors it back to x = 0 at the bottom, giving a symmetric bump.
        mPath.cubicTo(0, mTop+mHeight/2.5f, mCurveWidth, mTop + mHeight/2 - mHeight/10, mCurveWidth, mTop+mHeight/2);
        mPath.cubicTo(mCurveWidth, mTop + mHeight/2 + mHeight/10, 0, mTop + mHeight - mHeight/2.5f, 0,  mTop + mHeight);

        // Shifts the curve one pixel left, so its ends at x = 0 move to x = -1, outside the view.
        mPath.offset(-1,0);
        canvas.drawPath(mPath,mPaint);
        if(mCurveWidth!=0){
        canvas.drawPath(mPath,mPaintBorder);
        }

        // The chevron's open ends sit at half the bulge width and its tip reaches mArrowOffsetX
        // further left; y is chosen so the chevron is centred on mTop + mHeight/2.
        float l = mCurveWidth / 2f - mArrowOffsetX;
        float y = mTop+mHeight/2-mArrowOffsetY;
        mPathArrow.moveTo(l + mArrowOffsetX,y);
        mPathArrow.lineTo(l,y+mArrowOffsetY);
        mPathArrow.lineTo(l+ mArrowOffsetX,y+ mArrowOffsetY * 2);
        canvas.drawPath(mPathArrow,mPaintArrow);

    }

    private int toPx(float dp) {
        float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 26 dp at density 2.75
        // gives 71.5 + 0.5 = 72.
        return (int) (dp * scale + 0.5f);
    }

    public void setPer(float per){
        // DecelerateInterpolator(1) maps x to 1 - (1 - x)^2, e.g. 0.5 becomes 0.75, so the bulge
        // widens quickly at the start of a drag.
        per = mInterpolator.getInterpolation(per);
        setPer(per,false);
    }

    private void setPer(float per, boolean isAnim) {
        if(!isAnim){
            if(mVa!=null){
                if(mVa.isRunning()){
                    // A live drag overrides any settle that is still running.
                    mVa.cancel();
                }
            }
        }
        mCurveWidth = mMaxWidth * per;
        if(!isAnim){
            Logger.i(1, "per:"+per+",w:"+ mCurveWidth);
        }
        // Up to half progress the chevron only grows vertically; after that it opens horizontally.
        // Example: per 0.75 gives xsc 0.5, so the X offset is half its final value and the Y
        // offset is full.
        if(per > 0.5f){
            float xsc = (per - 0.5f) * 2;
            mArrowOffsetX = mFinalArrowOffSetX * xsc;
            mArrowOffsetY = mFinalArrowOffSetY;
        }else{
            mArrowOffsetX = 0;
            mArrowOffsetY = mFinalArrowOffSetY * per * 2;
        }
        // arrow fades in once the progress passes the threshold
        int factor = 20;
        // The threshold is 0.2: per 0.5 gives alpha (int)(255 * 0.3) = 76, and full progress caps
        // at 204.
        int alpha = per > (float)factor/100 ?(int) (255*(per - (float)factor/100)):0;
        mPaintArrow.setAlpha(alpha);
        invalidate();

    }

    public void settleBack(){
        if(mVa==null)return;
        if(mVa.isRunning()){
            mVa.cancel();
        }
        // Starts the animation from the width actually drawn, so a settle begun mid-drag does not
        // jump.
        float per = mCurveWidth / mMaxWidth;
        mVa.setFloatValues(per,0);
        mVa.start();

    }

    public void setConfig(SliderConfig config){
        this.config = config;
        mPaint.setColor(config.mColorBg);
        mPaintBorder.setColor(config.mColorBorder);
        // The border stroke is 2 px only when a border colour is set; the arrow colour is applied
        // in both branches.
        if(config.mColorBorder!=0){
            mPaintArrow.setColor(config.mColorArrow);
            mPaintBorder.setStrokeWidth(2);
        }else{
            mPaintArrow.setColor(config.mColorArrow);
            mPaintBorder.setStrokeWidth(0);
        }
    }

    public void setVerticlePosition(float y){
        // Centres the bulge on the touch y; mHeight / 2 is integer division.
        mTop = y - mHeight/2;
        invalidate();
    }
}
