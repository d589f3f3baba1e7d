/*
 * Keeps upload jobs in a database through UploadDbManager and feeds the pending ones to an
 * UploadTaskQueue with a single executor thread. A job is saved first by addTask and only then
 * queued, so queue entries are built from stored rows, and stops and removals are written back to
 * the store. Whether uploads start on their own depends on the auto-upload and mobile-network
 * flags read from the user settings. A manual start sets mIsManualRun, which makes pause() do
 * nothing until pauseForce or an EventTaskStateChange with state 1 clears it. Task counts are
 * broadcast on EventBus as EventTaskCountChange after removals and state updates.
 */
package com.dravibex.iwop.handler;

import android.text.TextUtils;

import com.generallibrary.okhttp.OkHttpUtils;
import com.generallibrary.utils.Logger;
import com.google.gson.Gson;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.db.SimpleResultCallback;
import com.dravibex.iwop.db.UploadDbManager;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.EventTaskCountChange;
import com.dravibex.iwop.general.EventTaskStateChange;
import com.dravibex.iwop.general.ResultBox;
import com.dravibex.iwop.general.ResultBoxObject;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.models.AttachmentBean;
import com.dravibex.iwop.models.UploadTaskBean;
import com.dravibex.iwop.net.NetWorkUtil;
import com.dravibex.iwop.net.TagBox;
import com.dravibex.iwop.utils.FileHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
对外预留接口：
    1. addTask
    2. getTaskState（预留，未知）
    3. removeTask
    4. clearUploadTask
    5. startAllTasks
    6. pause
    7. setIsUpOn3G外网上传开关
 */
public class UploadTaskContainer {
    /**
     * Single shared instance, created lazily by getInstance and reset to null by release, so the
     * next call builds a fresh one that reads the settings again.
     */
    private static UploadTaskContainer mInstance;
    /**
     * Store for the upload jobs; its callback runs after inserts and does nothing.
     */
    private UploadDbManager dbManager = new UploadDbManager(ApplicationIWOP.getContext(), new SimpleResultCallback() {
        @Override
        public void onResult(String result, String msg, boolean isOk) {
            //insert以后的处理(暂时没有用)
        }
    });

    public static UploadTaskContainer getInstance() {
        if (mInstance == null) {
            mInstance = new UploadTaskContainer();
        }
        return mInstance;
    }

    /**
     * Both flags are read once from the user settings when the instance is built; afterwards only
     * setIsAuto and setIsUpOn3G change them.
     */
    private boolean mIsAuto = UserManager.getInstance().getSetting().isAutoUpload;
    private boolean mIsUpOn3G = UserManager.getInstance().getSetting().isUploadOn3G;

    //todo:手动启动任务时,是否能上传3g
    private boolean mIsManualRun;

    private UploadTaskContainer() {
        EventBus.getDefault().register(this);
    }

    /**
     * Registered in the constructor. State 1 is posted by pauseForce and by the executor when
     * nothing is left pending after a task, so a manual run ends there and later pause() calls
     * take effect again.
     */
    @Subscribe
    public void onEvent(EventTaskStateChange event) {
        switch (event.state) {
            case 1:
                mIsManualRun = false;
                break;
            default:
                break;
        }
    }

    private void removeManualTag() {
        Logger.i(1, "removeManualTag");
        mIsManualRun = false;
    }

    /**
     * One executor thread, so queued tasks run one after another.
     */
    private UploadTaskQueue mTaskQueue = new UploadTaskQueue(1);

    //添加任务
    public int addTask(String url, String data, JSONArray attr) {
        // The current app's SSO url is stored with the job, or null when no app is selected.
        AppsBean app = AppSettingManager.getInstance().getCurrentApp();
        String ssoUrl = null;
        if (app != null) {
            ssoUrl = app.mSsoUrl;
        }
        // A relative url is joined to the main host, e.g. "/api/save" becomes host + "/api/save";
        // any url starting with http, https included, is kept as given.
        if (!url.startsWith("http")) {
            String host = AppSettingManager.getInstance().getValidUrlMain();
            url = host + url;
        }
        // Attachments are copied into the upload folder before saving, so the stored job points at
        // those copies.
        attr = wrapFile(attr);

        // The id returned by the store is the handle every other method here takes.
        int taskId = dbManager.addTask(url, ssoUrl, data, attr.toString());

        // Without auto upload, or on mobile data when that is not allowed, the job stays in the
        // store as pending until a later start loads it. Otherwise the new job is queued ahead of
        // older pending ones and the executor is started.
        if (mIsAuto && isAbleRunOn3g()) {
            //加入队列中，执行更新任务
            loadTasks(taskId, true);
            startAllTasks();
        }
        return taskId;
    }

    //返回最新的任务状态(预留)
    public void getTaskState(String taskId) {
        //空方法
    }

    //读取任务数据
    public void checkTask(int taskId) {
        dbManager.getTask(taskId).optString("task");
    }

    //移除一项任务
    public void removeTask(int localId, BlockTaskCallback bt) {
        // getTask wraps the row in a "task" object; no object or an empty url means the id is
        // unknown and the callback gets a not-found error.
        JSONObject task = dbManager.getTask(localId);
        JSONObject jsonTask = task.optJSONObject("task");
        if (jsonTask == null || TextUtils.isEmpty(jsonTask.optString("url"))) {
            bt.onBlocked(false, "ERR_MSG_STOPUPLOADTASK_NOTFOUND", false);
            return;
        }

        // The row text is handed to the callback before anything is removed, so the caller still
        // has it afterwards.
        bt.setTaskStr(task.toString());
        // Drops the job from the pending queue, or blocks it if it is uploading; no callback is
        // passed because the row is deleted anyway.
        mTaskQueue.remove(localId, null);

        //中断现有的通讯进程
        OkHttpUtils.getInstance().cancelTag(new TagBox(localId));

        //更新数据库的记录
        if (dbManager.removeTask(localId)) {
            // Counts are rebuilt from the store after the deletion and broadcast so views can
            // refresh.
            int[] countArr = getTaskCount(false);
            EventBus.getDefault().post(new EventTaskCountChange(countArr[0], countArr[1], countArr[2]));
            bt.onBlocked(true, null, false);
        } else {
            bt.onBlocked(false, "ERR_MSG_REMOVEUPLOADTASK", false);
        }
    }

    //在数据库中找到终止的数据，在taskQuee中筛选掉
    public void stopUploadTask(final int taskId, final BlockTaskCallback callback) {
        JSONObject task = dbManager.getTask(taskId);
        JSONObject jsonTask = task.optJSONObject("task");
        if (jsonTask == null || TextUtils.isEmpty(jsonTask.optString("url"))) {
            callback.onBlocked(false, "ERR_MSG_STOPUPLOADTASK_NOTFOUND", false);
            return;
        }

        callback.setTaskStr(task.toString());
        // The outcome depends on where the job is: a pending one is removed and reported blocked
        // at once with nothing uploaded, a running one reports through its own block, and one in
        // neither place reaches onNotContain.
        mTaskQueue.remove(taskId, new BlockTaskCallback() {
            @Override
            public void onBlocked(boolean isBlocked, String msg, boolean isDataUploaded) {
                if (isBlocked) {
                    Logger.i(1, isDataUploaded);
                    //如果数据未上传成功,将数据库中的数据改为终止
                    if (!isDataUploaded) {
                        // Stopped before its data went up: the row becomes state 2 (terminated)
                        // and the text returned to the caller says the same.
                        updateTaskState(taskId, 2, null, null);
                        //将终止信息返回给上层界面
                        callback.setTaskStr(changeStateTo(callback.getTaskStr(), 2));
                    } else {
                        // The data already reached the server, so the caller sees state 1
                        // (uploaded); the row is not written here.
                        callback.setTaskStr(changeStateTo(callback.getTaskStr(), 1));
                    }
                }
                // Called in every case, blocked or not, with the possibly updated row text.
                callback.onBlocked(isBlocked, msg, isDataUploaded);
            }

            //说明已经将数据分发，将数据库中保存的状态修改，刷新UI
            @Override
            public void onNotContain() {
                // Not pending and not running, e.g. a job already dropped from the queue by pause
                // or clear: it is marked terminated in the store, and a failed update is reported
                // as not found.
                if (updateTaskState(taskId, 2, null, null)) {
                    callback.setTaskStr(changeStateTo(callback.getTaskStr(), 2));
                    callback.onBlocked(true, null, false);
                } else {
                    callback.onBlocked(false, "ERR_MSG_STOPUPLOADTASK_NOTFOUND", false);
                }
            }
        });

        //中断现有的通讯进程
        OkHttpUtils.getInstance().cancelTag(new TagBox(taskId));
    }

    /**
     * Sets task.state inside the wrapped row text, e.g. {"task":{"state":0}} with 2 gives
     * {"task":{"state":2}}; text that cannot be parsed is returned unchanged.
     */
    private String changeStateTo(String taskStr, int state) {
        JSONObject taskJson = null;
        try {
            taskJson = new JSONObject(taskStr);
            JSONObject task = taskJson.optJSONObject("task");
            task.put("state", state);
            taskJson.put("task", task);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return taskJson == null ? taskStr : taskJson.toString();
    }

    //清空上传任务
    public boolean clearUploadTask(boolean isAll) {
        // Only pending jobs leave the queue; a job already uploading is not stopped here, while
        // the store is cleared.
        mTaskQueue.clear();
        return dbManager.clearTask(isAll);
    }

    public boolean updateSavedKey(int localId, List<AttachmentBean> attr) {
        // The attachment list is stored as Gson JSON text against the row.
        String attrStr = new Gson().toJson(attr);
        return dbManager.updateSavedKey(localId, attrStr);
    }

    public boolean updateTaskState(int localId, int state, String error, String result) {
        // A negative result from the store means the row was not updated.
        int r = dbManager.updateData(localId, state, error, result);
        if (r < 0) {
            //修改失败
            return false;
        }
        // Moving a job back to state 0 posts no count event; any other state posts counts over the
        // isAll = true list.
        if (state != 0) {
            int[] countArr = getTaskCount(true);
            EventBus.getDefault().post(new EventTaskCountChange(countArr[0], countArr[1], countArr[2]));
        }
        return true;
    }

    public ResultBoxObject<List<UploadTaskBean>> getTasksList(int[] taskIds) {
        // A fresh store object reads the list; with no ids, or when the read fails, the whole list
        // is returned unfiltered.
        ResultBoxObject<List<UploadTaskBean>> rbo = new UploadDbManager(ApplicationIWOP.getContext())
                .getTaskList(false);
        if (!rbo.isOk || rbo.value == null || taskIds == null || taskIds.length <= 0) {
            return rbo;
        }
        List<Integer> idList = new ArrayList<>();
        for (int id : taskIds) {
            idList.add(id);
        }
        // Walks backwards so removing an entry never shifts one not yet checked. E.g. ids {4, 9}
        // against stored 1, 4, 6 keeps only 4.
        for (int i = rbo.value.size() - 1; i >= 0; --i) {
            if (!idList.contains(rbo.value.get(i).taskId)) {
                rbo.value.remove(i);
            }
        }

        return rbo;
    }

    public JSONObject getTasksJSON(int[] taskIds) {
        JSONObject json = new UploadDbManager(ApplicationIWOP.getContext()).getTasksJSON(false);
        JSONArray jar = json.optJSONArray("tasks");
        // Same filtering as getTasksList on the JSON form; with no ids the tasks array is left as
        // read.
        if (taskIds != null && taskIds.length > 0) {
            List<Integer> idList = new ArrayList<>();
            for (int id : taskIds) {
                idList.add(id);
            }
            for (int i = jar.length() - 1; i >= 0; --i) {
                JSONObject taskJson = jar.optJSONObject(i);
                int taskId = -1;
                if (taskJson != null) {
                    // Entries that are not objects or lack taskId get -1 and are always dropped.
                    taskId = taskJson.optInt("taskId", -1);
                }
                if (taskId < 0 || !idList.contains(taskId)) {
                    jar.remove(i);
                }
            }
            try {
                // Puts the filtered array back under "tasks"; the same array object was edited in
                // place.
                json.put("tasks", jar);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    public void getTasks() {
    }

    //统计数据库中各状态的任务数
    public int[] getTaskCount(boolean isAll) {
        ResultBoxObject<List<UploadTaskBean>> resultBox = new UploadDbManager(ApplicationIWOP.getContext()).getTaskList(isAll);
        new UploadDbManager(ApplicationIWOP.getContext()).getTaskStateCount(isAll);

        int[] count = new int[3];
        List<UploadTaskBean> list = resultBox.value;
        int toUpCount = 0;
        int uploadedCount = 0;
        int terminatedCount = 0;
        // Only jobs saved under the current server domain and current user id are counted; others,
        // and those with a null server or user, are skipped.
        for (UploadTaskBean task : list) {
            if (task.serverId == null || !task.serverId.equals(AppSettingManager.getInstance().getUrlInfo().domain) ||
                    task.userId == null || !task.userId.equals(UserManager.getInstance().getUser().mId)) {
                //如果taskServerId,taskUserId和目前设置的不同,不显示获取数据
                continue;
            }

            // States map to slots: 0 pending to [0], 1 uploaded to [1], 2 terminated to [2]; other
            // states are not counted. E.g. states 0, 0, 1, 2, 5 give {2, 1, 1}.
            if (task.state == 0) {
                toUpCount++;
            } else if (task.state == 1) {
                uploadedCount++;
            } else if(task.state == 2){
                terminatedCount++;
            }
        }
        count[0] = toUpCount;
        count[1] = uploadedCount;
        count[2] = terminatedCount;
        return count;
    }

    /*
        1.load所有的任务
        2.初始化任务队列,将待执行的任务放入taskQuee中
     */
    public void loadTasks(boolean isAll) {
        // -1 means no job is put first.
        loadTasks(-1, isAll);
    }

    public void loadTasks(int taskId, boolean isAll) {
        ResultBoxObject<List<UploadTaskBean>> resultBox = new UploadDbManager(ApplicationIWOP.getContext()).getTaskList(isAll);
        List<UploadTaskBean> list = resultBox.value;
        // A null or empty list leaves the queue untouched.
        if (list == null || list.size() == 0) {
            //数据库中没有数据
            return;
        }
        // The given job is queued first and taken out of the list so the second loop does not
        // offer it again. E.g. stored 3, 5, 7 with id 7 are queued as 7, 3, 5.
        if (taskId != -1) {
            //优先将指定的任务放入queue中
            for (int i = list.size() - 1; i >= 0; --i) {
                UploadTaskBean task = list.get(i);
                if (task.taskId == taskId) {
                    addToQueue(task);
                    list.remove(task);
                }
            }
        }
        // Every job is offered; addToQueue keeps only pending ones and the queue skips any already
        // waiting or running, so calling this again adds no duplicates.
        for (UploadTaskBean task : list) {
            addToQueue(task);
        }
    }

    //将需要执行的任务放入taskQuee
    //同一时间,不允许相同的数据进入到任务队列中
    //需要同时检测任务队列和正在执行中的任务队列
    private synchronized void addToQueue(UploadTaskBean task) {
        // Only state 0 jobs run; uploaded or terminated ones stay in the store.
        if (task.state != 0) {
            return;
        }
        if (task.taskId < 0) {
            Logger.w(1, "taskId为空,请检查数据");
            return;
        }
        //Note: 只表明将任务加入到队列中;实际的执行还需要外部触发
        Logger.i(1, "添加执行:" + task.taskId);
        // The task is keyed by its id, which the queue uses to find and remove it later.
        UploadTask t = new UploadTask(task.taskId, task);
        mTaskQueue.add(t);
    }

    //判断任务队列是否正在执行
    public boolean isRunning() {
        // True only while work is pending or being uploaded on a live executor; a started but idle
        // thread counts as not running.
        return mTaskQueue.isRunning();
    }

    //用于手动控制,启动或终止任务队列的执行
    public void startOrPause() {
        // Toggle: pause when work is under way, otherwise load every pending job and start as a
        // manual run, which pause() then leaves alone.
        if (isRunning()) {
            pauseForce();
        } else {
            loadTasks(true);
            startAllTasks(true);
        }
    }

    public void startAllTasks() {
        // Starts the executor thread if it is absent or stopped; state 0 is posted only when the
        // queue then has work.
        mTaskQueue.startIfNotRunning();
        if (isRunning()) {
            EventBus.getDefault().post(new EventTaskStateChange(0));
        }
    }

    public void startAllTasks(boolean isManual) {
        // Set before starting so the flag is in place by the time the first task runs.
        mIsManualRun = isManual;
        startAllTasks();
    }

    public void autoStart() {
        // Each guard returns without starting: already running, auto upload off, or on mobile data
        // when that is not allowed.
        if (isRunning()) {
            return;
        }
        if (!mIsAuto) {
            return;
        }
        if (!isAbleRunOn3g()) {
            return;
        }
        loadTasks(true);
        mTaskQueue.startIfNotRunning();
        if (isRunning()) {
            EventBus.getDefault().post(new EventTaskStateChange(0));
        }
    }

    //手动暂停任务
    public void pauseForce() {
        // Clears the manual flag so the stop holds, drops pending jobs, blocks the running one,
        // then posts state 1.
        mIsManualRun = false;
        mTaskQueue.pause();

        EventBus.getDefault().post(new EventTaskStateChange(1));
    }

    //非手动运行时暂停任务
    public void pause() {
        // A manual run ignores these automatic pauses from network and setting changes; only
        // pauseForce or the end of the queue stops it.
        if (mIsManualRun) {
            return;
        }
        removeManualTag();
        mTaskQueue.pause();
    }

    //是否允许外网上传
    public void setIsUpOn3G(boolean isUpOn3G) {
        mIsUpOn3G = isUpOn3G;
        // Turning mobile uploads off pauses only when not on wifi; turning them on tries
        // autoStart, which still needs auto upload on.
        if (!isUpOn3G) {
            if (!NetWorkUtil.isWifiConnection(ApplicationIWOP.getContext())) {
                pause();
            }
        } else {
            autoStart();
        }
    }

    public void setIsAuto(boolean isAuto) {
        mIsAuto = isAuto;
        if (mIsAuto) {
            // Enabling starts work when the network allows it, or when a manual run is already
            // set; passing mIsManualRun keeps that flag as it was.
            if (isAbleRunOn3g() || mIsManualRun) {
                loadTasks(true);
                startAllTasks(mIsManualRun);
            }
        } else {
            // Disabling calls pause, which leaves a manual run going.
            pause();
        }
    }

    //是否可以运行任务(内部调用)
    private boolean isAbleRunOn3g() {
        // Mobile uploads allowed, or a wifi connection.
        return mIsUpOn3G || NetWorkUtil.isWifiConnection(ApplicationIWOP.getContext());
    }

    /**
     * 内部方法，请勿调用
     */
    private JSONArray wrapFile(JSONArray origin) {
        // Walks backwards because each rebuilt entry is removed and appended at the end, beyond
        // the indexes still to visit. Copied entries therefore move to the end in reverse order:
        // [a, b] both copied becomes [b', a']. Entries that already have an upload path, or whose
        // copy fails, stay where they are, unchanged.
        for (int i = origin.length() - 1; i >= 0; i--) {
            JSONObject attrJo = origin.optJSONObject(i);
            AttachmentBean attrBean = new AttachmentBean(attrJo);

            if (!TextUtils.isEmpty(attrBean.mUploadPath)) {
                continue;
            }

            // The stored file url is turned into a local path to find the source file.
            String filePath = FileHandler.fixUrlToPath(attrBean.mFilePath);
            File newFile = new File(filePath);
            ResultBox copyRet = copyToUp(newFile);
            if (!copyRet.isOk) {
                continue;
            }

            //copyRet.msg为复制后的新文件名
            attrBean.mUploadPath = FileHandler.fixPathToUrl(FileHandler.getUploadurlByName(copyRet.msg));
            // The copy's new name becomes the key only if the attachment had none.
            if (TextUtils.isEmpty(attrBean.mKey)) {
                attrBean.mKey = copyRet.msg;
            }

            Logger.i(1, "attrBean:" + attrBean.toString());
            origin.remove(i);
            origin.put(attrBean.toJSONObject());
        }
        return origin;
    }

    public ResultBox copyToUp(File oldFile) {
        if (!oldFile.exists()) {
            // A missing source returns ResultBox(-1, null) and copies nothing.
            return new ResultBox(-1, null);
        }

        String oldName = oldFile.getName();
        String newPath = FileHandler.getUploadPath(ApplicationIWOP.getContext());
        // The new name is the current time in milliseconds plus the last extension: "x.v1.jpg"
        // copied at 1700000000000 becomes "1700000000000.jpg". A name without a dot gets no
        // extension. A name already taken in the upload folder moves on to the next free
        // millisecond, so each copy keeps its own file.
        long time = System.currentTimeMillis();
        String ext = "";
        String[] ss = oldName.split("\\.");
        if (ss.length > 1) {
            ext = "." + ss[ss.length - 1];
        }
        while (new File(newPath, time + ext).exists()) {
            time++;
        }
        String newName = time + ext;
        File newFile = new File(newPath);
        // A failed copy returns false with no name.
        if (FileHandler.fileCopy(oldFile, newFile.getAbsolutePath(), newName)) {
            return new ResultBox(true, newName);
        }
        return new ResultBox(false, null);
    }

    public void release() {
        // Unregistered first, so the state-1 event posted by pauseForce no longer reaches this
        // instance; the singleton is then dropped so the next getInstance builds anew.
        EventBus.getDefault().unregister(this);
        pauseForce();
        mTaskQueue.clear();
        mInstance = null;
    }
}
