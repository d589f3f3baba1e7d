/*
 * Installs a ViewDragHelper on this layout that tracks only the left edge and only its
 * SliderArrowView child, which addArrow creates at construction. As a drag moves,
 * clampViewPositionHorizontal adds each dx to mLeft, clamps it to 0..mFinalWidth * SCALE and hands
 * the ratio to the arrow. clampViewPositionVertical moves the arrow to the last touch y saved by
 * onTouchEvent. On release, passing 80% of that range fires onSlideBack; then the arrow settles
 * back and mLeft returns to zero for the next drag.
 */
package com.dravibex.iwop.widget.slide;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;

/**
 * Catches left-edge drags and turns the accumulated distance into progress for the
 * SliderArrowView. No child is ever moved.
 */
public class SliderLayout extends FrameLayout{

    private final View mDecorView;
    private OnPanelSlideListener mListener;

    /**
     * The drag distance needed for full progress is SCALE times the arrow's maximum width.
     */
    public final static float SCALE = 4.0f;


    int mTempLeft;
    /**
     * Accumulated horizontal drag in px since the last release; the arrow's progress is derived
     * from it.
     */
    int mLeft;
    private int mFinalWidth;
    private int mScreenWidth;
    private static final int MIN_FLING_VELOCITY = 400;

    private ViewDragHelper mDragHelper;
    private int mEdgePosition;

    private SliderArrowView mArr;

    /**
     * Y of the latest touch event, read by clampViewPositionVertical.
     */
    private float mEventY;

    private SliderConfig mConfig;

    public interface OnPanelSlideListener{
        void onStateChanged(int newState);
        void onSlideBack();
    }

    public SliderLayout(Context context, View decorView) {
        super(context);
        mDecorView = decorView;
        init();
    }

    public SliderLayout(@NonNull Context context, @Nullable AttributeSet attrs,View decorView) {
        super(context, attrs);
        mDecorView = decorView;
        init();
    }

    public SliderLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mDecorView = (View) getParent();
        init();
    }
    private void init(){
        mEdgePosition = ViewDragHelper.EDGE_LEFT;

        float density = getResources().getDisplayMetrics().density;
        // Fling threshold of 400 dp per second, converted to px, e.g. 800 at density 2.
        float minVel = MIN_FLING_VELOCITY * density;
        mDragHelper = ViewDragHelper.create(this,1.0f, mLeftCallback);
        mDragHelper.setMinVelocity(minVel);
        mDragHelper.setEdgeTrackingEnabled(mEdgePosition);
        addArrow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private void addArrow(){
        // Maximum bulge width of 26 dp; at density 2 this is 52 px, so a full drag spans 208 px.
        mFinalWidth = toPx(26.f);
        mConfig = SliderConfigManager.getInstance().getConfig(getContext());
        mArr = new SliderArrowView(getContext(),mFinalWidth,mConfig);

        mArr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mArr.setTranslationZ(220);
        // tryCaptureView accepts only a child with this id.
        mArr.setId(R.id.id_view_slider_arrow);
        addView(mArr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = false;
        try{
            float y = ev.getY();
            // Touches in the top 200 px are never intercepted.
            if(y < 200){
                return false;
            }
            intercepted = mDragHelper.shouldInterceptTouchEvent(ev);
        }catch (Exception e){
            // Any exception from the helper is treated as no interception.
            intercepted = false;
        }
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float y = event.getY();
        // ACTION_UP passes even in the top band, so a drag that ends there is still released.
        if(y < 200&&event.getAction()!=MotionEvent.ACTION_UP){
            return false;
        }
        try{
            mDragHelper.processTouchEvent(event);
            // Updated after processTouchEvent, so the vertical clamp that runs inside it reads the
            // y of the previous event.
            mEventY = event.getY();

        }catch (IllegalArgumentException ex){
            return false;
        }
        // Consumes events only for gestures that began at the left edge.
        return mDragHelper.isEdgeTouched(mEdgePosition);

    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Drives any helper settle frame by frame until it reports finished.
        if(mDragHelper.continueSettling(true)){
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private ViewDragHelper.Callback mLeftCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Both must hold: the pointer began at the left edge, and the child is the arrow.
            boolean isEdgeTouched = mDragHelper.isEdgeTouched(mEdgePosition, pointerId);
            boolean isViewTarget = child.getId() == R.id.id_view_slider_arrow;
            return isEdgeTouched&&isViewTarget;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            if(mArr!=null){
                Logger.i(1, dx, mLeft);
                // damp the first fast movement so the curve does not jump
                if(dx>8&&mLeft<=24){
                    // Integer division: a dx of 20 while mLeft is at most 24 counts as 4.
                    dx = dx/5;
                }
                mLeft = clamp(mLeft + dx,0,(int)(mFinalWidth * SCALE));
                // Example at density 2: mLeft 104 over 208 gives per 0.5.
                float per = mLeft / (mFinalWidth * SCALE);
                per = per<0?0:per;
                mArr.setPer(per);
            }
            // Returning 0 keeps the arrow's left fixed at 0.
            return 0;
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            if(mArr!= null){
                // The vertical clamp serves only to move the bulge to the finger; the child's top
                // stays at 0.
                mArr.setVerticlePosition(mEventY);
            }
            return 0;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return 0;
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            // Example at density 2: the limit is 52 * 0.8 * 4 = 166.4 px, so an mLeft of 167 or
            // more triggers slide-back, whatever the release velocity.
            if(mLeft > (mFinalWidth * 0.8 * SCALE)){
                if(mListener!=null){
                    mListener.onSlideBack();
                }
            }
            if(mArr!=null){
                mArr.settleBack();
                // Reset so the next drag accumulates from zero.
                mLeft = 0;
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);
        }

        @Override
        public void onViewDragStateChanged(int state) {
            super.onViewDragStateChanged(state);
            // Each drag state from the helper is passed to the listener.
            if(mListener!=null){
                mListener.onStateChanged(state);
            }
            switch (state){
                case ViewDragHelper.STATE_IDLE:
                    break;
                case ViewDragHelper.STATE_SETTLING:
                    break;

            }
        }
    };
    public void setOnSlideBackListener(OnPanelSlideListener listener){
        mListener = listener;
    }
    public void applyScrim(float percent){
    }
    public int clamp(int value,int min,int max){
        // Example: clamp(250, 0, 208) gives 208, and clamp(-5, 0, 208) gives 0.
        return Math.max(min,Math.min(max,value));
    }
    private int toPx(float dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public void updateConfig() {
        // Rereads the stored colours, so a style saved through SliderConfigManager reaches an
        // arrow already on screen.
        mConfig = SliderConfigManager.getInstance().getConfig(getContext());
        if(mArr!=null){
            mArr.setConfig(mConfig);
        }
    }
}
