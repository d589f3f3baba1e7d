/*
 * Keeps a queue of upload tasks in a local "uploadTask" table. addTask inserts a row with state 0,
 * stamped with the current server, user, app and tenant and the creation time, and returns its id.
 * updateData and updateSavedKey then change state, error, result or attachments by that id and
 * stamp FLastDate. Reads rebuild rows as JSON or UploadTaskBean lists, where isAll true filters by
 * server and user only and false also by current app and tenant. Errors are caught and surface as
 * return values such as false, -1 or JSON missing its keys, not as exceptions.
 */
package com.dravibex.iwop.db;

import android.content.ContentValues;
import android.content.Context;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.ResultBoxObject;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.models.UploadTaskBean;
import com.dravibex.iwop.models.UrlBean;
import com.dravibex.iwop.models.UserBean;
import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.SQLException;
import com.tencent.wcdb.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadDbManager {

    private UploadDBHelper mDBHelper;
    private SQLiteDatabase mDB;
    private SimpleResultCallback mCallback;

    public UploadDbManager(Context context) {
        mDBHelper = new UploadDBHelper(context);
        mDB = mDBHelper.getWritableDatabase();
    }

    public UploadDbManager(Context context, SimpleResultCallback callback) {
        mDBHelper = new UploadDBHelper(context);
        mDB = mDBHelper.getWritableDatabase();
        mCallback = callback;
    }

    /**
     * Omitting FSsoURL when null leaves that column at its default. State 0 marks a new task and
     * is counted in slot 0 of getTaskStateCount.
     */
    public int addTask(String url, String ssoUrl, String data, String attrs) {
        ContentValues cv = getBaseCV();
        cv.put("FURL", url);
        if (ssoUrl != null) {
            cv.put("FSsoURL", ssoUrl);
        }
        cv.put("FData", data);
        cv.put("FState", 0);
        cv.put("FAttachments", attrs);

        cv.put("FCreateDate", System.currentTimeMillis());
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        // db.insert yields -1 when the row can't be inserted; the cast to int keeps that -1 but
        // would cut a row id past the int range.
        return (int) db.insert("uploadTask", null, cv);
    }


    /**
     * Same write as updateSavedKey: both overwrite FAttachments and refresh FLastDate.
     */
    public boolean updateAttrs(int taskId, String userData) {
        return updateSavedKey(taskId , userData);
    }

    /**
     * Matches by id only, with no scope filter. isOk is true even when no row has that id, because
     * the update count is ignored.
     */
    public boolean updateSavedKey(int taskId, String value) {
        ContentValues cv = new ContentValues();
        cv.put("FAttachments", value);
        cv.put("FLastDate", System.currentTimeMillis());
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        String whereClause = "Fid" + "=?";
        String[] whereArgs = {String.valueOf(taskId)};
        boolean isOk = false;
        try {
            db.update("uploadTask", cv, whereClause, whereArgs);
            isOk = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isOk;
    }

    /**
     * Returns the number of rows changed: 1 for an existing id, 0 for an unknown one, -1 when the
     * update throws. A null errorMsg or result keeps the stored value instead of clearing it.
     */
    public int updateData(int taskId, int state, String errorMsg, String result) {
        ContentValues cv = new ContentValues();
        cv.put("FState", state);
        if (errorMsg != null) {
            cv.put("FLastError", errorMsg);
        }
        if (result != null) {
            cv.put("FResult", result);
        }
        cv.put("FLastDate", System.currentTimeMillis());
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        String whereClause = "Fid" + "=?";
        String[] whereArgs = {String.valueOf(taskId)};
        long rows = -1;
        try {
            rows = db.update("uploadTask", cv, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (int) rows;
    }

    /**
     * Scope columns for new rows, taken from the current session. Rows only show up in scoped
     * reads while these four values still match the session.
     */
    private ContentValues getBaseCV() {
        UserBean userBean = UserManager.getInstance().getUser();
        UrlBean urlBean = ApplicationIWOP.getInstance().getUrlBean();
        ContentValues cv = new ContentValues();
        cv.put("FServerId", urlBean.domain);
        cv.put("FUserId", userBean.mId);
        cv.put("FAppId", AppSettingManager.getInstance().getCurrentAppId());
        cv.put("FTenantId", userBean.mTenantId);
        return cv;
    }

    /**
     * Yields {"isOk":true,"task":{...}} when the id exists in the current scope, {"isOk":true}
     * when it doesn't, and {} when the query throws.
     */
    public JSONObject getTask(int taskId) {
        JSONObject msg = new JSONObject();
        Cursor c = null;
        try {
            c = rawQueryData(taskId);
            while (c.moveToNext()) {
                JSONObject data = new JSONObject();
                data.put("taskId", c.getInt(c.getColumnIndex("Fid")));
                data.put("url", c.getString(c.getColumnIndex("FURL")));
                data.put("ssoUrl", c.getString(c.getColumnIndex("FSsoURL")));
                data.put("data", c.getString(c.getColumnIndex("FData")));
                data.put("attachments", c.getString(c.getColumnIndex("FAttachments")));
                data.put("state", c.getInt(c.getColumnIndex("FState")));
                data.put("createDate", c.getLong(c.getColumnIndex("FCreateDate")));
                data.put("result", c.getString(c.getColumnIndex("FResult")));
                data.put("lastError", c.getString(c.getColumnIndex("FLastError")));
                data.put("userId", c.getString(c.getColumnIndex("FUserId")));
                data.put("serverId", c.getString(c.getColumnIndex("FServerId")));
                data.put("lastDate", c.getLong(c.getColumnIndex("FLastDate")));
                data.put("tenantId", c.getLong(c.getColumnIndex("FTenantId")));
                msg.put("task", data);
            }
            msg.put("isOk", true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            Logger.i(1, "msg:" + msg.toString());
        }
        return msg;
    }

    /**
     * On an exception isOk is false and the list holds only the rows read before the failure.
     */
    public ResultBoxObject<List<UploadTaskBean>> getTaskList(boolean isAll) {
        boolean isOk = false;
        Cursor c = null;
        List<UploadTaskBean> list = new ArrayList<>();
        try {
            c = rawQueryAllData(isAll);
            while (c.moveToNext()) {
                UploadTaskBean taskBean = new UploadTaskBean();
                taskBean.taskId = c.getInt(c.getColumnIndex("Fid"));
                taskBean.url = c.getString(c.getColumnIndex("FURL"));
                taskBean.ssoUrl = c.getString(c.getColumnIndex("FSsoURL"));
                taskBean.setData(c.getString(c.getColumnIndex("FData")));
                taskBean.attachments = c.getString(c.getColumnIndex("FAttachments"));
                taskBean.state = c.getInt(c.getColumnIndex("FState"));
                taskBean.createDate = c.getLong(c.getColumnIndex("FCreateDate"));
                taskBean.result = c.getString(c.getColumnIndex("FResult"));
                taskBean.lastError = c.getString(c.getColumnIndex("FLastError"));
                taskBean.lastDate = c.getLong(c.getColumnIndex("FLastDate"));
                taskBean.userId = c.getString(c.getColumnIndex("FUserId"));
                taskBean.serverId = c.getString(c.getColumnIndex("FServerId"));
                taskBean.tenantId = c.getInt(c.getColumnIndex("FTenantId"));
                list.add(taskBean);
            }
            isOk = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return new ResultBoxObject<>(isOk, list);
    }

    /**
     * Yields {"tasks":[...]}; if the query throws, the object has no "tasks" key at all.
     */
    public JSONObject getTasksJSON(boolean isAll) {
        JSONObject msg = new JSONObject();
        Cursor c = null;
        try {
            c = rawQueryAllData(isAll);
            JSONArray jsonArray = new JSONArray();
            while (c.moveToNext()) {
                JSONObject data = new JSONObject();
                data.put("taskId", c.getInt(c.getColumnIndex("Fid")));
                data.put("url", c.getString(c.getColumnIndex("FURL")));
                data.put("ssoUrl", c.getString(c.getColumnIndex("FSsoURL")));
                data.put("data", c.getString(c.getColumnIndex("FData")));
                data.put("attachments", c.getString(c.getColumnIndex("FAttachments")));
                data.put("state", c.getInt(c.getColumnIndex("FState")));
                data.put("createDate", c.getLong(c.getColumnIndex("FCreateDate")));
                data.put("result", c.getString(c.getColumnIndex("FResult")));
                data.put("lastError", c.getString(c.getColumnIndex("FLastError")));
                data.put("lastDate", c.getLong(c.getColumnIndex("FLastDate")));

                data.put("userId", c.getString(c.getColumnIndex("FUserId")));
                data.put("serverId", c.getString(c.getColumnIndex("FServerId")));
                data.put("tenantId", c.getLong(c.getColumnIndex("FTenantId")));
                jsonArray.put(data);
            }
            msg.put("tasks", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            Logger.i(1, "msg:" + msg.toString());
        }
        return msg;
    }

    /**
     * Counts tasks in states 0, 1 and 2, ignoring any other value. Example: states 0, 0, 2, 5 give
     * [2, 0, 1].
     */
    public ResultBoxObject<int[]> getTaskStateCount(boolean isAll) {
        boolean isOk = false;
        Cursor c = null;
        int[] counts = new int[3];
        try {
            c = rawQueryAllData(isAll);
            while (c.moveToNext()) {
                int state = c.getInt(c.getColumnIndex("FState"));
                // Bounds check keeps the state a valid index into the three slots.
                if (state > -1 && state < 3) {
                    counts[state] += 1;
                }
            }
            isOk = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return new ResultBoxObject<>(isOk, counts);
    }

    /**
     * Deletes by id with no scope filter. The int id is placed into the SQL text directly. Only
     * SQLException is caught.
     */
    public boolean removeTask(int taskId) {
        boolean isOk = false;
        try {
            String sql = "DELETE FROM " + "uploadTask" + " WHERE Fid = " + taskId;
            mDB.execSQL(sql, null);
            isOk = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return isOk;
    }

    /**
     * isAll true removes this user's tasks on this server across every app and tenant; false keeps
     * to the current app and tenant. Returns true even when nothing matched.
     */
    public boolean clearTask(boolean isAll) {
        boolean isOk = false;
        UserBean userBean = UserManager.getInstance().getUser();
        UrlBean urlBean = ApplicationIWOP.getInstance().getUrlBean();

        try {
            mDB.beginTransaction();
            String sql;
            Object[] args;
            if (isAll) {
                sql = "DELETE FROM " + "uploadTask" + " WHERE FServerId = ? and FUserId = ?";
                args = new Object[]{urlBean.domain, userBean.mId};
            } else {
                sql = "DELETE FROM " + "uploadTask" + " WHERE FServerId = ? and FUserId = ? and FAppId = ? and FTenantId = ?";
                args = new Object[]{urlBean.domain, userBean.mId, AppSettingManager.getInstance().getCurrentAppId(), String.valueOf(userBean.mTenantId)};
            }

            mDB.execSQL(sql, args);
            mDB.setTransactionSuccessful();
            isOk = true;
        } catch (Exception e) {
            Logger.e(1, "addData error");
        } finally {
            mDB.endTransaction();
        }
        return isOk;
    }

    // 单条查找的方法
    private Cursor rawQueryData(int taskId) {
        // The task id is bound as a string and matched last, inside the current four-value scope;
        // the caller closes the cursor.
        UserBean userBean = UserManager.getInstance().getUser();
        UrlBean urlBean = ApplicationIWOP.getInstance().getUrlBean();
        String[] objects = {urlBean.domain, userBean.mId, AppSettingManager.getInstance().getCurrentAppId(),
                String.valueOf(userBean.mTenantId), String.valueOf(taskId)};

        return mDB.rawQuery("SELECT * FROM " + "uploadTask" + " WHERE FServerId = ? and FUserId = ? and FAppId = ? and FTenantId = ? and FId = ?", objects);
    }

    /**
     * The domain here comes from AppSettingManager.getUrlInfo(), while getBaseCV and clearTask use
     * ApplicationIWOP.getUrlBean(), so listed rows match stored ones only when both give the same
     * domain. The caller closes the cursor.
     */
    private Cursor rawQueryAllData(boolean isAll) {
        UserBean userBean = UserManager.getInstance().getUser();
        UrlBean urlBean = AppSettingManager.getInstance().getUrlInfo();
        if (isAll) {
            String[] objects = {urlBean.domain, userBean.mId};

            return mDB.rawQuery("SELECT * FROM " + "uploadTask" + " WHERE FServerId = ? and FUserId = ?", objects);
        } else {
            String[] objects = {urlBean.domain, userBean.mId, AppSettingManager.getInstance().getCurrentAppId(),
                    String.valueOf(userBean.mTenantId)};

            return mDB.rawQuery("SELECT * FROM " + "uploadTask" + " WHERE FServerId = ? and FUserId = ? and FAppId = ? and FTenantId = ?", objects);
        }
    }

    /**
     * After this, methods using mDB fail. updateData, updateSavedKey and addTask ask the helper
     * for a handle instead.
     */
    public void closeDB() {
        mDB.close();
    }

    /**
     * Delegates entirely to the helper and returns whatever its onDelete reports.
     */
    public Boolean deleteDatabase() {
        return mDBHelper.onDelete();
    }
}
