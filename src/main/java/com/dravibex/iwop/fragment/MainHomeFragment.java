/*
 * Builds the home screen: the current tenant label, a notice banner and a container of app tiles,
 * all filled from results that MainHomePresenter sends back. onCreateView creates the presenter
 * with the inner ViewCallback and asks it for the app list and the notice. The presenter answers
 * through ViewCallback, which stops the swipe-refresh spinner, rebuilds tiles, updates a tile's
 * download state, or launches an app. Tapping a tile shows a progress dialog and asks the
 * presenter to check the app; the callback then opens an in-app page, hands off to an external app
 * by intent, or shows a toast. getCurrentTenantName and updateTenant keep mOldTenantId,
 * mCurrentTenant and the tenant label in step, so onResume can spot a tenant change made
 * elsewhere.
 */
package com.dravibex.iwop.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.generallibrary.okhttp.OkHttpUtils;
import com.generallibrary.utils.DifViewUtils;
import com.generallibrary.utils.Logger;
import com.generallibrary.utils.ToastUtils;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.NoticeDetailsActivity;
import com.dravibex.iwop.activity.PageActivity;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.presenter.HandShakeHandler;
import com.dravibex.iwop.presenter.MainHomePresenter;
import com.dravibex.iwop.utils.CommonUtils;
import com.dravibex.iwop.widget.ProgressDialog;
import com.dravibex.iwop.widget.TenantDialogHelper;
import com.dravibex.iwop.widget.TitlePrimary;

import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class MainHomeFragment extends Fragment implements IMainFragment {
    private View mView;
    private MainHomePresenter mPresenter;
    private TenantDialogHelper mTenantDialogHelper;
    private SwipeRefreshLayout mRefresh;
    private TextView mTvTenant;
    private View mFLayoutTenantBox;
    /**
     * Name of the tenant shown now, or null when none matched; it is passed to the tenant dialog
     * each time the dialog opens.
     */
    private String mCurrentTenant;
    private ProgressDialog mDialog;
    private View mNoticeBox;
    private TextView mTvNotice;
    /**
     * User's tenant id as last read by getCurrentTenantName; onResume compares it with the live id
     * to decide whether to reload.
     */
    private int mOldTenantId;
    private View mTvOffline;
    private boolean mIsOffline;
    private boolean mIsNewStack;
    private ConstraintLayout mApp1;

    public MainHomeFragment() {
    }

    /**
     * Stores the tenant name under the "tenant" argument key, the same key that onTenantChanged
     * later rewrites.
     */
    public static Fragment newInstance(String tenant) {

        Bundle args = new Bundle();
        Fragment fragment = new MainHomeFragment();
        args.putString("tenant", tenant);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onResume() {
        super.onResume();
        // mOldTenantId stays 0 until getCurrentTenantName has run. A tenant id that differs from it on
        // resume means the tenant was switched while this screen was hidden, so the name is
        // re-read and the list reloaded.
        if (mOldTenantId > 0 && mOldTenantId != UserManager.getInstance().getUser().mTenantId) {
            updateTenant(getCurrentTenantName(), true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void setStackState(boolean isNew) {
        mIsNewStack = isNew;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.i(1, "onCreateView");
        mView = inflater.inflate(R.layout.fragment_sections_main_home, container, false);
        // The presenter must exist before the first requests below, because every reply is routed
        // to this ViewCallback.
        mPresenter = new MainHomePresenter(new ViewCallback());

        TitlePrimary titlePrimary = (TitlePrimary) mView.findViewById(R.id.titleBar);
        titlePrimary.setTitle("首页");
        ViewGroup.LayoutParams lpTitle = titlePrimary.getLayoutParams();
        // Sets the title bar to 130 dp, converted to pixels for the device's screen density.
        lpTitle.height = DifViewUtils.dp2px(mView.getContext(), 130);
        titlePrimary.setLayoutParams(lpTitle);


        mTvTenant = (TextView) mView.findViewById(R.id.main_home_tenant);
        mFLayoutTenantBox = mView.findViewById(R.id.f_layout_tenant_box);
        mFLayoutTenantBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The helper is created on the first tap and reused after that; each tap builds a
                // new dialog from it.
                if (mTenantDialogHelper == null) {
                    mTenantDialogHelper = TenantDialogHelper.create();
                }
                mTenantDialogHelper.createDialog(getActivity(), mCurrentTenant, new TenantDialogHelper.OnDialogItemSelected() {
                    @Override
                    public void onItemSelected(final TenantBean tenantBean) {
                        // The choice is handled 400 ms later on the UI thread through the root
                        // view. A null selection only closes the dialog. A real one starts the
                        // tenant change, whose outcome comes back through onTenantChanged or
                        // onTenantChangeFailed.
                        MainHomeFragment.this.mView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (tenantBean != null) {
                                    mPresenter.changeTenant(tenantBean);
                                }
                                mTenantDialogHelper.dismiss();
                            }
                        }, 400);
                    }
                });
            }
        });

        mRefresh = (SwipeRefreshLayout) mView.findViewById(R.id.refresh_layout);
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh calls getMethodListShake, while the first load calls
                // getMethodList. The app-list callbacks clear the spinner; onNoticeGet does not.
                mPresenter.getMethodListShake();
                mPresenter.getNotice();
            }
        });

        mNoticeBox = mView.findViewById(R.id.f_layout_notice);
        mNoticeBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the notice body that onNoticeGet stored. It stays null until a
                // notice arrives, so earlier taps do nothing.
                String content = (String) mTvNotice.getTag();
                if (content != null) {
                    NoticeDetailsActivity.actionStart(getActivity(), mTvNotice.getText().toString(), content);
                }
            }
        });
        // The click listener above reads mTvNotice only when a tap happens, so it can be looked up
        // after the listener is attached.
        mTvNotice = (TextView) mView.findViewById(R.id.tv_notice);

        mPresenter.getMethodList();
        mPresenter.getNotice();
        mTvTenant.setSaveEnabled(true);
        // No refresh is asked for here because the lists were requested just above. This call also
        // records the tenant id in mOldTenantId.
        updateTenant(getCurrentTenantName());

        mTvOffline = mView.findViewById(R.id.tv_offline);
        // The offline banner starts from the application's current state. Later changes arrive
        // through setIsOffLine, and tapping the banner retries the handshake with login.
        mIsOffline = ApplicationIWOP.getInstance().isOffLine();
        if (mIsOffline) {
            mTvOffline.setVisibility(View.VISIBLE);
        }
        mTvOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandShakeHandler.getInstance().handShakeWithLogin(null);
            }
        });
        return mView;
    }

    @Override
    public void onReLogin(String tenantName, boolean isOffLineNow) {

    }

    /**
     * Rebuilds every tile from scratch. A null list falls back to the cached list from
     * AppSettingManager; if that is also null, the container stays empty. Views are cleared before
     * the activity check, so a detached fragment ends up with an empty container.
     */
    public void addApps(List<AppsBean> appList) {
        ViewGroup box = (ViewGroup) mView.findViewById(R.id.l_layout_app_box);
        box.removeAllViews();
        if (getActivity() == null) {
            return;
        }
        if (appList == null) {
            appList = AppSettingManager.getInstance().getAppList();
            if (appList == null) {
                return;
            }
        }
        for (int i = 0; i < appList.size(); i++) {
            final AppsBean bean = appList.get(i);
            View view = getActivity().getLayoutInflater().inflate(R.layout.item_main_home_app, box, false);
            // The app id tag is how setVersionState and updateAppVersion find this tile again.
            view.setTag(bean.mId);
            ImageView iv = (ImageView) view.findViewById(R.id.iv_icon);
            // The icon URL is the base URL joined with the app's icon path. Cookies the OkHttp
            // client's cookie jar holds for that URL are copied into a Cookie header, so Glide
            // sends them with the image request. For example, cookies a=1 and b=2 become "a=1;
            // b=2".
            String url = ApplicationIWOP.getInstance().getUrlBean().baseURL + bean.icon;
            Logger.i(1, "url:" + url);
            HttpUrl u = HttpUrl.parse(url);
            List<Cookie> cookies = OkHttpUtils.getInstance().getOkHttpClient().cookieJar().loadForRequest(u);
            GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder()
                    .addHeader("Cookie", cookieHeader(cookies))
                    .build());
            Glide.with(ApplicationIWOP.getInstance())
                    .load(glideUrl)
                    .crossFade()
                    .into(iv);


            TextView tv = (TextView) view.findViewById(R.id.tv_app_title);

            tv.setText(bean.name);


            // Only local apps or apps whose run mode is "module" get a version label, and only
            // when their version is not empty. When checkVersionName returns -1, the label shows
            // both the name from getVersionName (empty if null) and the listed version, e.g. "ver:
            // 1.0 (1.2)"; otherwise it is just "ver: 1.2". checkAppVersion is then started, and
            // the download callbacks for this id update the tile's marks.
            if (bean.mLocal || bean.mRunMode.equals("module")) {
                if (!TextUtils.isEmpty(appList.get(i).mVersion)) {
                    String ver;
                    if (CommonUtils.checkVersionName(bean.mId, bean.mVersion) == -1) {
                        String versionName = CommonUtils.getVersionName(bean.mId);
                        if (versionName == null) {
                            versionName = "";
                        }
                        ver = String.format("ver: %s (%s)", versionName, bean.mVersion);
                    } else {
                        ver = "ver: " + bean.mVersion;
                    }
                    TextView tvVersion = (TextView) view.findViewById(R.id.tv_version);
                    tvVersion.setText(ver);
                    mPresenter.checkAppVersion(bean);
                }
            }
            box.addView(view);

            // The progress dialog shown here is closed by whichever of onAppQueryFailed,
            // onStandAloneAppGo, onNormalAppGo or onNormalAppGoFail arrives next.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPrg();
                    mPresenter.checkApp(ApplicationIWOP.getContext(), bean);
                }
            });
        }
    }




    public void openStandaloneApp(String url, String downloadUrl, Map<String, String> query) {
        Intent intent = new Intent();
        intent.setAction("i.dravibex.vip");
        Uri uri = Uri.parse(url);
        if (query != null && !query.isEmpty()) {
            Uri.Builder uriBuilder = uri.buildUpon();
            for (Map.Entry<String, String> entry : query.entrySet()) {
                uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            uri = uriBuilder.build();
        }
        intent.setData(uri);
        if (!isIntentMatch(intent)) {
            intent.setAction(Intent.ACTION_VIEW);
        }
        if (isIntentMatch(intent)) {
            Logger.i(1, "uri:" + uri.toString());
            startActivity(intent);
        } else {
            if (!TextUtils.isEmpty(downloadUrl)) {
                AlertDialog dialog = new AlertDialog.Builder(mView.getContext())
                        .setTitle("应用未安装")
                        .setMessage("应用还没有安装,是否去安装?")
                        .setPositiveButton("去安装", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The same intent is reused here. Its action is already
                                // ACTION_VIEW, because this branch runs only after the custom
                                // action found no handler; only the data changes to the download
                                // URL.
                                intent.setData(Uri.parse(downloadUrl));
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .create();
                dialog.show();
            } else {
                ToastUtils.showToast(mView.getContext(), "应用未安装,请安装应用后重试!");
            }
        }
    }

    /**
     * True when at least one activity resolves the intent under MATCH_DEFAULT_ONLY, meaning only
     * activities that accept the default category are counted.
     */
    public boolean isIntentMatch(Intent intent) {
        List<ResolveInfo> activities = mView.getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return activities.size() > 0;
    }

    /**
     * Joins the cookies as name=value pairs separated by "; ". An empty list gives an empty
     * string, which is still sent as the Cookie header.
     */
    private String cookieHeader(List<Cookie> cookies) {
        StringBuilder cookieHeader = new StringBuilder();
        for (int i = 0, size = cookies.size(); i < size; i++) {
            if (i > 0) {
                cookieHeader.append("; ");
            }
            Cookie cookie = cookies.get(i);
            cookieHeader.append(cookie.name()).append('=').append(cookie.value());
        }
        return cookieHeader.toString();
    }

    /**
     * Returns null when there is no tenant list or no entry matches the user's tenant id. In both
     * cases it still stores that id in mOldTenantId for the check in onResume.
     */
    private String getCurrentTenantName() {
        int tenantId = UserManager.getInstance().getUser().mTenantId;
        Logger.i(1, "tenantId:" + tenantId);
        mOldTenantId = tenantId;
        List<?> tenantList = AppSettingManager.getInstance().getTenantList(mView.getContext());
        if (tenantList == null) {
            return null;
        }
        // Entries that are not TenantBean are skipped, and the first entry whose id matches wins.
        for (Object tenant : tenantList) {
            if (tenant instanceof TenantBean) {
                TenantBean tenantBean = (TenantBean) tenant;
                Logger.i(1, "id:" + tenantBean.id);
                if (tenantId == tenantBean.id) {
                    Logger.i(1, "name:" + tenantBean.name);
                    return tenantBean.name;
                }
            }
        }
        return null;
    }

    /**
     * The dialog is created once and reused, and its message is set only when it is created.
     */
    private void showPrg() {
        if (getContext() == null) {
            return;
        }
        if (mDialog == null) {
            mDialog = new ProgressDialog(getContext(), "加载中");
            mDialog.setMsg("认证应用中...");
        }
        mDialog.show();
    }

    /**
     * The message is applied only if this call creates the dialog; a dialog that already exists
     * keeps the message it was built with.
     */
    private void showPrg(String msg) {
        if (getContext() == null) {
            return;
        }
        if (mDialog == null) {
            mDialog = new ProgressDialog(getContext(), "加载中");
            mDialog.setMsg(msg);
        }
        mDialog.show();
    }

    /**
     * Does nothing if the dialog was never created or is already hidden.
     */
    private void dissPrg() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Scans every tile and updates each one whose tag equals appId. A state other than 0, 1 or 2
     * leaves the tile unchanged.
     */
    public void setVersionState(String appId, int state) {
        ViewGroup box = (ViewGroup) mView.findViewById(R.id.l_layout_app_box);
        for (int i = 0; i < box.getChildCount(); i++) {
            View view = box.getChildAt(i);
            Object tagId = view.getTag();
            if (tagId instanceof String && appId.equals(tagId)) {
                // 0: downloaded, 1: downloading (progress shown), 2: download error (error mark shown)
                switch (state) {
                    case 0:
                        view.findViewById(R.id.iv_err).setVisibility(View.GONE);
                        view.findViewById(R.id.prg).setVisibility(View.GONE);
                        break;
                    case 1:
                        view.findViewById(R.id.iv_err).setVisibility(View.GONE);
                        view.findViewById(R.id.prg).setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        view.findViewById(R.id.iv_err).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.prg).setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Writes the given string as it is, so the tile shows e.g. "1.3" in place of the "ver: " text
     * that addApps set.
     */
    public void updateAppVersion(String appId, String version) {
        ViewGroup box = (ViewGroup) mView.findViewById(R.id.l_layout_app_box);
        for (int i = 0; i < box.getChildCount(); i++) {
            View view = box.getChildAt(i);
            Object tagId = view.getTag();
            if (tagId instanceof String && appId.equals(tagId)) {
                TextView tv = (TextView) view.findViewById(R.id.tv_version);
                tv.setText(version);
            }
        }
    }

    public void updateTenant(String tenantName) {
        updateTenant(tenantName, false);
    }

    /**
     * With isRefresh true, the spinner is shown and both the app list and the notice are requested
     * again. Before onCreateView, mRefresh and mTvTenant are null, so only the name is recorded. A
     * null name shows the prompt to pick a tenant.
     */
    public void updateTenant(String tenantName, boolean isRefresh) {
        Logger.i(1, "updateT:" + tenantName);
        mCurrentTenant = tenantName;
        if (isRefresh && mRefresh != null) {
            mRefresh.setRefreshing(true);
            mPresenter.getMethodListShake();
            mPresenter.getNotice();
        }
        if (mTvTenant != null) {
            if (tenantName != null) {
                mTvTenant.setText(tenantName);
            } else {
                mTvTenant.setText("当前没有租户,点击选取");
            }
        }
    }

    /**
     * The flag is always stored; the banner changes only once the view exists.
     */
    public void setIsOffLine(boolean isOffLine) {
        mIsOffline = isOffLine;
        if (mTvOffline != null) {
            int visi;
            if (isOffLine) {
                visi = View.VISIBLE;
            } else {
                visi = View.GONE;
            }
            mTvOffline.setVisibility(visi);
        }
    }

    /**
     * Receives the presenter's results on behalf of the fragment. Most list-related replies stop
     * the refresh spinner before touching the tiles.
     */
    private class ViewCallback implements MainHomePresenter.MainHomeViewCallback {

        @Override
        public void onDataGet(List<AppsBean> list) {
            Logger.i(1, "dataGet:"+list.toString());
            mRefresh.setRefreshing(false);
            addApps(list);
        }

        @Override
        public void onDataFaile(String msg) {
            mRefresh.setRefreshing(false);
        }

        @Override
        public void onNetConnected() {

        }

        @Override
        public void onOffline() {
            mRefresh.setRefreshing(false);
            // Passing null makes addApps build the tiles from the cached app list.
            addApps(null);
        }

        @Override
        public void onSessionCheckFailed() {
            mRefresh.setRefreshing(false);
        }

        @Override
        public void onReLogin(String tenantName) {
            mRefresh.setRefreshing(false);
            // Updates only the tenant label and mCurrentTenant without reloading, unlike
            // onTenantChanged.
            updateTenant(tenantName);
        }

        @Override
        public void onAppDownloadStart(String appId) {
            Logger.i(1, "downloadStart:" + appId);
            setVersionState(appId, 1);
        }

        @Override
        public void onAppDownloadError(String appId, String msg) {
            Logger.i(1, "downloadErr:"+appId);
            setVersionState(appId, 2);
        }

        @Override
        public void onAppDownloaded(String appId, String version) {
            // The version label is updated first, then the progress and error marks are hidden by
            // state 0.
            updateAppVersion(appId, version);
            setVersionState(appId, 0);
        }

        @Override
        public void onAppQueryFailed(String msg) {

            dissPrg();
            ToastUtils.showToast(mView.getContext(), msg);
        }

        @Override
        public void onStandAloneAppGo(AppsBean appsBean, Map<String, String> query) {
            dissPrg();
            // The app's url is the launch target and mPackageUrl is offered as the download link
            // if nothing installed can open it.
            openStandaloneApp(appsBean.url, appsBean.mPackageUrl, query);
        }

        @Override
        public void onNormalAppGo(AppsBean bean, String url) {
            dissPrg();
            Logger.i(441);
            PageActivity.actionStart(mView.getContext(), url, bean.mId, bean.mSsoUrl);
        }

        @Override
        public void onNormalAppGoFail(AppsBean bean, String msg) {
            dissPrg();
            if (msg != null) {
                ToastUtils.showToast(mView.getContext(), msg);
            }
        }

        @Override
        public void onNoticeGet(String title, String content) {
            // A null title hides the banner and leaves the previous tag in place. Otherwise the
            // body is stored as the tag, where the banner's click handler reads it.
            if (title == null) {
                mNoticeBox.setVisibility(View.GONE);
                return;
            } else {
                mNoticeBox.setVisibility(View.VISIBLE);
            }
            mTvNotice.setTag(content);
            mTvNotice.setText(title);
        }

        @Override
        public void onTenantChanged(String name) {
            // Rewrites the "tenant" argument to the new name, then updates the label and reloads
            // the list and notice with the spinner showing.
            dissPrg();
            Bundle args = new Bundle();
            args.putString("tenant", name);
            setArguments(args);
            ToastUtils.showToast(ApplicationIWOP.getContext(), "切换租户成功");
            updateTenant(name, true);
        }

        @Override
        public void onTenantChangeFailed(int status, String msg) {
            dissPrg();
            // Only a fixed toast is shown; status and msg are not used here.
            ToastUtils.showToast(ApplicationIWOP.getContext(), "切换租户失败,请稍后重试");
        }
    }
}
