package com.dravibex.iwop.handler;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.general.UploadHandler;
import com.dravibex.iwop.models.AttachmentBean;
import com.dravibex.iwop.models.UploadTaskBean;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.api.LoginApi;
import com.dravibex.iwop.presenter.HandShakeHandler;
import com.dravibex.iwop.utils.FileHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Runs one upload task on the executor thread. The attachments' copies go up first through
 * UploadHandler; each attachment's key becomes the key the file was saved under, and the list is
 * stored. Then the task's data goes to its url as a JSON object with the attachments added under
 * "attachments". A 417 or 418 answer renews the app's single sign-on once and posts again.
 * <p>
 * The task ends uploaded (state 1, with the answer as its result) or stopped (state 2, with the
 * error). A blocked task writes no state: whoever blocked it decides, from isDataUploaded.
 * Two tasks are equal when their ids are.
 */
public class UploadTask implements ITask {
    public int taskId;
    private UploadTaskBean mTaskBean;

    private boolean mIsBlocked;
    private boolean mIsFinished;
    private boolean mIsDataUploaded;
    private BlockTaskCallback mBlockCallback;
    /**
     * Released when the step the thread waits for (an upload or a sign-on) answers, or on block.
     */
    private CountDownLatch mWait;
    private Call<ResponseBody> mCall;

    public UploadTask(int taskId, UploadTaskBean taskBean) {
        this.taskId = taskId;
        this.mTaskBean = taskBean;
    }

    @Override
    public void run() {
        Logger.i(1, "upload task run:" + taskId);
        List<AttachmentBean> attrs = mTaskBean.getAttrBeans();
        String error = null;
        if (attrs != null && !attrs.isEmpty()) {
            error = uploadAttachments(attrs);
        }
        if (error == null && !isBlocked()) {
            error = postData(attrs);
        }
        finish(error);
    }

    /**
     * Returns null when all files are up, else the error.
     */
    private String uploadAttachments(final List<AttachmentBean> attrs) {
        List<String> paths = new ArrayList<>();
        for (AttachmentBean attr : attrs) {
            // No copy was made when the file was missing as the task was added.
            if (attr.mUploadPath == null) {
                return "ERR_MSG_UPLOAD_NOFILE:" + attr.mFilePath;
            }
            paths.add(FileHandler.fixUrlToPath(attr.mUploadPath));
        }
        final String[] result = new String[2];
        final CountDownLatch wait = startWait();
        if (wait == null) {
            return null;
        }
        UploadHandler.getInstance().getKey(String.valueOf(taskId), new JSONObject(), paths, new UploadHandler.OnUploadListener() {
            @Override
            public void onUploadSuccess(String callbackId, String savedKeyJSON) {
                result[0] = savedKeyJSON;
                wait.countDown();
            }

            @Override
            public void inProgress(String callbackId, float progress, long total) {
                Logger.i(1, "task " + callbackId + " progress:" + progress);
            }

            @Override
            public void onUploadFailed(String callbackId, String errorCode, String errorTail) {
                result[1] = errorCode + ":" + errorTail;
                wait.countDown();
            }
        });
        if (!await(wait)) {
            return null;
        }
        if (result[1] != null) {
            return result[1];
        }
        try {
            JSONArray savedKeys = new JSONObject(result[0]).getJSONArray("savedKeys");
            for (int i = 0; i < attrs.size(); i++) {
                attrs.get(i).mKey = savedKeys.getString(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "ERR_MSG_UPLOAD:" + e.toString();
        }
        UploadTaskContainer.getInstance().updateSavedKey(taskId, attrs);
        return null;
    }

    /**
     * Returns null when the data is up, else the error.
     */
    private String postData(List<AttachmentBean> attrs) {
        String body;
        try {
            JSONObject data = new JSONObject(mTaskBean.data);
            JSONArray attrJar = new JSONArray();
            if (attrs != null) {
                for (AttachmentBean attr : attrs) {
                    attrJar.put(attr.toJSONObject());
                }
            }
            data.put("attachments", attrJar);
            body = data.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "ERR_MSG_UPLOADDATA:" + e.toString();
        }

        try {
            Response<ResponseBody> response = post(body);
            if (response == null) {
                return null;
            }
            if (response.code() == 417 || response.code() == 418) {
                String ssoError = renewSso();
                if (ssoError != null || isBlocked()) {
                    return ssoError;
                }
                response = post(body);
                if (response == null) {
                    return null;
                }
            }
            if (!response.isSuccessful()) {
                return "ERR_MSG_UPLOADDATA:" + response.code() + ":" + ResponseHandler.getErrorDescription(response);
            }
            String result = response.body() == null ? null : response.body().string();
            synchronized (this) {
                mIsDataUploaded = true;
            }
            UploadTaskContainer.getInstance().updateTaskState(taskId, 1, null, result);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return "ERR_MSG_NETWORK_ERROR:" + e.toString();
        }
    }

    /**
     * Posts the body to the task's url; null when the task was blocked first.
     */
    private Response<ResponseBody> post(String body) throws IOException {
        Call<ResponseBody> call = RetrofitManager.getInstance()
                .createReq(LoginApi.class)
                .uploadData(mTaskBean.url, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body));
        synchronized (this) {
            if (mIsBlocked) {
                return null;
            }
            mCall = call;
        }
        try {
            return call.execute();
        } catch (IOException e) {
            if (isBlocked()) {
                return null;
            }
            throw e;
        }
    }

    /**
     * Returns null when the sign-on succeeded (or the task was blocked meanwhile), else the error.
     */
    private String renewSso() {
        final String[] error = new String[1];
        final CountDownLatch wait = startWait();
        if (wait == null) {
            return null;
        }
        HandShakeHandler.getInstance().getSSO(mTaskBean.ssoUrl, new HandShakeHandler.ssoCallback() {
            @Override
            public void onSsoSuccess() {
                wait.countDown();
            }

            @Override
            public void onSsoFailed(boolean isOffLine, String msg) {
                error[0] = (isOffLine ? "ERR_MSG_NETWORK_ERROR:" : "ERR_MSG_SSO:") + msg;
                wait.countDown();
            }
        });
        if (!await(wait)) {
            return null;
        }
        return error[0];
    }

    private synchronized CountDownLatch startWait() {
        if (mIsBlocked) {
            return null;
        }
        mWait = new CountDownLatch(1);
        return mWait;
    }

    /**
     * Waits for the answer; false when the task was blocked instead.
     */
    private boolean await(CountDownLatch wait) {
        try {
            wait.await();
        } catch (InterruptedException e) {
            Logger.i(1, "upload task interrupted:" + taskId);
        }
        return !isBlocked();
    }

    private synchronized boolean isBlocked() {
        return mIsBlocked;
    }

    private void finish(String error) {
        BlockTaskCallback callback;
        boolean isDataUploaded;
        boolean isBlocked;
        synchronized (this) {
            mIsFinished = true;
            callback = mBlockCallback;
            isDataUploaded = mIsDataUploaded;
            isBlocked = mIsBlocked;
        }
        if (error != null && !isBlocked) {
            Logger.w(1, "upload task " + taskId + " stopped:" + error);
            UploadTaskContainer.getInstance().updateTaskState(taskId, 2, error, null);
        }
        if (callback != null) {
            callback.onBlocked(true, null, isDataUploaded);
        }
    }

    /**
     * Stops the task: a waiting step is released and a running post cancelled. The callback
     * hears once the task has ended, with whether its data had gone up.
     */
    @Override
    public void block(BlockTaskCallback callback) {
        boolean isDataUploaded;
        synchronized (this) {
            mIsBlocked = true;
            if (!mIsFinished) {
                mBlockCallback = callback;
                if (mWait != null) {
                    mWait.countDown();
                }
                if (mCall != null) {
                    mCall.cancel();
                }
                return;
            }
            isDataUploaded = mIsDataUploaded;
        }
        if (callback != null) {
            callback.onBlocked(true, null, isDataUploaded);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return taskId == ((UploadTask) o).taskId;
    }

    @Override
    public int hashCode() {
        return taskId;
    }
}
