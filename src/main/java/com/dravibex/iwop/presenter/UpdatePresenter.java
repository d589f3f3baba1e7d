/*
 * Checks the server for a newer app build, then gets the update to the user either through an
 * installed app market or by downloading the APK and launching the system installer. checkUpdate
 * fetches a JSON manifest, looks for the first enabled market entry whose build is newer and whose
 * package can open a market link, and reports through UpdateViewCallback. The view then passes the
 * url and market package it received to goUpdate, and the file given to onDownloaded to
 * installApk. cancel stops a running download through the tag that goUpdate puts on the request.
 * The fields carry the notes, the force flag and the downloaded file between these steps.
 */
package com.dravibex.iwop.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.generallibrary.okhttp.OkHttpUtils;
import com.generallibrary.okhttp.callback.FileCallBack;
import com.generallibrary.okhttp.callback.StringCallback;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.CommonDefine;
import com.dravibex.iwop.R;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.models.UrlBean;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责数据的请求工具类
 */

public class UpdatePresenter {

    /**
     * Release notes from the last check that found an update, with spaces turned into line breaks.
     */
    private String mMsg;

    private UpdateViewCallback mCallback;

    private ProgressBar mProgress;

    private AlertDialog dialog;

    private AlertDialog mDialogMsg;

    /**
     * Set to true when the manifest's minimum build exceeds the current build; later checks on the
     * same instance never set it back to false.
     */
    private boolean mIsForce;

    /**
     * Used for string resources, package-manager queries, FileProvider URIs and starting
     * activities.
     */
    private final Context mContext;

    /**
     * The file delivered by the last finished download.
     */
    private File mFile;

    public static final boolean IS_DIS_UP = false;

    public static UpdatePresenter create(Context context, UpdateViewCallback callback) {
        return new UpdatePresenter(context, callback);
    }

    public UpdatePresenter(Context context, UpdateViewCallback callback) {
        mCallback = callback;
        mContext = context;
    }

    /**
     * onChecking fires synchronously. Exactly one of onNeedUpdate or onNoNeedUpdate follows later,
     * once the request finishes.
     */
    public void checkUpdate() {
        mCallback.onChecking();

        OkHttpUtils
                .get()
                .url(ApplicationIWOP.getInstance().getString(R.string.path_update))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A failed request is reported as "no update", so the view cannot tell a
                        // network error from an up-to-date app.
                        mCallback.onNoNeedUpdate();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        int currentVersion = getCurrentVersion();
                        boolean isNeed = false;

                        String url = null;
                        String version = null;
                        String pkg = null;
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            long longStart = System.currentTimeMillis();
                            JSONObject match = getMatch(jsonObject);
                            long cost = System.currentTimeMillis() - longStart;
                            Logger.i(1,"getMathCost:"+cost);

                            // version info comes from the matched market if any; url and msg always from the root
                            JSONObject versionJo = jsonObject;
                            if(match != null){
                                pkg = match.optString("marketPackage");
                                versionJo = match;
                            }
                            // getInt throws JSONException when "build" is absent. The catch below
                            // then leaves isNeed false, and the view gets onNoNeedUpdate. optInt
                            // makes a missing "minBuild" read as 0, so it never forces an update.
                            int versionCode = versionJo.getInt("build");
                            int versionMin = versionJo.optInt("minBuild");

                            version = versionJo.optString("version");
                            // Example with current build 26: build 27 with minBuild 27 needs an
                            // update and sets the force flag; build 27 with minBuild 20 needs an
                            // optional update; build 26 needs none.
                            if (versionCode > currentVersion) {

                                // getString throws if "url" is absent. This happens before isNeed
                                // is set, so a manifest without a url also ends in onNoNeedUpdate.
                                url = jsonObject.getString("url");
                                mMsg = jsonObject.optString("msg");
                                // Example: the notes "Fix login crash" become three lines: "Fix",
                                // "login" and "crash".
                                if (mMsg.contains(" ")) {
                                    mMsg = mMsg.replaceAll(" ", "\n");
                                }
                                isNeed = true;
                            }
                            if(versionMin > currentVersion){
                                mIsForce = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (isNeed) {
                            mCallback.onNeedUpdate(url,version,mMsg,pkg);
                            // The time of this notice is stored only when an update is offered.
                            AppSettingManager.getInstance().saveUpdateNoticeTime(System.currentTimeMillis());
                        } else {
                            mCallback.onNoNeedUpdate();
                        }
                    }
                });
    }

    /**
     * The app's build number is fixed here: 26, or 24 when both the debug flag and the
     * minor-version flag are true.
     */
    private int getCurrentVersion() {
        int currentVersion = 26;
        if (CommonDefine.IS_DEBUG) {
            if (CommonDefine.IS_MINOR_VERSION) {
                currentVersion -= 2;
            }
        }
        return currentVersion;
    }

    /**
     * Returns the first "market" entry that passes every check below. It returns null when the
     * array is missing or no entry qualifies. An entry is skipped if it is disabled, if its build
     * is not newer (a missing build reads as -1), if its package is empty, or if no installed
     * activity handles a market link restricted to that package. Exceptions are caught per entry,
     * and the loop goes on to the next one.
     */
    private JSONObject getMatch(JSONObject jsonObject) {
        JSONArray jsonArray = jsonObject.optJSONArray("market");
        if(jsonArray == null)
            return null;
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject marketJb = jsonArray.optJSONObject(i);
            boolean isEnable = marketJb.optBoolean("isEnable");
            if(isEnable){//找到可用的市场
                Logger.i(1,"match?");

                int build = marketJb.optInt("build",-1);
                if(build <= getCurrentVersion())
                    continue;

                String marketPkg = marketJb.optString("marketPackage");
                try {
                    Uri uri = Uri.parse("market://details?id=com.dravibex.iwopcccc");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (!TextUtils.isEmpty(marketPkg)) {
                        intent.setPackage(marketPkg);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if(isIntentMatch(mContext,intent)){
                            return marketJb;
                        }

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Returns false without doing anything when marketPkg is null. An empty string leaves the
     * intent without a package, so any app that handles market links can open it. Otherwise the
     * intent is bound to that market app. isOk becomes true once an activity resolves, just before
     * the activity is started.
     */
    public boolean goMarketByChannel(Context context, String marketPkg) {
        boolean isOk = false;
        if(marketPkg == null)
            return isOk;


        try {
            Uri uri = Uri.parse("market://details?id=com.dravibex.iwopcccc");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPkg)) {
                intent.setPackage(marketPkg);
            }
            // goUpdate passes the application context, and starting an activity from a context
            // that is not an Activity requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(isIntentMatch(context,intent)){
                isOk = true;
                context.startActivity(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return isOk;

    }

    /**
     * MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT, which is
     * what startActivity needs to resolve an implicit intent. A non-empty result therefore means
     * the launch can succeed.
     */
    private boolean isIntentMatch(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }



    /**
     * Opens the download page in whatever app handles the URL: the base URL from UrlBean followed
     * by the path_download resource.
     */
    public void goWebUpdate() {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        UrlBean urlBean = ApplicationIWOP.getInstance().getUrlBean();
        String url = urlBean.baseURL + ApplicationIWOP.getContext().getString(R.string.path_download);
        intent.setData(Uri.parse(url));
        mContext.startActivity(intent);
    }

    /**
     * Tries the market first. It falls back to a direct download when marketPkg is null or the
     * market could not be opened. After a successful market launch it returns without calling any
     * view callback.
     */
    public void goUpdate(final String url,final String marketPkg){
        if(marketPkg != null && goMarketByChannel(ApplicationIWOP.getContext(),marketPkg))
            return;

        final String path = Environment.getExternalStorageDirectory()
                + File.separator + mContext.getString(R.string.downloadPath) + File.separator;
        // The target directory is on external storage, so the download is refused, and reported as
        // failed, unless that storage is mounted.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(mContext, "SD卡不存在或者写保护", Toast.LENGTH_LONG).show();
            mCallback.onDownloadFailed();
            return;
        }

        final String fileName = ApplicationIWOP.getContext().getString(R.string.update_file_name);
        File file = new File(path, fileName);
        // Any earlier file with the same name is removed before the download writes to that path.
        if(file.exists()){
            file.delete();
        }

        OkHttpUtils
                .get()
                .url(url)
                .tag("downloadApk")
                .build()
                .execute(new FileCallBack(path, fileName)
                {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Logger.i(112);
                        // A download stopped by cancel() also ends up in onError. This check keeps
                        // it from being reported as a failure, since cancel() already reports
                        // onDownloadCancel.
                        if (!call.isCanceled())
                            mCallback.onDownloadFailed();
                    }

                    @Override
                    public void onResponse(File response, int id) {
                        Logger.i(113);
                        mFile = response;
                        mCallback.onDownloaded(response);
                    }

                    @Override
                    public void inProgress(float progress, long total, int id) {
                        super.inProgress(progress, total, id);
                        mCallback.onProgressUpdate(progress);
                    }
                });
    }

    /**
     * Cancels every OkHttpUtils request tagged "downloadApk" and reports the cancellation at once,
     * without waiting for the request to stop.
     */
    public void cancel() {
        OkHttpUtils.getInstance().cancelTag("downloadApk");
        mCallback.onDownloadCancel();
    }


    /**
     * Dismisses dialog if it has been set, then asks the system installer to open the APK.
     */
    public void installApk(File file) {
        if (dialog != null) {
            dialog.dismiss();
        }
        Intent intent = new Intent();
        //执行动作
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        //执行的数据类型

        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String packageName = mContext.getPackageName();
            Logger.i(1,"name:"+packageName);
            uri = FileProvider.getUriForFile(mContext, packageName + ".file.provider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            try {
                String command = "chmod 777 " + file.getCanonicalPath();
                Runtime.getRuntime().exec(command);
            } catch (IOException e) {
                e.printStackTrace();
            }
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        mContext.startActivity(intent);
        Logger.i(1,"install!");
    }


    /**
     * Download callbacks come from goUpdate and cancel; onChecking, onNeedUpdate and
     * onNoNeedUpdate come from checkUpdate.
     */
    public interface UpdateViewCallback {

        void onDownloadCancel();

        void onDownloadFailed();

        void onProgressUpdate(float progress);

        void onDownloaded(File file);

        void onNoNeedUpdate();

        void onNeedUpdate(String url, String version, String msg, String pkg);

        void onChecking();

    }

}
