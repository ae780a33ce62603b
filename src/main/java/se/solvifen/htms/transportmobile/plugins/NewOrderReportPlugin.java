/*
 * Lets the web layer read and clear the static newOrderReported flag held by
 * UpdateAppStatusService. hasNewOrder answers with the flag as the string "true" or "false", and
 * resetNewOrder sets it to false. Both run on the UI thread and answer the callback from there,
 * while execute returns true at once.
 */
package se.solvifen.htms.transportmobile.plugins;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

import se.solvifen.htms.transportmobile.service.UpdateAppStatusService;

public class NewOrderReportPlugin extends CordovaPlugin {

    private final String LOG_TAG = "NewOrderReportPlugin";

    private static final String ACTION_HAS_NEW_ORDER = "hasNewOrder";
    private static final String ACTION_RESET_NEW_ORDER = "resetNewOrder";

    public NewOrderReportPlugin() {
    }

    @Override
    public boolean execute(final String action, JSONArray data, final CallbackContext callbackContext) {
        boolean result = false;
        if (ACTION_HAS_NEW_ORDER.equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callbackContext.success(String.valueOf(UpdateAppStatusService.newOrderReported));
                }
            });
            result = true;
        } else if (ACTION_RESET_NEW_ORDER.equals(action)) {
            result = true;
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UpdateAppStatusService.newOrderReported = false;
                    callbackContext.success();
                }
            });
        } else {
            // Unknown actions are only logged; returning false lets Cordova report the action as
            // invalid to the caller.
            Log.e(LOG_TAG, String.format("Unknown action %s", action));
        }
        return result;
    }

}
