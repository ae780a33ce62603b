/*
 * Runs the status service against a local BackendServer whose data folder holds one session, S1.
 * The number of orders it reports is set by writing lines to S1/orders. Each start goes through
 * the plugin, then builds the service from the intent the plugin started. The service's worker
 * thread polls in the background, so the tests wait up to ten seconds for the notification text.
 * After each test every started service is destroyed, its worker must end within five seconds, and
 * then the server stops.
 */
package se.solvifen.htms.transportmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import backend.BackendServer;
import se.solvifen.htms.transportmobile.service.UpdateAppStatusService;

public class UpdateStatusServiceTest extends AppTestCase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer backend;
    private File session;
    private final List<ServiceController<UpdateAppStatusService>> services = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        File data = folder.newFolder("backend");
        session = new File(data, "S1");
        session.mkdir();
        // Port 0 lets the system pick a free port, read back later through getPort.
        backend = new BackendServer(0, data);
        // Clears the new-order flag before each test, so hasNewOrder starts as false.
        exec("NewOrderReportPlugin", "resetNewOrder");
    }

    @After
    public void stopAll() throws Exception {
        stopServices();
        backend.stop();
    }

    /** Starts the status service through the plugin, with the stand-in holding this many orders for S1. */
    private void start(int orders) throws Exception {
        // When the session folder has been deleted, no orders file is written and the server
        // answers -2.
        if (session.isDirectory()) {
            // One line per order, since the server counts lines: 3 gives a count of 3, and 0
            // writes an empty file.
            Files.write(new File(session, "orders").toPath(), Collections.nCopies(orders, "order"));
        }
        // The arguments are the server URL and session id, followed by the re-login text and the
        // singular and plural new-order texts, as the expected notifications show.
        exec("UpdateStatusServicePlugin", "start", "http://127.0.0.1:" + backend.getPort() + "/", "S1",
                "Log in again", "new order", "new orders");
        Intent intent = shadowOf(activity).getNextStartedService();
        // Each call makes a new service instance; all of them are kept so that stopServices can
        // end every worker.
        services.add(Robolectric.buildService(UpdateAppStatusService.class, intent).create().startCommand(0, 1));
    }

    /** Destroys the services as Android does after stopService; their workers end soon after. */
    private void stopServices() throws Exception {
        for (ServiceController<UpdateAppStatusService> service : services) {
            // The worker is taken before destroy so that it can still be joined afterwards.
            Thread worker = worker(service);
            service.destroy();
            // Waits at most five seconds; the assertion fails if the worker is still running.
            worker.join(5000);
            assertFalse(worker.isAlive());
        }
        services.clear();
    }

    private Thread worker(ServiceController<UpdateAppStatusService> service) throws Exception {
        // serviceThread is private, so it is read by reflection; renaming that field breaks these
        // tests.
        Field field = UpdateAppStatusService.class.getDeclaredField("serviceThread");
        field.setAccessible(true);
        return (Thread) field.get(service.get());
    }

    /** Waits until the order notification shows this text, or is gone when text is null. */
    private void awaitNotification(String text) throws InterruptedException {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        String shown = null;
        // 200 polls 50 ms apart give the worker about ten seconds.
        for (int i = 0; i < 200; i++) {
            List<Notification> all = shadowOf(manager).getAllNotifications();
            // Only the first notification is read, and an empty list counts as no notification.
            shown = all.isEmpty() ? null : String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
            if (text == null ? shown == null : text.equals(shown)) {
                return;
            }
            Thread.sleep(50);
        }
        fail("notification shows " + shown + ", expected " + text);
    }

    @Test
    public void orderCountsShowTheirNotification() throws Exception {
        start(1);
        awaitNotification("1 new order");
        start(3);
        awaitNotification("3 new orders");
        // Zero orders is expected to remove the notification rather than show a count of 0.
        start(0);
        awaitNotification(null);
    }

    @Test
    public void reLoginIsAskedForAndTheWorkerStops() throws Exception {
        // Without its folder the session is unknown and the count is -2, which should lead to the
        // re-login text.
        session.delete();
        start(0);
        awaitNotification("Log in again");
        // The worker is expected to end by itself after asking for a new login, without any
        // destroy.
        Thread worker = worker(services.get(0));
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void newOrderFlagIsSetByReportedOrdersAndReset() throws Exception {
        assertEquals("false", exec("NewOrderReportPlugin", "hasNewOrder").getStrMessage());
        start(2);
        awaitNotification("2 new orders");
        assertEquals("true", exec("NewOrderReportPlugin", "hasNewOrder").getStrMessage());
        exec("NewOrderReportPlugin", "resetNewOrder");
        assertEquals("false", exec("NewOrderReportPlugin", "hasNewOrder").getStrMessage());
    }

    @Test
    public void clearNotificationAndStop() throws Exception {
        start(1);
        awaitNotification("1 new order");
        exec("UpdateStatusServicePlugin", "clearNotification");
        awaitNotification(null);

        exec("UpdateStatusServicePlugin", "stop");
        assertEquals(UpdateAppStatusService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // The plugin's stop only requests the stop; destroying the services and joining their
        // workers is done here.
        stopServices();
    }

    @Test
    public void missingUrlIsReported() throws Exception {
        PluginResult result = exec("UpdateStatusServicePlugin", "start");
        assertEquals("Required parameter 'url' missing", result.getStrMessage());
    }
}
