/*
 * Checks that the launcher intent opens MainActivity, and that it loads the bundled start page
 * with each listed plugin registered under its class's simple name. Also checks that the Quit menu
 * item finishes the activity and that the status service is stopped once the activity is torn
 * down.
 */
package se.solvifen.htms.transportmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import se.solvifen.htms.transportmobile.service.UpdateAppStatusService;

public class MainActivityTest extends AppTestCase {

    /**
     * Names the plugins are registered under; each must resolve to a plugin class with the same
     * simple name.
     */
    private static final String[] PLUGINS = { "UploadHistoryPlugin", "UploadFilePlugin", "ImageProcessingPlugin",
            "ThumbnailPlugin", "TextZoomPlugin", "TrackingAppPlugin", "UpdateStatusServicePlugin", "NewOrderReportPlugin" };

    @Test
    public void startsFromLauncher() {
        Intent launcher = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());

        // A second activity is built from the launcher intent, separate from the one AppTestCase
        // started.
        MainActivity started = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        CordovaWebView view = (CordovaWebView) started.findViewById(100);
        assertEquals("file:///android_asset/www/index.html", shadowOf(view).getLastLoadedUrl());
        for (String name : PLUGINS) {
            assertEquals(name, view.pluginManager.getPlugin(name).getClass().getSimpleName());
        }
    }

    @Test
    public void quitFinishesAndStopsStatusService() {
        assertNotNull(activity.getActionBar());
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem quit = menu.findItem(R.id.quit_menu_item);
        assertEquals("Quit", quit.getTitle().toString());

        // Finishing is checked right after selection, but the service stop is only checked after
        // the destroy below.
        activity.onOptionsItemSelected(quit);
        assertTrue(activity.isFinishing());

        // The lifecycle is driven through to destroy, and the stop of the status service is
        // observed only afterwards.
        controller.pause().stop().destroy();
        Intent stopped = shadowOf(activity).getNextStoppedService();
        assertEquals(UpdateAppStatusService.class.getName(), stopped.getComponent().getClassName());
    }
}
