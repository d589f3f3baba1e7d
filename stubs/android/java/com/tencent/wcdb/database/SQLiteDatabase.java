// Stand-in for WCDB's SQLiteDatabase: hands on to android.database.sqlite, binding a null argument as NULL like WCDB.
package com.tencent.wcdb.database;

import android.content.ContentValues;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteQuery;

import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.SQLException;

import java.io.File;

/**
 * A database opened by SQLiteOpenHelper. Bind arguments may hold null (bound as NULL); Android's
 * SQLExceptions come out as com.tencent.wcdb.SQLException.
 */
public class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase mDb;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    public static boolean deleteDatabase(File file) {
        return android.database.sqlite.SQLiteDatabase.deleteDatabase(file);
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public void execSQL(String sql) {
        execSQL(sql, null);
    }

    /** bindArgs null runs the statement without arguments. */
    public void execSQL(String sql, Object[] bindArgs) {
        try {
            // A null bindArgs runs the statement with no arguments here, unlike Android's
            // execSQL(String, Object[]), which throws IllegalArgumentException on null.
            mDb.execSQL(sql, bindArgs == null ? new Object[0] : bindArgs);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /** Query with string bind arguments; a null argument is bound as NULL. */
    public Cursor rawQuery(String sql, final String[] selectionArgs) {
        try {
            android.database.Cursor c = mDb.rawQueryWithFactory(new android.database.sqlite.SQLiteDatabase.CursorFactory() {
                @Override
                public android.database.Cursor newCursor(android.database.sqlite.SQLiteDatabase db,
                                                         SQLiteCursorDriver driver, String editTable,
                                                         SQLiteQuery query) {
                    if (selectionArgs != null) {
                        for (int i = 0; i < selectionArgs.length; i++) {
                            if (selectionArgs[i] == null) {
                                query.bindNull(i + 1);
                            } else {
                                query.bindString(i + 1, selectionArgs[i]);
                            }
                        }
                    }
                    return new SQLiteCursor(driver, editTable, query);
                }
            }, sql, null, null);
            return new WrappedCursor(c);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDb.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return mDb.update(table, values, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public void close() {
        mDb.close();
    }

    private static class WrappedCursor extends CursorWrapper implements Cursor {
        WrappedCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
