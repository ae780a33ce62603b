/*
 * Hosts the app's Cordova web interface, which it loads from the bundled assets when the activity
 * is created. It adds an options menu with a quit item and stops UpdateAppStatusService when the
 * activity is destroyed.
 */
package se.solvifen.htms.transportmobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;

import se.solvifen.htms.transportmobile.service.UpdateAppStatusService;

public class MainActivity extends CordovaActivity
{
    @Override  
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		isTablet(this);

		//Inspect WebView on Android 4.4+ in debuggable builds
		if (Build.VERSION.SDK_INT >= 19
				&& (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
		    // This setting is static and process-wide, so it affects every WebView in the app, not
		    // only the one Cordova creates.
		    WebView.setWebContentsDebuggingEnabled(true);
		}

		// Loads the bundled start page from the APK's asset folder through Cordova's two-argument
		// loadUrl, passing 3000 as the second argument.
		super.loadUrl("file:///android_asset/www/index.html", 3000);
    }

    /**
     * Returns true only for the LARGE and XLARGE size classes; NORMAL, SMALL and UNDEFINED give
     * false.
     */
    public boolean isTablet(Context context) {
        // Masks the size bits out of screenLayout.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch ( item.getItemId() ) {
            // The quit item ends this activity, which in turn triggers onDestroy and stops the
            // service.
            case R.id.quit_menu_item:
                    finish();
                    break;
            default:
                    // Unknown ids go to Cordova's handler, and its answer is returned unchanged.
                    result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    public void onDestroy() {
    	
    	Log.d("MainActivity", "Stop check new message service");
    	// The explicit intent must name the same class that was started; if the service is not
    	// running, stopService just returns false.
    	Intent intent = new Intent(this, UpdateAppStatusService.class);
        stopService(intent);
    	
    	super.onDestroy();
    }
}
