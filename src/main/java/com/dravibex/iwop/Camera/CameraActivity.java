package com.dravibex.iwop.Camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;

import com.bilibili.boxing.model.entity.impl.ImageMedia;
import com.bilibili.boxing.utils.ImageCompressor;
import com.generallibrary.utils.DifWorker;
import com.generallibrary.utils.Logger;
import com.generallibrary.utils.ToastUtils;
import com.dravibex.iwop.activity.PageActivity;
import com.dravibex.iwop.utils.FileHandler;

import java.io.File;
import java.util.ArrayList;

/**
 * Takes one photo with the system camera for a page and returns it to PageActivity (request code
 * 546): the photo is written into the app's temp folder, compressed, and handed back as the
 * "photoUrls" list of ImageMedia with the page's "callbackId" and "params". A cancelled or failed
 * shot returns PageActivity.RESULT_CODE_CANCEL with the callbackId. The screen has no view of its
 * own.
 */
public class CameraActivity extends AppCompatActivity {

    public static final int REQUEST_CODE = 546;

    private String mCallbackId;
    private String mParams;
    /**
     * Where the camera writes the photo. Kept across a recreation while the camera is in front.
     */
    private String mPhotoPath;

    public static void actionStart(Activity activity, String callbackId, String params) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra("callbackId", callbackId);
        intent.putExtra("params", params);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCallbackId = getIntent().getStringExtra("callbackId");
        mParams = getIntent().getStringExtra("params");
        if (savedInstanceState != null) {
            // The camera was already started before this activity was recreated.
            mPhotoPath = savedInstanceState.getString("photoPath");
            return;
        }
        takePhoto();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoPath", mPhotoPath);
    }

    private void takePhoto() {
        File file = new File(FileHandler.getTempPath("camera-" + System.currentTimeMillis() + ".jpg"));
        mPhotoPath = file.getAbsolutePath();
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".file.provider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(getPackageManager()) == null) {
            ToastUtils.showToast(this, "没有可用的相机");
            cancel();
            return;
        }
        startActivityForResult(intent, PageActivity.REQUEST_CODE_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PageActivity.REQUEST_CODE_CAMERA) {
            return;
        }
        File file = new File(mPhotoPath);
        Logger.i(1, "camera result:" + resultCode, mPhotoPath, file.length());
        if (resultCode == RESULT_OK && file.length() > 0) {
            returnPhoto(file);
        } else {
            file.delete();
            cancel();
        }
    }

    /**
     * Compression reads and writes the whole picture, so it runs on the worker thread; the result
     * is set back on the main thread.
     */
    private void returnPhoto(File file) {
        final ImageMedia media = new ImageMedia(file.getName(), file.getAbsolutePath());
        DifWorker.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                media.compress(new ImageCompressor(CameraActivity.this, media), false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<ImageMedia> medias = new ArrayList<>();
                        medias.add(media);
                        Intent data = new Intent();
                        data.putExtra("callbackId", mCallbackId);
                        data.putExtra("params", mParams);
                        data.putParcelableArrayListExtra("photoUrls", medias);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            }
        });
    }

    private void cancel() {
        Intent data = new Intent();
        data.putExtra("callbackId", mCallbackId);
        setResult(PageActivity.RESULT_CODE_CANCEL, data);
        finish();
    }
}
