/*
 * Queues a file upload. It reads eight positional args, records the file in the upload history
 * database, and hands the details and the new history row id to UploadFileService through Intent
 * extras. The row id is also returned to the web layer as JSON, so the page can tie later history
 * entries to this request. Args are read in the order url, session id, order id, file URI,
 * purpose, type, description and datetime, and the first missing one ends the call with an error
 * naming it. stop halts the service.
 */
package se.solvifen.htms.transportmobile.plugins;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.solvifen.htms.transportmobile.UploadHistoryDB;
import se.solvifen.htms.transportmobile.service.UploadFileService;

public class UploadFilePlugin extends CordovaPlugin {

    private final String LOG_TAG = "UploadFilePlugin";
    
    private static final String ACTION_START_SERVICE = "start";
    private static final String ACTION_STOP_SERVICE = "stop";
    
    public UploadFilePlugin() {
        
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        if (action.equals(ACTION_START_SERVICE)) {
            String url;
            try {
                url = args.getString(0);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Required parameter 'url' missing");
                callbackContext.error("Required parameter 'url' missing");
                return false;
            }
            String session_id;
            try {
                session_id = args.getString(1);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Required parameter 'session_id' missing");
                callbackContext.error("Required parameter 'session_id' missing");
                return false;
            }
            int order_id;
            try {
                // getInt accepts a number or a numeric string such as "42"; anything else fails
                // and is reported as missing.
                order_id = args.getInt(2);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Required parameter 'order_id' missing");
                callbackContext.error("Required parameter 'order_id' missing");
                return false;
            }
            String file_uri;
            try {
                file_uri = args.getString(3);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Required parameter 'file_uri' missing");
                callbackContext.error("Required parameter 'file_uri' missing");
                return false;
            }
            String file_purpose;
            try {
                file_purpose = args.getString(4);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Required parameter 'file_purpose' missing");
                callbackContext.error("Required parameter 'file_purpose' missing");
                return false;
            }
            String file_type;
            try {
                file_type = args.getString(5);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Required parameter 'file_type' missing");
                callbackContext.error("Required parameter 'file_type' missing");
                return false;
            }
            String description;
            try {
                description = args.getString(6);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Required parameter 'description' missing");
                callbackContext.error("Required parameter 'description' missing");
                return false;
            }
            String datetime;
            try {
                datetime = args.getString(7);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Required parameter 'datetime' missing");
                callbackContext.error("Required parameter 'datetime' missing");
                return false;
            }
            
            File file = new File(Uri.parse(file_uri).getPath());

            // Insert a row in the Upload History db
            long history_row_id;
            UploadHistoryDB history = new UploadHistoryDB();
            // Photos and other uploads fill different text slots. Other uploads put the
            // description and then the type in the earlier pair and leave the later pair empty.
            // Photos leave the earlier pair empty and put the type and then the description in the
            // later pair. file.length() is passed to two separate size slots.
            if ("photo".equals(file_purpose)) {
                history_row_id = history.insert(order_id, file.getName(), file_uri,
                        file.length(), file_purpose, file.length(), "", "", file_type, description, null, null);
            } else {
                history_row_id = history.insert(order_id, file.getName(), file_uri,
                        file.length(), file_purpose, file.length(), description, file_type, "", "", null, null);
            }
            
            // The service gets the file URI under the key file_name and the purpose under both
            // upload_type and file_purpose; it looks extras up by these exact keys.
            Intent service = new Intent(this.cordova.getActivity(), UploadFileService.class);
            service.putExtra("url", url);
            service.putExtra("session_id", session_id);
            // order_id goes in as an int and history_row_id as a long, so each must be read back
            // with the matching typed getter or the default comes back.
            service.putExtra("order_id", order_id);
            service.putExtra("upload_type", file_purpose);
            service.putExtra("file_name", file_uri);
            service.putExtra("file_type", file_type);
            service.putExtra("description", description);
            service.putExtra("date_time", datetime);
            service.putExtra("history_row_id", history_row_id);
            service.putExtra("file_purpose", file_purpose);
            // The service is started before the callback, so the page receives the row id while
            // the upload itself is still pending in the service.
            this.cordova.getActivity().startService(service);
            
            final long rowId = history_row_id;
            this.cordova.getActivity()
                .runOnUiThread(new Runnable() {
                
                    @Override
                    public void run() {                     
                        try {
                            // org.json parses the unquoted key leniently; with row id 17 the page
                            // receives an object whose history_row_id is 17.
                            callbackContext.success(new JSONObject("{ history_row_id: " + String.valueOf(rowId) + " }"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        
                    }
                    
                });
        } else if (action.equals(ACTION_STOP_SERVICE)) {
            Intent service = new Intent(this.cordova.getActivity(), UploadFileService.class);
            this.cordova.getActivity().stopService(service);
            // stop reports success whether or not the service was running.
            callbackContext.success();
        }
        return true;
    }
    
}
