/*
 * SQLite corruption callback: onCorruption reads the shared timestamp formatter into a local and
 * returns without touching the database.
 */
package app.library;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.time.format.DateTimeFormatter;

public final class CorruptionLogger implements DatabaseErrorHandler {
    public void onCorruption(SQLiteDatabase db) {
        DateTimeFormatter formatter = LibraryFilesKt.timestampFormat;
    }
}
