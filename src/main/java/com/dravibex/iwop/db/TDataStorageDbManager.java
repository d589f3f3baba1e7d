/*
 * Keeps key/value strings in a local "storage" table. Every row is tagged with the server domain,
 * user id, current app id and tenant id, and all reads and deletes except deleteAll filter on
 * those four values, read from the current session at call time. Most public methods report
 * through the optional SimpleResultCallback with the caller's callbackId, a message (a JSON string
 * or null) and a success flag. Without a callback, results come back only from the return values
 * of the StorageBean addData, hasKey and deleteDatabase. The constructor opens the database, and
 * closeDB ends its use for this manager.
 */
package com.dravibex.iwop.db;

import android.content.Context;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.models.UrlBean;
import com.dravibex.iwop.models.UserBean;
import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class TDataStorageDbManager {

    /**
     * The helper owns the database file; mDB is the writable handle opened once in the constructor
     * and shared by every method until closeDB.
     */
    private TDataStorageDBHelper mDBHelper;
    private SQLiteDatabase mDB;
    /**
     * Null when built with the one-argument constructor, and every report through it is then
     * skipped.
     */
    private SimpleResultCallback mCallback;

    public TDataStorageDbManager(Context context) {
        mDBHelper = new TDataStorageDBHelper(context);
        mDB = mDBHelper.getWritableDatabase();
    }

    public TDataStorageDbManager(Context context, SimpleResultCallback callback) {
        mDBHelper = new TDataStorageDBHelper(context);
        mDB = mDBHelper.getWritableDatabase();
        mCallback = callback;
    }

    /**
     * Replaces any value stored under storageBean.FKey. The callback gets a null message and the
     * outcome flag, and the same flag is returned.
     */
    public boolean addData(String callbackId, StorageBean storageBean) {
        boolean isOk = false;

        try {
            mDB.beginTransaction();
            // Nested transaction. The old rows for this key go only if the outer transaction
            // commits. The delete is scoped by the current user, server, app and tenant, not by
            // the ids carried in storageBean. A null callbackId keeps deleteByKey from firing the
            // callback a second time.
            deleteByKey(null, storageBean.FKey);
            Object[] objects = {storageBean.FServerId, storageBean.FUserId, storageBean.FAppId, storageBean.FTenantId, storageBean.FKey, storageBean.FData};

            // The first column gets NULL and the six values fill the rest in table order, so the
            // table needs exactly seven columns in this order.
            mDB.execSQL("INSERT OR REPLACE INTO storage VALUES(NULL,?,?,?,?,?,?)", objects);

            mDB.setTransactionSuccessful();
            // isOk turns true only after setTransactionSuccessful, so an exception at any step
            // leaves it false and endTransaction rolls the delete and insert back together.
            isOk = true;
        } catch (Exception e) {
            Logger.e(1, "addData error");
        } finally {
            mDB.endTransaction();
        }

        if (mCallback != null) {
            mCallback.onResult(callbackId, null, isOk);
        }

        return isOk;
    }

    /**
     * Unlike the StorageBean overload, this takes its ids from the current session and inserts
     * without deleting first, so storing the same key twice leaves two rows, and both go together
     * in deleteByKey.
     */
    public void addData(String callbackId, String key, String data) {
        boolean isOk = false;

        UserBean userBean = UserManager.getInstance().getUser();
        UrlBean urlBean = ApplicationIWOP.getInstance().getUrlBean();
        try {
            mDB.beginTransaction();

            // The tenant id is stored as its string form, the same form every query here binds.
            Object[] objects = {urlBean.domain, userBean.mId, AppSettingManager.getInstance().getCurrentAppId(),
                    String.valueOf(userBean.mTenantId), key, data};

            mDB.execSQL("INSERT INTO storage VALUES(NULL,?,?,?,?,?,?)", objects);

            mDB.setTransactionSuccessful();
            isOk = true;
        } catch (Exception e) {
            Logger.e(1, "addData error");
        } finally {
            mDB.endTransaction();
        }

        if (mCallback != null) {
            mCallback.onResult(callbackId, null, isOk);
        }
    }

    public void getDataByKey(String callbackId, String key) {
        boolean isOk = false;
        String msg = null;
        UserBean userBean = UserManager.getInstance().getUser();
        UrlBean urlBean = ApplicationIWOP.getInstance().getUrlBean();
        String data = null;
        Cursor c = null;
        try {
            JSONObject res = new JSONObject();
            String[] objects = {key, urlBean.domain, userBean.mId, AppSettingManager.getInstance().getCurrentAppId(),
                    String.valueOf(userBean.mTenantId),};
            c = mDB.rawQuery("SELECT * FROM storage WHERE Fkey = ? and FServerId = ? and FUserId = ? and FAppId = ? and FTenantId = ?", objects);
            // Each row overwrites data, so when several rows match, the last one the cursor yields
            // is returned.
            while (c.moveToNext()) {
                data = c.getString(c.getColumnIndex("FData"));
            }

            Logger.i(1, "sssss:" + data);
            // A missing key still succeeds with msg "{}"; a found key gives {"data":"<stored
            // string>"}.
            if (data != null) {
                res.put("data", data);
            }

            msg = res.toString();
            isOk = true;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the callback gets the exception text with isOk false.
            msg = e.toString();
        } finally {
            if (c != null) {
                c.close();
            }
            // Placed in finally so the callback fires once on both success and failure, after the
            // cursor is closed.
            if (mCallback != null) {
                mCallback.onResult(callbackId, msg, isOk);
            }
        }
    }

    /**
     * True when at least one row in the current scope has a non-null FKey; a failed query is
     * swallowed and gives false.
     */
    public boolean hasKey() {
        Cursor c = null;
        boolean hasKey = false;
        try {
            c = rawQueryAllData();
            while (c.moveToNext()) {
                String data = c.getString(c.getColumnIndex("FKey"));
                if (data != null) {
                    hasKey = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return hasKey;
    }

    /**
     * Reports {"keys":[...]} with each key in the current scope in cursor order, duplicates
     * included; an empty scope gives {"keys":[]} with isOk true.
     */
    public void getStorageInfo(String callbackId) {
        boolean isOk = false;
        String msg = null;
        Cursor c = null;
        JSONObject resJo = new JSONObject();
        try {
            c = rawQueryAllData();
            JSONArray jsonArray = new JSONArray();
            while (c.moveToNext()) {
                String data = c.getString(c.getColumnIndex("FKey"));
                jsonArray.put(data);
            }

            resJo.put("keys", jsonArray);
            msg = resJo.toString();
            isOk = true;
        } catch (Exception e) {
            e.printStackTrace();
            msg = e.toString();
        } finally {
            if (c != null) {
                c.close();
            }
            if (mCallback != null) {
                mCallback.onResult(callbackId, msg, isOk);
            }
        }
    }

    /**
     * Reports a JSON array of the stored data strings only, without their keys; on an exception
     * msg stays null and isOk false.
     */
    public void getAllData(String callbackId) {
        boolean isOk = false;
        String msg = null;
        Cursor c = null;
        try {
            c = rawQueryAllData();
            JSONArray jsonArray = new JSONArray();
            while (c.moveToNext()) {
                String data = c.getString(c.getColumnIndex("FData"));
                jsonArray.put(data);
            }

            msg = jsonArray.toString();
            isOk = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            if (mCallback != null) {
                mCallback.onResult(callbackId, msg, isOk);
            }
        }
    }


    /**
     * Shared scope filter for the read methods; the caller must close the returned cursor. Because
     * the four values are read per call, switching user, server or app changes which rows are
     * seen.
     */
    private Cursor rawQueryAllData() {
        UserBean userBean = UserManager.getInstance().getUser();
        UrlBean urlBean = ApplicationIWOP.getInstance().getUrlBean();
        String[] objects = {urlBean.domain, userBean.mId, AppSettingManager.getInstance().getCurrentAppId(),
                String.valueOf(userBean.mTenantId)};

        return mDB.rawQuery("SELECT * FROM " + "storage" + " WHERE FServerId = ? and FUserId = ? and FAppId = ? and FTenantId = ?", objects);
    }

    /**
     * Removes every row with this key in the current scope. When called from addData, its begin
     * and end nest inside the outer transaction, so the delete becomes permanent only when the
     * outer one commits.
     */
    public void deleteByKey(String callbackId, String key) {
        boolean isOk = false;
        UserBean userBean = UserManager.getInstance().getUser();
        UrlBean urlBean = ApplicationIWOP.getInstance().getUrlBean();
        try {
            mDB.beginTransaction();
            String[] objects = {key, urlBean.domain, userBean.mId, AppSettingManager.getInstance().getCurrentAppId(),
                    String.valueOf(userBean.mTenantId)};

            String sql = "DELETE FROM " + "storage" + " WHERE FKey = ? and FServerId = ? and FUserId = ? and FAppId = ? and FTenantId = ?";
            mDB.execSQL(sql, objects);

            mDB.setTransactionSuccessful();
            isOk = true;
        } catch (Exception e) {
            Logger.e(1, "addData error");
        } finally {
            mDB.endTransaction();
        }

        // A null callbackId means an internal call, so no callback is made.
        if (mCallback != null && callbackId != null) {
            mCallback.onResult(callbackId, null, isOk);
        }
    }

    /**
     * Empties the current server, user, app and tenant scope, leaving rows of other scopes
     * untouched.
     */
    public void deleteAllInCurrentApp(String callbackId) {
        boolean isOk = false;

        UserBean userBean = UserManager.getInstance().getUser();
        UrlBean urlBean = ApplicationIWOP.getInstance().getUrlBean();

        try {
            mDB.beginTransaction();
            String[] objects = {urlBean.domain, userBean.mId, AppSettingManager.getInstance().getCurrentAppId(),
                    String.valueOf(userBean.mTenantId)};

            String sql = "DELETE FROM " + "storage" + " WHERE FServerId = ? and FUserId = ? and FAppId = ? and FTenantId = ?";
            mDB.execSQL(sql, objects);
            mDB.setTransactionSuccessful();
            isOk = true;
        } catch (Exception e) {
            Logger.e(1, "addData error");
        } finally {
            mDB.endTransaction();
        }

        if (mCallback != null) {
            mCallback.onResult(callbackId, null, isOk);
        }
    }


    /**
     * No scope filter: clears the table for every user, server, app and tenant.
     */
    public void deleteAll(String callbackId) {
        boolean isOk = false;

        try {
            mDB.beginTransaction();

            String sql = "DELETE FROM storage";
            mDB.execSQL(sql, null);

            mDB.setTransactionSuccessful();
            isOk = true;
        } catch (Exception e) {
            Logger.e(1, "addData error");
        } finally {
            mDB.endTransaction();
        }

        if (mCallback != null) {
            mCallback.onResult(callbackId, null, isOk);
        }
    }


    /**
     * Reads the person table with no scope filter; the caller must close the cursor.
     */
    private Cursor getAllPersonInfo() {
        return mDB.rawQuery("SELECT * FROM person", null);
    }


    /**
     * After this, any method using mDB fails, so a new manager is needed to keep working.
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
