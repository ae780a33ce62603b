/*
 * Covers the history plugin's actions on the SQLite database at DATABASE, which is deleted before
 * each test. insert and insertAll return the new row id as their message, and the list actions
 * return JSON array text. The tests check default values, newest-first order per order id, the
 * order-id match in updateStatus, and deletion. They also check how notifications are listed
 * unread, marked read and deleted. uploaded_bytes is read directly with SQL.
 */
package se.solvifen.htms.transportmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class UploadHistoryPluginTest extends AppTestCase {
    /**
     * The app's database file in its data directory; UploadFilePluginTest deletes it too.
     */
    static final String DATABASE = "/data/data/se.solvifen.htms.transportmobile/upload_history.db";

    @Before
    public void emptyHistory() {
        new File(DATABASE).delete();
    }

    /**
     * Inserts a row for this order and file name and returns the new row id parsed from the
     * message.
     */
    private int insert(int orderId, String name) throws JSONException {
        PluginResult result = exec("UploadHistoryPlugin", "insert", orderId, name, "file:///sdcard/" + name, 1234,
                "photo", 1234, "", "", "delivery", "Front door");
        return Integer.parseInt(result.getStrMessage());
    }

    /**
     * Every list action here is called with one numeric id and answers with JSON array text; the
     * notification list is called with 0.
     */
    private JSONArray list(String action, int id) throws JSONException {
        return new JSONArray(exec("UploadHistoryPlugin", action, id).getMessage());
    }

    @Test
    public void insertStoresDefaultsAndGetEntryReadsThem() throws JSONException {
        int id = insert(7, "a.jpg");

        JSONArray entries = list("getEntry", id);
        assertEquals(1, entries.length());
        JSONObject entry = entries.getJSONObject(0);
        assertEquals(id, entry.getInt("upload_id"));
        assertEquals(7, entry.getInt("order_id"));
        assertEquals("a.jpg", entry.getString("name"));
        // A newly inserted row starts as STARTING.
        assertEquals("STARTING", entry.getString("status"));
        // The thumbnail defaults to the file URL with ".thumb.jpg" appended.
        assertEquals("file:///sdcard/a.jpg.thumb.jpg", entry.getString("thumbnail"));
        assertEquals("Front door", entry.getString("photo_description"));
        assertNotNull(entry.getString("creation_date"));
        // With no status change yet, date equals creation_date.
        assertEquals(entry.getString("creation_date"), entry.getString("date"));
    }

    @Test
    public void insertAllStoresEveryColumnAndGetEntriesListsNewestFirst() throws JSONException {
        int first = insert(7, "a.jpg");
        // insertAll sets every column itself, including status, the timestamps, error text and
        // thumbnail.
        PluginResult result = exec("UploadHistoryPlugin", "insertAll", 7, "sign.png", "file:///sdcard/sign.png", 99,
                "signature", 99, "Anna", "receiver", "", "", "FINISHED", "2026-01-02 10:00:00", "2026-01-02 10:00:01",
                "2026-01-02 10:00:05", 99, "none", "file:///sdcard/sign.thumb.jpg");
        int second = Integer.parseInt(result.getStrMessage());
        insert(8, "other.jpg");

        JSONArray entries = list("getEntries", 7);
        assertEquals(2, entries.length());
        // The row inserted later comes first; the row of order 8 is left out.
        assertEquals(second, entries.getJSONObject(0).getInt("upload_id"));
        assertEquals(first, entries.getJSONObject(1).getInt("upload_id"));
        JSONObject entry = entries.getJSONObject(0);
        assertEquals("FINISHED", entry.getString("status"));
        // date takes the second timestamp argument and creation_date the first.
        assertEquals("2026-01-02 10:00:01", entry.getString("date"));
        assertEquals("2026-01-02 10:00:00", entry.getString("creation_date"));
        assertEquals("Anna", entry.getString("sign_name"));
        assertEquals("none", entry.getString("error_text"));
        assertEquals("file:///sdcard/sign.thumb.jpg", entry.getString("thumbnail"));
    }

    @Test
    public void updateStatusStoresStatusBytesAndErrorOfThatOrdersUpload() throws JSONException {
        int id = insert(7, "a.jpg");

        // Order 8 does not match the row's order 7, so the row stays STARTING.
        exec("UploadHistoryPlugin", "updateStatus", id, 8, "FINISHED", 1234, "");
        assertEquals("STARTING", list("getEntry", id).getJSONObject(0).getString("status"));

        exec("UploadHistoryPlugin", "updateStatus", id, 7, "FAILED", 600, "Timed out");
        JSONObject entry = list("getEntry", id).getJSONObject(0);
        assertEquals("FAILED", entry.getString("status"));
        assertEquals("Timed out", entry.getString("error_text"));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DATABASE, null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT uploaded_bytes FROM transport_uploads WHERE upload_id = ?",
                new String[] { String.valueOf(id) });
        cursor.moveToFirst();
        // The byte count is stored as given, 600, not the file size 1234.
        assertEquals(600, cursor.getLong(0));
        cursor.close();
        db.close();
    }

    @Test
    public void removeEntryAndRemoveEntriesDeleteRows() throws JSONException {
        int first = insert(7, "a.jpg");
        insert(7, "b.jpg");
        insert(8, "c.jpg");

        // removeEntry deletes the one row by id, while removeEntries below deletes every row of
        // order 7 and leaves order 8.
        exec("UploadHistoryPlugin", "removeEntry", first);
        assertEquals(1, list("getEntries", 7).length());
        exec("UploadHistoryPlugin", "removeEntries", 7);
        assertEquals(0, list("getEntries", 7).length());
        assertEquals(1, list("getEntries", 8).length());
    }

    @Test
    public void notificationsAreListedUnreadThenMarkedReadAndDeleted() throws JSONException {
        UploadHistoryDB history = new UploadHistoryDB();
        // The notification inserted first has the later timestamp, yet the list returns the other
        // one first, so the order follows the timestamp.
        history.insertNotification(5, 7, "b.jpg uploaded", 1, "2026-01-02 10:00:00");
        history.insertNotification(4, 7, "a.jpg uploaded", 1, "2026-01-01 10:00:00");

        JSONArray unread = list("getUnreadNotifications", 0);
        assertEquals(2, unread.length());
        JSONObject oldest = unread.getJSONObject(0);
        assertEquals("a.jpg uploaded", oldest.getString("content"));
        assertEquals(4, oldest.getInt("upload_id"));
        assertFalse(oldest.getBoolean("read"));

        // A notification marked read drops out of the unread list.
        exec("UploadHistoryPlugin", "setNotificationAsRead", oldest.getInt("notification_id"));
        unread = list("getUnreadNotifications", 0);
        assertEquals(1, unread.length());
        exec("UploadHistoryPlugin", "deleteNotification", unread.getJSONObject(0).getInt("notification_id"));
        assertEquals(0, list("getUnreadNotifications", 0).length());
    }

    @Test
    public void missingOrderIdIsReported() throws JSONException {
        PluginResult result = exec("UploadHistoryPlugin", "getEntries");
        // A missing argument yields ERROR status with a message naming the parameter.
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("Required parameter 'order_id' missing", result.getStrMessage());
    }
}
