/*
 * Stores notification JSON in the notify table, one row per message, tagging each row with the
 * current user id and server domain read from the UserManager and AppSettingManager singletons on
 * every call. Inserts and deletes run in a transaction and return whether it was marked
 * successful; reads filter by the same user and server and parse the stored FMsgContent text back
 * into JSON. A group is passed as an int and stored and queried as its string form. deleteAll is
 * the only operation not limited to the current user and server.
 */
package com.dravibex.iwop.db;

import android.content.Context;
import android.text.TextUtils;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.SQLException;
import com.tencent.wcdb.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotifyDBManager {

    /**
     * Opened writable in the constructor and kept for the lifetime of this manager.
     */
    private SQLiteDatabase mDB;
    private NotifyDbHelper mDBHelper;

    public NotifyDBManager(Context context) {
        mDBHelper = new NotifyDbHelper(context);
        mDB = mDBHelper.getWritableDatabase();
    }

    public NotifyDBManager(Context context, String userId) {
        // The user id is handed to the helper as the database file name, so each id gets its own
        // database file.
        mDBHelper = new NotifyDbHelper(context, userId);
        mDB = mDBHelper.getWritableDatabase();
    }

    /**
     * Writes the whole array in one transaction; a SQLException rolls back every row and returns
     * false. Entries without a msgId are skipped, so an array with none still returns true.
     */
    public boolean addDatas(int group, String groupType, JSONArray array) {
        boolean isOk = false;
        try {
            mDB.beginTransaction();
            String userId = UserManager.getInstance().getUser().mId;
            String server = AppSettingManager.getInstance().getUrlInfo().domain;
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.optJSONObject(i);
                String msgId = jsonObject.optString("msgId");
                if (TextUtils.isEmpty(msgId)) {
                    continue;
                }
                // Order follows the table columns after Fid: user, server, group, group type,
                // message id, then the full JSON text as content.
                Object[] objects = new Object[]{
                        userId,
                        server,
                        String.valueOf(group),
                        groupType,
                        msgId,
                        jsonObject.toString()
                };
                // Passing NULL for the integer primary key lets SQLite assign the next Fid.
                mDB.execSQL("INSERT OR REPLACE INTO notify VALUES(" + "NULL,?,?,?,?,?,?)", objects);
            }
            mDB.setTransactionSuccessful();
            isOk = true;
        } catch (SQLException e) {
            Logger.e(1, "addData error");
            e.printStackTrace();
        } finally {
            mDB.endTransaction();
        }
        return isOk;
    }

    /**
     * Same as addDatas for a single message whose content string is stored as given.
     */
    public boolean addData(int group, String groupType, String msgId, String notifyContent) {
        boolean isOk = false;
        try {
            mDB.beginTransaction();
            String userId = UserManager.getInstance().getUser().mId;
            String server = AppSettingManager.getInstance().getUrlInfo().domain;
            Object[] objects = new Object[]{
                    userId,
                    server,
                    String.valueOf(group),
                    groupType,
                    msgId,
                    notifyContent
            };
            mDB.execSQL("INSERT OR REPLACE INTO notify VALUES(" + "NULL,?,?,?,?,?,?)", objects);
            mDB.setTransactionSuccessful();
            isOk = true;
        } catch (SQLException e) {
            Logger.e(1, "addData error");
            e.printStackTrace();
        } finally {
            mDB.endTransaction();
        }
        return isOk;
    }

    private Cursor rawQueryAllDataByGroup(int group, String groupType) {
        String userId = UserManager.getInstance().getUser().mId;
        String server = AppSettingManager.getInstance().getUrlInfo().domain;
        // Group is converted to a string to compare with the text stored by the add methods.
        String[] args = new String[]{String.valueOf(group), groupType, userId, server};
        // FMsgId has text affinity, so the descending order is textual, e.g. "9" comes before
        // "10".
        return mDB.rawQuery("SELECT * FROM notify WHERE FGroup = ? and FGroupType = ? and FUserId = ? and FServerId = ?" + "ORDER BY FMsgId DESC", args);
    }

    private Cursor rawQueryAllDataByMsgId(String msgId) {
        String userId = UserManager.getInstance().getUser().mId;
        String server = AppSettingManager.getInstance().getUrlInfo().domain;
        String[] args = new String[]{msgId,userId, server};
        return mDB.rawQuery("SELECT * FROM notify WHERE FMsgId = ? and FUserId = ? and FServerId = ?" + "ORDER BY FMsgId DESC", args);
    }

    /**
     * 拿到组的通知消息列表
     */
    public JSONArray getMsgArray(int group, String groupType) {
        // Returns an empty array when no rows match, but null on any failure, including one stored
        // content that is not valid JSON.
        Cursor c = null;
        JSONArray jsonArray;
        try {
            c = rawQueryAllDataByGroup(group, groupType);
            jsonArray = new JSONArray();
            while (c.moveToNext()) {
                String data = c.getString(c.getColumnIndex("FMsgContent"));
                JSONObject jsonObject = new JSONObject(data);
                jsonArray.put(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return jsonArray;
    }


    /**
     * 获取消息
     */
    public JSONObject getMsg(String msgId) {
        Cursor c = null;
        JSONObject jsonObject;
        try {
            c = rawQueryAllDataByMsgId(msgId);
            // Only the first matching row is read, even if several rows share the message id.
            if (c.moveToNext()) {
                String data = c.getString(c.getColumnIndex("FMsgContent"));
                jsonObject = new JSONObject(data);
            }else {
                jsonObject = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return jsonObject;
    }

    public boolean deleteByGroup(int group, String groupType) {
        boolean isOk = false;
        // User and server are read before the try, so a failure there is not caught or turned into
        // false.
        String userId = UserManager.getInstance().getUser().mId;
        String server = AppSettingManager.getInstance().getUrlInfo().domain;
        try {
            mDB.beginTransaction();
            String[] args = new String[]{String.valueOf(group), groupType, userId, server};
            mDB.execSQL("DELETE FROM notify WHERE FGroup = ? and FGroupType = ? and FUserId = ? and FServerId = ?", args);
            mDB.setTransactionSuccessful();
            isOk = true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(1, "addData error");
        } finally {
            mDB.endTransaction();
        }
        return isOk;
    }

    public boolean deleteByMsgId(String msgId) {
        boolean isOk = false;
        try {
            mDB.beginTransaction();
            String userId = UserManager.getInstance().getUser().mId;
            String server = AppSettingManager.getInstance().getUrlInfo().domain;
            String[] args = new String[]{msgId, userId, server};
            mDB.execSQL("DELETE FROM notify WHERE FMsgId = ? and FUserId = ? and FServerId = ?", args);
            mDB.setTransactionSuccessful();
            isOk = true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(1, "addData error");
        } finally {
            mDB.endTransaction();
        }
        return isOk;
    }

    /**
     * Deletes rows of every user and server in this database file; SQLException is caught and
     * returns false.
     */
    public boolean deleteAll() {
        boolean isOk = false;
        try {
            mDB.beginTransaction();
            mDB.execSQL("DELETE FROM notify", null);
            mDB.setTransactionSuccessful();
            isOk = true;
        } catch (Exception e) {
            Logger.e(1, "addData error");
        } finally {
            mDB.endTransaction();
        }
        return isOk;
    }
}
