/*
 * Starts or stops tracking in a separate tracking app by opening a custom-scheme URI built from
 * the action and its parameters. For start, four positional args are read, each failing with its
 * own message. The URI is launched only if some installed activity can handle it; otherwise the
 * store listing for the tracking app is opened. For stop, a shorter URI is launched when it
 * resolves. Both branches report success after launching, and execute returns true unless a launch
 * failed.
 */
package se.solvifen.htms.transportmobile.plugins;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class TrackingAppPlugin extends CordovaPlugin {
	
	private final static String LOG_TAG = "TrackingAppPlugin";
	private final static String ACTION_START = "start";
	private final static String ACTION_STOP = "stop";

	@Override
	public boolean execute(String action, JSONArray args,
            CallbackContext callbackContext) throws JSONException {
		
		if (action.equals(ACTION_START)) {
			String vehicle_id;
			try {
				vehicle_id = args.getString(0);
			} catch (JSONException ex) {
				Log.e(LOG_TAG, "Required parameter 'vehicle_id' missing");
				callbackContext.error("Required parameter 'vehicle_id' missing");
				return false;
			}
			String vehicle_name;
			try {
				vehicle_name = args.getString(1);
			} catch (JSONException ex) {
				Log.e(LOG_TAG, "Required parameter 'vehicle_name' missing");
				callbackContext.error("Required parameter 'vehicle_name' missing");
				return false;
			}
			int interval;
			try {
				// The value is read as a string and parsed, so both 30 and "30" are accepted; a
				// non-numeric string raises NumberFormatException, which this catch does not
				// cover.
				interval = Integer.parseInt(args.getString(2));
			} catch (JSONException ex) {
				Log.e(LOG_TAG, "Required parameter 'interval' missing");
				callbackContext.error("Required parameter 'interval' missing");
				return false;
			}
			String user_id;
			try {
				user_id = args.getString(3);
			} catch (JSONException ex) {
				Log.e(LOG_TAG, "Required parameter 'user_id' missing");
				callbackContext.error("Required parameter 'user_id' missing");
				return false;
			}
		    // Ids and names are percent-encoded with Uri.encode so spaces or & cannot break the
		    // query, while the action and callback id go in as-is; Locale.US keeps %d in ASCII
		    // digits. Example: id 12, name "Truck 7", interval 60, user "a b" gives
		    // assetId=12&assetName=Truck%207&intervall=60&user=a%20b.
		    String uriString = String.format(Locale.US,
					"se.solvifen.assettrackingapp://?action=%s&callbackUrl=%s&assetId=%s&assetName=%s&intervall=%d&user=%s",
					action, "se.solvifen.transportmobile", Uri.encode(vehicle_id), Uri.encode(vehicle_name), interval, Uri.encode(user_id));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(uriString));
			// CATEGORY_BROWSABLE limits matches to activities that accept links opened from a
			// browser, and it also applies to the resolution check below.
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			PackageManager packageManager = cordova.getActivity().getPackageManager();
			// An empty list means no installed app handles the scheme, so the store is opened
			// instead of calling startActivity on an intent that cannot resolve.
			List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
			boolean isIntentSafe = activities.size() > 0;
			if (isIntentSafe) {
				try {
					// Launch the tracking app
					cordova.getActivity().startActivity(intent);
				} catch(Exception ex) {
					ex.printStackTrace();
					Log.e(LOG_TAG, ex.getMessage());
					Toast.makeText(cordova.getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
					callbackContext.error(ex.getMessage());
					return false;
				}
			} else {
				// Tracking app is not installed
				// Download application from Google Play
				Uri uri = Uri.parse("market://details?id=se.solvifen.assettracking");
			    // The market: scheme needs a store app; if none is installed, startActivity throws
			    // and the caller gets an error.
			    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			    try {
			        cordova.getActivity().startActivity(goToMarket);
			    } catch (Exception ex) {
			        Toast.makeText(cordova.getActivity(), "Google Play is not installed", Toast.LENGTH_SHORT).show();
			        callbackContext.error("Google Play is not installed");
			        return false;
			    }
			}
			// Success is reported both when the tracking app was launched and when its store
			// listing was opened instead.
			callbackContext.success();
		
		} else if (action.equals(ACTION_STOP)) {
			String uriString = String.format(Locale.US, "se.solvifen.assettrackingapp://?action=%s&callbackUrl=%s",
					action, "se.solvifen.transportmobile");
			// Unlike start, the stop intent has no BROWSABLE category, so the check below matches
			// any activity for the scheme.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
			PackageManager packageManager = cordova.getActivity().getPackageManager();
			List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
			boolean isIntentSafe = activities.size() > 0;
			// When nothing resolves, no activity is started and the flow still reaches success.
			if (isIntentSafe) {
				try {
					// Launch the tracking app
					cordova.getActivity().startActivity(intent);
				} catch(Exception ex) {
					ex.printStackTrace();
			        Log.e(LOG_TAG, ex.getMessage());
			        Toast.makeText(cordova.getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
			        callbackContext.error(ex.getMessage());
			        return false;
				}
			}
			callbackContext.success();
		}
		
		return true;
	}

}
