/*
 * Runs each upload on a new thread of its own, checks every path before any request, then walks
 * the files in order, asking for a signature and sending each file with the shared OkHttp client.
 * Progress is counted across all the files by wrapping each file body in ProgressBody, which
 * starts from the bytes already sent by earlier files. The first failure ends the whole upload at
 * that file, and keys of files already sent are then not reported. Every listener call is posted
 * to mMainHandler, so results and progress arrive in the order they were posted.
 */
package com.dravibex.iwop.general;

import android.os.Handler;
import android.os.Looper;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.handler.ResponseHandler;
import com.dravibex.iwop.net.ResHelper;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.TagBox;
import com.dravibex.iwop.net.api.LoginApi;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a page's files through the portal's file service. For each file:
 * <ol>
 * <li>GET /fs/type gives {"type":"form"} or {"type":"put"} (once for all files);</li>
 * <li>POST /fs/form-signature (form) or /fs/put-signature (put) with
 * {"fileName","size","contentType"} gives the signature: {"key","url","fields"} for form,
 * {"key","url","headers"} for put;</li>
 * <li>the file goes to the signature's url (a relative url is on the portal): form posts a
 * multipart form with each of "fields" and then the file as part "file"; put sends the file's bytes
 * as the body with the signature's headers. Any 2xx answer means the file is saved under "key".</li>
 * </ol>
 * The listener hears progress, then either {"savedKeys":[key, ...]} (in the order of the files) or
 * an error code with details, always on the main thread.
 */
public class UploadHandler {
    /**
     * Created lazily under the class lock by getInstance; the only state it keeps is the
     * main-thread handler.
     */
    private static UploadHandler mInstance;

    /**
     * Bound to the main looper, so listener calls run on the UI thread whichever thread the upload
     * runs on.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized UploadHandler getInstance() {
        if (mInstance == null) {
            mInstance = new UploadHandler();
        }
        return mInstance;
    }

    public interface OnUploadListener {
        void onUploadSuccess(String callbackId, String savedKeyJSON);

        /**
         * progress is the fraction (0 to 1) of all the files' bytes sent, total their byte count.
         */
        void inProgress(String callbackId, float progress, long total);

        /**
         * errorCode is "ERR_MSG_UPLOAD_NOFILE" with the path as errorTail, "ERR_MSG_NETWORK_ERROR"
         * with the exception text, or "ERR_MSG_UPLOAD" with "status:body", the exception text or
         * the refusal message.
         */
        void onUploadFailed(String callbackId, String errorCode, String errorTail);
    }

    /**
     * Uploads the files one after another on a thread of its own. params are the page's upload
     * parameters; the files are named by filePaths.
     */
    public void getKey(final String callbackId, final JSONObject params, final List<String> filePaths,
                       final OnUploadListener listener) {
        Logger.i(1, "upload:" + params + "," + filePaths);
        // The network calls below use the blocking execute(), so they run here and not on the
        // caller's thread; the thread name carries the callback id.
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(callbackId, filePaths, listener);
            }
        }, "upload-" + callbackId).start();
    }

    private void upload(final String callbackId, List<String> filePaths, final OnUploadListener listener) {
        List<File> files = new ArrayList<>();
        long total = 0;
        for (String path : filePaths) {
            File file = new File(path);
            // isFile is false both for a missing path and for a directory; the first such path is
            // reported and nothing is requested.
            if (!file.isFile()) {
                postFailed(listener, callbackId, "ERR_MSG_UPLOAD_NOFILE", path);
                return;
            }
            files.add(file);
            // For example, files of 300 and 700 bytes give a total of 1000, the denominator for
            // all progress.
            total += file.length();
        }

        LoginApi api = RetrofitManager.getInstance().createReq(LoginApi.class);
        try {
            // Fetched once for all the files; any type other than "put" takes the form branch.
            String type = readJSON(api.getFileType().execute()).getString("type");
            JSONArray savedKeys = new JSONArray();
            // Bytes of the files already sent, handed to each ProgressBody as its starting point.
            long sent = 0;
            for (File file : files) {
                // Guessed from the file name's extension; the same type goes into the signature
                // request and becomes the media type of the file body.
                String contentType = URLConnection.guessContentTypeFromName(file.getName());
                if (contentType == null) {
                    contentType = "application/octet-stream";
                }
                RequestBody signatureBody = ResHelper.create()
                        .put("fileName", file.getName())
                        .put("size", file.length())
                        .put("contentType", contentType)
                        .requestBody();
                // Built before the branch because the same body is sent either as the PUT body or
                // as the form's "file" part.
                RequestBody fileBody = new ProgressBody(RequestBody.create(MediaType.parse(contentType), file),
                        callbackId, sent, total, listener);

                JSONObject signature;
                Request.Builder builder = new Request.Builder().tag(new TagBox(callbackId));
                if ("put".equals(type)) {
                    signature = readJSON(api.getSignatureForPut(signatureBody).execute());
                    builder.url(resolve(signature.getString("url"))).put(fileBody);
                    JSONObject headers = signature.optJSONObject("headers");
                    if (headers != null) {
                        Iterator<String> names = headers.keys();
                        while (names.hasNext()) {
                            String name = names.next();
                            // header() replaces any earlier value with the same name, so each
                            // signature header ends up with exactly one value.
                            builder.header(name, headers.getString(name));
                        }
                    }
                } else {
                    signature = readJSON(api.getSignatureForForm(signatureBody).execute());
                    MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
                    JSONObject fields = signature.optJSONObject("fields");
                    if (fields != null) {
                        Iterator<String> names = fields.keys();
                        while (names.hasNext()) {
                            String name = names.next();
                            form.addFormDataPart(name, fields.getString(name));
                        }
                    }
                    // Added after every field from the signature, so the fields come first in the
                    // form.
                    form.addFormDataPart("file", file.getName(), fileBody);
                    builder.url(resolve(signature.getString("url"))).post(form.build());
                }

                // The url comes from the signature and may be absolute, so the request is built by
                // hand and run on the shared client rather than through LoginApi.
                Response response = RetrofitManager.getInstance().getClient().newCall(builder.build()).execute();
                // string() reads the whole body and closes it; the text is kept only for the error
                // details.
                String body = response.body() == null ? null : response.body().string();
                // A non-2xx answer stops the loop, so later files are never sent.
                if (!response.isSuccessful()) {
                    postFailed(listener, callbackId, "ERR_MSG_UPLOAD", response.code() + ":" + body);
                    return;
                }
                // The key comes from the signature, not from the upload answer, and the keys keep
                // the order of the files.
                savedKeys.put(signature.getString("key"));
                // After a 300-byte file of 1000, sent is 300, so the next file's progress starts
                // at 0.3.
                sent += file.length();
            }
            final String result = ResHelper.create().put("savedKeys", savedKeys).JsonStr();
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onUploadSuccess(callbackId, result);
                }
            });
        } catch (IOException e) {
            // Network failures from any call, reading an answer's body included.
            e.printStackTrace();
            postFailed(listener, callbackId, "ERR_MSG_NETWORK_ERROR", e.toString());
        } catch (JSONException e) {
            // A body that is not JSON, or a missing "type", "url" or "key", or a field or header
            // value that is not text.
            e.printStackTrace();
            postFailed(listener, callbackId, "ERR_MSG_UPLOAD", e.toString());
        } catch (RefusedException e) {
            // Carries "status:description" from readJSON; no stack trace is printed for it.
            postFailed(listener, callbackId, "ERR_MSG_UPLOAD", e.getMessage());
        }
    }

    /**
     * The body of a 2xx answer as JSON; any other answer is refused with its status and
     * description.
     */
    private JSONObject readJSON(retrofit2.Response<ResponseBody> response) throws IOException, JSONException, RefusedException {
        // For example, a 403 answer is refused as "403:" followed by its description.
        if (!response.isSuccessful()) {
            throw new RefusedException(response.code() + ":" + ResponseHandler.getErrorDescription(response));
        }
        return new JSONObject(response.body().string());
    }

    private String resolve(String url) {
        if (url.startsWith("http")) {
            return url;
        }
        String main = AppSettingManager.getInstance().getValidUrlMain();
        return url.startsWith("/") ? main + url : main + "/" + url;
    }

    /**
     * Logs on the upload thread, then posts the failure so that the listener hears it on the main
     * thread.
     */
    private void postFailed(final OnUploadListener listener, final String callbackId, final String code, final String details) {
        Logger.w(1, "upload failed:" + code + "," + details);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUploadFailed(callbackId, code, details);
            }
        });
    }

    /**
     * Marks an answer the server gave with a non-2xx status, so that it is reported as
     * ERR_MSG_UPLOAD and not as a network error.
     */
    private static class RefusedException extends Exception {
        RefusedException(String msg) {
            super(msg);
        }
    }

    /**
     * Passes the file's bytes on and reports each whole percent of all the files sent.
     */
    private class ProgressBody extends RequestBody {
        private final RequestBody mDelegate;
        private final String mCallbackId;
        private final long mSentBefore;
        private final long mTotal;
        private final OnUploadListener mListener;
        /**
         * Starts at -1, so the first write reports even when it rounds down to 0 percent.
         */
        private int mLastPercent = -1;

        ProgressBody(RequestBody delegate, String callbackId, long sentBefore, long total, OnUploadListener listener) {
            mDelegate = delegate;
            mCallbackId = callbackId;
            mSentBefore = sentBefore;
            mTotal = total;
            mListener = listener;
        }

        @Override
        public MediaType contentType() {
            return mDelegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            // Delegated so that the request keeps the file's known length.
            return mDelegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // A new counting sink is made for each write, so its byte count starts from zero each
            // time.
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long mWritten;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    mWritten += byteCount;
                    // Counted only when bytes leave the buffer into the real sink, so reports
                    // follow what was passed on.
                    report(mSentBefore + mWritten);
                }
            });
            mDelegate.writeTo(counting);
            // Without this flush the last bytes would stay in the buffer, reaching neither the
            // request nor the count.
            counting.flush();
        }

        private void report(long sent) {
            // With a total of 0 (only empty files) the fraction is 1, so there is no division by
            // zero. Otherwise 300 bytes before plus 200 written, of 1000, gives 0.5 and percent
            // 50.
            final float progress = mTotal == 0 ? 1f : (float) sent / mTotal;
            int percent = (int) (progress * 100);
            // Only a change of whole percent is posted, so each file posts at most one update per
            // percent.
            if (percent == mLastPercent) {
                return;
            }
            mLastPercent = percent;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.inProgress(mCallbackId, progress, mTotal);
                }
            });
        }
    }
}
