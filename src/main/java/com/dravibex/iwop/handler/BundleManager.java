/*
 * Unpacks zip bundles into app, bundle and temp directories, lists and deletes them, and reports
 * file size, digest and optional content. Each public method turns the incoming URL into a local
 * path with FileHandler.fixUrlToPath and does its file work synchronously. It then reports its
 * outcome through the SimpleResultBeanCallback given to the constructor, tagged with the caller's
 * callbackID. getFileInfoInBundle relies on unBundleToTemp to extract a bundle into a temp
 * directory keyed by the bundle's digest, then reads the requested entry from there.
 */
package com.dravibex.iwop.handler;

import android.text.TextUtils;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.db.SimpleResultBeanCallback;
import com.dravibex.iwop.models.WebCallbackBean;
import com.dravibex.iwop.net.ResHelper;
import com.dravibex.iwop.utils.FileHandler;
import com.dravibex.iwop.utils.StringUtils;
import com.dravibex.iwop.utils.ZipTool;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleManager {
    /**
     * This listener receives the result of every method, so one BundleManager reports to exactly
     * one listener.
     */
    private SimpleResultBeanCallback mCallback;

    public BundleManager(SimpleResultBeanCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Extracts the zip at oriUrl into the app directory for appId and reports that directory's
     * URL. The callback ID is always empty here.
     */
    public void unBundleApp(String oriUrl, String appId) {
        String appInsidePath = FileHandler.fixUrlToPath(oriUrl);
        File insideFile = new File(appInsidePath);
        String destPath = FileHandler.getAppsPath(ApplicationIWOP.getInstance(), appId);
        File destFile = new File(destPath);
        // Stays false if unzip throws, so the callback still fires with the URL but with a failed
        // status.
        boolean isOk = false;
        try {
            isOk = ZipTool.unzipFile(insideFile, destFile);
            Logger.i(1, "isOk:" + isOk);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String backUrl = FileHandler.fixPathToUrl(destPath);
        mCallback.onResult("", WebCallbackBean.create().res(backUrl), isOk);
    }

    public void unBundleFile(String callbackID, String oriUrl, String bundleName) {
        String appInsidePath = FileHandler.fixUrlToPath(oriUrl);
        File insideFile = new File(appInsidePath);
        String name;
        // Without a bundle name, the target directory is named from the zip's file name after
        // StringUtils.removeSuffix.
        if (TextUtils.isEmpty(bundleName)) {
            name = StringUtils.removeSuffix(insideFile.getName());
        } else {
            name = bundleName;
        }
        WebCallbackBean webCallbackBean = WebCallbackBean.create();
        String destPath = FileHandler.getBundlesPath(ApplicationIWOP.getInstance(), name);
        File destFile = new File(destPath);
        boolean isOk = false;
        try {
            isOk = ZipTool.unzipFile(insideFile, destFile);
            Logger.i(1, "isOk:" + isOk);
        } catch (IOException e) {
            e.printStackTrace();
            // An unzip failure sets the error fields but still goes on to build the path result
            // below.
            webCallbackBean.errorCode("ERR_MSG_UNBUNDLEFILE_UNZIP").errorDetails(e.toString());
        }

        JSONObject jsonObject = new JSONObject();

        String backUrl = FileHandler.fixPathToUrl(destPath);
        try {
            jsonObject.put("bundlePath", backUrl);
            jsonObject.put("size", destFile.length());
            webCallbackBean.res(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            webCallbackBean.errorCode("ERR_MSG_UNBUNDLEFILE_UNZIP").errorDetails(e.toString());
            // A JSON failure marks the call failed even if the unzip succeeded, because the caller
            // would get no usable path.
            isOk = false;
        }
        mCallback.onResult(callbackID, webCallbackBean, isOk);

    }

    /**
     * Returns true without unzipping when the temp target already passes FileHandler.isFileValid,
     * so repeated lookups on one bundle skip extraction.
     */
    private boolean unBundleToTemp(File insideFile, String tempName) {
        String destPath = FileHandler.getTempPath(tempName);
        File destFile = new File(destPath);
        if (FileHandler.isFileValid(destFile)) {
            return true;
        }
        boolean isOk = false;
        try {
            isOk = ZipTool.unzipFile(insideFile, destFile);
            Logger.i(1, "isOk:" + isOk);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isOk;
    }

    public void removeSavedFile(String callbackID, String oriUrl) {
        String appInsidePath = FileHandler.fixUrlToPath(oriUrl);
        File insideFile = new File(appInsidePath);
        boolean isOk = true;
        // A missing or invalid file counts as success, so removing the same file twice reports no
        // error.
        if (FileHandler.isFileValid(insideFile)) {
            isOk = insideFile.delete();
        }
        mCallback.onResult(callbackID, null, isOk);
    }

    public void getBundleList(String callbackID) {
        String oriPath = FileHandler.getBundlesPath(ApplicationIWOP.getContext(), null);
        File bundlesDir = new File(oriPath);
        File[] list = bundlesDir.listFiles();
        //[{bundlePath:'', size:2000}]
        JSONArray bundleArr = new JSONArray();
        boolean isOk = true;
        JSONObject resultJo = ResHelper.create().put("bundleList", bundleArr).JSON();
        // Each entry in the bundles directory becomes a {bundlePath, size} object. An entry whose
        // JSON put fails is skipped, and the rest of the list is still built.
        for (File file : list) {
            JSONObject bundleJo = new JSONObject();
            try {
                bundleJo.put("bundlePath", FileHandler.fixPathToUrl(file.getAbsolutePath()));
                bundleJo.put("size", file.length());
                bundleArr.put(bundleJo);
                resultJo.put("bundleList", bundleArr);
                isOk = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Logger.i(1, "rrr:" + resultJo.toString());
        mCallback.onResult(callbackID, WebCallbackBean.create().res(resultJo.toString()), isOk);
    }

    public void removeBundle(String callbackID, String oriUrl) {
        String insidePath = FileHandler.fixUrlToPath(oriUrl);
        File file = new File(insidePath);
        boolean isOk = true;
        if(file.exists()) {
            // The contents are cleared first because File.delete removes only empty directories.
            // The status comes from the delete call alone.
            FileHandler.clearTempDir(insidePath);
            isOk = file.delete();
        }
        mCallback.onResult(callbackID, null, isOk);
    }

    /**
     * 获取文件信息,如果不存在,返回ERR_MSG_FILEPATH_NOFOUND
     *
     * @param callbackID
     * @param filePath
     * @param algorithm
     * @param isEncoded
     */
    public void getFileInfo(String callbackID, String filePath, String algorithm, boolean isEncoded) {
        String insidePath = FileHandler.fixUrlToPath(filePath);
        File file = new File(insidePath);
        Logger.i(1, "");
        WebCallbackBean callbackBean = WebCallbackBean.create();
        if (!file.exists()) {
            callbackBean.errorCode("ERR_MSG_FILEPATH_NOFOUND");
            mCallback.onResult(callbackID, callbackBean, false);
            return;
        }

        // The digest uses the caller's algorithm. The file content is read and added only when
        // isEncoded is set.
        String digest = FileHandler.getFileDigest(file, algorithm);
        ResHelper.JSONBodyCreator jsonBodyCreator = ResHelper.create()
                .put("size", file.length())
                .put("digest", digest);
        if (isEncoded) {
            String content = FileHandler.readFile2String(file, null);
            jsonBodyCreator.put("content", content);
        }
        callbackBean.res(jsonBodyCreator.JsonStr());
        mCallback.onResult(callbackID, callbackBean, true);
    }

    /**
     * 将包解压到以其摘要命名的临时目录（已存在则复用），再读取包内文件信息
     *
     * @param callbackId
     * @param bundlePath
     * @param insidePath
     * @param algorithm
     * @param isEncoded
     */

    public void getFileInfoInBundle(String callbackId, String bundlePath, String insidePath, String algorithm, boolean isEncoded) {
        String insideBundlePath = FileHandler.fixUrlToPath(bundlePath);
        File bundleFile = new File(insideBundlePath);
        WebCallbackBean callbackBean = WebCallbackBean.create();
        //如果bundle都不存在，返回ERR_MSG_FILEPATH_NOFOUND
        if (!bundleFile.exists()) {
            callbackBean.errorCode("ERR_MSG_FILEPATH_NOFOUND");
            mCallback.onResult(callbackId, callbackBean, false);
            return;
        }
        // The digest here uses FileHandler's default algorithm. A bundle whose bytes change gets a
        // new digest, and so a new extraction directory, instead of stale files.
        String hash = FileHandler.getFileDigest(bundleFile);
        boolean isBundled = unBundleToTemp(bundleFile, hash);

        if (!isBundled) {
            callbackBean.errorCode("ERR_MSG_UNBUNDLEFILE_UNZIP");
            mCallback.onResult(callbackId, callbackBean, false);
            return;
        }


        String tempPath = FileHandler.getTempPath(hash);
        File file = new File(tempPath);
        if (file.exists()) {
            // Normalizes insidePath before appending it. For example, "img/a.png" becomes
            // "/img/a.png", and each "/" is then replaced by the platform separator.
            if (!insidePath.startsWith("/")) {
                insidePath = "/" + insidePath;
            }
            String filePathFixed = insidePath.replace("/", File.separator);
            file = new File(tempPath + filePathFixed);
        }
        // The containment check turns entries such as "../x", which resolve outside the extracted
        // directory, into a not-found result.
        if (!file.exists() || !isInsideDir(new File(tempPath), file)) {
            callbackBean.errorCode("ERR_MSG_FILEPATH_NOFOUND");
            mCallback.onResult(callbackId, callbackBean, false);
            return;
        }


        String digest = FileHandler.getFileDigest(file, algorithm);
        ResHelper.JSONBodyCreator jsonBodyCreator = ResHelper.create()
                .put("size", file.length())
                .put("digest", digest);
        if (isEncoded) {
            String content = FileHandler.readFile2String(file, null);
            jsonBodyCreator.put("content", content);
        }
        callbackBean.res(jsonBodyCreator.JsonStr());
        mCallback.onResult(callbackId, callbackBean, true);

    }

    /**
     * Canonical paths resolve ".." and symbolic links. Requiring a separator after dirPath stops
     * "/tmp/ab" from matching the directory "/tmp/a". An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
