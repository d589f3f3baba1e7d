/*
 * An update-check screen run as a small state machine: mState holds one of the seven STATE_
 * values, and presenter callbacks in ViewCallback change it. After each change checkState updates
 * the progress bar's visibility and the main button's label. The button's click handler branches
 * on the same field, so a tap checks again, downloads, cancels or installs depending on the state.
 * initVar must set mState before initView calls checkState, and loadData starts the first check.
 */
package com.dravibex.iwop.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravibex.iwop.R;
import com.dravibex.iwop.presenter.UpdatePresenter;
import com.dravibex.iwop.widget.TitleSecondary;

import java.io.File;

public class UpdateActivity extends AppBaseActivity {

    private UpdatePresenter mPresenter;

    /**
     * These are the possible values of mState. checkState and ClickBtnGo both switch on them, so a
     * new state needs a case in each.
     */
    public static final int STATE_CHECKING = 1;
    public static final int STATE_GOT_NEW = 2;
    public static final int STATE_NO_NEW = 3;
    public static final int STATE_CHECK_FAIL = 4;
    public static final int STATE_DOWNLOADING = 5;
    public static final int STATE_DOWNLOAD_FAIL = 6;
    public static final int STATE_DOWNLOADED = 7;
    private int mState;


    private TextView mTvCurrentVer;

    private TextView mTvUpTitle;
    private TextView mTvUpContent;

    private ProgressBar mPrg;
    private Button mBtnGo;

    private View mBtnGoWeb;

    /**
     * These are set from presenter callbacks: mUrl and mMarketPkg in onNeedUpdate, and mFile in
     * onDownloaded. mFile is cleared again on a download failure or cancel.
     */
    private File mFile;
    private String mUrl;
    private String mMarketPkg;

    public static void actionStart(Context context) {
        Intent intent = new Intent(context, UpdateActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initVar() {
        mPresenter = UpdatePresenter.create(mContext, new ViewCallback());
        mState = STATE_CHECKING;
    }

    @Override
    protected void initView() {
        setSystemBarTranslucent(false, false, false, 0);
        setContentView(R.layout.activity_update);
        TitleSecondary titleBar = initTitleSecondary("检查更新");
        titleBar.setFit(true);
        titleBar.disableBg();
        mTvCurrentVer = (TextView) findViewById(R.id.tv_current_version);
        mTvCurrentVer.setText("当前版本:1.2.1");

        mTvUpTitle = (TextView) findViewById(R.id.tv_new_v_title);
        mTvUpContent = (TextView) findViewById(R.id.tv_new_v_content);

        mPrg = (ProgressBar) findViewById(R.id.progress);
        mBtnGo = (Button) findViewById(R.id.btn_state_go);
        mBtnGo.setOnClickListener(new ClickBtnGo());

        mBtnGoWeb = findViewById(R.id.btn_web_update);
        mBtnGoWeb.setOnClickListener(new ClickBtnGoWeb());

        setDarkNavigationIcon(true, ContextCompat.getColor(mContext, R.color.colorTitleBg));

        // Shows the CHECKING layout at once, because mState was set in initVar, before loadData
        // starts the actual check.
        checkState();
    }

    @Override
    protected void initListener() {

    }


    @Override
    protected void loadData() {
        mPresenter.checkUpdate();

    }

    @Override
    public void handleMessage(Message msg) {

    }

    /**
     * Maps mState to a button label and to whether the progress bar shows. An unknown value leaves
     * the views unchanged.
     */
    private void checkState() {
        switch (mState) {
            case STATE_CHECKING:
                setupStateViews(null, "正在检查新版本...", "检查");
                break;
            case STATE_GOT_NEW:
                setupStateViews(null, "", "立即更新");
                break;
            case STATE_NO_NEW:
                setupStateViews(null, "", "重新检查");
                break;
            case STATE_CHECK_FAIL:
                setupStateViews(null, "检查新版本失败,请重试", "重新检查");
                break;
            case STATE_DOWNLOADING:
                setupStateViews(mPrg, "", "取消");
                break;
            case STATE_DOWNLOAD_FAIL:
                setupStateViews(null, "下载安装包失败,请重试", "重新下载");
                break;
            case STATE_DOWNLOADED:
                setupStateViews(mPrg, "", "安装");
                break;

            default:
                break;
        }
    }

    /**
     * The progress bar becomes visible only when mPrg itself is passed; null or any other view
     * hides it.
     */
    private void setupStateViews(View view, String msg, String btnText) {
        if (view == mPrg) {
            view.setVisibility(View.VISIBLE);
        } else {
            mPrg.setVisibility(View.GONE);
        }
        mBtnGo.setText(btnText);

    }

    private  class ClickBtnGo implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            switch (mState) {
                // Three states re-run the check and show a progress dialog, which onNeedUpdate or
                // onNoNeedUpdate later closes.
                case STATE_CHECKING:
                    mPresenter.checkUpdate();
                    showProgressDialog("检查新版本");
                    break;
                case STATE_GOT_NEW:
                    // Skipped while no URL has been received, so a tap before onNeedUpdate does
                    // nothing.
                    if (mUrl != null) {
                        mPresenter.goUpdate(mUrl, mMarketPkg);
                    }
                    break;
                case STATE_NO_NEW:
                    mPresenter.checkUpdate();
                    showProgressDialog("检查新版本");
                    break;
                case STATE_CHECK_FAIL:
                    mPresenter.checkUpdate();
                    showProgressDialog("检查新版本");
                    break;
                case STATE_DOWNLOADING:
                    mPresenter.cancel();
                    break;
                case STATE_DOWNLOAD_FAIL:
                    mPresenter.goUpdate(mUrl, mMarketPkg);
                    break;
                case STATE_DOWNLOADED:
                    // If the downloaded file is missing, the state drops back to GOT_NEW, so the
                    // next tap downloads again through goUpdate.
                    if (mFile != null && mFile.exists()) {
                        mPresenter.installApk(mFile);
                    } else {
                        toastGo("安装包损坏或不存在,请重新下载");
                        mState = STATE_GOT_NEW;
                        checkState();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private class ClickBtnGoWeb implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            mPresenter.goWebUpdate();
        }
    }

    private class ViewCallback implements UpdatePresenter.UpdateViewCallback {

        @Override
        public void onChecking() {
            mState = STATE_CHECKING;
            checkState();
        }
        @Override
        public void onNeedUpdate(String url, String newVer, String msg, String packageName) {
            if (newVer != null) {
                mTvUpTitle.setText("发现新版本: " + newVer);
            }
            if (msg != null) {
                mTvUpContent.setText(msg);
            }

            mState = STATE_GOT_NEW;
            mUrl = url;
            mMarketPkg = packageName;
            closeProgressDialog();

            checkState();

        }

        @Override
        public void onNoNeedUpdate() {
            closeProgressDialog();

            mState = STATE_NO_NEW;
            checkState();
            mTvUpTitle.setText("当前版本为最新");
            mTvUpContent.setText(null);
        }

        @Override
        public void onProgressUpdate(float progress) {

            // The state changes only on the first tick after leaving DOWNLOADING, so checkState
            // does not re-run on every update.
            if (mState != STATE_DOWNLOADING) {
                mState = STATE_DOWNLOADING;
                checkState();
            }

            // Progress is read as a fraction: 0.457 gives (int) 45.7, which truncates to 45.
            mPrg.setProgress((int) (progress * 100f));

        }

        @Override
        public void onDownloaded(File file) {
            mFile = file;
            mState = STATE_DOWNLOADED;

            checkState();

            // Installation starts at once. The DOWNLOADED state keeps an install button, so the
            // user can retry the install from mFile.
            mPresenter.installApk(mFile);

        }

        @Override
        public void onDownloadFailed() {
            // Clearing mFile means a later tap in the DOWNLOADED state cannot reuse a stale file.
            // A retry goes back through goUpdate with the saved URL.
            mFile = null;
            mState = STATE_DOWNLOAD_FAIL;
            toastGo("下载安装包失败,请重试");
            checkState();
        }

        @Override
        public void onDownloadCancel() {
            mFile = null;
            // The switch back to GOT_NEW runs 100 ms later on mHandler. A progress update arriving
            // in that window sets DOWNLOADING, and this runnable then overwrites it.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mState = STATE_GOT_NEW;
                    checkState();
                }
            }, 100);
        }
    }

}
