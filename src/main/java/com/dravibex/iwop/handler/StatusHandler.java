/*
 * Controls a window's status bar: transparent or colored bars, dark or light icons, and an
 * optional white overlay view the height of the status bar that fades in and out. On Android 6.0
 * and up, dark icons are set with SYSTEM_UI_FLAG_LIGHT_STATUS_BAR and also through MIUI's extra
 * window flags, found by reflection. After one failed reflection the MIUI path is switched off for
 * this instance. The overlay must be created by setStatusBarActive or createIndeStatusBg before
 * setStatusBarBgVisible does anything. A tag keyed by the overlay's own id records whether it is
 * shown, and a 300 ms alpha animator fades it.
 */
package com.dravibex.iwop.handler;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.generallibrary.utils.DifWindowUtils;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusHandler {
    public static int FLAG_NORMAL_TRANS = 0x400;
    public static int FLAG_TRANSE_LIGHT = 0x400;
    public static int FLAG_TRANSE_DARK = 0x400;
    private boolean mIsStatusLightEnable;
    /**
     * Starts true only in the one-argument constructor. The other constructor leaves it false, so
     * MIUI flags are never tried there. A failed reflection also sets it false.
     */
    private boolean mIsMIUIStatusEnable;
    private View mViewTarget;
    private Window mWindow;
    private View mViewStatusBg;
    private ObjectAnimator mOjAnimStatusBg;


    public StatusHandler(Window window) {
        mWindow = window;
        // Light mode needs API 23, the level at which setStatusBarLightMode acts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mIsStatusLightEnable = true;
        else
            mIsStatusLightEnable = false;
        mIsMIUIStatusEnable = true;
        init();
    }

    public StatusHandler(Window window, boolean isStatusLightEnable) {
        mWindow = window;
        mIsStatusLightEnable = isStatusLightEnable;
        init();
    }

    public void setStatusLightEnable(boolean isStatusLightEnable) {
        mIsStatusLightEnable = isStatusLightEnable;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void init() {
    }

    public void initNormalStatusBar(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //6.0以上改变状态栏的颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 让内容，显示到状态栏
            int flag_old = window.getDecorView().getSystemUiVisibility();
            // OR adds layout-fullscreen while keeping the existing flags, so content is drawn
            // under the status bar.
            int flag_new = flag_old|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(flag_new);

            // Dark icons are chosen because the bar becomes transparent over the content.
            setStatusBarLightMode(window, true);

            // 由窗口绘制系统栏背景
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);


            // 将状态栏设置为透明
            window.setStatusBarColor(Color.TRANSPARENT);

        } else {
            //6.0之前的设备，直接使用透明状态栏
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        }
    }

    public void initSimpleStatusBar(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setStatusBarLightMode(window, true);
            // Unlike initNormalStatusBar, content stays below the bar, which takes the title
            // background color. Below API 23 only the fullscreen flag is cleared.
            window.setStatusBarColor(ContextCompat.getColor(window.getContext(), R.color.colorTitleBg));
        }
    }
    /**
     * 设置状态栏文字及图标的颜色，同时尝试MIUI的设置方式
     *
     * @param window 需要设置的窗口
     * @param dark   是否把状态栏文字及图标颜色设置为深色
     */
    public void setStatusBarLightMode(Window window, boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


            // 改变状态栏字体颜色
            int flag_old = window.getDecorView().getSystemUiVisibility();
            int flag_new = flag_old;
            // Only the light-status-bar bit changes; every other visibility flag is carried over
            // from flag_old.
            if (dark)//设置状态栏黑色字体
                flag_new |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            else//恢复成白色字体
                flag_new &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            window.getDecorView().setSystemUiVisibility(flag_new);

            // Applies the same dark choice through MIUI after the standard flag has been set.
            MIUISetStatusBarLightMode(window, dark);


        }

    }
    public boolean isStatusBarLight(Window window){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


            // 判断是否设置了深色状态栏字体的标志
            int flag_old = window.getDecorView().getSystemUiVisibility();
            int flag_new = flag_old;
            // Clearing the bit and comparing tells whether it was set: the values differ only when
            // it was present. Below API 23 the result is always false.
            flag_new &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;


            if (flag_old!=flag_new)
                return true;
            else
                return false;


        }
        return false;


    }

    /**
     * 通过MIUI的接口设置状态栏文字及图标的颜色
     *
     * @param window 需要设置的窗口
     * @param dark   是否把状态栏文字及图标颜色设置为深色
     * @return boolean 成功执行返回true
     */
    private boolean MIUISetStatusBarLightMode(Window window, boolean dark) {
        if (!mIsMIUIStatusEnable)
            return false;
        boolean res = false;
        try {
            Class<?> clazz = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = clazz.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            // The field is static, so the object passed to getInt is ignored.
            int darkModeFlag = field.getInt(clazz);
            Method extraFlagField = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            // The second argument is always the dark-mode flag; the first is that flag for dark
            // icons or 0 for light ones.
            extraFlagField.invoke(window, dark ? darkModeFlag : 0, darkModeFlag);
            res = true;
            mIsMIUIStatusEnable = true;
        } catch (Exception e) {
            //失败一次后就不再尝试
            Logger.i(1, "not MI");
            mIsMIUIStatusEnable = false;
        }

        return res;
    }

    public void createIndeStatusBg(View rootView) {
        // Creates the overlay only when the root does not already hold one. If one exists,
        // mViewStatusBg keeps its previous value, possibly null, and isStatusActive reflects that.
        if (rootView.findViewById(R.id.id_indie_status_bg) == null) {
            mViewStatusBg = new View(ApplicationIWOP.getInstance());
            mViewStatusBg.setId(R.id.id_indie_status_bg);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    DifWindowUtils.getStatusBarHeight(ApplicationIWOP.getInstance()));
            mViewStatusBg.setLayoutParams(lp);
            mViewStatusBg.setAlpha(0);
            // Tag false marks the overlay as hidden, matching its starting alpha of 0.
            mViewStatusBg.setTag(mViewStatusBg.getId(), false);
            mViewStatusBg.setBackgroundColor(Color.WHITE);
            ViewGroup root = (ViewGroup) rootView;
            // rootView must be a ViewGroup, or this cast throws.
            root.addView(mViewStatusBg);


            // The animator runs alpha from 0 to 1 in 300 ms; reverse plays it back toward 0 to
            // hide the overlay.
            mOjAnimStatusBg = ObjectAnimator.ofFloat(mViewStatusBg, "alpha", 0f, 1f).setDuration(300);
        }
    }

    public void setStatusBarActive(Window window) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setStatusBarLightMode(window, true);
            // Looks in the decor view under a different id from createIndeStatusBg. Both methods
            // write mViewStatusBg, so the one created last is the overlay that gets animated.
            if (window.getDecorView().findViewById(R.id.id_status_bg) == null) {
                mViewStatusBg = new View(ApplicationIWOP.getInstance());
                mViewStatusBg.setId(R.id.id_status_bg);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        DifWindowUtils.getStatusBarHeight(ApplicationIWOP.getInstance()));
                mViewStatusBg.setLayoutParams(lp);
                mViewStatusBg.setAlpha(0);
                mViewStatusBg.setTag(mViewStatusBg.getId(), false);
                mViewStatusBg.setBackgroundColor(Color.WHITE);
                ViewGroup root = (ViewGroup) window.getDecorView();
                root.addView(mViewStatusBg);


                mOjAnimStatusBg = ObjectAnimator.ofFloat(mViewStatusBg, "alpha", 0f, 1f).setDuration(300);
            }

        }
    }



    public void setStatusBarBgVisible(Window window, boolean visible) {
        // Icon color follows visibility: a visible white overlay gets dark icons, and a hidden one
        // gets light icons.
        setStatusBarBgVisible(window, visible, visible);
    }

    public void setStatusBarBgVisible(Window window, boolean visible, boolean statusBarLightEnable) {
        // Does nothing until an overlay exists, not even the icon change.
        if (!isStatusActive())
            return;
        // The icon mode is applied before the state check, so it changes even when visibility does
        // not.
        setStatusBarLightMode(window, statusBarLightEnable);
        if (mViewStatusBg.getTag(mViewStatusBg.getId()) != null) {
            boolean isNowBgShow = (boolean) mViewStatusBg.getTag(mViewStatusBg.getId());
            // Returns when the requested state is already shown, so the fade is not replayed.
            if (isNowBgShow == visible)
                return;
        }
        mViewStatusBg.setTag(mViewStatusBg.getId(), visible);
        // The view and the animator are created together by both methods that make the overlay.
        if (mViewStatusBg != null && mOjAnimStatusBg != null) {

            if (visible) {
                mOjAnimStatusBg.start();
            } else {
                mOjAnimStatusBg.reverse();
            }
        }
    }

    public boolean isStatusActive() {
        return mViewStatusBg != null;
    }

}
