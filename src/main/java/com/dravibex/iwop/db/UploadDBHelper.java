package com.dravibex.iwop.db;

import android.content.Context;

import com.generallibrary.utils.Logger;
import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteOpenHelper;

import java.io.File;

/**
 * Opens the upload task database. UploadDbManager reads and writes the "uploadTask" table by
 * column name.
 */
public class UploadDBHelper extends SQLiteOpenHelper {

    private static final int DEFAULT_VERSION = 1;
    private static final String DEFAULT_NAME = "iwopUpload.db";
    private Context mContext;

    /**
     * FTenantId is TEXT: rows are written with the tenant id as a number and queried with it as a
     * string, and the column's text affinity makes both the same value.
     */
    private static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS uploadTask (" +
        "Fid INTEGER PRIMARY KEY AUTOINCREMENT ," +
        "FServerId VARCHAR(100), " +
        "FUserId VARCHAR(100), " +
        "FAppId VARCHAR(100), " +
        "FTenantId TEXT, " +
        "FURL TEXT, " +
        "FSsoURL TEXT, " +
        "FData TEXT, " +
        "FAttachments TEXT, " +
        "FState INTEGER, " +
        "FCreateDate INTEGER, " +
        "FResult TEXT, " +
        "FLastError TEXT, " +
        "FLastDate INTEGER )";

    public UploadDBHelper(Context context) {
        super(context, DEFAULT_NAME, null, DEFAULT_VERSION, null);
        this.mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE);
        Logger.i(1, "onCreate upload DB");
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
