/*
 * A debug screen that builds grouped rows of clickable text entries and routes each tap to a test
 * action: opening other screens, running an image pick-and-crop, starting or undoing a ShareSDK
 * WeChat authorization, and adding or clearing upload tasks. initView fills the layout by calling
 * addItem once per section, and each row carries an integer tag that onClick switches on. Three
 * presenters are created in initVar, each with its own ViewCallback instance, and they report back
 * through that class. The picker's result returns through onActivityResult.
 */
package com.dravibex.iwop.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.bilibili.boxing.Boxing;
import com.bilibili.boxing.BoxingCrop;
import com.bilibili.boxing.BoxingMediaLoader;
import com.bilibili.boxing.model.config.BoxingConfig;
import com.bilibili.boxing.model.config.BoxingCropOption;
import com.bilibili.boxing.model.entity.BaseMedia;
import com.bilibili.boxing_impl.ui.BoxingActivity;
import com.generallibrary.utils.DifViewUtils;
import com.generallibrary.utils.Logger;
import com.google.gson.Gson;
import com.dravibex.iwop.BindAccountActivity;
import com.dravibex.iwop.CommonDefine;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.UploadTaskContainer;
import com.dravibex.iwop.image_selector.impl.BoxingGlideLoader;
import com.dravibex.iwop.image_selector.impl.BoxingUcrop;
import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.models.WebCallbackBean;
import com.dravibex.iwop.presenter.AuthPresenter;
import com.dravibex.iwop.presenter.PagePresenter;
import com.dravibex.iwop.presenter.TestPresenter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity extends AppBaseActivity implements View.OnClickListener {

    /**
     * Row tags are grouped by hundreds per section: 1xx general, 2xx tasks, 3xx update, 4xx
     * authorization and 5xx the last section. Every value must stay distinct because onClick uses
     * them as case labels, and a duplicate label would not compile.
     */
    private static final int TAG_COMMON_1 = 101;
    private static final int TAG_COMMON_2 = 102;
    private static final int TAG_COMMON_3 = 103;
    private static final int TAG_COMMON_PAGE = 104;
    private static final int TAG_VERSION_MINOR = 105;
    private static final int TAG_PUSH_PAGE = 106;
    private static final int TAG_CHANGE_TENANT = 107;
    private static final int TAG_CLEAR_SESSION = 108;
    private static final int TAG_NOTIFY_PAGE = 109;
    private static final int TAG_CHECK_TBS = 110;

    private static final int TAG_UPDATE_CLEAR_TIME = 301;
    private static final int TAG_UPDATE_PAGE = 302;

    private static final int TAG_AUTH_WECHAT_IN = 401;
    private static final int TAG_AUTH_WECHAT_OUT = 402;
    private static final int TAG_BIND_PAGE = 403;

    private static final int TAG_HIK_GO = 501;

    private static final int TAG_TASK_ADD = 201;
    private static final int TAG_TASK_CLEAR = 202;
    private static final int TAG_TASK_PAGE = 203;

    private TestPresenter mPresenterTest;
    private PagePresenter mPresenter;
    private AuthPresenter mPresenterAuth;

    @Override
    protected void initVar() {
        // Each presenter gets a separate ViewCallback instance. That one class implements all
        // three callback interfaces, so results from any presenter land in the same handlers.
        mPresenterTest = TestPresenter.create(new ViewCallback());
        mPresenter = PagePresenter.create(new ViewCallback());
        mPresenterAuth = AuthPresenter.create(new ViewCallback());
    }

    @Override
    protected boolean isDispatchForInput() {
        return false;
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_test2);
        initTitleSecondary("测试");
        // Every section built below is appended to this container in the order of the addItem
        // calls.
        LinearLayoutCompat container = (LinearLayoutCompat) findViewById(R.id.l_layout_btn_box);

        List<SettingItemHolder> itemListCommon = new ArrayList<>();
        itemListCommon.add(new SettingItemHolder("测试1", TAG_COMMON_1));
        itemListCommon.add(new SettingItemHolder("测试2", TAG_COMMON_2));
        itemListCommon.add(new SettingItemHolder("web页", TAG_COMMON_PAGE));
        itemListCommon.add(new SettingItemHolder("通知页", TAG_NOTIFY_PAGE));
        itemListCommon.add(new SettingItemHolder("推送跳转web页", TAG_PUSH_PAGE));
        itemListCommon.add(new SettingItemHolder("版本号-1", TAG_VERSION_MINOR));
        itemListCommon.add(new SettingItemHolder("更改租户", TAG_CHANGE_TENANT));
        itemListCommon.add(new SettingItemHolder("清除session", TAG_CLEAR_SESSION));
        itemListCommon.add(new SettingItemHolder("检查浏览器内核", TAG_CHECK_TBS));

        List<SettingItemHolder> itemListUpdate = new ArrayList<>();
        itemListUpdate.add(new SettingItemHolder("应用更新页", TAG_UPDATE_PAGE));
        itemListUpdate.add(new SettingItemHolder("清除应用提醒记录", TAG_UPDATE_CLEAR_TIME));

        List<SettingItemHolder> itemListHik = new ArrayList<>();
        itemListHik.add(new SettingItemHolder("打开监控", TAG_HIK_GO));

        List<SettingItemHolder> itemListTask = new ArrayList<>();
        itemListTask.add(new SettingItemHolder("添加任务", TAG_TASK_ADD));
        itemListTask.add(new SettingItemHolder("清除所有任务", TAG_TASK_CLEAR));
        itemListTask.add(new SettingItemHolder("任务管理页", TAG_TASK_PAGE));

        List<SettingItemHolder> itemListAuthLogin = new ArrayList<>();
        itemListAuthLogin.add(new SettingItemHolder("微信授权", TAG_AUTH_WECHAT_IN));
        itemListAuthLogin.add(new SettingItemHolder("取消绑定", TAG_AUTH_WECHAT_OUT));
        itemListAuthLogin.add(new SettingItemHolder("账号绑定页", TAG_BIND_PAGE));


        addItem("通用", itemListCommon, container);
        addItem("更新", itemListUpdate, container);
        addItem("海康", itemListHik, container);
        addItem("后台任务", itemListTask, container);
        addItem("第三方授权", itemListAuthLogin, container);

        // Sets the current app on the shared AppSettingManager each time this screen's views are
        // built. The web-page row in onClick opens PageActivity with the same id string.
        AppSettingManager.getInstance().setCurrentApp("app-itask-offline2");
    }

    /**
     * Inflates one section layout and sets its title. It then appends one fixed-height text row
     * per holder, in list order, before adding the whole section to parent. An empty list yields a
     * section with only its title.
     */
    public void addItem(String title, List<SettingItemHolder> itemList, ViewGroup parent) {
        ViewGroup section = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.layout_test_item, parent, false);
        TextView tvTitle = (TextView) section.findViewById(R.id.tv_test_item_title);
        tvTitle.setText(title);

        for (SettingItemHolder settingItemHolder :
                itemList) {
            TextView row = new TextView(mContext);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    DifViewUtils.dp2px(mContext, 60));
            row.setLayoutParams(layoutParams);
            row.setPadding(DifViewUtils.dp2px(mContext, 16), 0, 0, 0);
            row.setText(settingItemHolder.title);
            row.setTextSize(17);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(ContextCompat.getDrawable(mContext, R.drawable.selector_item_divider1));
            // The tag is boxed to an Integer here and unboxed by the cast in onClick, which is how
            // a tap is mapped back to its action.
            row.setTag(settingItemHolder.tag);
            // mContext must implement View.OnClickListener, otherwise this cast throws
            // ClassCastException. When mContext is this activity, taps reach onClick below.
            row.setOnClickListener((View.OnClickListener) mContext);
            section.addView(row);
        }
        parent.addView(section);
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void loadData() {

    }

    @Override
    public void handleMessage(Message msg) {

    }


    /**
     * Single receiver for all three presenters. Only triggerResult and the two unbind results do
     * any work; the other callbacks are empty.
     */
    private class ViewCallback implements TestPresenter.TestViewCallback, PagePresenter.PageViewCallback,
            AuthPresenter.AuthViewCallback {

        @Override
        public void triggerResult(String id, String msg, boolean isSuccess) {
            Logger.i(1, "triggerResult", id, msg, isSuccess);
        }

        @Override
        public void triggerResultBean(String id, WebCallbackBean callbackBean, boolean isSuccess) {

        }

        @Override
        public void onBoxingResultCompressed(String callbackId, List<BaseMedia> medias) {

        }


        @Override
        public void onBindSuccess(String platform, String id, String headUrl, List<UserBean.BindInfo> bindInfo) {

        }

        @Override
        public void onBindFail(String msg) {

        }

        @Override
        public void onUnBindSuccess(String platform, String msg) {
            // The local WeChat account is removed only after the presenter reports that the unbind
            // succeeded, so a failed unbind leaves the local authorization in place.
            removeAcc();
            toastGo("解绑成功");
        }

        @Override
        public void onUnBindFail(String msg) {
            toastGo("解绑失败:" + msg);
        }
    }

    /**
     * Queues one upload task on the shared UploadTaskContainer: a URL, a payload string and a JSON
     * array holding one file descriptor object. put declares the checked JSONException, so the
     * whole build sits in the try. On failure nothing is queued and only the stack trace is
     * printed.
     */
    private void addUploadTask() {
        String data = "{a:'1',b:'2'}";
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject fileEntry = new JSONObject();
            fileEntry.put("filePath", "iwop://temp/picture-37ee33a2a0f9570354e06ce1cda2628a.jpg")
                    .put("product", "itask")
                    .put("forPublic", false)
                    .put("tempFile", true)
                    .put("autoGenerated", false);
            jsonArray.put(fileEntry);
            String url = "http://test.example/itask-go/services/task-records?orgId=108401176425472";
            UploadTaskContainer.getInstance().addTask(url, data, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Immutable pairing of a row label and its onClick tag; addItem reads both fields.
     */
    private class SettingItemHolder {
        public final String title;
        public final int tag;

        SettingItemHolder(String title, int tag) {
            this.title = title;
            this.tag = tag;
        }
    }

    /**
     * Fetches the WeChat platform from ShareSDK, attaches a listener, then calls showUser. The
     * listener is set before showUser so that the call's callbacks reach it. On completion the
     * returned map is serialized with Gson only for logging; errors are logged and a cancel is
     * ignored.
     */
    private void authWechat() {
        Platform plat = ShareSDK.getPlatform(Wechat.NAME);
        plat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {

                String json = new Gson().toJson(hashMap);
                Logger.i(1, "ss:" + json);
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Logger.i(throwable.toString());
            }

            @Override
            public void onCancel(Platform platform, int i) {

            }
        });
        plat.showUser(null);
    }

    /**
     * Clears the stored WeChat authorization through ShareSDK; it is called from onUnBindSuccess.
     */
    private void removeAcc() {
        Platform plat = ShareSDK.getPlatform(Wechat.NAME);
        plat.removeAccount(true);
    }

    @Override
    public void onClick(View v) {
        // Unboxing assumes v was set up by addItem; a view with no tag or a non-Integer tag would
        // throw here. Unknown tags fall to default and do nothing.
        int tag = (int) v.getTag();
        switch (tag) {
            case TAG_COMMON_1:
                // Reads the tenant id from the current user, so this assumes UserManager holds a
                // logged-in user.
                MainActivity.actionStartSingleStateOld(mContext, false, String
                        .valueOf(UserManager.getInstance().getUser().mTenantId));
                break;
            case TAG_COMMON_2:

                // The image loader and the crop engine are registered on the Boxing singletons
                // before the picker is started.
                BoxingMediaLoader.getInstance().init(new BoxingGlideLoader());
                BoxingCrop.getInstance().init(new BoxingUcrop());

                // The crop output goes to a new file in the app's files directory, named after the
                // current time in milliseconds, such as "<millis>.png". Each pick therefore gets a
                // fresh name unless two picks happen within the same millisecond.
                Uri destUri = new Uri.Builder()
                        .scheme("file")
                        .appendPath(getFilesDir().getAbsolutePath())
                        .appendPath(String.format(Locale.US, "%s.png", System.currentTimeMillis()))
                        .build();
                BoxingCropOption cropOption = new BoxingCropOption(destUri);
                // Square crop at a ratio of 1 to 1, capped at 800 by 800 pixels. The config below
                // allows a single image, GIFs included.
                cropOption.aspectRatio(1f, 1f).withMaxResultSize(800, 800);

                BoxingConfig config = new BoxingConfig(BoxingConfig.Mode.SINGLE_IMG).needGif().withMaxCount(1)
                        .withCropOption(cropOption);
                // The picker's result comes back through onActivityResult with request code 2048.
                Boxing.of(config).withIntent(mContext, BoxingActivity.class).start((Activity) mContext, 2048);
                break;

            case TAG_COMMON_3:
                break;

            case TAG_COMMON_PAGE:
                PageActivity.actionStart(mContext,
                        "file:///android_asset/www/IWOP/example/index.html", "app-itask-offline2", null);
                break;
            case TAG_NOTIFY_PAGE:
                NotifyGroupActivity.actionStart(mContext);
                break;

            case TAG_VERSION_MINOR:
                // Sets a process-wide static flag. Nothing on this screen sets it back, so it
                // stays true until the process ends or other code changes it.
                CommonDefine.IS_MINOR_VERSION = true;
                break;

            case TAG_PUSH_PAGE:
                AlertActivity.actionStart(mContext);
                break;

            case TAG_CHANGE_TENANT:
                mPresenterTest.changeTenant(mContext);
                break;
            case TAG_CLEAR_SESSION:
                mPresenterTest.clearSession();
                break;

            case TAG_CHECK_TBS:
                PageActivity.actionStart(mContext,
                        "http://soft.imtt.qq.com/browser/tes/feedback.html", "333111", null);
                break;

            case TAG_UPDATE_PAGE:
                UpdateActivity.actionStart(this);
                break;
            case TAG_UPDATE_CLEAR_TIME:
                AppSettingManager.getInstance().saveUpdateNoticeTime(0);
                break;

            case TAG_AUTH_WECHAT_IN:

                authWechat();
                break;
            case TAG_AUTH_WECHAT_OUT:

                // The outcome arrives asynchronously through ViewCallback.onUnBindSuccess or
                // onUnBindFail.
                mPresenterAuth.unBindWx();

                break;
            case TAG_HIK_GO:
                HikPlayActivity.actionStart(mContext, "203.0.113.10", 4430, "admin", "<hik-password>", "0");
                break;
            case TAG_TASK_ADD:
                addUploadTask();
                break;
            case TAG_TASK_CLEAR:
                UploadTaskContainer.getInstance().clearUploadTask(true);
                break;
            case TAG_TASK_PAGE:
                UploadActivity.actionStart(mContext);
                break;
            case TAG_BIND_PAGE:
                BindAccountActivity.actionStart(mContext, null);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<BaseMedia> medias = Boxing.getResult(data);
        // no result when the picker was cancelled
        if (medias == null) {
            return;
        }
        Logger.i(1, "medias:" + medias.toString());
        // Only the first picked item is inspected. An empty list is logged, and then nothing else
        // is done.
        if (medias.size() > 0) {
            String path = medias.get(0).getPath();
            File file = new File(path);
            // decodeFile returns null when the file cannot be decoded as an image, and the method
            // then stops before logging. Otherwise it logs the file length in bytes together with
            // the bitmap's width and height.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                return;
            }
            Logger.i(1, "file:" + file.length(), bitmap.getWidth(), bitmap.getHeight());
        }
    }
}
