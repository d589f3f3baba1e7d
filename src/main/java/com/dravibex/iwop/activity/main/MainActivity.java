/*
 * Hosts the app's main screen: a two-page ViewPager (home and "my") kept in step with a bottom
 * navigation bar, plus an offline banner, a password-reset prompt, avatar picking and an update
 * check. Static actionStart helpers pass the offline flag, tenant name, page state and an optional
 * target page through the Intent; onCreate and initVar read them before initView builds the UI and
 * loadData runs the update check. Offline state arrives from the application on each resume and
 * from EventBus messages while started, and is pushed to the home fragment. The page state decides
 * whether the target page opens and how the home fragment's stack state is set.
 */
package com.dravibex.iwop.activity.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bilibili.boxing.Boxing;
import com.bilibili.boxing.BoxingCrop;
import com.bilibili.boxing.BoxingMediaLoader;
import com.bilibili.boxing.model.config.BoxingConfig;
import com.bilibili.boxing.model.config.BoxingCropOption;
import com.bilibili.boxing.model.entity.BaseMedia;
import com.bilibili.boxing_impl.ui.BoxingActivity;
import com.generallibrary.utils.DifSystemUtils;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.CommonDefine;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.AppBaseActivity;
import com.dravibex.iwop.activity.PageActivity;
import com.dravibex.iwop.activity.TestActivity;
import com.dravibex.iwop.activity.UpdateActivity;
import com.dravibex.iwop.activity.phone.SmsForResetActivity;
import com.dravibex.iwop.fragment.MainHomeFragment;
import com.dravibex.iwop.fragment.MainMyFragment;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.EventMsgSimple;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.MyFragmentListener;
import com.dravibex.iwop.handler.PageTaskHandler;
import com.dravibex.iwop.image_selector.impl.BoxingGlideLoader;
import com.dravibex.iwop.image_selector.impl.BoxingUcrop;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.presenter.HandShakeHandler;
import com.dravibex.iwop.presenter.UpdatePresenter;
import com.dravibex.iwop.widget.TitlePrimary;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 主界面
 */
public class MainActivity extends AppBaseActivity implements MyFragmentListener {
  /**
   * PAGE_STATE_NEW marks a fresh launch and PAGE_STATE_OLD a page that has already been shown; 0
   * from a missing extra is treated as NEW in onCreate.
   */
  private final static int PAGE_STATE_NEW = 1;
  private final static int PAGE_STATE_OLD = 2;
  private static final String APP_ID = "YOUR_APP_ID";
  /**
   * Time in milliseconds of the last first back press or slide, used for the press-twice-to-exit
   * window.
   */
  private long exitTime;
  private boolean mIsOffLine;//是否离线
  private boolean mIsInBackground;//是否在后台
  private TitlePrimary mTitlePaimary;
  private BottomNavigationView mNavigation;
  private ViewPager mViewPager;
  private TextView mTvOffline;
  private UpdatePresenter mPresenterUpdate;
  private String mCurrentTenant;
  private int mPageState;
  /**
   * Set in initVar from the current user; onResume only compares against it once it is 0 or more,
   * so -1 skips that check.
   */
  private int mOldTenantId = -1;//上次的tenantid


  /**
   * Launches on top of the current task as a new page, so initView will open the target page if
   * one is given.
   */
  public static void actionStart(Context act, boolean isOffLine, String tenantName, AppsBean target) {
    Intent intent = new Intent(act, MainActivity.class);
    intent.putExtra("isOffLine", isOffLine);
    intent.putExtra("tenantName", tenantName);
    intent.putExtra("pageState", PAGE_STATE_NEW);
    if (target != null) intent.putExtra("target", (Parcelable) target);
    act.startActivity(intent);
  }

  /**
   * Same extras as actionStart, but the flags clear the existing task so this activity becomes its
   * root.
   */
  public static void actionStartSingle(Context act, boolean isOffLine, String tenantName, AppsBean target) {
    Intent intent = new Intent(act, MainActivity.class);
    intent.putExtra("isOffLine", isOffLine);
    intent.putExtra("tenantName", tenantName);
    intent.putExtra("pageState", PAGE_STATE_NEW);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    if (target != null) intent.putExtra("target", (Parcelable) target);
    act.startActivity(intent);
  }

  /**
   * Clears the task like actionStartSingle but marks the page as old and passes no target, so no
   * target page is opened and the home fragment is not given a new stack state.
   */
  public static void actionStartSingleStateOld(Context act, boolean isOffLine, String tenantName) {
    Intent intent = new Intent(act, MainActivity.class);
    intent.putExtra("isOffLine", isOffLine);
    intent.putExtra("tenantName", tenantName);
    intent.putExtra("pageState", PAGE_STATE_OLD);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    act.startActivity(intent);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Registration here is paired with the unregister in onStop, so events are only handled while
    // the activity is started.
    EventBus.getDefault().register(this);
    Logger.i(1, "onActivityStart");
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Events are not delivered while unregistered, so the offline flag is re-read from the
    // application on every resume instead of trusting the last event.
    mIsOffLine = ApplicationIWOP.getInstance().isOffLine();
    mTvOffline.setVisibility(mIsOffLine ? View.VISIBLE : View.GONE);
    setFragmentOffLine(mIsOffLine);
    // A handshake is repeated only when onStop found the whole app had left the foreground, not
    // after an in-app screen change.
    if (mIsInBackground) HandShakeHandler.getInstance().handShakeWithLogin(null);
    ApplicationIWOP.getInstance().registerNetWorkReceiver();
    if (mOldTenantId >= 0) {
      if (mOldTenantId != UserManager.getInstance().getUser().mTenantId) {

      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Once paused the page counts as old, so a later save stores PAGE_STATE_OLD and a recreated
    // activity neither reopens the target page nor gives new home fragments a new stack state.
    mPageState = PAGE_STATE_OLD;
  }

  @Override
  protected void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
    // Recorded at stop time and read by the next onResume.
    mIsInBackground = !DifSystemUtils.isRunningForeground();
    MainHomeFragment homFragment = getMainHomFragment();
    if (homFragment != null) homFragment.setStackState(false);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Both values are read back by onCreate and onRestoreInstanceState after recreation.
    outState.putBoolean("isOffLine", mIsOffLine);
    outState.putInt("pageState", mPageState);
    Logger.i(1, "onActivitySaveIns");
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    Logger.i(1, "onActivityRestore");
    mIsOffLine = savedInstanceState.getBoolean("isOffLine", false);
    mPageState = savedInstanceState.getInt("pageState");
  }

  /**
   * 处理事件消息
   */
  @Subscribe
  public void onEvent(EventMsgSimple event) {
    // Status 10 clears the offline banner and 11 shows it, both also updating the home fragment;
    // 12 shows the login dialog, 13 asks the "my" fragment to refresh its notification dot, and
    // any other status is ignored.
    switch (event.status) {
      case 10:
        mIsOffLine = false;
        mTvOffline.setVisibility(View.GONE);
        setFragmentOffLine(mIsOffLine);
        break;
      case 11:
        mIsOffLine = true;
        mTvOffline.setVisibility(View.VISIBLE);
        setFragmentOffLine(mIsOffLine);
        break;
      case 12:
        showNeedLoginDialog();
        break;
      case 13:
        checkNotifyDot();
        break;
    }
  }

  @Subscribe(sticky = true)
  public void onEventSticy(EventMsgSimple event) {
    // Removing the sticky event stops it from being delivered again on the next register in
    // onStart.
    EventBus.getDefault().removeStickyEvent(event);
    int status = event.status;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    // A fresh launch reads the page state from the Intent and a recreation from the saved bundle;
    // it is assigned before super.onCreate so the value is ready for anything that call runs.
    if (savedInstanceState == null)
      mPageState = getIntent().getIntExtra("pageState", 0);
    else
      mPageState = savedInstanceState.getInt("pageState");
    // A bundle or Intent without the key gives 0, which becomes NEW; OLD passes through unchanged.
    if (mPageState == 0 || mPageState == PAGE_STATE_NEW) mPageState = PAGE_STATE_NEW;
    super.onCreate(savedInstanceState);
  }

  @Override
  protected boolean isAutoSetStatusBar() {
    return false;
  }

  @Override
  protected void initVar() {
    // Missing extras default to online and a null tenant name.
    mIsOffLine = getIntent().getBooleanExtra("isOffLine", false);
    mCurrentTenant = getIntent().getStringExtra("tenantName");
    Logger.i(1, "isOffLine:" + mIsOffLine);

    mPresenterUpdate = UpdatePresenter.create(mContext, new ViewCallback());


    IWXAPI api = WXAPIFactory.createWXAPI(this, "aaa", true);

    // 将该app注册到微信
    boolean isOk = api.registerApp("aaa");
    Logger.i(1, "isRegister:" + isOk);
    mOldTenantId = UserManager.getInstance().getUser().mTenantId;
  }

  @Override
  public void onActivityReenter(int resultCode, Intent data) {
    super.onActivityReenter(resultCode, data);
    Logger.i(551);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Logger.i(1, "onActivityResult", requestCode, resultCode);
    // 2048 must match the request code used in onChooseAvantar; only the first selected media is
    // passed to the "my" fragment, and a null result or empty list is ignored.
    if (requestCode == 2048) {
      List<BaseMedia> medias = Boxing.getResult(data);
      if (medias == null) return;
      Logger.i(1, "medias:" + medias.toString());
      if (medias.size() > 0 && getMainMyFragment() != null) {
        getMainMyFragment().setSelectedImg(medias.get(0));
      }
    }

  }

  @Override
  protected void initView() {
    Logger.i(1, "initView");
    // The target page opens only on a new launch, so a recreated activity in the OLD state does
    // not open it a second time.
    AppsBean appsBean = getIntent().getParcelableExtra("target");
    if (appsBean != null && mPageState == PAGE_STATE_NEW) {
      PageActivity.actionStart(mContext, appsBean.url, appsBean.mId, appsBean.mSsoUrl);
    }
    getStatusHandler().initNormalStatusBar(getWindow());
    setContentView(R.layout.activity_sections_main);

    mTitlePaimary = initTitlePrimary("首页");
    mViewPager = findViewById(R.id.sections_main_viewpager);
    mViewPager.setAdapter(new PageAdapter(getSupportFragmentManager()));
    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {
        // Swiping the pager selects the matching nav item, which runs the nav listener; its
        // setCurrentItem on the same page changes nothing but updates the title.
        switch (position) {
          case 0:
            mNavigation.setSelectedItemId(R.id.navigation_home);
            break;
          case 1:
            mNavigation.setSelectedItemId(R.id.navigation_my);
            break;
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });


    mNavigation = findViewById(R.id.sections_main_navigation);
    // Each nav item maps to a pager index and title; returning false for an unknown id leaves the
    // selection unchanged.
    mNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
      @Override
      public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        boolean r = false;
        switch (item.getItemId()) {
          case R.id.navigation_home:
            mViewPager.setCurrentItem(0);
            mTitlePaimary.setTitle(R.string.title_home);
            r = true;
            break;
          case R.id.navigation_my:
            mViewPager.setCurrentItem(1);
            mTitlePaimary.setTitle(R.string.title_my);
            r = true;
            break;
        }
        return r;
      }
    });
    // Selecting home at start runs the listener once, so the title and page are set before any
    // user input.
    mNavigation.setSelectedItemId(R.id.navigation_home);

    // The test entry view is only shown and wired in debug builds.
    if (CommonDefine.IS_DEBUG) {
      View viewGoTest = findViewById(R.id.view_go_test);
      viewGoTest.setVisibility(View.VISIBLE);
      viewGoTest.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startActivity(new Intent(MainActivity.this, TestActivity.class));
        }
      });
    }

    mTvOffline = findViewById(R.id.tv_offline);
    mTvOffline.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        HandShakeHandler.getInstance().handShakeWithLogin(null);
      }
    });
    // The banner and home fragment are only changed for offline here; online is the layout's
    // default and onResume updates both again.
    if (mIsOffLine) {
      mTvOffline.setVisibility(View.VISIBLE);
      setFragmentOffLine(true);
    }

    boolean isNeedReset = UserManager.getInstance().getUser().mIsReset;
    // The reset prompt needs all three: the user is flagged for reset, the app is online, and a
    // phone number exists to receive the reset code; it cannot be cancelled, so one of its buttons
    // must be pressed.
    if (isNeedReset && !mIsOffLine && !TextUtils.isEmpty(UserManager.getInstance().getUser().mPhone)) {
      AlertDialog dialog = new AlertDialog.Builder(mContext)
          .setTitle("请重置密码")
          .setMessage("您的账号使用的是默认密码,为了账号安全应尽快修改,现在去修改吗?")
          .setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
          })
          .setPositiveButton("去修改", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The handshake confirms the session before the SMS reset screen opens; on failure
              // only the offline case shows a toast, so a failure that needs login gives no
              // message here.
              HandShakeHandler.getInstance().handShakeWithLogin(new HandShakeHandler.shakeResultCallback() {
                @Override
                protected void onSuccess() {
                  SmsForResetActivity.actionStart(mContext);
                }

                @Override
                protected void onCheckFailed(boolean isOffLine, boolean isNeedLogin) {
                  if (isOffLine) {
                    toastGo("网络不畅,请稍后重试");
                  }
                }
              });
            }
          })
          .setCancelable(false)
          .create();
      dialog.show();
    }
  }

  /**
   * Does nothing if the pager has not yet created the home fragment.
   */
  private void setFragmentOffLine(boolean isOffLine) {
    if (getMainHomFragment() != null) getMainHomFragment().setIsOffLine(isOffLine);
  }

  /**
   * 让MainMyFragment检查消息提示红点
   */
  private void checkNotifyDot() {
    if (getMainMyFragment() != null) {
      getMainMyFragment().checkNotifyDot();
    }
  }

  /**
   * 供fragment调用,打开图片选择并裁剪头像
   */
  @Override
  public void onChooseAvantar() {
    BoxingMediaLoader.getInstance().init(new BoxingGlideLoader());
    BoxingCrop.getInstance().init(new BoxingUcrop());

    // The crop result is written into the app's private files directory under a name from the
    // current milliseconds, e.g. "<millis>.png", so each pick gets a new file.
    Uri destUri = new Uri.Builder()
        .scheme("file")
        .appendPath(getFilesDir().getAbsolutePath())
        .appendPath(String.format(Locale.US, "%s.png", System.currentTimeMillis()))
        .build();


    BoxingCropOption cropOption = new BoxingCropOption(destUri);
    // A 1:1 aspect ratio with a 1000×1000 cap yields a square avatar no larger than 1000 pixels
    // per side.
    cropOption.aspectRatio(1.f, 1.f).withMaxResultSize(1000, 1000);
    BoxingConfig config = new BoxingConfig(BoxingConfig.Mode.SINGLE_IMG);
    config.needGif().withMaxCount(1)
        .withCropOption(cropOption);
    // The selection comes back to onActivityResult under request code 2048.
    Boxing.of(config).withIntent(mContext, BoxingActivity.class).start((Activity) mContext, 2048);
  }


  private class PageAdapter extends FragmentPagerAdapter {
    PageAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      // FragmentPagerAdapter calls this only when no fragment for the position exists yet, so
      // fragments restored after recreation keep their old stack state; position 0 is home and any
      // other position is "my".
      if (position == 0) {
        MainHomeFragment mainHomeFragment = (MainHomeFragment) MainHomeFragment.newInstance("");
        mainHomeFragment.setStackState(mPageState == PAGE_STATE_NEW);
        return mainHomeFragment;
      } else
        return new MainMyFragment();
    }

    @Override
    public int getCount() {
      return 2;
    }
  }

  @Override
  protected void loadData() {
    //如果有跳转类型的话首页不跳转升级
    if (PageTaskHandler.getInstance().hasType()) {
      // A pending page task takes priority, and the update check is skipped for this load.
      PageTaskHandler.getInstance().pushGoOn(mContext);
      return;
    }
    long time = AppSettingManager.getInstance().getLastUpdateNoticeTime();
    // 12 × 60 × 60 × 1000 = 43,200,000 ms, so the update check runs only when more than twelve
    // hours have passed since the last update notice.
    if (System.currentTimeMillis() - time > 12 * 60 * 60 * 1000L) {
      mPresenterUpdate.checkUpdate();
    }
  }

  @Override
  protected void initListener() {

  }

  @Override
  public void handleMessage(Message msg) {

  }

  @Override
  public void onBackPressed() {
    // The first press only shows a toast and records the time; a second press within 2000 ms
    // exits, e.g. presses at 0 ms and 1500 ms exit, but at 0 ms and 2500 ms the second only shows
    // the toast again.
    if (System.currentTimeMillis() - exitTime > 2000) {
      Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
      exitTime = System.currentTimeMillis();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onSlideBack() {
    // Same two-step rule as onBackPressed, sharing exitTime, so a back press followed by a slide
    // within 2000 ms also exits.
    if (System.currentTimeMillis() - exitTime > 2000) {
      Toast.makeText(getApplicationContext(), "再次滑动退出程序", Toast.LENGTH_SHORT).show();
      exitTime = System.currentTimeMillis();
    } else {
      super.onSlideBack();
    }
  }

  private List<Fragment> getFragments() {
    List<Fragment> list = getSupportFragmentManager().getFragments();
    // An empty list lets callers loop without a null check.
    if (list != null) return list;
    else return new ArrayList<>();
  }

  private MainHomeFragment getMainHomFragment() {
    // Linear scan of the fragment manager's fragments; returns null and logs a warning when the
    // pager has not created this fragment yet.
    for (Fragment fragment : getFragments()) {
      if (fragment instanceof MainHomeFragment) return (MainHomeFragment) fragment;
    }
    Logger.w(1, "没有找到MainHomeFragment");
    return null;
  }

  private MainMyFragment getMainMyFragment() {
    for (Fragment fragment : getFragments()) {
      if (fragment instanceof MainMyFragment) {
        return (MainMyFragment) fragment;
      }
    }
    Logger.w(1, "没有找到MainMyFragment");
    return null;
  }

  private class ViewCallback implements UpdatePresenter.UpdateViewCallback {

    @Override
    public void onChecking() {

    }

    @Override
    public void onNeedUpdate(final String url, String version, String msg, final String marketPkg) {
      // The update result can arrive after the activity is destroyed, and showing a dialog then
      // would fail, so it is dropped.
      if (isDestroyed()) return;
      AlertDialog dialog = new AlertDialog.Builder(mContext)
          .setTitle("发现新版本:" + version)
          .setMessage(msg)
          .setPositiveButton("去更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The store listed by marketPkg is tried first; only when it is null or
              // goMarketByChannel returns false does the in-app UpdateActivity open.
              if (marketPkg != null && mPresenterUpdate.goMarketByChannel(mContext, marketPkg)) {
                return;
              }
              UpdateActivity.actionStart(mContext);
            }
          })
          .setNegativeButton("不了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              onNoNeedUpdate();
            }
          })
          .create();
      dialog.show();
      // Cancelling the dialog is handled like pressing the negative button; the listener is
      // attached after show but before any cancel can happen.
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          onNoNeedUpdate();
        }
      });
    }

    @Override
    public void onNoNeedUpdate() {

    }

    @Override
    public void onProgressUpdate(float progress) {

    }

    @Override
    public void onDownloaded(File file) {

    }

    @Override
    public void onDownloadFailed() {

    }

    @Override
    public void onDownloadCancel() {

    }
  }
}
