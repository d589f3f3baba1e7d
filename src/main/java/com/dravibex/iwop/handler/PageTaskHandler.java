/*
 * Turns a push notification into navigation, and handles logout. A singleton keeps at most one
 * pending jump, mGoType plus mNotifyExtraBean. pushGoPage either jumps at once when the main
 * screen is running, or starts the splash screen and stores the bean; pushGoOn must then be called
 * later to finish the jump and reset. A bean with an empty URL opens the notice detail, while one
 * with a URL opens a page after a tenant check. Opening either screen also queues a request that
 * lowers the unread count for the bean's group. logOut clears local user state and then asks the
 * server to log out.
 */
package com.dravibex.iwop.handler;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.generallibrary.utils.DifSystemUtils;
import com.generallibrary.utils.Logger;
import com.generallibrary.utils.ToastUtils;
import com.dravibex.iwop.activity.AlertActivity;
import com.dravibex.iwop.activity.NoticeDetailsActivity;
import com.dravibex.iwop.activity.PageActivity;
import com.dravibex.iwop.activity.SplashActivity;
import com.dravibex.iwop.activity.login.LoginActivity;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.models.NotifyExtraBean;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.net.ResHelper;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.StatusCallback;
import com.dravibex.iwop.net.api.LoginApi;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class PageTaskHandler {
    /**
     * -1 means no pending jump, 1 a page jump for a bean with a URL, and 2 a notice-detail jump
     * for a bean with an empty URL; hasType tests for -1.
     */
    private int mGoType = -1;
    /**
     * Set together with mGoType whenever a jump is deferred, and cleared to null by reset.
     */
    private NotifyExtraBean mNotifyExtraBean;

    private static PageTaskHandler mInstance;

    /**
     * Creates the single instance lazily. The second null check inside the lock stops two threads
     * that both passed the first check from each building one.
     */
    public static PageTaskHandler getInstance() {
        if (mInstance == null) {
            synchronized (PageTaskHandler.class) {
                if (mInstance == null) {
                    mInstance = new PageTaskHandler();
                }
            }
        }

        return mInstance;
    }

    private PageTaskHandler() {

    }

    /**
     * 根据推送的地址进行相应的跳转
     */
    public void pushGoPage(Context context, NotifyExtraBean bean) {
        if (bean == null)
            return;
        // A null or empty URL goes to the notice-detail path; any other URL goes to the page path.
        if (TextUtils.isEmpty(bean.mUrl)) {
            if (isMainActivityInTask(context)) {
                //如果主界面已经启动，那么直接打开消息界面
                NoticeDetailsActivity.actionStartNewTask(context, bean);
                updateUnreadCount(bean.mGroup, bean.mGroupType);
                // Clears any earlier deferred jump, since this one was handled at once.
                reset();
            } else {
                //如果主界面没启动，那么先打开启动界面，之后再跳转
                Logger.i(1, "ssssssssssssssss");
                Intent intent = new Intent(context, SplashActivity.class);
                // NEW_TASK lets the splash screen start from a context that is not an activity.
                // The bean and type are stored after the start so that pushGoOn can finish the
                // jump.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                mNotifyExtraBean = bean;
                // Type 2 later makes pushGoOn call NoticeDetailsActivity.actionStart with the
                // saved bean.
                mGoType = 2;
            }
        } else {
            if (isMainActivityInTask(context)) {
                // 检查是否含有该租户
                if (isTenantContain(context, bean.mTenantId)) {
                    PageActivity.actionStartNotify(context, bean, Intent.FLAG_ACTIVITY_NEW_TASK);
                    updateUnreadCount(bean.mGroup, bean.mGroupType);
                } else {
                    ToastUtils.showToast(context, "打开消息失败:没有权限");
                }
                // reset runs after both tenant outcomes, so a refused jump is never retried by
                // pushGoOn.
                reset();
            } else {
                Intent intent = new Intent(context, SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                mNotifyExtraBean = bean;
                mGoType = 1;
            }
        }
    }

    /**
     * 是否存在该租户
     */
    public boolean isTenantContain(Context context, int tenId) {
        // Tenant id 0 is accepted without reading the list. Otherwise the list is scanned and
        // non-TenantBean elements are skipped: for ids [3, 7], tenId 7 gives true and tenId 5
        // gives false. A null list throws.
        if (tenId == 0)
            return true;

        List tenList = AppSettingManager.getInstance().getTenantList(context);
        for (Object o : tenList) {
            if (o instanceof TenantBean) {
                if (((TenantBean) o).id == tenId)
                    return true;
            }
        }
        return false;
    }

    //继续执行之前保存的跳转
    public void pushGoOn(Context context) {
        // Precondition: a jump must be pending. After reset the bean is null, so toString throws
        // here; callers check hasType first.
        Logger.i(1, "goOn:", mGoType, mNotifyExtraBean.toString());
        if (mGoType == 1) {
            if (isTenantContain(context, mNotifyExtraBean.mTenantId)) {
                PageActivity.actionStartNotify(context, mNotifyExtraBean);
                updateUnreadCount(mNotifyExtraBean.mGroup, mNotifyExtraBean.mGroupType);
            } else {
                ToastUtils.showToast(context, "打开消息失败:没有权限");
            }

            reset();
        }
        // A separate if, not else-if. Because the type-1 branch ends with reset, which sets
        // mGoType to -1, at most one branch runs per call.
        if (mGoType == 2) {
            NoticeDetailsActivity.actionStart(context, mNotifyExtraBean);
            updateUnreadCount(mNotifyExtraBean.mGroup, mNotifyExtraBean.mGroupType);
            reset();
        }
    }

    public void updateUnreadCount(int group, String groupType) {
        // The body carries group, groupType and "num" as the string "-1". The request is
        // asynchronous and every outcome is only logged, so callers never learn whether the count
        // changed.
        RequestBody requestBody = ResHelper.create()
                .put("group", group)
                .put("groupType", groupType)
                .put("num", "-1")
                .requestBody();
        RetrofitManager.getInstance().createReq(LoginApi.class)
                .updateHistoryMsgUnreadCount(requestBody)
                .enqueue(new StatusCallback() {
                    @Override
                    public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
                        Logger.i(1, "updateUnreadCount");
                    }

                    @Override
                    public void onResponseError(Call<ResponseBody> call, int errorCode, Response<ResponseBody> response) {
                        try {
                            // requireNonNull throws NullPointerException when there is no error
                            // body; only the IOException from reading it is caught.
                            Logger.i(1, "updateUnreadCount error",
                                    Objects.requireNonNull(response.errorBody()).string());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Logger.i(1, "updateUnreadCount fail");
                    }
                });
    }

    //显示登出弹框
    public void showLogoutAlert(Context context) {
        Logger.i(1, "show!");
        // Logs out without opening the login page. The alert is shown only when the main screen is
        // in a task and the app is in the foreground.
        logOut(context, false);
        if (isMainActivityInTask(context)) {
            Logger.i(222);
            if (DifSystemUtils.isRunningForeground()) {
                Logger.i(333);
                AlertActivity.actionStart(context);
            }
        }

    }

    public boolean hasType() {
        // True while a deferred jump is saved by pushGoPage and not yet consumed by pushGoOn or
        // reset.
        return mGoType != -1;
    }

    public void reset() {
        mNotifyExtraBean = null;
        mGoType = -1;
    }

    //登出并打开登录界面
    public void logOut(Context context) {
        // The one-argument form always opens the login page.
        logOut(context, true);
    }

    //显示登录弹框
    public void showLoginAlert(Context context) {

        // Uses the same two conditions as showLogoutAlert, but clears no data.
        if (isMainActivityInTask(context)) {
            Logger.i(222);
            if (DifSystemUtils.isRunningForeground()) {
                Logger.i(333);
                AlertActivity.actionStart(context);
            }
        }
    }

    /**
     * 登出：清除本地用户和应用数据，按需打开登录界面，然后请求后台登出
     */
    public void logOut(Context context, boolean isShowLoginPage) {
        // All local clearing runs synchronously before the server request is queued, so local
        // state is gone even if that request fails.
        UserManager.getInstance().removeBindId();
        //去清空用户信息
        UserManager.getInstance().clearUser();
        //去清空应用缓存数据
        AppSettingManager.getInstance().clearApps();
        UploadTaskContainer.getInstance().pauseForce();
        //登出第三方微信
        ShareSDK.getPlatform(Wechat.NAME).removeAccount(true);
        // The login page opens before the server has answered the logout.
        if (isShowLoginPage)
            LoginActivity.actionStartNewTask(context);
        //去登出
        RetrofitManager.getInstance().createReq(LoginApi.class).logout().enqueue(new StatusCallback() {

            @Override
            public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
                Logger.i(1, "登出成功");
            }

            @Override
            public void onResponseError(Call<ResponseBody> call, int errorCode, Response<ResponseBody> response) {
                Logger.i(1, "登出error");

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.i(1, "登出失败");
            }
        });
    }

    /**
     * 判断主界面是否存在
     */
    private boolean isMainActivityInTask(Context context) {
        // Scans up to 100 running tasks. A task matches when the short class name of its top or
        // its base activity contains ".main.MainActivity".
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        @SuppressWarnings("deprecation")
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo info : runningTaskInfos) {
            Logger.i(1, "info:" + info.topActivity.getShortClassName(), info.baseActivity.getShortClassName());
            // Only logs; the decision is made by the check below.
            if (info.baseActivity.getShortClassName().contains(".main.MainActivity")) {
                Logger.i(1, "info:contains main");
            }
            if (info.topActivity.getShortClassName().contains(".main.MainActivity") ||
                    info.baseActivity.getShortClassName().contains(".main.MainActivity")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断主界面或登录界面是否存在
     */
    private boolean isActivityInTask(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        @SuppressWarnings("deprecation")
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo info : runningTaskInfos) {
            Logger.i(1, "info:" + info.topActivity.getShortClassName(), info.baseActivity.getShortClassName());
            if (info.baseActivity.getShortClassName().contains(".main.MainActivity")) {
                Logger.i(1, "info:contains main");
            }
            // Same scan as isMainActivityInTask, but a LoginActivity at the top or base of a task
            // also counts.
            if (info.topActivity.getShortClassName().contains(".main.MainActivity") ||
                    info.baseActivity.getShortClassName().contains(".main.MainActivity")||
                    info.topActivity.getShortClassName().contains(".login.LoginActivity")||
                    info.baseActivity.getShortClassName().contains(".login.LoginActivity")) {
                return true;
            }
        }
        return false;
    }

    private boolean isAlertActivityInTask(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        @SuppressWarnings("deprecation")
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo info : runningTaskInfos) {
            Logger.i(1, "info:" + info.topActivity.getShortClassName(), info.baseActivity.getShortClassName());
            // Only the top activity of each task is checked, so an AlertActivity lower in the
            // stack does not match.
            if (info.topActivity.getShortClassName().contains(".AlertActivity")) {
                return true;
            }
        }
        return false;
    }
}
