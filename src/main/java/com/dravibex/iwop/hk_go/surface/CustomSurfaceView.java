package com.dravibex.iwop.hk_go.surface;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;

import com.hikvision.sdk.net.bean.CustomRect;

/**
 * Video surface with gestures: tap and double tap are reported, and while a stream is playing and
 * zoom is enabled a pinch zooms into part of the picture and a drag moves that part. Each zoom or
 * move reports the whole surface (originRect) and the part now shown (curRect), both in surface
 * pixels; the listener hands them to the SDK.
 */
public class CustomSurfaceView extends SurfaceView {
    /**
     * The shown part is at least 1/8 of the surface in each direction.
     */
    private static final float MAX_SCALE = 8f;

    private OnZoomListener mListener;
    private boolean mIsPlaying;
    private boolean mIsZoomEnable;
    private final CustomRect mOriginRect = new CustomRect();
    private final CustomRect mCurRect = new CustomRect();
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;

    public CustomSurfaceView(Context context) {
        super(context);
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public void setOnZoomListener(OnZoomListener listener) {
        mListener = listener;
    }

    public void setPlaying(boolean isPlaying) {
        mIsPlaying = isPlaying;
    }

    public void setZoomEnable(boolean enable) {
        mIsZoomEnable = enable;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mOriginRect.setValue(0, 0, w, h);
        mCurRect.setValue(0, 0, w, h);
    }

    public boolean isZoomed() {
        return width(mCurRect) < width(mOriginRect);
    }

    /**
     * Shows the whole picture again and reports it.
     */
    public void zoomBack() {
        mCurRect.setValue(0, 0, mOriginRect.getRight(), mOriginRect.getBottom());
        notifyZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mIsPlaying && mIsZoomEnable) {
            mScaleDetector.onTouchEvent(event);
        }
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    private float width(CustomRect rect) {
        return rect.getRight() - rect.getLeft();
    }

    private float height(CustomRect rect) {
        return rect.getBottom() - rect.getTop();
    }

    /**
     * Places a w x h part with its left-top at (left, top), kept inside the surface.
     */
    private void setCurRect(float left, float top, float w, float h) {
        float maxLeft = mOriginRect.getRight() - w;
        float maxTop = mOriginRect.getBottom() - h;
        left = Math.max(0, Math.min(left, maxLeft));
        top = Math.max(0, Math.min(top, maxTop));
        mCurRect.setValue(left, top, left + w, top + h);
        notifyZoom();
    }

    private void notifyZoom() {
        if (mListener != null) {
            mListener.onZoomChange(mOriginRect, mCurRect);
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float originW = width(mOriginRect);
            float originH = height(mOriginRect);
            if (originW <= 0 || originH <= 0) {
                return false;
            }
            float curW = width(mCurRect);
            float w = curW / detector.getScaleFactor();
            w = Math.max(originW / MAX_SCALE, Math.min(w, originW));
            float h = w * originH / originW;
            // The picture point under the fingers stays under them.
            float ratio = curW / originW;
            float focusX = mCurRect.getLeft() + detector.getFocusX() * ratio;
            float focusY = mCurRect.getTop() + detector.getFocusY() * ratio;
            float newRatio = w / originW;
            setCurRect(focusX - detector.getFocusX() * newRatio, focusY - detector.getFocusY() * newRatio, w, h);
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mListener != null) {
                mListener.onClick(CustomSurfaceView.this);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mListener != null) {
                mListener.onDoubleClick(CustomSurfaceView.this);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!mIsPlaying || !mIsZoomEnable || !isZoomed() || mScaleDetector.isInProgress()) {
                return false;
            }
            // A finger move of the whole surface moves the shown part by its own size.
            float ratio = width(mCurRect) / width(mOriginRect);
            setCurRect(mCurRect.getLeft() + distanceX * ratio, mCurRect.getTop() + distanceY * ratio,
                    width(mCurRect), height(mCurRect));
            return true;
        }
    }

    public interface OnZoomListener {
        void onZoomChange(CustomRect originRect, CustomRect curRect);

        void onClick(CustomSurfaceView customSurfaceView);

        void onDoubleClick(CustomSurfaceView customSurfaceView);
    }
}
