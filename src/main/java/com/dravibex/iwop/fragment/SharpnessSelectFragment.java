/*
 * Bottom dialog that lets the user pick a video stream quality and reports it to the host
 * activity. The host must implement OnSharpnessFragmentCallback, which onAttach enforces, and
 * setSdLevel has to be called before the view is created for the current level to be preselected.
 * onCreateView maps the level to a radio button and each later selection back to a CommonDefine
 * stream constant. onActivityCreated and onStart shape the dialog window: full width, anchored at
 * the bottom, transparent background and no dimming.
 */
package com.dravibex.iwop.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioGroup;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.CommonDefine;
import com.dravibex.iwop.R;

/**
 * 分辨率选择Fragment(主子码流)
 */
public class SharpnessSelectFragment extends DialogFragment {

    private View mView;
    private OnSharpnessFragmentCallback mListener;
    private RadioGroup mRgSd;
    /**
     * -1 means no level was set, which the switch in onCreateView treats like any unknown value
     * and preselects rb_sd_1.
     */
    private int mSdLevel = -1;


    public interface OnSharpnessFragmentCallback {

        void onSharpnessSelected(int type);
    }

    public SharpnessSelectFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSharpnessFragmentCallback) {
            mListener = (OnSharpnessFragmentCallback) context;
        } else {
            // Failing here stops a host without the interface at attach time instead of at the
            // first selection.
            throw new RuntimeException(context.toString()
                    + " must implement OnSharpnessFragmentCallback");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.i(1, "onCreateView");
        mView = inflater.inflate(R.layout.layout_sharp, container);
        // Tapping the root area around the radio group closes the dialog.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mRgSd = (RadioGroup) mView.findViewById(R.id.rg_sd);
        int idCheck = 0;
        // Buttons map as rb_sd_0 to MAIN_HIGH_STREAM, rb_sd_1 to SUB_STREAM and rb_sd_2 to
        // SUB_STANDARD_STREAM, the same pairs used by the listener below.
        switch (mSdLevel) {
            case CommonDefine.MAIN_HIGH_STREAM:
                idCheck = R.id.rb_sd_0;
                break;
            case CommonDefine.SUB_STANDARD_STREAM:
                idCheck = R.id.rb_sd_2;
                break;
            case CommonDefine.SUB_STREAM:
                idCheck = R.id.rb_sd_1;
                break;
            default:
                idCheck = R.id.rb_sd_1;
        }

        // The button is checked before the listener is attached, so the preselection does not
        // report a choice to the host.
        mRgSd.check(idCheck);
        mRgSd.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                group.getCheckedRadioButtonId();
                // The dialog stays open after a pick; each new check sends one more callback.
                if (checkedId == R.id.rb_sd_0) {//高清
                    Logger.i(1, "check0");
                    mListener.onSharpnessSelected(CommonDefine.MAIN_HIGH_STREAM);
                } else if (checkedId == R.id.rb_sd_1) {//标清
                    mListener.onSharpnessSelected(CommonDefine.SUB_STREAM);
                    Logger.i(1, "check1");
                } else if (checkedId == R.id.rb_sd_2) {//流畅
                    mListener.onSharpnessSelected(CommonDefine.SUB_STANDARD_STREAM);
                    Logger.i(1, "check2");
                }
            }
        });

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog and its window exist by this point, which is why the window is shaped here
        // and not in onCreateView.
        Window window = getDialog().getWindow();
        //去掉默认的border
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);


    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        //透明度
        windowParams.dimAmount = 0.0f;
        window.setAttributes(windowParams);
    }

    public void setSdLevel(int level) {
        mSdLevel = level;
    }
}
