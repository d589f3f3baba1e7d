package com.dravibex.iwop.db;

import android.content.Context;

import com.generallibrary.utils.Logger;
import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteOpenHelper;

import java.io.File;

/**
 * Opens the key/value database of the page bridge's storage calls.
 */
public class TDataStorageDBHelper extends SQLiteOpenHelper {

    private static final int DEFAULT_VERSION = 1;
    private static final String DEFAULT_NAME = "iwopStorage.db";
    private Context mContext;

    /**
     * TDataStorageDbManager inserts positionally (NULL id, then server, user, app, tenant, key,
     * data), so the column order here must match its value arrays.
     */
    private static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS storage (" +
        "Fid INTEGER PRIMARY KEY AUTOINCREMENT ," +
        "FServerId VARCHAR(100), " +
        "FUserId VARCHAR(100), " +
        "FAppId VARCHAR(100), " +
        "FTenantId TEXT, " +
        "FKey TEXT, " +
        "FData TEXT )";

    public TDataStorageDBHelper(Context context) {
        super(context, DEFAULT_NAME, null, DEFAULT_VERSION, null);
        this.mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE);
        Logger.i(1, "onCreate storage DB");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.i(1, "update");
    }

    public boolean onDelete() {
        File file = mContext.getDatabasePath(DEFAULT_NAME);
        return SQLiteDatabase.deleteDatabase(file);
    }
}
