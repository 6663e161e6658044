/*
 * Maps a query cursor to a result; DbTemplate passes null on failure.
 */
package com.zennora.analytics;

import android.database.Cursor;

public interface CursorCallback<T> {
    T read(Cursor cursor);
}
