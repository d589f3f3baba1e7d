package com.dravibex.iwop.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.generallibrary.utils.Logger;
import com.generallibrary.utils.ToastUtils;
import com.generallibrary.utils.WeakHandler;
import com.dravibex.iwop.R;
import com.dravibex.iwop.handler.PageTaskHandler;
import com.dravibex.iwop.handler.StatusHandler;
import com.dravibex.iwop.presenter.HandShakeHandler;
import com.dravibex.iwop.widget.ProgressDialog;
import com.dravibex.iwop.widget.TitlePrimary;
import com.dravibex.iwop.widget.TitleSecondary;
import com.dravibex.iwop.widget.slide.SliderContainer;

/**
 * Base of the app's screens. onCreate sets up the context, the handler, the status bar and the
 * slide-back gesture, then runs initVar, initView (which sets the content view), initListener and
 * loadData in that order. It does not register with EventBus; screens that listen do it themselves.
 */
public abstract class AppBaseActivity extends AppCompatActivity implements WeakHandler.IHandler {

    protected Context mContext;
    /**
     * Main-looper handler whose messages go to handleMessage while this screen is alive.
     */
    protected WeakHandler mHandler;

    private StatusHandler mStatusHandler;
    private ProgressDialog mProgressDialog;
    private AlertDialog mNeedLoginDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mHandler = new WeakHandler(this);

        mStatusHandler = new StatusHandler(getWindow());
        if (isAutoSetStatusBar()) {
            mStatusHandler.initSimpleStatusBar(getWindow());
        }

        SliderContainer.setUp(this, new SliderContainer.OnSlideBackListener() {
            @Override
            public void onSlideBack() {
                AppBaseActivity.this.onSlideBack();
            }
        });

        initVar();
        initView();
        initListener();
        loadData();
    }

    protected abstract void initVar();

    /**
     * Sets the content view and looks up the views.
     */
    protected abstract void initView();

    protected abstract void initListener();

    protected abstract void loadData();

    @Override
    public abstract void handleMessage(Message msg);

    /**
     * False leaves the status bar to the screen (through getStatusHandler()). True gives the plain
     * opaque bar in the title colour with dark icons.
     */
    protected boolean isAutoSetStatusBar() {
        return true;
    }

    /**
     * True: a touch outside the focused input hides the soft keyboard.
     */
    protected boolean isDispatchForInput() {
        return true;
    }

    /**
     * A completed edge swipe finishes the screen. Screens with their own back rules override this
     * and call super when the screen should really close.
     */
    protected void onSlideBack() {
        finish();
    }

    public StatusHandler getStatusHandler() {
        return mStatusHandler;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && isDispatchForInput()) {
            View focus = getCurrentFocus();
            if (focus instanceof EditText && !isTouchInView(focus, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isTouchInView(View view, MotionEvent ev) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect.contains((int) ev.getRawX(), (int) ev.getRawY());
    }

    /**
     * Finds the title bar (id title_bar), sets its title and makes its navigation button close the
     * screen.
     */
    protected TitleSecondary initTitleSecondary(String title) {
        TitleSecondary titleBar = (TitleSecondary) findViewById(R.id.title_bar);
        titleBar.setTitle(title);
        titleBar.setOnNavigationBtnClickListener(new TitleSecondary.OnNavigationBtnClickListener() {
            @Override
            public void onNavigationClick(View view) {
                finish();
            }
        });
        return titleBar;
    }

    protected TitlePrimary initTitlePrimary(String title) {
        TitlePrimary titleBar = (TitlePrimary) findViewById(R.id.title_primary);
        titleBar.setTitle(title);
        return titleBar;
    }

    /**
     * The screen's list (id recycler_view) as a vertical list.
     */
    protected RecyclerView initRvSimple() {
        RecyclerView rv = (RecyclerView) findViewById(R.id.recycler_view);
        rv.setLayoutManager(new LinearLayoutManager(mContext));
        return rv;
    }

    /**
     * Can be called from any thread.
     */
    protected void toastGo(String msg) {
        ToastUtils.showToast(mContext, msg);
    }

    protected void showProgressDialog() {
        showProgressDialog(null);
    }

    /**
     * One dialog per screen: a second call only changes its message.
     */
    protected void showProgressDialog(String msg) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext, "请稍候");
        }
        mProgressDialog.setMsg(msg);
        if (!mProgressDialog.isShowing() && !isFinishing()) {
            mProgressDialog.show();
        }
    }

    protected void closeProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * The session is gone and could not be renewed. The dialog cannot be dismissed; its button logs
     * out and opens the login screen as a new task. Shown at most once at a time.
     */
    protected void showNeedLoginDialog() {
        if (isFinishing() || (mNeedLoginDialog != null && mNeedLoginDialog.isShowing())) {
            return;
        }
        if (mNeedLoginDialog == null) {
            mNeedLoginDialog = new AlertDialog.Builder(mContext)
                    .setTitle("登录已失效")
                    .setMessage("登录信息已失效,请重新登录")
                    .setCancelable(false)
                    .setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PageTaskHandler.getInstance().logOut(mContext);
                        }
                    })
                    .create();
        }
        mNeedLoginDialog.show();
    }

    /**
     * Checks the session (logging in again automatically if it has expired) and reports to
     * onHandShakeSuccess / onHandShakeFailure.
     */
    protected void handShakeWithLogin() {
        HandShakeHandler.getInstance().handShakeWithLogin(new HandShakeHandler.shakeResultCallback() {
            @Override
            protected void onSuccess() {
                onHandShakeSuccess();
            }

            @Override
            protected void onCheckFailed(boolean isOffLine, boolean isNeedLogin) {
                onHandShakeFailure(isOffLine, isNeedLogin);
            }
        });
    }

    protected void handShakeWithLogin(HandShakeHandler.shakeResultCallback callback) {
        HandShakeHandler.getInstance().handShakeWithLogin(callback);
    }

    protected void onHandShakeSuccess() {
        Logger.i(1, "handShake success");
    }

    /**
     * An offline failure is told in a toast; a lost session asks the user to log in again.
     */
    protected void onHandShakeFailure(boolean isOffLine, boolean isNeedLogin) {
        Logger.i(1, "handShake failed", isOffLine, isNeedLogin);
        if (isOffLine) {
            toastGo("网络不畅,请稍后重试");
        }
        if (isNeedLogin) {
            showNeedLoginDialog();
        }
    }

    /**
     * Lays the content out under the status bar (call before setContentView), as
     * TitleSecondary.setFit expects. statusBarColor 0 is a fully transparent bar; isLightStatus
     * gives dark status icons. isNavigationTranslucent also lays the content under a transparent
     * navigation bar, with dark navigation icons when isLightNavigation is true.
     */
    protected void setSystemBarTranslucent(boolean isLightStatus, boolean isNavigationTranslucent,
                                           boolean isLightNavigation, int statusBarColor) {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (isNavigationTranslucent) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        window.getDecorView().setSystemUiVisibility(flags);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);
            mStatusHandler.setStatusBarLightMode(window, isLightStatus);
            if (isNavigationTranslucent) {
                setDarkNavigationIcon(isLightNavigation, Color.TRANSPARENT);
            }
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (isNavigationTranslucent) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }
    }

    /**
     * Colours the navigation bar; isDark gives dark navigation icons (from Android 8.0), for a
     * light bar colour.
     */
    protected void setDarkNavigationIcon(boolean isDark, int navigationBarColor) {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setNavigationBarColor(navigationBarColor);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int flags = window.getDecorView().getSystemUiVisibility();
            if (isDark) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            window.getDecorView().setSystemUiVisibility(flags);
        }
    }
}
