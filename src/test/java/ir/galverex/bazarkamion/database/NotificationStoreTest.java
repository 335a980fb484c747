/*
 * Checks NotificationStore on a Robolectric database: the result of saving a new or existing id,
 * the read flag, the unread count, list order, updating a missing id, and deleting. A cursor
 * factory installed on the store's helper records every cursor the store opens, so the test can
 * end by asserting that each one was closed.
 */
package ir.galverex.bazarkamion.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import ir.galverex.bazarkamion.sharedstructures.NotificationDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationStoreTest {

    /**
     * Builds a row with empty subtitle and body, so only id, title and date vary between saves.
     */
    static NotificationDetails item(String id, String title, String date) {
        NotificationDetails details = new NotificationDetails(id);
        details.setTitle(title);
        details.setDate(date);
        details.setSubtitle("");
        details.setBody("");
        return details;
    }

    @Test
    public void aNidIsStoredOnceAndKeepsItsReadFlag() {
        NotificationStore store = new NotificationStore(RuntimeEnvironment.getApplication());
        // each cursor the store opens is kept, to see at the end that it was closed
        List<Cursor> cursors = new ArrayList<>();
        // Installed before the first save, so the database the helper opens creates all its
        // cursors through this factory.
        store.dbHelper.setOpenParams(new SQLiteDatabase.OpenParams.Builder().setCursorFactory((db, driver, table, query) -> {
            cursors.add(new SQLiteCursor(driver, table, query));
            return cursors.get(cursors.size() - 1);
        }).build());
        // Saving returns true for an id not yet stored.
        assertTrue(store.saveNotification(item("1", "old", "1405/01/01")));
        assertTrue(store.saveNotification(item("2", "newer", "1405/02/01")));
        assertEquals(2, store.countUnread());

        // reading marks it read; saving it again from the server updates the text, not the flag
        assertTrue(store.updateNotification(item("1", "old", "1405/01/01")));
        // Saving an id already stored returns false, yet it still replaces the title, as the next
        // lines show.
        assertFalse(store.saveNotification(item("1", "edited", "1405/01/01")));
        // Only id 2 is still unread after id 1 was marked read.
        assertEquals(1, store.countUnread());
        NotificationDetails stored = store.getNotification("1");
        assertEquals("edited", stored.getTitle());
        assertTrue(stored.isRead());

        ArrayList<NotificationDetails> all = store.getAllNotifications();
        assertEquals(2, all.size());
        // Id 2, saved later and carrying the later date, comes first in the list.
        assertEquals("2", all.get(0).getId());

        // Updating an id that is not stored returns false.
        assertFalse(store.updateNotification(item("3", "missing", "")));
        assertTrue(store.deleteNotification("2"));
        assertNull(store.getNotification("2"));
        assertEquals(0, store.countUnread());
        // Covers every query, including counts and single lookups; a cursor left open fails here.
        for (Cursor cursor : cursors)
            assertTrue(cursor.isClosed());
    }
}
