// Stand-in for SmartRefreshLayout: a layout around one content view with pull-down refresh and pull-up load-more.
package com.scwang.smartrefresh.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Dragging the content down while it is at its top shows the header; released past the header's
 * height it starts onRefresh until finishRefresh. Dragging up at the content's bottom does the
 * same with the footer and onLoadmore until finishLoadmore.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {
    private static final int STATE_NONE = 0;
    private static final int STATE_REFRESHING = 1;
    private static final int STATE_LOADING = 2;
    /** The content moves half as far as the finger. */
    private static final float DRAG_RATE = 0.5f;

    private final TextView mHeader;
    private final TextView mFooter;
    private final int mThreshold;
    private final int mTouchSlop;
    private float mDownY;
    /** 1 pulling down, -1 pulling up, 0 no drag */
    private int mDragMode;
    private float mOffset;
    private int mState = STATE_NONE;
    private boolean mLoadmoreFinished;
    private OnRefreshListener mRefreshListener;
    private OnLoadmoreListener mLoadmoreListener;
    private ValueAnimator mAnimator;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThreshold = (int) (60 * context.getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeader = makeBar(context, "下拉可以刷新");
        mFooter = makeBar(context, "上拉加载更多");
        addView(mHeader);
        addView(mFooter);
    }

    private TextView makeBar(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.GRAY);
        tv.setText(text);
        return tv;
    }

    /**
     * Returns nothing in this stub, unlike SmartRefreshLayout, where this setter returns the
     * layout for chaining.
     */
    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void setOnLoadmoreListener(OnLoadmoreListener listener) {
        mLoadmoreListener = listener;
    }

    /**
     * Ends the refresh at once, whereas the library's finishRefresh() without arguments waits
     * until the refresh has shown for about a second.
     */
    public void finishRefresh() {
        if (mState == STATE_REFRESHING) {
            mState = STATE_NONE;
            mHeader.setText("下拉可以刷新");
            animateTo(0);
        }
    }

    /**
     * Ends at once with delay 0, unlike the library, which keeps the loading state on screen until
     * about a second after loading began.
     */
    public void finishLoadmore() {
        finishLoadmore(0);
    }

    public void finishLoadmore(boolean success) {
        if (!success && mState == STATE_LOADING) {
            mFooter.setText("加载失败");
        }
        finishLoadmore(0);
    }

    /** Ends the load-more after delayed milliseconds. */
    public void finishLoadmore(int delayed) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mState == STATE_LOADING) {
                    mState = STATE_NONE;
                    animateTo(0);
                }
                mFooter.setText(mLoadmoreFinished ? "没有更多数据了" : "上拉加载更多");
            }
        }, delayed);
    }

    /** finished true: no more data, pulling up does not load more until set back to false. */
    public void setLoadmoreFinished(boolean finished) {
        mLoadmoreFinished = finished;
        if (mState != STATE_LOADING) {
            mFooter.setText(finished ? "没有更多数据了" : "上拉加载更多");
        }
    }

    private View getContent() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mHeader && child != mFooter) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(w, h);
        int barW = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        int barH = MeasureSpec.makeMeasureSpec(mThreshold, MeasureSpec.EXACTLY);
        mHeader.measure(barW, barH);
        mFooter.measure(barW, barH);
        getContent().measure(
                MeasureSpec.makeMeasureSpec(Math.max(0, w - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, h - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        mHeader.layout(0, -mThreshold, w, 0);
        mFooter.layout(0, h, w, h + mThreshold);
        View content = getContent();
        content.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + content.getMeasuredWidth(),
                getPaddingTop() + content.getMeasuredHeight());
    }

    /** Which drag the finger's move dy starts: 1 refresh, -1 load more, 0 none. */
    private int dragModeFor(float dy) {
        if (mState != STATE_NONE) {
            return 0;
        }
        View content = getContent();
        if (dy > mTouchSlop && mRefreshListener != null
                && !content.canScrollVertically(-1)) {
            return 1;
        }
        // Load-more starts here only from a pull past the threshold, while the library by default
        // also starts it on its own when the content is scrolled to its bottom.
        if (dy < -mTouchSlop && mLoadmoreListener != null && !mLoadmoreFinished
                && !content.canScrollVertically(1)) {
            return -1;
        }
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragMode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                mDragMode = dragModeFor(ev.getY() - mDownY);
                break;
        }
        return mDragMode != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragMode = 0;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - mDownY;
                if (mDragMode == 0) {
                    mDragMode = dragModeFor(dy);
                }
                if (mDragMode == 1) {
                    setOffset(Math.max(0, dy) * DRAG_RATE);
                    mHeader.setText(mOffset >= mThreshold ? "释放立即刷新" : "下拉可以刷新");
                } else if (mDragMode == -1) {
                    setOffset(Math.min(0, dy) * DRAG_RATE);
                    mFooter.setText(-mOffset >= mThreshold ? "释放立即加载" : "上拉加载更多");
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release(ev.getActionMasked() == MotionEvent.ACTION_UP);
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void release(boolean up) {
        int mode = mDragMode;
        mDragMode = 0;
        if (up && mode == 1 && mOffset >= mThreshold) {
            mState = STATE_REFRESHING;
            mHeader.setText("正在刷新...");
            animateTo(mThreshold);
            mRefreshListener.onRefresh(this);
        } else if (up && mode == -1 && -mOffset >= mThreshold) {
            mState = STATE_LOADING;
            mFooter.setText("正在加载...");
            animateTo(-mThreshold);
            mLoadmoreListener.onLoadmore(this);
        } else if (mode != 0) {
            animateTo(0);
        }
    }

    private void setOffset(float offset) {
        mOffset = offset;
        mHeader.setTranslationY(offset);
        mFooter.setTranslationY(offset);
        getContent().setTranslationY(offset);
    }

    private void animateTo(float target) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mOffset, target);
        mAnimator.setDuration(250);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }
}
