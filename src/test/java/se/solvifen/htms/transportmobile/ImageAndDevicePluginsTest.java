/*
 * Exercises the image, thumbnail, text zoom and tracking-app plugins through exec. The images are
 * real PNG files in a temporary folder, decoded with native graphics so sizes and pixels can be
 * checked. Image actions rewrite the given file in place, and the tests decode that same path
 * afterwards. The device tests set the system font scale and register an activity in the package
 * manager, then read the result or the started activity. The last test checks the messages and
 * false returns for unknown actions and missing arguments.
 */
package se.solvifen.htms.transportmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;

/**
 * Native graphics mode makes bitmaps encode and decode real pixels, which the size and pixel
 * assertions need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageAndDevicePluginsTest extends AppTestCase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A white PNG of this size whose top-left pixel is red. */
    private File image(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // The single red pixel marks the top-left corner so that rotations can be told apart.
        bitmap.setPixel(0, 0, Color.RED);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Builds the arguments as the file URL followed by any size values, checks that the status is
     * OK, and decodes the rewritten file.
     */
    private Bitmap processed(String action, File file, Object... size) throws Exception {
        Object[] args = new Object[size.length + 1];
        args[0] = "file://" + file.getPath();
        System.arraycopy(size, 0, args, 1, size.length);
        assertEquals(PluginResult.Status.OK.ordinal(), exec("ImageProcessingPlugin", action, args).getStatus());
        return BitmapFactory.decodeFile(file.getPath());
    }

    @Test
    public void resizeKeepsAspectOrTakesBothSides() throws Exception {
        // With only a width given, 40x20 scaled to width 20 keeps the 2:1 aspect and becomes
        // 20x10.
        Bitmap bitmap = processed("resize", image(40, 20), 20);
        assertEquals(20, bitmap.getWidth());
        assertEquals(10, bitmap.getHeight());

        // With both sides given, the image takes exactly 60x50 whatever its aspect.
        bitmap = processed("resize", image(40, 20), 60, 50);
        assertEquals(60, bitmap.getWidth());
        assertEquals(50, bitmap.getHeight());
    }

    @Test
    public void rotateTurnsThePixels() throws Exception {
        // Rotating 3x2 right gives 2x3, and the red pixel moves from (0,0) to the top-right
        // corner, (1,0).
        Bitmap right = processed("rotate-right", image(3, 2));
        assertEquals(2, right.getWidth());
        assertEquals(3, right.getHeight());
        assertEquals(Color.RED, right.getPixel(1, 0));
        assertEquals(Color.WHITE, right.getPixel(0, 0));

        // Rotating left sends the top-left corner to the bottom-left, (0,2) in the 2x3 result.
        Bitmap left = processed("rotate-left", image(3, 2));
        assertEquals(2, left.getWidth());
        assertEquals(Color.RED, left.getPixel(0, 2));
        assertEquals(Color.WHITE, left.getPixel(0, 0));
    }

    @Test
    public void contentUriIsReadFromItsFile() throws Exception {
        File file = image(3, 2);
        // The content URI is answered by a cursor whose DATA column holds the file path, so the
        // plugin must resolve the URI to that file before rotating.
        Uri uri = Uri.parse("content://gallery/images/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.MediaColumns.DATA));
        cursor.setResults(new Object[][] { { file.getPath() } });
        shadowOf(activity.getContentResolver()).setCursor(uri, cursor);

        assertEquals(PluginResult.Status.OK.ordinal(), exec("ImageProcessingPlugin", "rotate-right", uri.toString()).getStatus());
        // A height of 3 shows that the 3x2 file at the resolved path was rotated in place.
        assertEquals(3, BitmapFactory.decodeFile(file.getPath()).getHeight());
    }

    @Test
    public void thumbnailIsAn80x80Jpeg() throws Exception {
        // The thumbnail file does not exist beforehand; the plugin is expected to create it.
        File thumbnail = new File(folder.getRoot(), "thumb.jpg");
        // The 200x100 source is expected to give 80x80, so the thumbnail is square whatever the
        // source's aspect.
        PluginResult result = exec("ThumbnailPlugin", "create", "file://" + image(200, 100).getPath(), "file://" + thumbnail.getPath());
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, which gives the type and size without loading pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(thumbnail.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(80, options.outWidth);
        assertEquals(80, options.outHeight);
    }

    @Test
    public void textZoomReadsTheFontScale() throws Exception {
        // Each font scale is expected to map to the name at the same index, e.g. 1.15f to "large".
        float[] scales = { 0.85f, 1.0f, 1.15f, 1.30f };
        String[] names = { "small", "normal", "large", "huge" };
        for (int i = 0; i < scales.length; i++) {
            Settings.System.putFloat(activity.getContentResolver(), Settings.System.FONT_SCALE, scales[i]);
            assertEquals(names[i], exec("TextZoomPlugin", "getTextZoom").getStrMessage());
        }
    }

    @Test
    public void trackingAppIsLaunchedWhenInstalledElseItsStorePage() throws Exception {
        // No activity handles the tracking scheme yet, so the plugin is expected to open the store
        // page for the app instead.
        exec("TrackingAppPlugin", "start", "12", "Truck 12", "60", "driver1");
        assertEquals("market://details?id=se.solvifen.assettracking",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        // Registering an activity with a VIEW filter for the tracking scheme makes the app count
        // as installed.
        ComponentName trackingApp = new ComponentName("se.solvifen.assettracking", "se.solvifen.assettracking.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("se.solvifen.assettrackingapp");
        PackageManager packageManager = activity.getPackageManager();
        shadowOf(packageManager).addActivityIfNotPresent(trackingApp);
        shadowOf(packageManager).addIntentFilterForActivity(trackingApp, filter);

        exec("TrackingAppPlugin", "start", "12", "Truck & Co #12", "60", "driver1");
        // Parameters are percent-encoded, so "Truck & Co #12" becomes Truck%20%26%20Co%20%2312 and
        // the & and # cannot split the query.
        assertEquals("se.solvifen.assettrackingapp://?action=start&callbackUrl=se.solvifen.transportmobile"
                + "&assetId=12&assetName=Truck%20%26%20Co%20%2312&intervall=60&user=driver1",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        // stop sends only the action and the callback parameter.
        exec("TrackingAppPlugin", "stop");
        assertEquals("se.solvifen.assettrackingapp://?action=stop&callbackUrl=se.solvifen.transportmobile",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void mistakenCallsAreRefused() throws Exception {
        // An unknown image action is answered with the message "Invalid action" rather than with
        // false.
        PluginResult result = exec("ImageProcessingPlugin", "flip", "file:///x.png");
        assertEquals("Invalid action", result.getStrMessage());
        assertEquals("Required parameter 'vehicle_id' missing", exec("TrackingAppPlugin", "start").getStrMessage());
        CallbackContext ignored = new CallbackContext("test", webView);
        // These plugins return false for actions they don't handle, so nothing is sent and the
        // callback is never read.
        assertFalse(webView.pluginManager.getPlugin("ThumbnailPlugin").execute("resize", new JSONArray(), ignored));
        assertFalse(webView.pluginManager.getPlugin("TextZoomPlugin").execute("setTextZoom", new JSONArray(), ignored));
    }
}
