/*
 * Keeps notification records in a local SQLite table named notifications, keyed by the nid column,
 * and converts rows to and from NotificationDetails objects. Every method opens a database from
 * the shared NotificationDbHelper and runs one insert, update, delete or query against that table.
 * Read-state is kept as an integer flag, 1 for read and 0 for unread, which countUnread relies on.
 * Most methods close the database before returning.
 */
package ir.galverex.bazarkamion.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ir.galverex.bazarkamion.sharedstructures.NotificationDetails;

import java.util.ArrayList;

/**
 * Helper class to save notifications to database.
 */
public class NotificationStore {

    Context context;
    /**
     * Opens the notifications database for every method in this class; it is built once in the
     * constructor from the given context.
     */
    NotificationDbHelper dbHelper;

    public NotificationStore(Context context) {
        dbHelper = new NotificationDbHelper(context);
        this.context = context;
    }

    /**
     * Returns true only when a new row was inserted; if the insert fails, the row with the same
     * nid is overwritten in place and the method still returns false.
     */
    public boolean saveNotification(NotificationDetails details) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("nid", details.getId());
        cv.put("title", details.getTitle());
        cv.put("date", details.getDate());
        cv.put("subtitle", details.getSubtitle());
        cv.put("body", details.getBody());
        cv.put("isRead", details.isRead() ? 1 : 0);

        long id = db.insert("notifications", null, cv);
        if (id == -1) {
            // it's already exists. Simply update it.
            cv.remove("nid");
            cv.remove("isRead");
            db.update("notifications", cv, "nid =?",new String[]{details.getId()});
        }

        db.close();
        return id != -1;
    }

    /**
     * Rewrites the text fields of the row with this nid and always marks it read, whatever
     * details.isRead() holds. Returns true when at least one row matched, false when no row has
     * that id.
     */
    public boolean updateNotification(NotificationDetails details) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("title", details.getTitle());
        cv.put("date", details.getDate());
        cv.put("subtitle", details.getSubtitle());
        cv.put("body", details.getBody());
        cv.put("isRead", 1);

        // it's already exists. Simply update it.
        int count = db.update("notifications", cv, "nid =?",new String[]{details.getId()});
        db.close();
        return count > 0;
    }

    /**
     * Returns null when no row has this id. The query is limited to one row, so only the first
     * match is read.
     */
    public NotificationDetails getNotification(String id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("notifications",
                new String[]{"nid", "title", "date", "subtitle", "body", "isRead"},
                "nid =?",
                new String[]{id},
                null,
                null,
                null,
                "1");

        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            db.close();
            return null;
        }

        cursor.moveToFirst();
        // The id argument is used for the object rather than the nid column, since the query
        // already matched on it.
        NotificationDetails details = new NotificationDetails(id);
        details.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        details.setDate(cursor.getString(cursor.getColumnIndex("date")));
        details.setSubtitle(cursor.getString(cursor.getColumnIndex("subtitle")));
        details.setBody(cursor.getString(cursor.getColumnIndex("body")));
        // Any stored value other than 1 is read as unread.
        details.setRead(cursor.getInt(cursor.getColumnIndex("isRead")) == 1);

        cursor.close();
        db.close();
        return details;
    }


    /**
     * Returns true when at least one row with this nid was removed.
     */
    public Boolean deleteNotification(String id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        int result = db.delete("notifications","nid =?",new String[]{id});

        return result > 0;
    }

    /**
     * Counts rows whose isRead is 0 and returns 0 when none exist; only the number of rows is
     * used, not their contents.
     */
    public int countUnread() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("notifications",
                new String[]{"nid"},
                "isRead =?",
                new String[]{"0"},
                null,
                null,
                "date DESC");

        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            db.close();
            return 0;
        }

        int result = cursor.getCount();
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Returns an empty list, never null, when the table has no rows, so callers can iterate
     * without a null check.
     */
    public ArrayList<NotificationDetails> getAllNotifications() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Rows come back sorted by the date column in descending order, as the values are stored.
        Cursor cursor = db.query("notifications",
                new String[]{"nid", "title", "date", "subtitle", "body", "isRead"},
                null,
                null,
                null,
                null,
                "date DESC");

        ArrayList<NotificationDetails> result = new ArrayList<>();

        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            db.close();
            return result;
        }

        // The cursor starts before the first row, so moveToNext both advances and stops the loop
        // after the last row.
        while (cursor.moveToNext()) {
            NotificationDetails notif = new NotificationDetails(
                    cursor.getString(cursor.getColumnIndex("nid"))
            );
            notif.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            notif.setDate(cursor.getString(cursor.getColumnIndex("date")));
            notif.setSubtitle(cursor.getString(cursor.getColumnIndex("subtitle")));
            notif.setBody(cursor.getString(cursor.getColumnIndex("body")));
            notif.setRead(cursor.getInt(cursor.getColumnIndex("isRead")) == 1);

            result.add(notif);
        }

        cursor.close();
        db.close();
        return result;
    }


}
