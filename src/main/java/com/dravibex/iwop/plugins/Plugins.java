/*
 * Turns JSON command messages from a web front end into calls on a host-supplied PluginCallback.
 * exec reads callbackId, command and params, then finds a private method with the same name and a
 * (String, JSONObject) signature by reflection and invokes it. Each such method pulls its fields
 * out of params, applies defaults and forwards them to the matching callback method. A lookup
 * failure, a malformed message or an exception thrown inside a handler all end in callbackFail
 * with the message's callbackId.
 */
package com.dravibex.iwop.plugins;

import android.content.Context;

import com.generallibrary.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The command names this class answers are exactly the names of its private (String, JSONObject)
 * methods, so renaming one changes the protocol the front end must speak.
 */
public class Plugins {
    private Context mContext;
    /**
     * Target of every forward and of every error report, so it must be set before exec runs.
     */
    private PluginCallback mCallback;

    /**
     * Host-side receiver for the dispatched commands; callbackId is passed through unchanged so
     * the host can answer the request that caused the call.
     */
    public interface PluginCallback {
        /**
         * Receives the callbackId and a text description of why a message could not be handled;
         * the id is empty when the message failed before its callbackId was read.
         */
        void callbackFail(String callbackId, String msg);
        void testGo(String callbackId, String params);

        /**
         * 选择照片
         * @param callbackId
         * @param params 参照微信规范
         */
        void chooseImage(String callbackId, String params);

        /**
         * width and height are both -1 when the request carried no thumbnail, and 0 for a
         * thumbnail that lacks either field.
         */
        void getImageInfo(String callbackId, String filePath, int width, int height);

        /**
         * 预览照片
         * @param callbackId
         * @param urls 预览的url数组
         * @param current 当前张照片的url
         */
        void previewImage(String callbackId, List<String> urls, String current);

        /**
         * port arrives as 443 when the request omits it, and the text fields arrive empty when
         * omitted.
         */
        void showHikVision(String callbackId, String address, int port, String username, String password);

        /**
         * 上传文件
         * @param callbackId
         * @param params
         */
        void uploadFile(String callbackId, JSONObject params);

        /**
         * 获取文件
         * @param callbackId
         * @param fileUrl 文件路径
         */
        void downloadFile(String callbackId, String fileUrl);

        /**
         * 获取文件列表
         * @param callbackId
         */
        void getSavedFileList(String callbackId);

        /**
         * 删除文件
         * @param callbackId
         * @param filePath 文件路径
         */
        void removeSavedFile(String callbackId, String filePath);

        /**
         * 解压文件
         * @param callbackId
         * @param filePath 原zip文件路径
         * @param saveBundleName 保存文件的名称
         */
        void unBundleFile(String callbackId, String filePath, String saveBundleName);

        void getBundleList(String callbackId);

        void removeBundle(String callbackId, String bundlePath);

        /**
         * digestAlgorithm arrives as MD5 and returnContent as false when the request omits them.
         */
        void getFileInfo(String callbackId, String filePath, String digestAlgorithm, boolean returnContent);

        void getFileInfoInBundle(String callbackId, String bundlePath, String innerFilePath, String digestAlgorithm, boolean returnContent);

        void openDocument(String callbackId, String filePath);

        void saveFile(String callbackId, String tempFilePath);

        /**
         * method arrives as GET when omitted, header may be null, and data is empty when absent.
         */
        void request(String callbackId, String url, String method, JSONObject header, String data);

        void saveImageToPhotosAlbum(String callbackId, JSONObject params);

        /**
         * 添加上传文件到上传任务列表
         * @param callbackId
         * @param url 上传到那个接口
         * @param formData 其它参数
         * @param attachmentsJsonArray 要传什么文件
         */
        void addUploadTask(String callbackId, String url, String formData, JSONArray attachmentsJsonArray);

        /**
         * 获取上传任务列表
         * @param callbackId
         * @param taskIds
         */
        void getUploadTaskList(String callbackId, int[] taskIds);

        /**
         * 移除上传任务
         * @param callbackId
         * @param taskId
         */
        void removeUploadTask(String callbackId, int taskId);

        /**
         * 停止上传任务
         * @param callbackId
         * @param taskId
         */
        void stopUploadTask(String callbackId, int taskId);

        /**
         * Reached through the clearUploadTask command rather than a command with this method's
         * name.
         */
        void clearUploadTaskList(String callbackId);

        /**
         * 设置本地存储
         * @param callbackId
         * @param key
         * @param data
         */
        void setStorage(String callbackId, String key, String data);

        /**
         * 获取本地储存
         * @param callbackId
         * @param key
         */
        void getStorage(String callbackId, String key);

        /**
         * 获取存储相关信息（所有数据）
         * @param callbackId
         */
        void getStorageInfo(String callbackId);

        /**
         * 移除数据
         * @param callbackId
         * @param key
         */
        void removeStorage(String callbackId, String key);

        /**
         * 清除所有存储数据
         * @param callbackId
         */
        void clearStorage(String callbackId);

        /**
         * 检测session是否有效
         * @param callbackId
         */
        void checkSession(String callbackId);

        void getUserInfo(String callbackId);

        /**
         * 设置标题
         * @param callbackId
         * @param title 标题
         */
        void setTitle(String callbackId, String title);

        /**
         * 跳转到首页
         * @param callbackId
         */
        void navigateToHome(String callbackId);
    }

    /**
     * Top-level keys of every incoming message; all three must be present, and params must be an
     * object, or exec reports a JSONException.
     */
    public static final String MSG_CALLBACK_ID = "callbackId";
    public static final String MSG_COMMAND = "command";
    public static final String MSG_PARAMS = "params";

    /**
     * Leaves the callback unset, while every handler and error path in exec goes through it, so
     * dispatching needs the two-argument constructor.
     */
    public Plugins(){
    }

    public Plugins(Context context, PluginCallback callback){
        mContext = context;
        mCallback = callback;
    }
    /**
     * callbackId starts empty so a failure before it is read still reports with an id. Example:
     * {"callbackId":"7","command":"getFileInfo","params":{"filePath":"/a"}} reaches the callback
     * as getFileInfo("7","/a","MD5",false); an unknown command gives NoSuchMethodException, and a
     * handler's own JSONException arrives wrapped in InvocationTargetException.
     */
    public void exec(JSONObject msg){
        String callbackId = "";
        try {
            callbackId = msg.getString(MSG_CALLBACK_ID);
            String command = msg.getString(MSG_COMMAND);
            JSONObject params = msg.getJSONObject(MSG_PARAMS);// 必须存在，不然抛出异常给前端返回
            // Binds to the JSONObject overload of invoke because params is a JSONObject.
            invoke(command, callbackId, params);
        } catch (NoSuchMethodException e) {
            Logger.w(1, "没找到方法");
            e.printStackTrace();
            mCallback.callbackFail(callbackId, e.toString());
        } catch (IllegalAccessException | JSONException e) {
            e.printStackTrace();
            mCallback.callbackFail(callbackId, e.toString());
        } catch (InvocationTargetException e) {
            Logger.e(1, "exception:" + e.toString());
            e.getTargetException().printStackTrace();
            mCallback.callbackFail(callbackId, "java has caused a exception:" + e.getTargetException().toString());
        }
    }

    /**
     * Returns true only when command names a method declared on the runtime class with a (String,
     * JSONObject) signature; the lookup failure is turned into false.
     */
    private boolean isVoidParamJSON(String command){
        boolean hasMethod = false;
        try {
            Method method = this.getClass().getDeclaredMethod(command, String.class, JSONObject.class);
            if(method != null){
                hasMethod = true;
            }
        } catch (NoSuchMethodException e) {

        }
        return hasMethod;
    }

    // 命令通过反射分发到本类同名的私有方法
    private void invoke(String command, String callbackId, String json)throws NoSuchMethodException, InvocationTargetException, IllegalAccessException{
        Logger.i(1, "invoke:" + command + "--"+callbackId);
        Method method = this.getClass().getDeclaredMethod(command, String.class, String.class);
        method.invoke(this, callbackId, json);
    }

    /**
     * getDeclaredMethod searches the runtime class's own declared methods, private ones included,
     * so the command must match a handler name exactly, case included.
     */
    private void invoke(String command, String callbackId, JSONObject json)throws NoSuchMethodException, InvocationTargetException, IllegalAccessException{
        Logger.i(1, "invoke:" + command + "--"+callbackId);
        Method method = this.getClass().getDeclaredMethod(command, String.class, JSONObject.class);
        method.invoke(this, callbackId, json);
    }

    private void noMethodCallback(String callbackId, JSONObject msg){
        mCallback.callbackFail(callbackId, callbackId);
    }

    /**
     * Answers the command named command by only logging the id and params.
     */
    private void command(String callbackId, JSONObject params){
        Logger.i(1, MSG_CALLBACK_ID, callbackId,MSG_PARAMS,params);
    }

    private void testGo(String callbackId, JSONObject params){
        mCallback.testGo(callbackId, params.toString());
    }

    /**
     * Passes the whole params object as a JSON string, leaving its parsing to the callback.
     */
    private void chooseImage(String callbackId, JSONObject params){
        mCallback.chooseImage(callbackId, params.toString());
    }

    /**
     * src is required. A missing or null thumbnail sends -1 for both sizes, while a present one
     * sends its width and height with 0 for an absent field. Example:
     * {"src":"a.png","thumbnail":{"width":100}} gives ("a.png", 100, 0).
     */
    private void getImageInfo(String callbackId, JSONObject params)throws JSONException{
        String src = params.getString("src");
        if(params.isNull("thumbnail")){
            mCallback.getImageInfo(callbackId, src, -1, -1);
        } else {
            JSONObject thumbnail = params.optJSONObject("thumbnail");
            int width = thumbnail.optInt("width");
            int height = thumbnail.optInt("height");
            mCallback.getImageInfo(callbackId, src, width, height);
        }
    }

    /**
     * Copies the urls array in order into a list; current becomes an empty string when absent.
     */
    private void previewImage(String callbackId, JSONObject params){
        List<String> images = new ArrayList<>();
        JSONArray urls = params.optJSONArray("urls");
        String current = params.optString("current");
        for(int i=0;i<urls.length();i++){
            String path = urls.optString(i);
            images.add(path);
        }
        mCallback.previewImage(callbackId, images, current);
    }

    private void showHikVision(String callbackId, JSONObject params){
        mCallback.showHikVision(callbackId,
                params.optString("address"),
                params.optInt("port", 443),
                params.optString("username"),
                params.optString("password"));
    }

    private void uploadFile(String callbackId, JSONObject params){
        mCallback.uploadFile(callbackId, params);
    }

    /**
     * The request's url field is what the callback receives as the file location.
     */
    private void downloadFile(String callbackId, JSONObject params){
        mCallback.downloadFile(callbackId, params.optString("url"));
    }
    private void getSavedFileList(String callbackId, JSONObject params){
        mCallback.getSavedFileList(callbackId);
    }

    private void removeSavedFile(String callbackId, JSONObject params){
        mCallback.removeSavedFile(callbackId, params.optString("filePath"));
    }

    /**
     * filePath is required; bundleName becomes an empty string when absent.
     */
    private void unBundleFile(String callbackId, JSONObject params)throws JSONException{
        mCallback.unBundleFile(callbackId, params.getString("filePath"), params.optString("bundleName"));
    }

    private void getBundleList(String callbackId, JSONObject params){
        mCallback.getBundleList(callbackId);
    }

    private void removeBundle(String callbackId, JSONObject params)throws JSONException{
        mCallback.removeBundle(callbackId, params.getString("bundlePath"));
    }

    /**
     * filePath is required, so a message without it ends as an InvocationTargetException report;
     * the other two fields take defaults.
     */
    private void getFileInfo(String callbackId, JSONObject params)throws JSONException{
        mCallback.getFileInfo(callbackId,
                params.getString("filePath"),
                params.optString("digestAlgorithm","MD5"),
                params.optBoolean("returnContent",false));
    }

    /**
     * Unlike getFileInfo, no field is required here: missing paths arrive as empty strings.
     */
    private void getFileInfoInBundle(String callbackId, JSONObject params){
        mCallback.getFileInfoInBundle(callbackId,
                params.optString("bundlePath"),
                params.optString("filePath"),
                params.optString("digestAlgorithm", "MD5"),
                params.optBoolean("returnContent", false));
    }

    private void openDocument(String callbackId, JSONObject params)throws JSONException{
        mCallback.openDocument(callbackId, params.getString("filePath"));
    }

    private void saveFile(String callbackId, JSONObject params){
        mCallback.saveFile(callbackId, params.optString("tempFilePath"));
    }

    private void request(String callbackId, JSONObject params){
        mCallback.request(callbackId,
                params.optString("url"),
                params.optString("method", "GET"),
                params.optJSONObject("header"),
                params.optString("data"));
    }

    private void saveImageToPhotosAlbum(String callbackId, JSONObject params){
        mCallback.saveImageToPhotosAlbum(callbackId, params);
    }

    /**
     * All three fields are required; data is forwarded as a string and attachments as the raw JSON
     * array, neither parsed here.
     */
    private void addUploadTask(String callbackId, JSONObject params)throws JSONException{
        String url = params.getString("url");
        String formData = params.getString("data");
        JSONArray attachments = params.getJSONArray("attachments");
        mCallback.addUploadTask(callbackId, url, formData, attachments);
    }

    /**
     * taskIds stays null when the array is absent, and entries that are not integers become -1.
     * Example: [3,"x"] becomes {3, -1}.
     */
    private void getUploadTaskList(String callbackId, JSONObject params){
        JSONArray taskIdsJsonA = params.optJSONArray("taskIds");
        int[] taskIds = null;

        if(taskIdsJsonA != null){
            taskIds = new int[taskIdsJsonA.length()];
            for(int i = 0; i < taskIdsJsonA.length(); i++){
                taskIds[i] = taskIdsJsonA.optInt(i, -1);
            }
        }
        mCallback.getUploadTaskList(callbackId, taskIds);
    }

    private void removeUploadTask(String callbackId, JSONObject params){
        // -1 stands for an absent or non-integer taskId.
        int taskId = params.optInt("taskId", -1);
        mCallback.removeUploadTask(callbackId, taskId);
    }

    private void stopUploadTask(String callbackId, JSONObject params){
        int taskId = params.optInt("taskId", -1);
        mCallback.stopUploadTask(callbackId, taskId);
    }

    /**
     * The command name is clearUploadTask while the callback method is clearUploadTaskList.
     */
    private void clearUploadTask(String callbackId, JSONObject params){
        mCallback.clearUploadTaskList(callbackId);
    }

    /**
     * Both key and data are required, and data is forwarded as the field's string value.
     */
    private void setStorage(String callbackId, JSONObject params)throws JSONException{
        String key = params.getString("key");
        String data = params.getString("data");
        mCallback.setStorage(callbackId, key, data);
    }

    private void getStorage(String callbackId, JSONObject params)throws JSONException{
        String key = params.getString("key");
        mCallback.getStorage(callbackId, key);
    }

    /**
     * params is not read; the command needs only the callbackId.
     */
    private void getStorageInfo(String callbackId, JSONObject params)throws JSONException{
        mCallback.getStorageInfo(callbackId);
    }

    private void removeStorage(String callbackId, JSONObject params)throws JSONException{
        String key = params.getString("key");
        mCallback.removeStorage(callbackId, key);
    }

    private void clearStorage(String callbackId, JSONObject params){
        mCallback.clearStorage(callbackId);
    }

    private void checkSession(String callbackId, JSONObject params){
        mCallback.checkSession(callbackId);
    }

    private void getUserInfo(String callbackId, JSONObject params){
        mCallback.getUserInfo(callbackId);
    }

    /**
     * Answers the setNavigationBarTitle command by forwarding the required title to the callback's
     * setTitle.
     */
    private void setNavigationBarTitle(String callbackId, JSONObject params)throws JSONException{
        mCallback.setTitle(callbackId, params.getString("title"));
    }

    private void navigateToHome(String callbackId, JSONObject params){
        mCallback.navigateToHome(callbackId);
    }

}
