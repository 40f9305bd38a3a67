/*
 * Keeps one SQLiteOpenHelper for the whole process and hands out its writable database under a use
 * count, so callers on different threads share one connection. Each openDatabase call must be
 * paired with exactly one close call.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One helper for the app. Opens are counted, so the database closes when the last user closes it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;
    private int openCount;
    private SQLiteDatabase database;

    private DatabaseHelper(Context context) {
        super(context, "panelapp.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is stored so the singleton does not keep an activity alive.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. The rows have no declared key, so
        // DataSyncTask addresses them by SQLite's implicit rowid.
        db.execSQL("CREATE TABLE triggered_events (H_ID INTEGER NOT NULL, event_type INTEGER NOT NULL, "
                + "TID INTEGER NOT NULL, ts TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized SQLiteDatabase openDatabase() {
        // Only the first open of a cycle fetches the database, and later opens reuse it. Example:
        // open, open, close leaves the count at 1 and the database still open.
        if (openCount++ == 0) {
            database = getWritableDatabase();
        }
        return database;
    }

    @Override
    public synchronized void close() {
        // The count check keeps an extra close from driving the count below zero.
        if (openCount > 0 && --openCount == 0) {
            super.close();
        }
    }
}
