/*
 * Reports the system font scale to the web layer as one of four size names. On the UI thread it
 * reads Settings.System.FONT_SCALE and maps the values 0.85, 1.15 and 1.30 to small, large and
 * huge. Every other value, including the 1.0 kept when the setting is absent, maps to normal.
 */
package se.solvifen.htms.transportmobile.plugins;

import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class TextZoomPlugin extends CordovaPlugin {

    private final String LOG_TAG = "TextZoomPlugin";

    private static final String ACTION_GET_TEXT_ZOOM = "getTextZoom";

    public TextZoomPlugin() {
    }

    @Override
    public boolean execute(final String action, JSONArray data, final CallbackContext callbackContext) {
        boolean result = false;
        if (ACTION_GET_TEXT_ZOOM.equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    float font_scale = 1.0f;
                    try {
                        font_scale = Settings.System.getFloat(cordova.getActivity().getContentResolver(), Settings.System.FONT_SCALE);
                    } catch (SettingNotFoundException e) {
                        callbackContext.error(e.getMessage());
                    }
                    Log.d(LOG_TAG, "Font scale: " + String.valueOf(font_scale));
                    // The comparisons use exact float equality, so a scale such as 1.1 or
                    // 1.3000001 reports normal rather than the nearest name.
                    if (font_scale == 0.85f) {
                        callbackContext.success("small");
                    } else if (font_scale == 1.15f) {
                        callbackContext.success("large");
                    } else if (font_scale == 1.30f) {
                        callbackContext.success("huge");
                    } else {
                        callbackContext.success("normal");
                    }
                }
            });
            result = true;
        } else {
            // Unknown actions are only logged, and returning false marks them invalid to Cordova.
            Log.e(LOG_TAG, String.format("Unknown action %s", action));
        }
        return result;
    }

}
