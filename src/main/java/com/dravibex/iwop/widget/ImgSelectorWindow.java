/*
 * A full-screen popup that hosts a bottom sheet with take-photo, gallery and cancel rows over a
 * dimming backdrop. show adds the popup and then expands the sheet. A tap on any row or on the
 * backdrop collapses the sheet, and the collapse callback dismisses the popup. Photo and gallery
 * taps notify the registered listener and set a flag, which the caller can read after dismissal
 * through isGoNext and clear with resetNextState.
 */
package com.dravibex.iwop.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;

public class ImgSelectorWindow extends PopupWindow {
    View content;
    private Context mContext;
    private View mBox, mBlackWall;
    private String mID, mType;
    private BottomSheetBehavior mBehavior;
    public static final int action_cmd_reply = 11,
            action_cmd_copy = 12,
            action_cmd_report = 13,
            action_cmd_cancel = 14;
    private OnChannelSelectedListener mListener;
    /**
     * Set to true by the photo and gallery rows; within this class only resetNextState sets it
     * back to false.
     */
    private boolean mIsGoNext = false;

    public ImgSelectorWindow(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {

        setBackgroundDrawable(null);
        setTouchable(true);
        setFocusable(true);
        // Filling the screen in both directions lets the black wall cover everything outside the
        // sheet, so outside taps land on it.
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        //content
        content = LayoutInflater.from(mContext).inflate(R.layout.layout_img_sel_window, null);
        setContentView(content);

        //behavior
        mBox = content.findViewById(R.id.l_layout_box);
        mBlackWall = content.findViewById(R.id.view_black_wall);
        mBlackWall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBottomSheet();
            }
        });
        // The sheet behavior drives both the dismissal and the backdrop fade.
        mBehavior = BottomSheetBehavior.from(mBox);
        mBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Collapsed counts as closed: reaching it by drag, backdrop tap or row tap
                // dismisses the popup.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    dismiss();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // The backdrop alpha follows the sheet's slide offset, so the dimming fades in
                // step with the sheet's movement.
                mBlackWall.setAlpha(slideOffset);
            }
        });

        //cmd
        content.findViewById(R.id.tv_cmd_take_photo).setOnClickListener(new ClickCmd());
        content.findViewById(R.id.tv_cmd_pic).setOnClickListener(new ClickCmd());
        content.findViewById(R.id.tv_cmd_cancel).setOnClickListener(new ClickCmd());
    }

    /**
     * True once the photo or gallery row has been tapped since the last resetNextState.
     */
    public boolean isGoNext() {
        return mIsGoNext;
    }

    public void resetNextState() {
        mIsGoNext = false;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
          super.showAtLocation(parent, gravity, x, y);
    }

    public void show() {
        // TOP gravity with zero offsets puts the full-size popup at the top of the window that
        // holds mBlackWall.
        showAtLocation(mBlackWall, Gravity.TOP, 0, 0);
         // Expanding the sheet needs a laid-out view. A zero height means layout has not run yet,
         // so the expand is retried after 100 ms.
         if (mBlackWall.getHeight() > 0) {
            showUp();
        } else {
            mBlackWall.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showUp();
                    Logger.i(1, "showUpDelay");
                }
            }, 100);
        }

    }

    private void hideWall() {
        dismiss();
    }

    private void showUp() {
        mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void hideBottomSheet() {
        mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public interface OnChannelSelectedListener {
        public void onTakePhotoGo();

        public void onGalleryGo();
    }

    public void setOnChannelListener(OnChannelSelectedListener listener) {
        mListener = listener;
    }

    /**
     * A separate instance is attached to each of the three rows; all of them share the enclosing
     * window's listener and flag.
     */
    private class ClickCmd implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The cancel row matches no case, so it only collapses the sheet.
            switch (v.getId()) {
                case R.id.tv_cmd_pic:
                    if (mListener != null)
                        mListener.onGalleryGo();
                    // The listener is called before the flag is set, and the flag is set even when
                    // no listener is registered.
                    mIsGoNext = true;
                    break;
                case R.id.tv_cmd_take_photo:
                    if (mListener != null) {
                        mListener.onTakePhotoGo();
                    }
                    mIsGoNext = true;
                    break;
            }
            // Cancel leaves isGoNext false, so the dismiss answers the page with a failure.
            hideBottomSheet();
        }
    }


}
