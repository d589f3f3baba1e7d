/*
 * A FrameLayout cell that plays one camera's live video through the VMS SDK. It stacks a zoomable
 * CustomSurfaceView, an inflated controller (add button, play button and progress) and a bottom
 * caption. A caller sets a live slot with setLiveCountIndex, then calls play with a camera node.
 * play starts the SDK preview on a new looper thread, and the SDK callbacks drive setState, which
 * posts the matching control visibility to the UI thread. mVideoConfig, mCameraNode and
 * mLiveCountIndex hold what resumePlay and the play control need to start again. stop quits the
 * play thread's looper and asks the SDK to end the slot, and surface gestures go to the listener
 * given to setOnZoomListener.
 */
package com.dravibex.iwop.hk_go.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.generallibrary.utils.Logger;
import com.hikvision.sdk.VMSNetSDK;
import com.hikvision.sdk.net.bean.CustomRect;
import com.hikvision.sdk.net.bean.SubResourceNodeBean;
import com.hikvision.sdk.net.business.OnVMSNetSDKBusiness;
import com.dravibex.iwop.hk_go.R;
import com.dravibex.iwop.hk_go.surface.CustomSurfaceView;

public class VideoBox extends FrameLayout {

    /**
     * View states passed to setState; each one selects which of the add, play and progress
     * controls are visible.
     */
    public static final int STATE_PREPARE = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_FAIL = 3;
    public static final int STATE_PLAYING = 4;
    private TextView mTvCam;
    private View mViewAddCam;
    private View mViewPlay;
    private View mPrg;



    /**
     * Position of this box, reported to the callback when the add control is clicked; otherwise it
     * is only stored and read back.
     */
    private int mIndex;


    /**
     * custom surfaceview for zoom action
     */
    private CustomSurfaceView mSV;

    /**
     * Receives every zoom, click and double-click from the surface through SvTouchCallback. It
     * must be set before the surface reports a gesture, because the forwarding calls it directly.
     */
    private CustomSurfaceView.OnZoomListener mZoomListener;

    /**
     * video configuration
     */
    private VideoConfig mVideoConfig;

    /**
     * Highlight background applied by setSelected; it is fixed in init.
     */
    private int mColor;

    /**
     * Optional; in this class only the add click calls it, and only when it has been set.
     */
    private VideoBoxCallback mCallback;

    /**
     * Camera last given to play or playSync. resumePlay and the play control replay it, and
     * resumePlay clears it when no replay is possible.
     */
    private SubResourceNodeBean mCameraNode;


    /**
     * -1 means no slot. While it is negative, play and playSync go no further than the loading
     * state and stop skips the SDK.
     */
    private int mLiveCountIndex = -1;//take in camera by  start live opt
    private Context mContext;
    /**
     * Last requested state; it is set at once, while the views only change later on the UI thread.
     */
    private int mState;
    /**
     * Looper of the thread the last play started; it is quit when the box stops or plays again.
     */
    private Looper mPlayLooper;

    public SubResourceNodeBean getCameraNode() {
        return mCameraNode;
    }

    public void setCameraNode(SubResourceNodeBean mCameraNode) {
        this.mCameraNode = mCameraNode;
    }

    public VideoBox(@NonNull Context context) {
        super(context);
        init();
    }

    private void init() {
        // Created here so play can write into it even before a caller supplies a config.
        mVideoConfig = new VideoConfig();
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setPadding(2, 2, 2, 2);

        // Added first so it is drawn beneath the controller and the caption.
        mSV = new CustomSurfaceView(this.getContext());
        mSV.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mSV.setOnZoomListener(new SvTouchCallback());
        addView(mSV);


        // With this box as root, the layout is attached to the box and the call returns the box
        // itself, so the lookups below search the whole box.
        View viewController = LayoutInflater.from(getContext()).inflate(R.layout.layout_video_controller, this);
        mViewAddCam = viewController.findViewById(R.id.iv_add_cam);
        mViewAddCam.setOnClickListener(new ClickAdd());
        mViewPlay = viewController.findViewById(R.id.iv_play_cam);
        mViewPlay.setOnClickListener(new ClickPlay());
        mPrg = viewController.findViewById(R.id.prg_video);

        // Caption strip added last so it sits on top, pinned to the bottom edge over a translucent
        // black band.
        mTvCam = new TextView(getContext());
        FrameLayout.LayoutParams lpTvCam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpTvCam.gravity = Gravity.BOTTOM;
        mTvCam.setLayoutParams(lpTvCam);
        mTvCam.setPadding(32, 12, 0, 12);
        mTvCam.setBackgroundColor(Color.argb(100, 0, 0, 0));
        mTvCam.setTextColor(Color.WHITE);
        addView(mTvCam);
        this.mColor = Color.parseColor("#e48f28");


    }

    public SurfaceView getSurfaceView() {
        return mSV;
    }

    public void setIndex(int index) {
        this.mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setOnZoomListener(CustomSurfaceView.OnZoomListener zoomListener) {
        this.mZoomListener = zoomListener;
    }

    public void setVideoConfig(VideoConfig videoConfig) {
        this.mVideoConfig = videoConfig;
    }

    public VideoConfig getVideoConfig() {
        // setVideoConfig may store null, so a default config is recreated here and this getter
        // never returns null.
        if (mVideoConfig == null) {
            mVideoConfig = new VideoConfig();
        }
        return this.mVideoConfig;
    }

    /**
     * Returns a fresh builder that edits this box's current config in place, for example
     * UpdateConfig().sdLevel(1).isZoomEnable(true).
     */
    public Updater UpdateConfig() {
        return new Updater();
    }

    public boolean isZoomed() {
        return mSV.isZoomed();
    }

    public void zoomBack() {
        mSV.zoomBack();
    }

    public void setCallback(VideoBoxCallback callback) {
        this.mCallback = callback;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            this.setBackgroundColor(this.mColor);
        } else {
            this.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public int getLiveCountIndex() {
        return mLiveCountIndex;
    }

    public void setLiveCountIndex(int liveCountIndex) {
        this.mLiveCountIndex = liveCountIndex;
    }

    /**
     * Ends the thread of the last play. The SDK is called only for a non-negative index, and an
     * exception only skips the log. The index and state are left as they are.
     */
    public void stop() {
        setPlayLooper(null);
        boolean stopLiveResult = false;
        try {
            if (this.getLiveCountIndex() >= 0) {
                stopLiveResult = VMSNetSDK.getInstance().stopLiveOpt(this.getLiveCountIndex()); // 停止预览
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (stopLiveResult) {
            Logger.i(1, "stop success");
        }

    }

    public void resumePlay() {
        // Replays only with a live slot (0 or above), a stored node and a surface. Otherwise the box
        // returns to the empty add-camera state and forgets its camera.
        if (mLiveCountIndex >= 0 && mCameraNode != null && mSV != null) {
            play(mLiveCountIndex, mCameraNode, mSV, mVideoConfig.mSdLevel);
        }else{
            setState(STATE_PREPARE);
            setCameraNode(null);
            mLiveCountIndex = -1;
        }
    }

    /**
     * Starts the preview on the calling thread, without the looper thread that play uses, and
     * leaves any earlier play looper running. The position argument is only logged.
     */
    public void playSync(final int position, final SubResourceNodeBean nodeBean, final SurfaceView surfaceView, final int sdLevel) {
        Logger.i(1, "position:" + position);
        setState(VideoBox.STATE_LOADING);
        this.setCameraNode(nodeBean);

        // With no slot, the box stays in the loading state with the node stored, and the SDK is
        // not called.
        if (mLiveCountIndex < 0) {
            return;
        }
        mVideoConfig.mCameName = nodeBean.getName();
        mVideoConfig.mSdLevel = sdLevel;

        // The SDK draws into the given surface. Its callbacks set the final state and update mSV's
        // playing flag even when a different surface was passed.
        VMSNetSDK.getInstance().startLiveOpt(mLiveCountIndex, nodeBean.getSysCode(), surfaceView,
                sdLevel, new OnVMSNetSDKBusiness() {

                    @Override
                    public void onFailure() {
                        VideoBox.this.setState(STATE_FAIL);
                        Logger.i(1, "live play faile");
                        if (VideoBox.this.mSV != null) {
                            VideoBox.this.mSV.setPlaying(false);
                        }
                    }

                    @Override
                    public void onSuccess(Object o) {
                        VideoBox.this.setState(STATE_PLAYING);
                        VideoBox.this.setCamName(nodeBean.getName());
                        if (VideoBox.this.mSV != null) {
                            VideoBox.this.mSV.setPlaying(true);
                        }
                    }
                });
    }

    /**
     * Same steps as playSync, but the SDK call runs on a new thread. position is only logged; the
     * slot used is mLiveCountIndex as read when that thread runs.
     */
    public void play(final int position, final SubResourceNodeBean nodeBean, final SurfaceView surfaceView, final int sdLevel) {
        Logger.i(1, "position:" + position);
        setState(VideoBox.STATE_LOADING);
        this.setCameraNode(nodeBean);

        if (mLiveCountIndex < 0) {
            return;
        }

        // Recorded before starting so resumePlay and the play control can repeat the call with the
        // same level.
        mVideoConfig.mCameName = nodeBean.getName();
        mVideoConfig.mSdLevel = sdLevel;
        new Thread() {
            @Override
            public void run() {
                // Prepares a Looper so this worker thread can host Handlers; loop() below then
                // blocks and keeps the thread running to process messages until the box stops or
                // plays again.
                Looper.prepare();
                // Registering this looper quits the one left by any earlier play, so only the
                // newest play thread keeps looping.
                setPlayLooper(Looper.myLooper());
                VMSNetSDK.getInstance().startLiveOpt(mLiveCountIndex, nodeBean.getSysCode(), surfaceView,
                        sdLevel, new OnVMSNetSDKBusiness() {

                            @Override
                            public void onFailure() {
                                setState(STATE_FAIL);
                                Logger.i(1, "live play faile");
                                if (mSV != null) {
                                    mSV.setPlaying(false);
                                }
                            }

                            @Override
                            public void onSuccess(Object o) {
                                // setState and setCamName post their view changes, so these
                                // callbacks can safely run off the UI thread.
                                setState(STATE_PLAYING);
                                VideoBox.this.setCamName(nodeBean.getName());
                                if (mSV != null) {
                                    mSV.setPlaying(true);
                                }
                            }

                            @Override
                            public void onStatusCallback(int i) {
                                super.onStatusCallback(i);
                                Logger.i(1, "play i:" + i);
                            }
                        });
                Looper.loop();
            }
        }.start();

    }

    /**
     * Quits the looper of the last play's thread and keeps looper in its place.
     */
    private synchronized void setPlayLooper(Looper looper) {
        if (mPlayLooper != null) {
            mPlayLooper.quit();
        }
        mPlayLooper = looper;
    }

    public void setState(final int state) {
        // The state is stored at once and the view changes are posted, so this can be called from
        // any thread, including SDK callbacks. Values other than the four constants change no
        // views.
        mState = state;
        this.post(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case STATE_PREPARE: {
                        mViewAddCam.setVisibility(View.VISIBLE);
                        mViewPlay.setVisibility(View.GONE);
                        mPrg.setVisibility(View.GONE);
                        break;
                    }
                    case STATE_LOADING: {
                        mViewAddCam.setVisibility(View.GONE);
                        mViewPlay.setVisibility(View.GONE);
                        mPrg.setVisibility(View.VISIBLE);
                        break;
                    }
                    // Failure shows the play control so the user can retry through ClickPlay.
                    case STATE_FAIL: {
                        mViewAddCam.setVisibility(View.GONE);
                        mViewPlay.setVisibility(View.VISIBLE);
                        mPrg.setVisibility(View.GONE);
                        break;
                    }
                    // Playing hides every control, leaving only the video and the caption visible.
                    case STATE_PLAYING: {
                        mViewAddCam.setVisibility(View.GONE);
                        mViewPlay.setVisibility(View.GONE);
                        mPrg.setVisibility(View.GONE);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Posts the caption text so it is applied on the UI thread; it does nothing if the caption
     * view is absent.
     */
    private void setCamName(final String name) {
        if (mTvCam == null) {
            return;
        }
        this.post(new Runnable() {
            @Override
            public void run() {
                mTvCam.setText(name);
            }
        });

    }

    /**
     * Changes only the progress view and leaves the add and play controls as they are; hidePrg
     * does the reverse.
     */
    private void showPrg() {
        if (mPrg == null) {
            return;
        }
        this.post(new Runnable() {
            @Override
            public void run() {
                mPrg.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hidePrg() {
        if (mPrg == null) {
            return;
        }
        this.post(new Runnable() {
            @Override
            public void run() {
                mPrg.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Passes each surface gesture to mZoomListener unchanged.
     */
    private class SvTouchCallback implements CustomSurfaceView.OnZoomListener {

        @Override
        public void onZoomChange(CustomRect originRect, CustomRect curRect) {
            mZoomListener.onZoomChange(originRect, curRect);
        }


        @Override
        public void onClick(CustomSurfaceView customSurfaceView) {
            mZoomListener.onClick(customSurfaceView);
        }

        @Override
        public void onDoubleClick(CustomSurfaceView customSurfaceView) {
            mZoomListener.onDoubleClick(customSurfaceView);
        }
    }

    /**
     * Fluent setters on the box's current config. Only isZoomEnable also affects the surface right
     * away; sdLevel is used by the next resumePlay or play-control replay.
     */
    public class Updater {
        public Updater sdLevel(int level) {
            mVideoConfig.mSdLevel = level;
            return this;
        }

        public Updater camName(String camname) {
            mVideoConfig.mCameName = camname;
            return this;
        }

        public Updater isZoomEnable(boolean enable) {
            mVideoConfig.mIsZoomEnable = enable;
            VideoBox.this.mSV.setZoomEnable(enable);
            return this;
        }
    }

    /**
     * Interface for the box's host; onVideoAddClick receives the clicked view and this box's
     * index.
     */
    public interface VideoBoxCallback {
        void onVideoStateChange(int code);

        void onVideoAddClick(View v, int index);

    }

    private class ClickAdd implements OnClickListener {
        @Override
        public void onClick(View view) {
            if (mCallback != null) {
                mCallback.onVideoAddClick(view, mIndex);
            }
        }
    }

    /**
     * Retries with the stored camera, the current slot and the configured level; it does nothing
     * when no camera was set.
     */
    private class ClickPlay implements OnClickListener {

        @Override
        public void onClick(View view) {
            if (mCameraNode != null) {
                play(mLiveCountIndex, mCameraNode, mSV, getVideoConfig().mSdLevel);
            }
        }
    }


}
