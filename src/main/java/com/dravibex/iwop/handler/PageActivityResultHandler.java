/*
 * Routes an activity result to one of four callback methods, chosen first by result code and then
 * by request code. A cancel result reports only the "callbackId" extra. Any other non-OK result is
 * dropped. An OK result becomes one of three calls: a preview end for request 9086, a camera
 * capture whose image paths are switched to compressed copies where one exists, or media picked
 * through Boxing with a compress flag. mediasToJSON separately turns a media list into a JSON
 * string holding parallel "tempFiles" and "tempFilePaths" arrays.
 */
package com.dravibex.iwop.handler;

import android.app.Activity;
import android.content.Intent;

import com.bilibili.boxing.Boxing;
import com.bilibili.boxing.model.entity.BaseMedia;
import com.bilibili.boxing.model.entity.impl.ImageMedia;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.Camera.CameraActivity;
import com.dravibex.iwop.activity.PageActivity;
import com.dravibex.iwop.utils.FileHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageActivityResultHandler {
    public static void result(int req,int result, Intent data, PageResultCallback pageResultCallback) {
        Logger.i(1, "req:" + req + ",result:" + result + ",data:" + data);
        // Checked before the RESULT_OK filter, so a cancel reaches onCancel whatever that filter
        // would do with it. data is dereferenced without a null check, so a cancel must carry an
        // Intent.
        if (result == PageActivity.RESULT_CODE_CANCEL) {
            String id = data.getStringExtra("callbackId");
            pageResultCallback.onCancel(id);
            Logger.i(1, "trigger cancel:" + id);
            return;
        }

        if (result != Activity.RESULT_OK)
            return;
        Logger.i(1, req, result, data.toString());
        data.getStringExtra("params");

        if (req == 9086) {
            String cid = data.getStringExtra("callbackId");
            pageResultCallback.onPreviewEnd(cid);
        } else if (req == CameraActivity.REQUEST_CODE) {
            String cid = data.getStringExtra("callbackId");
            List<ImageMedia> photos = data.getParcelableArrayListExtra("photoUrls");
            List<BaseMedia> list = new ArrayList<>();
            // Copies the ImageMedia list into a List<BaseMedia> to match the callback's parameter
            // type. photos is dereferenced, so a missing "photoUrls" extra throws here.
            Collections.addAll(list, photos.toArray(new BaseMedia[0]));
            Logger.i(1, "list:" + list.toString());
            // The entries are changed in place before the callback runs, so onCameraTaken receives
            // the compressed paths.
            fixImgMedia(list);

            pageResultCallback.onCameraTaken(cid, list);
        } else {
            ArrayList<BaseMedia> medias = Boxing.getResult(data);
            String id = data.getStringExtra("callbackId");
            Logger.i(1, "id:" + id);
            // "isOriginal" defaults to false, so a result without it asks for compression.
            // isOriginal=true gives isCompress=false.
            boolean isCompress = !data.getBooleanExtra("isOriginal", false);
            Logger.i(1, "isComp:" + isCompress);

            // Both request codes make the same call. Any other request code also reaches this
            // branch, reads the extras and calls nothing.
            if (req == PageActivity.REQUEST_CODE) {
                pageResultCallback.onMediaSelected(id, medias, isCompress);
            } else if (req == PageActivity.COMPRESS_REQUEST_CODE) {
                pageResultCallback.onMediaSelected(id, medias, isCompress);
            }
        }
    }

    /**
     * Each media's path is converted once and written to both arrays at the same index, so
     * tempFilePaths[i] equals tempFiles[i].path. For example, two medias give
     * {"tempFiles":[{"path":u0,"size":s0},{"path":u1,"size":s1}],"tempFilePaths":[u0,u1]}. On a
     * JSONException whatever was already put is returned, at worst "{}".
     */
    public String mediasToJSON(List<BaseMedia> medias) {
        JSONObject res = new JSONObject();
        try {
            JSONArray json = new JSONArray();
            JSONArray jarTemp = new JSONArray();
            for (BaseMedia path : medias) {
                String url = FileHandler.fixPathToUrl(path.getPath(), true);
                json.put(url);
                JSONObject jo = new JSONObject();
                Logger.i(1, "path:" + path.getPath());
                jo.put("path", url);
                jo.put("size", path.getSize());
                jarTemp.put(jo);
            }
            res.put("tempFiles", jarTemp);
            res.put("tempFilePaths", json);
            Logger.i(1, "json:" + res.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res.toString();
    }

    public static void fixImgMedia(List<BaseMedia> medias) {

        for (BaseMedia media : medias) {
            // Only ImageMedia entries with a non-null compress path change; every other entry
            // keeps its original path.
            if (media instanceof ImageMedia) {
                String compressPath = ((ImageMedia) media).getCompressPath();
                if (compressPath != null) {
                    media.setPath(compressPath);
                }
            }
        }
    }

    public interface PageResultCallback {
        void onCancel(String id);

        void onPreviewEnd(String id);

        void onCameraTaken(String cid, List<BaseMedia> list);

        void onMediaSelected(String cid, ArrayList<BaseMedia> medias, boolean isCompress);
    }
}
