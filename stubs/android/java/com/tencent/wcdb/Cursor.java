// Stand-in for WCDB's Cursor: the Android cursor interface, as WCDB's rawQuery returns it.
package com.tencent.wcdb;

public interface Cursor extends android.database.Cursor {
}
