/*
 * Controls UpdateAppStatusService from the web layer and clears its notification. start passes the
 * server url, session id and three display texts to the service as Intent extras. stop asks the
 * system to stop the service, and clearNotification cancels a notification by a fixed id. After
 * any branch, and for action strings matching none of them, success is called and execute returns
 * true.
 */
package se.solvifen.htms.transportmobile.plugins;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import se.solvifen.htms.transportmobile.service.UpdateAppStatusService;

public class UpdateStatusServicePlugin extends CordovaPlugin {

    private final static String TAG = "UpdateStatusServicePlugin";
    
    private final static String ACTION_START_SERVICE = "start";
    private final static String ACTION_STOP_SERVICE = "stop";
    private final static String ACTION_CLEAR_NOTIFICATION = "clearNotification";

    @Override
    public boolean execute(String action, JSONArray args,
            CallbackContext callbackContext) throws JSONException {
        
        // Only the url and session id are required; a missing one reports an error naming it and
        // returns false before the service is touched.
        if (action.equals(ACTION_START_SERVICE)) {
            String url;
            try {
                url = args.getString(0);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'url' missing");
                callbackContext.error("Required parameter 'url' missing");
                return false;
            }
            String sessionId;
            try {
                sessionId = args.getString(1);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'sessionId' missing");
                callbackContext.error("Required parameter 'sessionId' missing");
                return false;
            }
            // Indexes 2 to 4 are optional and keep these defaults when absent; because they are
            // positional, a caller must pass the earlier texts to override a later one.
            String re_login_text = "Re-login required";
            try {
                re_login_text = args.getString(2);
            } catch (JSONException e) {
            }
            String one_order_text = " new order";
            try {
                one_order_text = args.getString(3);
            } catch (JSONException e) {
            }
            String many_orders_text = " new orders";
            try {
                many_orders_text = args.getString(4);
            } catch (JSONException e) {
            }
            
            // Calling startService on a running service delivers this Intent to the existing
            // instance rather than creating a second one.
            Intent service = new Intent(this.cordova.getActivity(), UpdateAppStatusService.class);
            service.putExtra("url", url);
            service.putExtra("sessionId", sessionId);
            service.putExtra("re_login_text", re_login_text);
            service.putExtra("one_order_text", one_order_text);
            service.putExtra("many_orders_text", many_orders_text);
            // The extras are looked up by these key names on the service side, so a renamed key
            // here needs the same change there.
            this.cordova.getActivity().startService(service);
            
        } else if (action.equals(ACTION_STOP_SERVICE)) {
            Intent service = new Intent(this.cordova.getActivity(), UpdateAppStatusService.class);
            // stopService needs only the class in the Intent; no extras are read.
            this.cordova.getActivity().stopService(service);
            
        } else if (action.equals(ACTION_CLEAR_NOTIFICATION)) {
            Activity activity = this.cordova.getActivity();
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // cancel removes this app's notification posted under id 29560 with no tag, and it
            // does nothing if none is showing.
            notificationManager.cancel(29560);
        }
        
        callbackContext.success();
        
        return true;
    }

}
