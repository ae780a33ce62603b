/*
 * Starts a fresh MainActivity through Robolectric before each test and keeps its controller,
 * activity and Cordova web view for subclasses. exec calls a plugin's execute directly, captures
 * what the plugin sends back, and runs the main looper before reading the result, so work posted
 * there has finished.
 */
package se.solvifen.htms.transportmobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity and calls its plugins through the activity's own PluginManager by their
 * config.xml names, as the web layer's cordova.exec does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected CordovaWebView webView;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Plugins are reached through this web view's pluginManager, looked up by view id 100.
        webView = (CordovaWebView) activity.findViewById(100);
    }

    /** The plugin's answer, or null when it sent none. */
    protected PluginResult exec(String plugin, String action, Object... args) throws JSONException {
        // A one-element array lets the anonymous callback store the result; a plugin that never
        // answers leaves it null.
        final PluginResult[] result = new PluginResult[1];
        CallbackContext callback = new CallbackContext("test", webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                // Each sent result overwrites the previous one, so only the last result sent
                // during the call is returned.
                result[0] = pluginResult;
            }
        };
        // Arguments become a JSONArray in the given order, as cordova.exec passes them; the
        // boolean that execute returns is ignored here.
        webView.pluginManager.getPlugin(plugin).execute(action, new JSONArray(Arrays.asList(args)), callback);
        // Runs the tasks queued on the main looper, so results posted back to it are captured
        // before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }
}
