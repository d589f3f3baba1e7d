/*
 * Serves a web page's native requests, each tagged with a callback id, and answers it with that
 * same id through PageViewCallback. The requests cover cookie copying into the page's cookie
 * store, image picking, compression and preview, file download, upload, copy and listing, an
 * upload task queue, key-value storage, session and user queries, image size and thumbnail,
 * opening documents, and HTTP calls. Many answers come back later: picker results after an
 * activity returns, downloads through DownloadListener, upload tasks through BlockTaskCallback,
 * and storage writes from a worker thread. The database and bundle managers are given a
 * ResultNormalCallback, so their results also reach mViewCallback.
 */
package com.dravibex.iwop.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.bilibili.boxing.Boxing;
import com.bilibili.boxing.model.config.BoxingConfig;
import com.bilibili.boxing.model.entity.BaseMedia;
import com.bilibili.boxing.model.entity.impl.ImageMedia;
import com.bilibili.boxing.utils.ImageCompressor;
import com.bilibili.boxing_impl.ui.BoxingActivity;
import com.bilibili.boxing_impl.ui.BoxingViewActivity;
import com.generallibrary.okhttp.OkHttpUtils;
import com.generallibrary.okhttp.callback.FileCallBack;
import com.generallibrary.utils.DifImageUtil;
import com.generallibrary.utils.DifWorker;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.activity.PageActivity;
import com.dravibex.iwop.activity.HikPlayActivity;
import com.dravibex.iwop.db.SimpleResultCallback;
import com.dravibex.iwop.db.SimpleResultBeanCallback;
import com.dravibex.iwop.db.StorageBean;
import com.dravibex.iwop.db.TDataStorageDbManager;
import com.dravibex.iwop.db.UploadDbManager;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.ResultBox;
import com.dravibex.iwop.general.UploadHandler;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.BlockTaskCallback;
import com.dravibex.iwop.handler.BundleManager;
import com.dravibex.iwop.handler.UploadTaskContainer;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.models.UrlBean;
import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.models.WebCallbackBean;
import com.dravibex.iwop.net.ResHelper;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.TagBox;
import com.dravibex.iwop.net.WebCallRequestHandler;
import com.dravibex.iwop.utils.FileHandler;
import com.dravibex.iwop.utils.ImageHandler;
import com.dravibex.iwop.utils.StringUtils;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no activity reference; each call is given a Context, and mViewCallback is the only lasting
 * link back to the page.
 */
public class PagePresenter {
    /**
     * Null until getBundleManager first runs; later calls reuse the same instance.
     */
    private BundleManager mBundleManager;
    private UploadDbManager mUploadManager;
    /**
     * Built in the constructor, so setStorage can use it directly; getDBStorage rebuilds it only
     * if it is null.
     */
    private TDataStorageDbManager mStorageManager;
    /**
     * Receives every result this class reports; it is set once in the constructor.
     */
    private PageViewCallback mViewCallback;

    public static PagePresenter create(PageViewCallback viewCallback) {
        return new PagePresenter(viewCallback);
    }

    private PagePresenter(PageViewCallback viewCallback) {
        mViewCallback = viewCallback;
        // Uses the application context, so the manager is not tied to the activity that made this
        // presenter.
        mStorageManager = new TDataStorageDbManager(ApplicationIWOP.getContext(), new ResultNormalCallback());
    }

    /**
     * Leaves the manager accepting cookies but empty; syncCookie calls it before copying cookies
     * in, so old page cookies don't mix with the HTTP client's.
     */
    public void clearCookie(CookieManager cookieManager) {
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
        cookieManager.removeSessionCookie();
    }

    /**
     * Copies cookies from the Retrofit client's cookie jar into the page's cookie store under the
     * given url, so page requests carry the same session as native calls.
     */
    public void syncCookie(Context context, String url) {
        AppsBean appsBean = AppSettingManager.getInstance().getCurrentApp();
        List<Cookie> cookieJar;
        if (appsBean != null && appsBean.mRequestRoot != null) {
            // loadForRequest returns only the jar's cookies that match this URL; the current app's
            // request root is used when set, otherwise the base URL from the url info.
            cookieJar = RetrofitManager.getInstance().getClient().cookieJar().loadForRequest(HttpUrl.parse(appsBean.mRequestRoot));
        } else {
            cookieJar = RetrofitManager.getInstance().getClient().cookieJar().loadForRequest(HttpUrl.parse(AppSettingManager.getInstance().getUrlInfo().baseURL));
        }
        Logger.i(1, "cook1:" + cookieJar.toString());
        // Must run before CookieSyncManager.getInstance() at the end of the method.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        clearCookie(cookieManager);
        Logger.i(1, "ssss" + ApplicationIWOP.getInstance().getUrlBean().toString());
        StringBuilder sbCookies = new StringBuilder();
        for (Cookie cookie : cookieJar) {
            // Each cookie is first set whole, with its attributes, through toString; empty-named
            // or empty-valued cookies are set here even though the next check skips them.
            cookieManager.setCookie(url, cookie.toString());
            String name = cookie.name();
            String value = cookie.value();
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) {
                continue;
            }
            sbCookies.append(name);
            sbCookies.append("=");
            sbCookies.append(value);
            sbCookies.append(";");
        }
        // Example: cookies a=1 and b=2 build "a=1;b=2;", which splits to "a=1" and "b=2", since
        // String.split drops the trailing empty piece; each pair is then set again as a bare
        // name=value.
        String[] cookies = sbCookies.toString().split(";");
        for (String cookieValue : cookies) {
            Logger.i(1, "cookieValue", cookieValue);
            cookieManager.setCookie(url, cookieValue);
        }
        // Flushes the cookies set above so the page can see them.
        CookieSyncManager.getInstance().sync();
    }

    public void goBoxing(final Context activity, String callbackId, String params) {
        int count = 0;
        try {
            // If params does not parse or has no "count", count stays 0 when it reaches
            // withMaxCount.
            JSONObject jsonObject = new JSONObject(params);
            count = jsonObject.getInt("count");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The multi-image picker also allows GIFs.
        BoxingConfig config = new BoxingConfig(BoxingConfig.Mode.MULTI_IMG).withMaxCount(count).needGif();
        Boxing boxing = Boxing.of(config)
                .withIntent(activity, BoxingActivity.class);
        // callbackId and params ride on the picker intent so they come back with its result; the
        // context must be an Activity because of the cast in start.
        boxing.getIntent().putExtra("callbackId", callbackId);
        boxing.getIntent().putExtra("params", params);
        boxing.start((Activity) activity, PageActivity.COMPRESS_REQUEST_CODE);
    }

    /*
    预览结果回调
     */
    public void getPreview(final Context activity, String callbackId, List<String> previews, String current) {
        // Ends as the index of the last entry equal to current, or 0 if none matches; example:
        // previews [a, b, a] with current a gives 2.
        int currPosition = 0;
        final ArrayList<BaseMedia> medias = new ArrayList<>();
        for (int i = 0; i < previews.size(); i++) {
            if (current != null && previews.get(i) != null && current.equals(previews.get(i))) {
                currPosition = i;
            }
            // Each preview becomes an ImageMedia whose id is its list index.
            ImageMedia image = new ImageMedia.Builder(String.valueOf(i), previews.get(i))
                    .build();
            medias.add(image);
        }
        Boxing boxing = Boxing.get()
                .withIntent(activity, BoxingViewActivity.class, medias, currPosition);
        boxing.getIntent().putExtra("callbackId", callbackId);
        // Started for result with request code 9086, which the activity's result handling has to
        // check for.
        boxing.start((Activity) activity, 9086);
    }

    public void showHikVision(Context context, String callbackId, String ip, int port, String userName, String password) {
        // Success is reported as soon as the player activity is started; the outcome of playback
        // is not waited for.
        HikPlayActivity.actionStart(context, ip, port, userName, password, "0");
        mViewCallback.triggerResult(callbackId, null, true);
    }

    //////////resHandler//////
    public void compressBoxingResult(Context activity, String callbackId, ArrayList<BaseMedia> medias,
                                     boolean isFullImage) {
        List<BaseMedia> images = new ArrayList<>();
        // medias must hold at least one item; only the first item's type is checked, and if it is
        // not an ImageMedia, nothing is reported back.
        BaseMedia media = medias.get(0);
        if (!(media instanceof ImageMedia)) {
            return;
        }
        for (int i = 0; i < medias.size(); i++) {
            ImageMedia imageMedia = (ImageMedia) medias.get(i);
            // Items that fail to compress are left out, so the reported list can be shorter than
            // the input; kept items have EXIF removed and their path set to the compressed file.
            if (imageMedia.compress(new ImageCompressor(activity, imageMedia), isFullImage)) {
                imageMedia.removeExif();
                imageMedia.setPath(imageMedia.getCompressPath());
                images.add(imageMedia);
                Logger.i(1, "comp path:" + imageMedia.getCompressPath());
                Logger.i(1, "media size:" + imageMedia.getSize());
            }
        }
        mViewCallback.onBoxingResultCompressed(callbackId, images);
    }

    /**
     * Returns {"tempFiles":[{"path","size"}],"tempFilePaths":[path]}, with both arrays in the same
     * order and paths turned into URLs; if a JSONException occurs, whatever was built so far is
     * returned.
     */
    public String mediasToJSON(List<BaseMedia> medias) {
        JSONObject json = new JSONObject();
        try {
            JSONArray jar = new JSONArray();
            JSONArray jarTemp = new JSONArray();
            for (BaseMedia media : medias) {
                String path = FileHandler.fixPathToUrl(media.getPath(), true);
                jar.put(path);
                JSONObject jo = new JSONObject();
                Logger.i(1, "path:" + media.getPath());
                jo.put("path", path);
                jo.put("size", media.getSize());
                jarTemp.put(jo);
            }
            json.put("tempFiles", jarTemp);
            json.put("tempFilePaths", jar);
            Logger.i(1, "json:" + json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public void upLoad(String callbackId, JSONObject value, UploadHandler.OnUploadListener listener) {
        Logger.i(1, "params:" + value);
        // optString yields an empty string when "filePath" is missing; the encoded URL is turned
        // back into a local path and sent as a one-element list.
        String url = value.optString("filePath");
        String path = FileHandler.fixEncodedUrlToPath(url);
        Logger.i(1, "path:" + path);
        List<String> filePaths = new ArrayList<String>();
        filePaths.add(path);
        // UploadHandler does the rest of the upload, and the listener hears the outcome.
        UploadHandler.getInstance().getKey(callbackId, value, filePaths, listener);

    }


    public void download(Context context, String callbackId, String url, final DownloadListener listener) {
        // The file goes into the temp download folder, named from the last part of the url.
        String path = FileHandler.getTempDownloadPath(context);
        Logger.i(1, "url:" + url);
        String file = FileHandler.getFileName(url);
        String fileName = StringUtils.getFileNameInUrl(file);
        // The request is tagged with a TagBox holding callbackId.
        OkHttpUtils.get().url(url).tag(new TagBox(callbackId)).build().execute(new FileCallBack(path, fileName) {
            @Override
            public void onError(Call call, Exception e, int id, Response response) {
                super.onError(call, e, id, response);
                Logger.i(1, "error:" + e.toString());
                Logger.i(1, "id:" + id);
                // A null response means no server reply came, which is reported as a network
                // error; otherwise the server replied and it counts as a download error.
                if (response == null) {
                    listener.onDownLoadFailed(callbackId, "ERR_MSG_NETWORK_ERROR", e.toString());
                } else {
                    listener.onDownLoadFailed(callbackId, "ERR_MSG_DOWNLOAD", e.toString());
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void inProgress(float progress, long total, int id) {
                super.inProgress(progress, total, id);
                // Progress is forwarded with its callbackId, so the page can tell concurrent
                // downloads apart.
                listener.inDownloadProgress(callbackId, progress, total);
            }

            @Override
            public void onResponse(File response, int id) {
                Logger.i(1, "file:", response.getParent(), response.getName());
                // The saved file's absolute path is turned into a URL for the page, and returned
                // with the file name as JSON.
                String url = FileHandler.fixPathToUrl(response.getAbsolutePath());
                String msg = ResHelper.create()
                        .put("tempFilePath", url)
                        .put("fileName", response.getName())
                        .JsonStr();
                listener.onDownloadSuccess(callbackId, msg);
            }
        });
    }

    public void saveFileToLocal(String id, Context context, String url) {
//        url先处理一下
        String path = FileHandler.fixUrlToPath(url);
        File fileFrom = new File(path);
        // An invalid source fails with NOTEMP before any copy; a failed copy fails with MOVE.
        if (!FileHandler.isFileValid(path)) {
            mViewCallback.triggerResult(id, "ERR_MSG_SAVEFILE_NOTEMP", false);
            return;
        }
        String outDir = FileHandler.getFilesPath(context);
        // status 1 is fileCopy's only success value; the msg then holds the new file's absolute
        // path.
        ResultBox result = fileCopy(fileFrom, outDir);
        if (result.status == 1) {
            Logger.i(1, "成功");
            JSONObject res = new JSONObject();
            try {
                // The copy's path goes back to the page as a URL under savedFilePath.
                res.put("savedFilePath", FileHandler.fixPathToUrl(result.msg));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mViewCallback.triggerResult(id, res.toString(), true);
        } else {
            Logger.i(1, "失败");
            mViewCallback.triggerResult(id, "ERR_MSG_SAVEFILE_MOVE", false);
        }
    }

    // Content: 将文件复制到制定的路径下
    // Para1:一个文件File   Para2:将该文件复制到该路径
    // Retu:返回一个代表文件操作成功或失败的状态信息
    private ResultBox fileCopy(File old, String outDir) {
        try {
            // Returns (-1, null) for an invalid source or any IOException, and (1, absolute path)
            // after a full copy.
            if (!FileHandler.isFileValid(old)) {
                return new ResultBox(-1, null);
            }

            File dir = new File(outDir);
            if (!dir.exists()) {
                dir.mkdir();
            }
            String fileName = old.getName();
            // The new name is derived from the old name and the current time in milliseconds.
            fileName = FileHandler.getExtendedFileName(fileName, String.valueOf(System.currentTimeMillis()));
            File file = new File(outDir, fileName);
            if (!file.exists()) {
                file = new File(outDir, fileName);
            }
            FileInputStream ins = new FileInputStream(old);// 读文件数据
            byte[] data = new byte[1024];// 数据缓冲区
            Log.i("-----", "file ex:" + file.exists());
            FileOutputStream out = new FileOutputStream(file.getAbsolutePath());// 写数据！
            int len;
            // read returns -1 at end of file; only len bytes are written, because the last chunk
            // can be shorter than the 1024-byte buffer.
            while ((len = ins.read(data)) != -1)// 复制文件
                out.write(data, 0, len);
            ins.close();// 关闭资源
            out.close();
            Log.i("-----", "复制文件成功");
            return new ResultBox(1, file.getAbsolutePath());
        } catch (IOException e) {
            Log.i("-----", "复制文件失败");
            e.printStackTrace();
            return new ResultBox(-1, null);
        }
    }

    public void getSavedFiles(String id) {
        String fileAbsolutePath = FileHandler.getFilesPath(ApplicationIWOP.getContext());
        String path = FileHandler.fixUrlToPath(fileAbsolutePath);
        Logger.i(1, "path:" + path);
        List<String> files = new ArrayList<>();
        File file = new File(path);
        File[] subFile = file.listFiles();

        // Only plain files are reported, as URLs under "fileList"; subfolders are skipped and not
        // entered.
        for (File fileChild : subFile) {
            if (!fileChild.isDirectory()) {
                files.add(FileHandler.fixPathToUrl(fileChild.getAbsolutePath()));
            }
        }
        String result = ResHelper.create().putStringArray("fileList", files).JsonStr();
        mViewCallback.triggerResult(id, result, true);
    }

    public BundleManager getBundleManager() {
        // Created lazily on first call, and its results go through ResultNormalCallback.
        if (mBundleManager == null) {
            mBundleManager = new BundleManager(new ResultNormalCallback());
        }
        return mBundleManager;
    }

    public TDataStorageDbManager getDBStorage(String id) {
        if (mStorageManager == null) {
            mStorageManager = new TDataStorageDbManager(ApplicationIWOP.getContext(), new ResultNormalCallback());
        }
        return mStorageManager;
    }

    public void addUploadTask(String id, String fileEncodePath, String fileName, JSONArray extraData) {
        Logger.i(1, "up attrs:" + extraData);
        int taskId = UploadTaskContainer.getInstance().addTask(fileEncodePath, fileName, extraData);
        // A negative task id means the container refused the task, so failure is reported with a
        // null result.
        if (taskId < 0) {
            mViewCallback.triggerResult(id, null, false);
            return;
        }
        // On success the page gets {"taskId": n}, which it can pass to the list, stop and remove
        // calls.
        String res = ResHelper.create().put("taskId", taskId).JsonStr();
        mViewCallback.triggerResult(id, res, true);
    }

    public void getUploadTaskList(String id, int[] taskIds) {
        // The container builds the JSON for the requested ids; this call always reports success.
        JSONObject result = UploadTaskContainer.getInstance().getTasksJSON(taskIds);
        mViewCallback.triggerResult(id, result.toString(), true);
    }

    public void removeUploadTask(final String id, int taskId) {
        Logger.i(622);
        // The answer comes back through onBlocked; on success the page gets the callback's
        // getTaskStr() text, otherwise its msg.
        UploadTaskContainer.getInstance().removeTask(taskId, new BlockTaskCallback() {
            @Override
            public void onBlocked(boolean result, String msg, boolean isUploaded) {
                if (result) {
                    mViewCallback.triggerResult(id, getTaskStr(), true);
                } else {
                    mViewCallback.triggerResult(id, msg, false);
                }
            }
        });
    }

    public void stopUploadTask(final String id, int taskId) {
        // Answers in the same way as removeUploadTask: getTaskStr() on success, or the failure
        // msg.
        UploadTaskContainer.getInstance().stopUploadTask(taskId, new BlockTaskCallback() {
            @Override
            public void onBlocked(boolean result, String msg, boolean isUploaded) {
                Logger.i(1, "sss:" + getTaskStr());
                if (result) {
                    mViewCallback.triggerResult(id, getTaskStr(), true);
                } else {
                    mViewCallback.triggerResult(id, msg, false);
                }
            }
        });
    }

    public void clearUploadTask(String id) {
        // Only the container's boolean result is reported, with no result text.
        boolean isOk = UploadTaskContainer.getInstance().clearUploadTask(false);
        mViewCallback.triggerResult(id, null, isOk);
    }

    public UploadDbManager getDBUpload(String id) {
        // Created lazily like the bundle manager and shared by later calls.
        if (mUploadManager == null) {
            mUploadManager = new UploadDbManager(ApplicationIWOP.getContext(), new ResultNormalCallback());
        }
        return mUploadManager;
    }

    public void setStorage(final String id, final String key, final String value) {
        // The write runs on DifWorker's background thread; addData later reports to the page
        // through ResultNormalCallback using the same id.
        DifWorker.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                UserBean loginedUser = UserManager.getInstance().getUser();
                UrlBean urlInfo = ApplicationIWOP.getInstance().getUrlBean();
                // Each entry is scoped by domain, user id, current app id and tenant id; a
                // logged-in user and url info are needed, since both are read without a null
                // check.
                StorageBean storageBean = new StorageBean(urlInfo.domain, loginedUser.mId,
                        AppSettingManager.getInstance().getCurrentAppId(), String.valueOf(loginedUser.mTenantId),
                        key, value
                );
                mStorageManager.addData(id, storageBean);
            }
        });
    }

    public void checkSession(final String id) {
        // Three outcomes: success gives true; a failed check gives false with no text, whatever
        // isOffLine and isNeedLogin say; a failed session gives false with a message.
        HandShakeHandler.getInstance().handShake(new HandShakeHandler.shakeResultCallback() {
            @Override
            protected void onSuccess() {
                mViewCallback.triggerResult(id, null, true);
            }

            @Override
            protected void onCheckFailed(boolean isOffLine, boolean isNeedLogin) {
                mViewCallback.triggerResult(id, null, false);
            }

            @Override
            protected void onSessionFailed() {
                mViewCallback.triggerResult(id, "session not authenticated", false);
            }
        });
    }

    public void getUserInfo(String id) {
        UserBean user = UserManager.getInstance().getUser();
        List<?> tenantList = AppSettingManager.getInstance().getTenantList(ApplicationIWOP.getContext());
        String tenantName = "";
        // Non-TenantBean entries are skipped; if several tenants match, the last one wins, and
        // tenantName stays empty when none does.
        for (Object bean : tenantList) {
            if (bean instanceof TenantBean && (((TenantBean) bean).id == user.mTenantId)) {
                tenantName = ((TenantBean) bean).name;
            }
        }
        JSONObject jsonObject = ResHelper
                .create()
                .put("userId", user.mId)
                .put("userName", user.userName)
                .put("userPhone", user.mPhone)
                .put("currentTenantId", user.mTenantId)
                .put("currentTenantName", tenantName)
                .JSON();
        mViewCallback.triggerResult(id, jsonObject.toString(), true);
    }


    public void getImageInfo(String id, String srcPath, int desW, int desH) {
        String path = FileHandler.fixUrlToPath(srcPath);
        File dest = new File(path);
        if (!dest.exists() || !dest.canRead()) {
            mViewCallback.triggerResult(id, "file not exists!", false);
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding reads width and height without loading pixels; if decoding fails,
        // Android sets both to -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        int height = options.outHeight;
        int width = options.outWidth;

        ResHelper.JSONBodyCreator creator = ResHelper.create().put("width", width).put("height", height);
        // A negative target size returns only width and height, with no thumbnail.
        if (desW < 0 || desH < 0) {
            mViewCallback.triggerResult(id, creator.JsonStr(), true);
            return;
        }

        // If either target is 0, both become the full size; example: a 4000x3000 image with desW 0
        // and desH 200 gets a 4000x3000 thumbnail request.
        if (desW == 0 || desH == 0) {
            desW = width;
            desH = height;
        }
        Bitmap bitmap = DifImageUtil.getImageThumbnail(path, desW, desH);
        String base64 = null;
        if (bitmap != null) {
            base64 = ImageHandler.bitmapToBase64(bitmap);
        }
        // dataURL is added only if both the thumbnail and its Base64 encoding succeed; the size is
        // reported in any case.
        if (base64 != null) {
            creator.put("dataURL", base64);
        }
        mViewCallback.triggerResult(id, creator.JsonStr(), true);
    }

    /**
     * Opens the file with the app that views its type; the page hears whether one was found.
     */
    public void openDocument(Context context, String id, String filePath) {
        File file = new File(FileHandler.fixUrlToPath(filePath));
        if (!FileHandler.isFileValid(file)) {
            mViewCallback.triggerResult(id, "ERR_MSG_FILEPATH_NOFOUND", false);
            return;
        }
        String name = file.getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority, package name plus ".file.provider", has to match the FileProvider
        // declared for the app, or getUriForFile throws.
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".file.provider", file),
                type == null ? "*/*" : type);
        // Lets the viewer app read the content URI it is handed.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Checks for a viewer first, so startActivity is not called when no app can handle the
        // intent.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            mViewCallback.triggerResult(id, "没有可以打开此文件的应用", false);
            return;
        }
        context.startActivity(intent);
        // Success means a viewer was launched, not that the file was shown.
        mViewCallback.triggerResult(id, null, true);
    }

    /**
     * Copies the image into the device's Pictures folder and lets the media store know of it.
     */
    public void saveImageToPhotosAlbum(Context context, String id, String filePath) {
        File file = new File(FileHandler.fixUrlToPath(filePath));
        if (!FileHandler.isFileValid(file)) {
            mViewCallback.triggerResult(id, "ERR_MSG_FILEPATH_NOFOUND", false);
            return;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The copy keeps the file's own name in the public Pictures folder; a false return is
        // reported with the MOVE error code.
        if (!FileHandler.fileCopy(file, dir.getAbsolutePath(), file.getName())) {
            mViewCallback.triggerResult(id, "ERR_MSG_SAVEFILE_MOVE", false);
            return;
        }
        // The path is rebuilt as folder plus name, matching where the copy was written, so the
        // media scan indexes the new image.
        MediaScannerConnection.scanFile(context, new String[]{new File(dir, file.getName()).getAbsolutePath()}, null, null);
        mViewCallback.triggerResult(id, null, true);
    }

    public void buildRequest(String id, String url, String method, JSONObject header, String data) {
        // A new handler is built for each request; its result bean goes to the page with the id
        // the handler gives back.
        WebCallRequestHandler callHandler = new WebCallRequestHandler(new SimpleResultBeanCallback() {
            @Override
            public void onResult(String id, WebCallbackBean webCallbackBean, boolean isSuccess) {
                mViewCallback.triggerResultBean(id, webCallbackBean, isSuccess);
            }
        });
        callHandler.request(id, url, method, header, data);
    }

    public void saveFile(final String id, final String path) {
        // Uses the application context, so callers need no activity.
        saveFileToLocal(id, ApplicationIWOP.getContext(), path);
    }

///////////////////////Callback////////////////

    private class ResultNormalCallback implements SimpleResultBeanCallback, SimpleResultCallback {
        @Override
        public void onResult(String callbackId, WebCallbackBean result, boolean isSuccess) {
            // Bean results from the managers go to triggerResultBean unchanged.
            mViewCallback.triggerResultBean(callbackId, result, isSuccess);
        }

        @Override
        public void onResult(String callbackId, String result, boolean isSuccess) {
            // String results go to triggerResult; this one object serves both callback interfaces.
            mViewCallback.triggerResult(callbackId, result, isSuccess);
        }
    }

/////////////////////////ViewCallback接口////////////////////

    public interface PageViewCallback {
        /**
         * result may be null, as in checkSession, showHikVision and clearUploadTask; isSuccess
         * tells the page which way to take it.
         */
        void triggerResult(String callbackId, String result, boolean isSuccess);

        void triggerResultBean(String callbackId, WebCallbackBean result, boolean isSuccess);

        /**
         * Gets only the items that compressed successfully, with their paths already set to the
         * compressed files.
         */
        void onBoxingResultCompressed(String id, List<BaseMedia> compressedMedias);
    }

    public interface DownloadListener {
        /**
         * code is ERR_MSG_NETWORK_ERROR when no response came and ERR_MSG_DOWNLOAD when one did;
         * msg is the exception text.
         */
        void onDownLoadFailed(String callbackId, String code, String msg);

        void inDownloadProgress(String callbackId, float progress, long total);

        void onDownloadSuccess(String callbackId, String result);
    }
}
