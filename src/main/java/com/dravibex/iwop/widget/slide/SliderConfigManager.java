/*
 * Keeps the slider colours in a shared-preferences file named by CONFIG. setConfig writes one of
 * two fixed colour sets, and getConfig reads them back into a new SliderConfig. The lazily created
 * singleton holds no per-call state, so any caller reads whatever style was stored last.
 */
package com.dravibex.iwop.widget.slide;

import android.content.Context;

import com.dravibex.iwop.utils.SPUtils;

public class SliderConfigManager {
    private static SliderConfigManager mInstance;
    private static final String CONFIG = "iwop_slider_config";
    public static final int CONFIG_STYLE_BLACK = 1;
    public static final int CONFIG_STYLE_WHITE = 2;

    private int mColorBgBlack = 0xEE333333;
    private int mColorBgWhite = 0xFFF9F9F9;

    private int mColorBorderBlack = 0xFFCCCCCC;
    private int mColorBorderWhite = 0xFF000000;

    private int mColorArrBlack = 0xFF444444;
    private int mColorArrWhite = 0xFFFFFFFF;
    public static SliderConfigManager getInstance(){
        // Double-checked creation: the lock is taken only while no instance exists yet.
        if(mInstance==null){
            synchronized (SliderConfigManager.class){
                if(mInstance == null){
                    mInstance = new SliderConfigManager();
                }
            }
        }
        return mInstance;
    }

    private SliderConfigManager(){

    }
    public SliderConfig getConfig(Context context){
        SPUtils sp = new SPUtils(context, CONFIG);
        SliderConfig sliderConfig = new SliderConfig();
        // The defaults match CONFIG_STYLE_BLACK, so with nothing stored the result equals the
        // black style.
        sliderConfig.mColorBg = sp.getInt("color_bg",mColorBgBlack);
        sliderConfig.mColorBorder =sp.getInt("color_border",0);
        sliderConfig.mColorArrow = sp.getInt("color_arrow",mColorArrWhite);
        return sliderConfig;
    }

    public void setConfig(Context context,int style){
        SPUtils sp = new SPUtils(context, CONFIG);
        // Any style other than the two constants writes nothing.
        switch (style){
            case CONFIG_STYLE_BLACK:
                sp.put("color_bg",mColorBgBlack);
                sp.put("color_border",0);
                sp.put("color_arrow",mColorArrWhite);

                break;
            case CONFIG_STYLE_WHITE:
                sp.put("color_bg",mColorBgWhite);
                sp.put("color_border",mColorBorderBlack);
                sp.put("color_arrow",mColorArrBlack);
                break;
        }
    }
}
