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
 * A database opened by SQLiteOpenHelper. Bind arguments may hold null (bound as NULL) and any of
 * String, Number, byte[]; Android's SQLExceptions come out as com.tencent.wcdb.SQLException.
 */
public class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase mDb;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    android.database.sqlite.SQLiteDatabase getDatabase() {
        return mDb;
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
        try {
            mDb.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /** bindArgs null runs the statement without arguments. */
    public void execSQL(String sql, Object[] bindArgs) {
        try {
            if (bindArgs == null) {
                mDb.execSQL(sql);
            } else {
                mDb.execSQL(sql, bindArgs);
            }
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /** Query with bind arguments of any type; a null argument is bound as NULL. */
    public Cursor rawQuery(String sql, final Object[] selectionArgs) {
        try {
            android.database.Cursor c = mDb.rawQueryWithFactory(new android.database.sqlite.SQLiteDatabase.CursorFactory() {
                @Override
                public android.database.Cursor newCursor(android.database.sqlite.SQLiteDatabase db,
                                                         SQLiteCursorDriver driver, String editTable,
                                                         SQLiteQuery query) {
                    if (selectionArgs != null) {
                        for (int i = 0; i < selectionArgs.length; i++) {
                            bind(query, i + 1, selectionArgs[i]);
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

    private static void bind(SQLiteQuery query, int index, Object arg) {
        if (arg == null) {
            query.bindNull(index);
        } else if (arg instanceof byte[]) {
            query.bindBlob(index, (byte[]) arg);
        } else if (arg instanceof Double || arg instanceof Float) {
            query.bindDouble(index, ((Number) arg).doubleValue());
        } else if (arg instanceof Number) {
            query.bindLong(index, ((Number) arg).longValue());
        } else if (arg instanceof Boolean) {
            query.bindLong(index, (Boolean) arg ? 1 : 0);
        } else {
            query.bindString(index, arg.toString());
        }
    }

    private static class WrappedCursor extends CursorWrapper implements Cursor {
        WrappedCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
