/*
 * Cursor factory that binds one fixed byte array as a blob parameter to each query it builds a
 * cursor for, then returns a plain SQLiteCursor.
 */
package app.library;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

public final class BlobCursorFactory implements SQLiteDatabase.CursorFactory {
    public final byte[] blob;

    public BlobCursorFactory(byte[] blob) {
        this.blob = blob;
    }

    public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
        // Index 1 is the query's first '?' placeholder, because SQLite parameter indices start at
        // 1.
        query.bindBlob(1, blob);
        return new SQLiteCursor(masterQuery, editTable, query);
    }
}
