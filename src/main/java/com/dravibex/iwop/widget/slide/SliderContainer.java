/*
 * Installs swipe-back on an activity by adding a full-size SliderLayout as a child of the window's
 * decor view. The layout is tagged with id_view_slider so later calls can find it. Only the
 * slide-back event is passed on to the caller. setWhite stores a colour style and then pushes it
 * to the installed layout through updateConfig.
 */
package com.dravibex.iwop.widget.slide;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dravibex.iwop.R;

public class SliderContainer{
    public static void setUp(Activity activity,final OnSlideBackListener onSlideBackListener){
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        SliderLayout sliderLayout = new SliderLayout(activity,decorView);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        sliderLayout.setClipChildren(false);
        sliderLayout.setClipToOutline(false);

        sliderLayout.setLayoutParams(lp);
        sliderLayout.setId(R.id.id_view_slider);

        decorView.addView(sliderLayout);
        sliderLayout.setOnSlideBackListener(new SliderLayout.OnPanelSlideListener() {
            @Override
            public void onStateChanged(int newState) {

            }

            @Override
            public void onSlideBack() {
                // A null listener is allowed; the bulge then just animates back.
                if(onSlideBackListener!=null){
                    onSlideBackListener.onSlideBack();
                }
            }
        });
    }

    public static void updateConfig(Activity activity){
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        // Does nothing if setUp was never called for this activity.
        View view = decorView.findViewById(R.id.id_view_slider);
        if(view!=null&&view instanceof SliderLayout){
            ((SliderLayout) view).updateConfig();
        }
    }
    public static void setWhite(Context context,boolean isWhiteMode){
        if(isWhiteMode){
            SliderConfigManager.getInstance().setConfig(context,SliderConfigManager.CONFIG_STYLE_WHITE);
        }else{
            SliderConfigManager.getInstance().setConfig(context,SliderConfigManager.CONFIG_STYLE_BLACK);
        }
        // The context must be an Activity, since it is cast to one for the refresh.
        SliderContainer.updateConfig((Activity) context);
    }
    public interface OnSlideBackListener{
        void onSlideBack();
    }
}
