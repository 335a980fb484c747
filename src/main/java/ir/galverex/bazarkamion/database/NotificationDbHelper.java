/*
 * Creates the local SQLite table of notifications at version 1. onUpgrade leaves the table as it
 * is, so a higher version keeps the existing schema and rows.
 */
package ir.galverex.bazarkamion.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the notifications database. A nid is stored once: inserting an existing nid fails.
 */
public class NotificationDbHelper extends SQLiteOpenHelper {

    private static final String databaseName = "notifications.db";
    private static final int databaseVersion = 1;

    public NotificationDbHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Rows inserted without isRead get 0. In SQLite a UNIQUE column still admits several rows
        // whose nid is NULL.
        db.execSQL("CREATE TABLE notifications (nid TEXT UNIQUE, title TEXT, date TEXT, subtitle TEXT, body TEXT, isRead INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
