/*
 * Opens the notify database through the WCDB SQLiteOpenHelper, either under a default file name or
 * under a name given by the caller. onCreate builds the notify table, onUpgrade only logs, and
 * onDelete removes the file this helper was built with.
 */
package com.dravibex.iwop.db;

import android.content.Context;

import com.generallibrary.utils.Logger;
import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteOpenHelper;

import java.io.File;

public class NotifyDbHelper extends SQLiteOpenHelper {

    /**
     * Passed to the superclass as the schema version.
     */
    private static final int DEFAULT_VERSION = 2;
    private static final String DEFAULT_NAME = "iwopNotify.db";
    private Context mContext;
    private String mDbName = DEFAULT_NAME;

    /**
     * Fid is auto-assigned; every other column is text that the manager fills in a fixed
     * positional order.
     */
    private static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS notify (" +
        "Fid INTEGER PRIMARY KEY AUTOINCREMENT ," +
        "FUserId VARCHAR(100), " +
        "FServerId VARCHAR(100), " +
        "FGroup VARCHAR(40), " +
        "FGroupType VARCHAR(40)," +
        "FMsgId VARCHAR(40) ," +
        "FMsgContent TEXT )";

    private static final String SQL_RENAME_TO_TEMP = "ALTER TABLE notify RENAME to notify_old";
    private static final String SQL_DROP_TEMP = "DROP TABLE notify_old";
    /**
     * Copies every old column and appends an empty string as one more final column.
     */
    private static final String SQL_INSERT_FROM_OLD = "INSERT INTO notify SELECT *,'' FROM notify_old";

    public NotifyDbHelper(Context context) {
        super(context, DEFAULT_NAME, null, DEFAULT_VERSION, null);
        this.mContext = context;
    }

    /**
     * The name is both the database file opened by the superclass and the file onDelete removes
     * later.
     */
    public NotifyDbHelper(Context context, String dbName) {
        super(context, dbName, null, DEFAULT_VERSION, null);
        this.mContext = context;
        this.mDbName = dbName;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE);
        Logger.i(1, "onCreate DB");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs; the table is left unchanged when the version rises.
        Logger.i(1, "update");
    }

    /**
     * Deletes the file of the name this helper was built with.
     */
    public boolean onDelete() {
        File file = mContext.getDatabasePath(mDbName);
        return SQLiteDatabase.deleteDatabase(file);
    }
}
