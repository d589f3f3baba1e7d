/*
 * A press-and-hold record button. A touch down posts a delayed runnable, and once the system
 * long-press timeout passes it sets the recording flag, tells the listener, and queues two handler
 * messages. One message plays the shrink-and-grow animation; the other refreshes the ring from
 * elapsed time until the max is reached. Release, cancel and the max-time branch share one stop
 * sequence that resets progress, drops queued ring messages, reverses the animation and notifies
 * the listener. Upward drags report a zoom flag.
 */
package com.lordelin.recordlib.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordelin.recordlib.R;
import com.lordelin.recordlib.RecordButtonInterface;
import com.lordelin.recordlib.Utils;

public class PressStartView extends RelativeLayout {

    private int mViewHeight;
    private TextView mRecorderBtn;
    private int mRingMax;
    private CircleProgressBar progressBar;
    private RecordButtonInterface mOnRecordButtonListener;
    /**
     * Elapsed milliseconds since recording began, compared with mRingMax, so the max time uses the
     * same unit.
     */
    private float progress;
    public final int CENTER_WHAT = 100;
    public final int RING_WHAT = 101;
    /**
     * Milliseconds between ring refreshes, and also the delay before the first one.
     */
    private long timeSpan = 100;
    private long startTime;
    private boolean isRecording = false;
    private Runnable mLongPressRunnable;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the view, so every
     * message below runs on that thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case CENTER_WHAT:
                    startView();
                    break;
                case RING_WHAT:
                    // The check uses the value from the previous tick. With a max of 1000, elapsed
                    // time passes 1000 on one tick and the stop comes on the next, up to one
                    // timeSpan late. If setMaxTime was never called, mRingMax is 0 and the first
                    // tick stops the recording.
                    if (progress < mRingMax) {
                        progress = System.currentTimeMillis() - startTime;
                        progressBar.setProgress(progress);
                        mHandler.sendEmptyMessageDelayed(RING_WHAT, timeSpan);
                    } else  {
                        removeCallbacks(mLongPressRunnable);
                        progress = 0;
                        mHandler.removeMessages(RING_WHAT);
                        stopView(false);
                        if (mOnRecordButtonListener != null) {
                            mOnRecordButtonListener.btn_StopRecord();
                        }
                        // Clearing the flag here makes the later ACTION_UP skip its stop path, so
                        // the listener hears btn_StopRecord only once.
                        isRecording = false;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public PressStartView(Context context) {
        this(context, null);
    }

    public PressStartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PressStartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        //get the custom attrbites
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.__record_PressStartView);
        // The view height in dp. The default of 180 selects the media layout and any other value
        // selects the mp3 layout.
        mViewHeight = typedArray.getInt(R.styleable.__record_PressStartView___record_mViewHeight, 180);
        typedArray.recycle();
        // Width is the full screen width in pixels; height converts mViewHeight from dp.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                Utils.getInstance().getWidthPixels(context),
                Utils.getInstance().dp2px(context, mViewHeight));
        setLayoutParams(layoutParams);
        RelativeLayout root = null;
        if (mViewHeight == 180) {
            root = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.__record_widget_media_start, null, false);
        } else {
            root = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.__record_widget_mp3_start, null, false);
        }
        root.setLayoutParams(layoutParams);

        mRecorderBtn = (TextView) root.findViewById(R.id.main_press_control);
        progressBar = (CircleProgressBar) root.findViewById(R.id.main_progress_bar);
        progressBar.setCancel(true);
        mRecorderBtn.setOnTouchListener(new OnTouchListener() {
            private float currentY;
            private float downY;
            private boolean isZoom;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // If the finger lifts before the timeout, ACTION_UP removes this runnable
                        // and no recording starts.
                        postDelayed(mLongPressRunnable,ViewConfiguration.getLongPressTimeout());
                        downY = event.getY();
                        break;
                    // A release or cancel stops only a recording that began and has not ended
                    // at the max time.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        removeCallbacks(mLongPressRunnable);
                        if (!isRecording) {
                            break;
                        }
                        progress = 0;
                        mHandler.removeMessages(RING_WHAT);
                        stopView(false);
                        if (mOnRecordButtonListener != null) {
                            mOnRecordButtonListener.btn_StopRecord();
                        }
                        isRecording = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        currentY = event.getY();
                        // Y grows downward, so a positive difference means the finger moved up.
                        // For example, down at 200 and current at 185 gives 15, which is above 10,
                        // so zoom is true. The listener gets the flag on every move, false
                        // included.
                        isZoom = downY - currentY > 10;
                        if (mOnRecordButtonListener != null) {
                            mOnRecordButtonListener.btn_Zoom(isZoom);
                        }
                        break;
                    default:
                        break;
                }
                // Consuming every event, DOWN included, keeps MOVE, UP and CANCEL coming to this
                // listener.
                return true;
            }
        });
        addView(root);
        // Assigned after the touch listener is attached, but the constructor ends before any touch
        // arrives, so the field is set by the time ACTION_DOWN reads it.
        mLongPressRunnable = new Runnable() {
            @Override
            public void run() {
                startRecord();
            }
        };
    }


    private void startRecord() {
        // The timer and animation start whether or not a listener exists.
        isRecording = true;
        if (mOnRecordButtonListener != null) {
            mOnRecordButtonListener.btn_StartRecord();
        }
        startTime = System.currentTimeMillis();
        // The animation starts almost at once; the first ring refresh waits a full timeSpan.
        mHandler.sendEmptyMessageDelayed(CENTER_WHAT, 10);
        mHandler.sendEmptyMessageDelayed(RING_WHAT, timeSpan);
    }

    private void startView() {
        startAnim();
    }

    private void stopView(boolean isSave) {
        stopAnim();
        progressBar.setCancel(true);
        progress = 0;
    }

    /**
     * Shrinks the button to half size and grows the ring to 1.3 times over 250 ms.
     */
    private void startAnim() {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(mRecorderBtn, "scaleX", 1, 0.5f),
                ObjectAnimator.ofFloat(mRecorderBtn, "scaleY", 1, 0.5f),
                ObjectAnimator.ofFloat(progressBar, "scaleX", 1, 1.3f),
                ObjectAnimator.ofFloat(progressBar, "scaleY", 1, 1.3f)
        );
        animatorSet.setDuration(250).start();
    }

    private void stopAnim() {
        AnimatorSet set = new AnimatorSet();
        // These start from fixed values, not the current scale. A stop during the start animation
        // makes the views jump to 0.5 and 1.3 before scaling back.
        set.playTogether(
                ObjectAnimator.ofFloat(mRecorderBtn, "scaleX", 0.5f, 1),
                ObjectAnimator.ofFloat(mRecorderBtn, "scaleY", 0.5f, 1),
                ObjectAnimator.ofFloat(progressBar, "scaleX", 1.3f, 1),
                ObjectAnimator.ofFloat(progressBar, "scaleY", 1.3f, 1)
        );
        set.setDuration(250).start();
    }


    public void setOnRecordButtonListener(RecordButtonInterface listener) {
        this.mOnRecordButtonListener = listener;
    }

    /**
     * Call this before recording begins, because the ring limit starts at zero. The same value
     * goes to the progress bar, which draws against it.
     */
    public void setMaxTime(int maxTime) {
        mRingMax = maxTime;
        progressBar.setMaxTime(maxTime);
    }
}
