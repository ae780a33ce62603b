/*
 * Bridges JavaScript calls from a Cordova web view to UploadHistoryDB, which stores upload history
 * records and notifications. execute matches the action string, reads positional arguments from
 * the JSONArray, and calls the matching UploadHistoryDB method on a new instance. It then replies
 * through the CallbackContext. A required argument that is missing or cannot be converted is
 * logged, reported with callbackContext.error, and ends the call with false. Read actions turn
 * entry objects into JSONObjects packed in a JSONArray. Every action runs on the calling thread
 * except getUnreadNotifications, which moves its work to the UI thread and answers later.
 */
package se.solvifen.htms.transportmobile.plugins;

import android.util.Log;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.solvifen.htms.transportmobile.UploadHistoryDB;

public class UploadHistoryPlugin extends CordovaPlugin {
    /**
     * Log tag shared by every error message this plugin writes to logcat.
     */
    private static final String TAG = "UploadHistoryPlugin";

    /**
     * Action names are compared exactly with String.equals, so the JavaScript side must pass these
     * strings with the same spelling and case.
     */
    private static final String ACTION_INIT = "init";
    private static final String ACTION_INSERT = "insert";
    private static final String ACTION_INSERT_ALL = "insertAll";
    private static final String ACTION_UPDATE_STATUS = "updateStatus";
    private static final String ACTION_GET_ENTRIES = "getEntries";
    private static final String ACTION_GET_ENTRY = "getEntry";
    private static final String ACTION_REMOVE_ENTRIES = "removeEntries";
    private static final String ACTION_REMOVE_ENTRY = "removeEntry";


    /**
     * The notification actions use the same UploadHistoryDB class but address rows by notification
     * id rather than by upload or order id.
     */
    private static final String ACTION_GET_UNREAD_NOTIFICATIONS = "getUnreadNotifications";
    private static final String ACTION_SET_NOTIFICATION_AS_READ = "setNotificationAsRead";
    private static final String ACTION_DELETE_NOTIFICATION = "deleteNotification";

    /**
     * No-argument constructor with no body; the plugin holds no fields of its own, so all state
     * lives in UploadHistoryDB.
     */
    public UploadHistoryPlugin(){

    }

    /**
     * Each branch makes its own UploadHistoryDB, so nothing is carried between calls in this
     * object. Argument reads use JSONArray.getInt, getLong and getString, which throw
     * JSONException when the index is past the end or the value cannot be converted. That
     * exception is what drives the missing-parameter branches.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if (action.equals(ACTION_INIT)) {
            // init is called on a fresh instance like every other action; no handle is kept for
            // later calls.
            UploadHistoryDB upload = new UploadHistoryDB();
            upload.init();
            callbackContext.success();
        } else if(action.equals(ACTION_INSERT)) {
            // index is post-incremented after each read, which fixes the layout: 0 order_id, 1
            // file_name, 2 file_uri, 3 file_size, 4 file_purpose, 5 upload_size, 6 sign_name, 7
            // sign_type, 8 photo_type, 9 photo_description, 10 result, 11 creation_date.
            // Reordering these reads shifts every later parameter.
            int index = 0;
            int order_id;
            try {
                // getInt also accepts a numeric string such as "17" and truncates a double such as
                // 17.9 to 17.
                order_id = data.getInt(index++);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'order_id' missing");
                callbackContext.error("Required parameter 'order_id' missing");
                return false;
            }

            String file_name;
            try {
                file_name = data.getString(index++);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'file_name' missing");
                callbackContext.error("Required parameter 'file_name' missing");
                return false;
            }

            String file_uri;
            try {
                file_uri = data.getString(index++);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'file_uri' missing");
                callbackContext.error("Required parameter 'file_uri' missing");
                return false;
            }

            long file_size;
            try {
                file_size = data.getLong(index++);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'file_size' missing");
                callbackContext.error("Required parameter 'file_size' missing");
                return false;
            }

            String file_purpose;
            try {
                file_purpose = data.getString(index++);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'file_purpose' missing");
                callbackContext.error("Required parameter 'file_purpose' missing");
                return false;
            }

            long upload_size;
            try {
                upload_size = data.getLong(index++);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'upload_size' missing");
                callbackContext.error("Required parameter 'upload_size' missing");
                return false;
            }

            String sign_name;
            try {
                sign_name = data.getString(index++);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'sign_name' missing");
                callbackContext.error("Required parameter 'sign_name' missing");
                return false;
            }

            String sign_type;
            try {
                sign_type = data.getString(index++);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'sign_type' missing");
                callbackContext.error("Required parameter 'sign_type' missing");
                return false;
            }

            String photo_type;
            try {
                photo_type = data.getString(index++);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'photo_type' missing");
                callbackContext.error("Required parameter 'photo_type' missing");
                return false;
            }

            String photo_description;
            try {
                photo_description = data.getString(index++);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'photo_description' missing");
                callbackContext.error("Required parameter 'photo_description' missing");
                return false;
            }

            // result and creation_date are optional: the empty catch leaves them null. A
            // 10-element array therefore inserts with both null, and an 11-element array sets only
            // result.
            String result = null;
            try {
                result = data.getString(index++);
            } catch (JSONException e) {
            }

            String creation_date = null;
            try {
                creation_date = data.getString(index++);
            } catch (JSONException e) {
            }

            UploadHistoryDB upload = new UploadHistoryDB();
            // The new id is a long but is sent back as text, so an id of 42 reaches JavaScript as
            // the string "42", not a number.
            long id = upload.insert(order_id, file_name, file_uri, file_size, file_purpose, upload_size, sign_name, sign_type, photo_type, photo_description, result, creation_date);
            callbackContext.success(String.valueOf(id));
        } else if(action.equals(ACTION_INSERT_ALL)) {
            // Same first ten positions as insert. Indexes 10 to 16 must hold result,
            // creation_date, start_upload_date, finish_upload_date, uploaded_bytes, error_text and
            // thumbnail. That makes 17 elements required, with no optional ones.
            int index = 0;
            int order_id;
            try {
                order_id = data.getInt(index++);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'order_id' missing");
                callbackContext.error("Required parameter 'order_id' missing");
                return false;
            }

            String file_name;
            try {
                file_name = data.getString(index++);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'file_name' missing");
                callbackContext.error("Required parameter 'file_name' missing");
                return false;
            }

            String file_uri;
            try {
                file_uri = data.getString(index++);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'file_uri' missing");
                callbackContext.error("Required parameter 'file_uri' missing");
                return false;
            }

            long file_size;
            try {
                file_size = data.getLong(index++);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'file_size' missing");
                callbackContext.error("Required parameter 'file_size' missing");
                return false;
            }

            String file_purpose;
            try {
                file_purpose = data.getString(index++);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'file_purpose' missing");
                callbackContext.error("Required parameter 'file_purpose' missing");
                return false;
            }

            long upload_size;
            try {
                upload_size = data.getLong(index++);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'upload_size' missing");
                callbackContext.error("Required parameter 'upload_size' missing");
                return false;
            }

            String sign_name;
            try {
                sign_name = data.getString(index++);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'sign_name' missing");
                callbackContext.error("Required parameter 'sign_name' missing");
                return false;
            }

            String sign_type;
            try {
                sign_type = data.getString(index++);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'sign_type' missing");
                callbackContext.error("Required parameter 'sign_type' missing");
                return false;
            }

            String photo_type;
            try {
                photo_type = data.getString(index++);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'photo_type' missing");
                callbackContext.error("Required parameter 'photo_type' missing");
                return false;
            }

            String photo_description;
            try {
                photo_description = data.getString(index++);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'photo_description' missing");
                callbackContext.error("Required parameter 'photo_description' missing");
                return false;
            }

            String result;
            String creation_date, start_upload_date, finish_upload_date;
            long uploaded_bytes;
            String error_text;
            String thumbnail;
            // One try block covers all seven trailing reads, so the first one missing aborts the
            // call. The error sent is the JSONException message rather than a named parameter, and
            // nothing is logged. For example, a 15-element array fails on index 15, error_text.
            try {
                result = data.getString(index++);
                creation_date = data.getString(index++);
                start_upload_date = data.getString(index++);
                finish_upload_date = data.getString(index++);
                uploaded_bytes = data.getLong(index++);
                error_text = data.getString(index++);
                thumbnail = data.getString(index++);
            } catch (JSONException e) {
                callbackContext.error(e.getMessage());
                return false;
            }

            UploadHistoryDB upload = new UploadHistoryDB();
            // Like insert, the returned id is turned into a string before it is sent back.
            long id = upload.insertAll(order_id, file_name, file_uri, file_size, file_purpose, upload_size, sign_name, sign_type, photo_type, photo_description, result, creation_date, start_upload_date, finish_upload_date, uploaded_bytes, error_text, thumbnail);
            callbackContext.success(String.valueOf(id));
        } else if(action.equals(ACTION_UPDATE_STATUS)){
            // Positions are 0 upload_id, 1 order_id, 2 result, 3 uploaded_bytes, 4 error. All five
            // are required, so a 4-element array fails on 'error'.
            int index = 0;
            int upload_id;
            try {
                upload_id = data.getInt(index++);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'upload_id' missing", e);
                callbackContext.error("Required parameter 'upload_id' missing");
                return false;
            }

            int order_id;
            try {
                order_id = data.getInt(index++);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'order_id' missing");
                callbackContext.error("Required parameter 'order_id' missing");
                return false;
            }

            String result;
            try {
                result = data.getString(index++);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'result' missing");
                callbackContext.error("Required parameter 'result' missing");
                return false;
            }

            long uploaded_bytes;
            try {
                uploaded_bytes = data.getLong(index++);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'uploaded_bytes' missing");
                callbackContext.error("Required parameter 'uploaded_bytes' missing");
                return false;
            }

            String error;
            try {
                error = data.getString(index++);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'error' missing");
                callbackContext.error("Required parameter 'error' missing");
                return false;
            }

            UploadHistoryDB upload = new UploadHistoryDB();
            // The int from updateStatus is sent through success(int), so JavaScript receives it as
            // a number rather than text.
            int num = upload.updateStatus(upload_id, order_id, result, uploaded_bytes, error);
            callbackContext.success(num);
        } else if(action.equals(ACTION_GET_ENTRIES)) {
            int order_id;
            try {
                // Only index 0 is read; any further elements in the array are ignored.
                order_id = data.getInt(0);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'order_id' missing");
                callbackContext.error("Required parameter 'order_id' missing");
                return false;
            }
            UploadHistoryDB upload = new UploadHistoryDB();
            List<UploadHistoryDB.UploadEntry> entries = upload.getEntries(order_id);

            // Entries are flattened in the order UploadHistoryDB.getEntries returns them. An empty
            // list yields an empty JSONArray, which is still sent as success.
            JSONArray list = new JSONArray();

            for(int i=0;i<entries.size();i++){
                JSONObject o = new JSONObject();
                UploadHistoryDB.UploadEntry entry = entries.get(i);
                // Several keys differ from the entry fields: file_name becomes name, file_uri uri,
                // file_purpose purpose, start_upload_date date, and result status. JSONObject.put
                // with a null value removes the key, so a null field such as thumbnail leaves that
                // key out. This mapping is repeated under getEntry, and the two must be kept in
                // step.
                o.put("upload_id", entry.upload_id);
                o.put("order_id", entry.order_id);
                o.put("name", entry.file_name);
                o.put("uri", entry.file_uri);
                o.put("file_size", entry.file_size);
                o.put("purpose", entry.file_purpose);
                o.put("date", entry.start_upload_date);
                o.put("status", entry.result);
                o.put("thumbnail", entry.thumbnail);
                o.put("sign_name", entry.sign_name);
                o.put("sign_type", entry.sign_type);
                o.put("photo_type", entry.photo_type);
                o.put("photo_description", entry.photo_description);
                o.put("creation_date", entry.creation_date);
                o.put("error_text", entry.error_text);
                list.put(o);
            }
            callbackContext.success(list);
        } else if(action.equals(ACTION_GET_ENTRY)){
            int id;
            try {
                id = data.getInt(0);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'id' missing");
                callbackContext.error("Required parameter 'id' missing");
                return false;
            }

            UploadHistoryDB upload = new UploadHistoryDB();
            // The entry is read by the id at index 0 and then used directly for every put.
            UploadHistoryDB.UploadEntry entry = upload.getEntry(id);
            // The single entry is wrapped in a one-element JSONArray, so the reply has the same
            // shape as getEntries and can be parsed the same way.
            JSONArray list = new JSONArray();
            JSONObject o = new JSONObject();
            // Same key names and renames as the getEntries mapping, such as date taken from
            // start_upload_date and status from result.
            o.put("upload_id", entry.upload_id);
            o.put("order_id", entry.order_id);
            o.put("name", entry.file_name);
            o.put("uri", entry.file_uri);
            o.put("file_size", entry.file_size);
            o.put("purpose", entry.file_purpose);
            o.put("date", entry.start_upload_date);
            o.put("status", entry.result);
            o.put("thumbnail", entry.thumbnail);
            o.put("sign_name", entry.sign_name);
            o.put("sign_type", entry.sign_type);
            o.put("photo_type", entry.photo_type);
            o.put("photo_description", entry.photo_description);
            o.put("creation_date", entry.creation_date);
            o.put("error_text", entry.error_text);
            list.put(o);
            callbackContext.success(list);
        } else if(action.equals(ACTION_REMOVE_ENTRIES)) {
            int order_id;
            try {
                order_id = data.getInt(0);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'order_id' missing");
                callbackContext.error("Required parameter 'order_id' missing");
                return false;
            }
            UploadHistoryDB upload = new UploadHistoryDB();
            // Removes by order id, so every entry returned by getEntries for that order is the
            // target.
            upload.removeEntries(order_id);
            callbackContext.success();
        } else if(action.equals(ACTION_REMOVE_ENTRY)){
            // The argument is an upload id, although the error text calls it 'id'.
            int upload_id;
            try {
                upload_id = data.getInt(0);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'id' missing");
                callbackContext.error("Required parameter 'id' missing");
                return false;
            }
            UploadHistoryDB upload = new UploadHistoryDB();
            upload.removeEntry(upload_id);
            callbackContext.success();
        } else if(action.equals(ACTION_GET_UNREAD_NOTIFICATIONS)){
            // The query and JSON building are posted to the activity's UI thread, so execute
            // returns true before any reply. The answer arrives later through callbackContext from
            // inside run, and the database read happens on the UI thread.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UploadHistoryDB upload = new UploadHistoryDB();
                    List<UploadHistoryDB.NotificationEntry> entries = upload.getUnreadNotifications();
                    JSONArray list = new JSONArray();
                    // The loop takes no argument from data, so the call never reads the JSONArray
                    // and has no missing-parameter path.
                    for(int i=0; i<entries.size(); i++){
                        JSONObject o = new JSONObject();
                        UploadHistoryDB.NotificationEntry entry = entries.get(i);
                        try {
                            // Notification keys match the entry field names one for one, unlike
                            // the renamed upload entry keys. read is put as whatever type the
                            // entry holds.
                            o.put("notification_id", entry.notification_id);
                            o.put("upload_id", entry.upload_id);
                            o.put("order_id", entry.order_id);
                            o.put("content", entry.content);
                            o.put("notification_type", entry.notification_type);
                            o.put("read", entry.read);
                            o.put("creation_date", entry.creation_date);
                        } catch(Exception ex){
                            ex.printStackTrace();
                            callbackContext.error(ex.getMessage());
                        }
                        list.put(o);
                    }
                    callbackContext.success(list);
                }
            });
        } else if(action.equals(ACTION_SET_NOTIFICATION_AS_READ)){
            int notification_id;
            try {
                // The notification id is read from index 0; other elements are ignored.
                notification_id = data.getInt(0);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'id' missing");
                callbackContext.error("Required parameter 'id' missing");
                return false;
            }
            UploadHistoryDB upload = new UploadHistoryDB();
            // The true argument is the new read flag, so this action can only mark a notification
            // read, never unread.
            upload.updateNotification(notification_id, true);
            callbackContext.success();
        } else if(action.equals(ACTION_DELETE_NOTIFICATION)){
            int notification_id;
            try {
                notification_id = data.getInt(0);
            } catch (JSONException e) {
                Log.e(TAG, "Required parameter 'id' missing");
                callbackContext.error("Required parameter 'id' missing");
                return false;
            }
            UploadHistoryDB upload = new UploadHistoryDB();
            // Deletes by notification id alone; the upload and order ids linked to the
            // notification are not involved.
            upload.deleteNotification(notification_id);
            callbackContext.success();
        }
        // Every branch that has not already returned false ends here with true. For
        // getUnreadNotifications, this happens before the UI-thread task has answered.
        return true;
    }
}
