/*
 * Caches column indexes by name. An entry comes from whichever cursor first asked for it, so call
 * clear when a cursor with a different column order is used.
 */
package com.daltavik.metapod;

import android.database.Cursor;

import java.util.HashMap;

/**
 * Remembers cursor column indexes by column name.
 */
class ColumnIndexCache {
    private final HashMap<String, Integer> mMap = new HashMap<String, Integer>();

    public int getColumnIndex(Cursor cursor, String columnName) {
        Integer index = mMap.get(columnName);
        if (index == null) {
            // A missing column yields -1, and that result is cached too.
            index = cursor.getColumnIndex(columnName);
            mMap.put(columnName, index);
        }
        return index;
    }

    public void clear() {
        mMap.clear();
    }
}
