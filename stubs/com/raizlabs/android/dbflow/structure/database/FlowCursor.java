/* Stand-in for DBFlow (com.raizlabs.android.dbflow), which no registry serves: the members the app calls, on Android SQLite. */
package com.raizlabs.android.dbflow.structure.database;

import android.database.Cursor;
import android.database.CursorWrapper;

/** A cursor with by-name reads that fall back to a default when the column is absent or NULL. */
public class FlowCursor extends CursorWrapper {

    private FlowCursor(Cursor cursor) {
        super(cursor);
    }

    public static FlowCursor from(Cursor cursor) {
        return cursor instanceof FlowCursor ? (FlowCursor) cursor : new FlowCursor(cursor);
    }

    private boolean absent(int index) {
        return index == -1 || isNull(index);
    }

    public boolean getBoolean(int index) {
        return getInt(index) == 1;
    }

    public int getIntOrDefault(String columnName) {
        return getIntOrDefault(columnName, 0);
    }

    public int getIntOrDefault(String columnName, int defValue) {
        int index = getColumnIndex(columnName);
        return absent(index) ? defValue : getInt(index);
    }

    public long getLongOrDefault(String columnName) {
        return getLongOrDefault(columnName, 0L);
    }

    public long getLongOrDefault(String columnName, long defValue) {
        int index = getColumnIndex(columnName);
        return absent(index) ? defValue : getLong(index);
    }

    public double getDoubleOrDefault(String columnName) {
        int index = getColumnIndex(columnName);
        return absent(index) ? 0d : getDouble(index);
    }

    public boolean getBooleanOrDefault(String columnName) {
        int index = getColumnIndex(columnName);
        return !absent(index) && getBoolean(index);
    }

    public String getStringOrDefault(String columnName) {
        return getStringOrDefault(columnName, null);
    }

    public String getStringOrDefault(String columnName, String defValue) {
        int index = getColumnIndex(columnName);
        return absent(index) ? defValue : getString(index);
    }
}
