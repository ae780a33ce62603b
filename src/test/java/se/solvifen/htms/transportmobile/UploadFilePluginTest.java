/*
 * Drives an upload end to end. The plugin is called with the upload's fields, returns the history
 * row id it created, and starts UploadFileService. The test then runs that service synchronously
 * from the captured intent against a local BackendServer and reads the outcome from the upload
 * history database. The server knows only session S1, so any other session exercises the failure
 * path.
 */
package se.solvifen.htms.transportmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import backend.BackendServer;
import se.solvifen.htms.transportmobile.service.UploadFileService;

public class UploadFilePluginTest extends AppTestCase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer backend;
    private File photo;
    /**
     * The content is never parsed; it is only compared byte for byte after the upload.
     */
    private final byte[] bytes = "not really a jpeg".getBytes();

    @Before
    public void startBackend() throws Exception {
        // Deleting the shared history database gives each test an empty history, so notification
        // counts start at zero.
        new File(UploadHistoryPluginTest.DATABASE).delete();
        File data = folder.newFolder("backend");
        new File(data, "S1").mkdir();
        backend = new BackendServer(0, data);
        photo = folder.newFile("photo.jpg");
        Files.write(photo.toPath(), bytes);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Starts the upload through the plugin, then runs the service from the intent it started. */
    private UploadHistoryDB.UploadEntry upload(String session) throws Exception {
        // The arguments are the url, session, order id 7, file URL, upload type, file type,
        // description and date-time, in that order.
        PluginResult result = exec("UploadFilePlugin", "start", "http://127.0.0.1:" + backend.getPort() + "/UploadFile",
                session, 7, "file://" + photo.getPath(), "photo", "image/jpeg", "Front door", "2026-01-02 10:00:00");
        // The plugin's message is JSON carrying the id of the history row it created.
        int rowId = new JSONObject(result.getMessage()).getInt("history_row_id");
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(UploadFileService.class.getName(), intent.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so the upload has finished when
        // it returns.
        Robolectric.buildIntentService(UploadFileService.class, intent).create().handleIntent();
        return new UploadHistoryDB().getEntry(rowId);
    }

    @Test
    public void uploadsTheFileAndRecordsItsOutcome() throws Exception {
        UploadHistoryDB.UploadEntry entry = upload("S1");

        assertEquals("FINISHED", entry.result);
        // The server stores the body under session/uploads/order/file name, so this file shows
        // that the body, orderId and fileName all arrived.
        assertArrayEquals(bytes, Files.readAllBytes(new File(folder.getRoot(), "backend/S1/uploads/7/photo.jpg").toPath()));
        List<UploadHistoryDB.NotificationEntry> notifications = new UploadHistoryDB().getUnreadNotifications();
        assertEquals(1, notifications.size());
        assertEquals(entry.upload_id, notifications.get(0).upload_id);
        assertTrue(notifications.get(0).content.contains("photo.jpg"));
        assertEquals(UploadFileService.NOTIFICATION_UPLOAD_FINISHED, notifications.get(0).notification_type);
    }

    @Test
    public void refusedUploadIsRecordedAsFailed() throws Exception {
        UploadHistoryDB.UploadEntry entry = upload("unknown-session");

        assertEquals("FAILED", entry.result);
        // The server's 403 status and its body are combined into the row's error text.
        assertEquals("403 Unknown session", entry.error_text);
        List<UploadHistoryDB.NotificationEntry> notifications = new UploadHistoryDB().getUnreadNotifications();
        assertEquals(1, notifications.size());
        assertEquals(UploadFileService.NOTIFICATION_UPLOAD_FAILED, notifications.get(0).notification_type);
    }

    @Test
    public void stopStopsTheService() throws Exception {
        exec("UploadFilePlugin", "stop");
        assertEquals(UploadFileService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void missingSessionIsReported() throws Exception {
        PluginResult result = exec("UploadFilePlugin", "start", "http://127.0.0.1/");
        assertEquals("Required parameter 'session_id' missing", result.getStrMessage());
    }
}
