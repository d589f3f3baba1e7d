/*
 * Builds the account page of the main screen. onCreateView creates the two presenters first, then
 * initView fills the header and phone rows from the current user and wires each row to an
 * activity, a dialog or a presenter call. onResume refreshes the upload caption, asks the notify
 * presenter for groups and picks which of the bind or unbind rows to show. Results arrive through
 * the inner callback classes, which update the stored user, hide the shared progress dialog and
 * redraw the affected views. The progress and logout dialogs are built on first use and reused,
 * and isCheckingForPwd keeps two password checks from overlapping.
 */
package com.dravibex.iwop.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bilibili.boxing.model.entity.BaseMedia;
import com.bumptech.glide.Glide;
import com.generallibrary.utils.Logger;
import com.generallibrary.utils.ToastUtils;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.NotifyGroupActivity;
import com.dravibex.iwop.activity.UpdateActivity;
import com.dravibex.iwop.activity.UploadActivity;
import com.dravibex.iwop.activity.phone.SmsForResetActivity;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.general.UserSetting;
import com.dravibex.iwop.handler.MyFragmentListener;
import com.dravibex.iwop.handler.PageTaskHandler;
import com.dravibex.iwop.models.NotifyBean;
import com.dravibex.iwop.models.NotifyGroupBean;
import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.presenter.AuthPresenter;
import com.dravibex.iwop.presenter.HandShakeHandler;
import com.dravibex.iwop.presenter.NotifyPresenter;
import com.dravibex.iwop.widget.ProgressDialog;
import com.dravibex.iwop.widget.slide.SliderConfig;
import com.dravibex.iwop.widget.slide.SliderConfigManager;
import com.dravibex.iwop.widget.slide.SliderContainer;

import java.io.File;
import java.util.List;

public class MainMyFragment extends Fragment implements IMainFragment {


    /**
     * Set only when the host context implements MyFragmentListener; otherwise it stays null and
     * the head click does nothing.
     */
    private MyFragmentListener mListener;
    private ImageView mIvHead;

    private View mView;
    private TextView mTvPhone;
    private TextView mTvAccountHeader;
    private TextView mTvPhoneHeader;
    private ConstraintLayout myPhone;
    private ConstraintLayout myPassword;
    private View mViewUnbind;
    private View mViewBindWechat;
    private View mViewUploads;
    private SwitchCompat mSwitchWhiteSlider;
    private View myExit;
    private View mViewNotify;
    private View mViewNotifyDot;
    private View mViewCheckUpdate;

    private AuthPresenter mPresenterAuth;
    private NotifyPresenter mPresenterNotify;
    /**
     * Logout confirmation, built on the first exit tap and shown again on later taps.
     */
    private AlertDialog mDialog;
    private ProgressDialog mDialogPrg;
    /**
     * True while a handshake for the password change is pending; every exit path of
     * checkSessionForPwd resets it.
     */
    private boolean isCheckingForPwd;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MyFragmentListener) {
            mListener = (MyFragmentListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The presenters must exist before initView, because the click listeners it installs call
        // mPresenterAuth directly.
        initVar();
        mView = inflater.inflate(R.layout.fragment_sections_main_my, container, false);
        initView(mView);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // These run on every return to the page, so settings, unread notices and bindings changed
        // in other screens show up without rebuilding the view.
        setTaskState();
        checkNotifyDot();
        checkUnbindView();
    }

    private void initVar() {
        mPresenterAuth = AuthPresenter.create(new ViewCallback());
        mPresenterNotify = NotifyPresenter.create(getActivity(), new NotifyViewCallback());
    }

    private void initView(View view) {

        UserBean user = UserManager.getInstance().getUser();
        mTvPhone = (TextView) view.findViewById(R.id.tv_phone_content);
        mTvPhone.setText(user.getPhoneWithX());
        // mView is already assigned to the same inflated view passed in as view, so both
        // references reach the same layout.
        mIvHead = (ImageView) mView.findViewById(R.id.iv_head);
        Logger.i(1, "showHead");
        showHead(user.mHeadImgUrl);
        mTvAccountHeader = (TextView) mView.findViewById(R.id.tv_account);
        mTvAccountHeader.setText(user.mLoginId);
        mTvPhoneHeader = (TextView) mView.findViewById(R.id.tv_phone);
        mTvPhoneHeader.setText(user.getPhoneWithX());
        myPhone = (ConstraintLayout) mView.findViewById(R.id.main_my_phone);
        myPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        myPassword = (ConstraintLayout) mView.findViewById(R.id.main_my_pass);
        myPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkSessionForPwd();
            }
        });
        mViewUnbind = mView.findViewById(R.id.main_unbind_wechat);
        mViewUnbind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unbindWx();
            }
        });
        mViewBindWechat = mView.findViewById(R.id.main_bind_wechat);
        mViewBindWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenterAuth.bindWxAccount();
                // The progress dialog stays up until onBindSuccess or onBindFail calls dissPrg.
                showPrg("绑定微信中...");
            }
        });
        mViewUploads = mView.findViewById(R.id.main_my_uploads);
        mViewUploads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UploadActivity.actionStart(getActivity());
            }
        });
        mSwitchWhiteSlider = (SwitchCompat) mView.findViewById(R.id.switch_white_slider);
        //初始化开关状态
        SliderConfig config = SliderConfigManager.getInstance().getConfig(getActivity());
        // The switch is on whenever a border colour is set; a config with colour 0 shows it off.
        mSwitchWhiteSlider.setChecked(config.mColorBorder != 0);

        //绑定切换事件
        mSwitchWhiteSlider.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the slider config is changed here; the fragment keeps no copy of the state.
                SliderContainer.setWhite(getActivity(), isChecked);
            }
        });
        myExit = mView.findViewById(R.id.main_my_exit);
        myExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is created once, so its listeners capture this fragment only on the
                // first tap.
                if (mDialog == null) {
                    mDialog = new AlertDialog.Builder(getActivity(), R.style.dialogAccent)
                            .setTitle("退出登录")
                            .setMessage("确定要退出吗?")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PageTaskHandler.getInstance().logOut(getActivity());
                                }
                            }).setNegativeButton("取消", null)
                            .create();
                }
                mDialog.show();
            }
        });

        // Called here as well as in onResume because mView is now assigned, so the caption is
        // filled on first display.
        setTaskState();

        mViewCheckUpdate = mView.findViewById(R.id.main_check_update);
        mViewCheckUpdate.setVisibility(View.VISIBLE);
        mViewCheckUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateActivity.actionStart(getActivity());
            }
        });
        mViewNotify = mView.findViewById(R.id.main_notify);
        mViewNotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotifyGroupActivity.actionStart(getActivity());
            }
        });
        mViewNotifyDot = mView.findViewById(R.id.view_notify_dot);
    }

    private void showPrg(String msg) {
        // Returns without showing anything once the fragment is detached and has no context.
        if (getContext() == null) {
            return;
        }
        if (mDialogPrg == null) {
            // Created with a default text once; setMsg below replaces it on every call.
            mDialogPrg = new ProgressDialog(getContext(), "加载中");
        }
        mDialogPrg.setMsg(msg);
        mDialogPrg.show();
    }

    private void dissPrg() {
        // Does nothing if the dialog was never created or is already hidden, so callbacks can call
        // it without checking.
        if (mDialogPrg != null && mDialogPrg.isShowing()) {
            mDialogPrg.dismiss();
        }
    }

    private void setTaskState() {//显示上传方式
        // Manual is the default; auto upload with isUploadOn3G gives plain auto, auto without it
        // gives the wifi-only caption.
        String state = "手动上传";
        UserSetting setting = UserManager.getInstance().getSetting();
        if (setting.isAutoUpload) {
            if (setting.isUploadOn3G) {
                state = "自动上传";
            } else {
                state = "自动上传,仅wifi";
            }
        }
        // Skips the update when called before the view has been inflated.
        if (mView != null) {
            ((TextView) mView.findViewById(R.id.tv_upload_caption)).setText(state);
        }
    }


    @Override
    public void onReLogin(String tenantName, boolean isOffLineNow) {

    }

    private void checkSessionForPwd() {
        // A second tap while a handshake is pending is ignored.
        if (isCheckingForPwd) {
            return;
        }
        isCheckingForPwd = true;
        // Without a phone number no SMS reset is possible, so the flag is cleared and no handshake
        // is made.
        if (TextUtils.isEmpty(UserManager.getInstance().getUser().mPhone)) {
            ToastUtils.showToast(getActivity(), "您还没有设置手机号,无法修改密码");
            isCheckingForPwd = false;
            return;
        }
        HandShakeHandler.getInstance().handShakeWithLogin(new HandShakeHandler.shakeResultCallback() {
            @Override
            protected void onSuccess() {
                // The callback can arrive after the fragment has left its activity; then nothing
                // is opened but the flag is still cleared.
                Context context = getActivity();
                if (context != null) {
                    SmsForResetActivity.actionStart(context);
                }
                isCheckingForPwd = false;
            }

            @Override
            protected void onCheckFailed(boolean isOffLine, boolean isNeedLogin) {
                // Only the offline case gets a toast; a failure that needs a new login is just
                // logged.
                if (isOffLine) {
                    blockOnOffLine();
                }
                Logger.i(1, "checkFailed", isOffLine, isNeedLogin);
                isCheckingForPwd = false;
            }
        });
    }

    private void blockOnOffLine() {
        if (getActivity() != null) {
            ToastUtils.showToast(getActivity(), "离线状态下不允许修改密码");
        }
    }

    private void unbindWx() {
        // Unlike the logout dialog, a new dialog is built on every tap.
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.dialogAccent)
                .setTitle("解绑微信")
                .setMessage("确定要解除绑定吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog is closed by onUnBindSuccess or onUnBindFail.
                        mPresenterAuth.unBindWx();
                        showPrg("解绑微信中...");
                    }
                }).setNegativeButton("取消", null)
                .create();
        dialog.show();
    }

    private void showHead(String headUrl) {
        if (TextUtils.isEmpty(headUrl)) {//没有头像
            return;
        }
        String urlHead = headUrl;
        // Relative paths get the server base prepended: "/img/a.png" becomes baseURL +
        // "/img/a.png", "img/a.png" becomes baseURL_SERPARATOR + "img/a.png"; anything starting
        // with "http", including https, is used as is.
        if (!urlHead.startsWith("http")) {
            if (urlHead.startsWith("/")) {//拼接
                urlHead = AppSettingManager.getInstance().getUrlInfo().baseURL + urlHead;
            } else {//拼接
                urlHead = AppSettingManager.getInstance().getUrlInfo().baseURL_SERPARATOR + urlHead;
            }
        }
        // Glide is bound to the activity, so no load is started while detached.
        if (getActivity() != null) {
            Glide.with(getActivity()).load(urlHead).into(mIvHead);
        }
    }

    public void checkNotifyDot() {
        if (getActivity() == null) {
            return;
        }
        // When the page is hidden no request is made and the dot keeps its last state until the
        // next onResume.
        if (!isVisible()) {
            Logger.w(1, "fragment invisible");
            return;
        }
        mPresenterNotify.getNotifyGroup();
    }

    private void checkUnbindView() {
        // Exactly one of the two rows is visible, chosen by whether the user's bindings include
        // the "wechat" platform.
        if (UserManager.getInstance().getUser().isContainsPlatform("wechat")) {
            mViewUnbind.setVisibility(View.VISIBLE);
            mViewBindWechat.setVisibility(View.GONE);
        } else {
            mViewUnbind.setVisibility(View.GONE);
            mViewBindWechat.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decodes the whole file on the calling thread and shows it in the head view; a file that
     * cannot be decoded leaves the head as it is. Nothing is sent to the server here.
     */
    public void setSelectedImg(BaseMedia media) {
        String path = media.getPath();
        File file = new File(path);
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return;
        }
        Logger.i(1, "file:" + file.length(), bitmap.getWidth(), bitmap.getHeight());
        mIvHead.setImageBitmap(bitmap);
    }

    private void uploadHeadImg() {
    }


    /**
     * Receives bind and unbind results from mPresenterAuth; each path hides the progress dialog.
     */
    private class ViewCallback implements AuthPresenter.AuthViewCallback {

        @Override
        public void onBindSuccess(String platform, String id, String headUrl, List<UserBean.BindInfo> bindInfo) {
            ToastUtils.showToast(ApplicationIWOP.getContext(), "绑定微信成功");
            // The user record is updated before showHead and checkUnbindView, because
            // checkUnbindView reads the bindings back from UserManager.
            UserManager.getInstance().update().bindInfoList(bindInfo).headUrl(headUrl)
                    .apply();
            showHead(headUrl);
            dissPrg();
            checkUnbindView();
        }

        @Override
        public void onBindFail(final String msg) {

            // The toast is posted through mView so it runs on the view's thread; if the view is
            // gone only the dialog is closed.
            dissPrg();
            try {
                if (mView != null) {
                    mView.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast(mView.getContext(), msg);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUnBindSuccess(String platform, String msg) {
            ToastUtils.showToast(ApplicationIWOP.getContext(), "解绑成功!");
            // Removing the platform's entry makes the following checkUnbindView show the bind row
            // again.
            UserManager.getInstance().update().removeBindInfo(platform).apply();

            dissPrg();
            checkUnbindView();
        }

        @Override
        public void onUnBindFail(String msg) {
            ToastUtils.showToast(ApplicationIWOP.getContext(), "解绑失败:" + msg);
            dissPrg();
        }
    }

    /**
     * Only onGroupGet is acted on; the other notify callbacks are ignored on this page.
     */
    private class NotifyViewCallback implements NotifyPresenter.ViewCallback {

        @Override
        public void onFinishRefresh() {

        }

        @Override
        public void onNotifyListGet(List<NotifyBean> data) {

        }

        @Override
        public void onLoadMoreNotifyList(List<NotifyBean> data, boolean isSuccess) {

        }

        @Override
        public void onFinishLoadMore() {

        }

        @Override
        public void onSetLoadMoreFinish(boolean isFinish) {

        }

        @Override
        public void onGroupGet(List<NotifyGroupBean> list) {
            if (getActivity() == null) {
                return;
            }
            if (mViewNotifyDot == null) {
                return;
            }
            if (list == null) {
                return;
            }
            // Unread counts are summed over all groups, e.g. 0, 2 and 0 give 2 and show the dot;
            // an empty list gives 0 and hides it.
            int count = 0;
            for (NotifyGroupBean bean : list) {
                count += bean.mUnreadCount;
            }
            // INVISIBLE rather than GONE keeps the dot's space in the layout.
            final int visibility = count > 0 ? View.VISIBLE : View.INVISIBLE;
            // Posted to the view so the visibility change runs on the view's thread whichever
            // thread delivered the list.
            mViewNotifyDot.post(new Runnable() {
                @Override
                public void run() {
                    mViewNotifyDot.setVisibility(visibility);

                }
            });

        }

        @Override
        public void onCachedGroupGet(List<NotifyGroupBean> data) {

        }

        @Override
        public void onCachedNotifyListGet(List<NotifyBean> data) {

        }

        @Override
        public void onCachedNotifyListUpdate(List<NotifyBean> data) {

        }

    }

    /**
     * Forwards a head-image tap to the host listener when one was attached.
     */
    private class ClickHeadImg implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onChooseAvantar();
            }
        }
    }
}
