/*
 * Background Android service that starts a worker thread to poll a server for new orders and
 * upload the device position. onStartCommand reads the server URL, session id and notification
 * texts from the intent and starts a CheckServiceRunnable; onDestroy asks it to stop. Each loop
 * iteration runs only with a connected network. It may fetch a new-order count and show or cancel
 * a single notification, and it sends the latest fused location when a position update is due.
 * Location fixes come in through Google Play services callbacks into a field that the loop reads.
 * The public static flags let other code see reported orders and request an early position upload.
 */
package se.solvifen.htms.transportmobile.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import se.solvifen.htms.transportmobile.MainActivity;
import se.solvifen.htms.transportmobile.R;

public class UpdateAppStatusService extends Service {
	private static final String PROPERTY_APP_VERSION = "appVersion";

	/**
	 * Seconds between position uploads; run converts it to milliseconds, so 300 s gives a 300000
	 * ms interval and a 150000 ms fastest interval.
	 */
	public static final int POSITION_UPDATE_INTERVAL = 5 * 60;
	/**
	 * Seconds the loop waits between iterations, slept one second at a time so a stop request ends
	 * the wait within about a second.
	 */
	public static final int GET_STATUS_INTERVAL = 2 * 60;
	public static final String PROPERTY_REG_ID = "gcm_registration_id";

	public static final String LOG_TAG = "UpdateAppStatusService";
	
	private Thread serviceThread 						= null;
	private CheckServiceRunnable runnable 				= null;
	/**
	 * Only ever set to true in this class, once any poll sees a positive count.
	 */
	public 	static	boolean newOrderReported 			= false;
	/**
	 * Starts true so the first loop iteration sends a position at once; the loop clears it when it
	 * acts on it.
	 */
	private static	boolean _locationRequested 			= true;	
	public  static	String one_order_text;
	public  static	String many_orders_text;
	
	/**
	 * Forces a position upload on the next loop iteration, at most GET_STATUS_INTERVAL seconds
	 * away, ignoring the five-minute timer.
	 */
	public static void RequestSendingLocation()
	{
		_locationRequested = true;
	}

	@Override
	public void onCreate() {
	}

	/**
	 * Each start creates a new runnable and thread and overwrites the runnable field, which is
	 * what onDestroy stops.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		String url 					= intent.getStringExtra("url");
		String sessionId 			= intent.getStringExtra("sessionId");
		String re_login_text		= intent.getStringExtra("re_login_text");
		one_order_text	    		= intent.getStringExtra("one_order_text");
		many_orders_text	   		= intent.getStringExtra("many_orders_text");
		
		runnable 					= new CheckServiceRunnable(this, url, sessionId, re_login_text, one_order_text, many_orders_text);
		serviceThread 				= new Thread(runnable);
		serviceThread.start();
		// START_REDELIVER_INTENT makes the system restart a killed service with the same intent,
		// so these extras are read again.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		// stop only sets a flag and cancels the notification; the worker exits after its current
		// sleep second or request, then disconnects the location client.
		if (runnable != null) {
			runnable.stop();
		}
	}

    @Override
    public IBinder onBind(Intent intent) {
            return mBinder;
    }
    
    /**
     * Binder for in-process clients that hands back this service instance.
     */
    public class LocalBinder extends Binder {
        UpdateAppStatusService getService() {
                return UpdateAppStatusService.this;
        }
    }
    
    private final IBinder mBinder = new LocalBinder();
    
	/**
	 * Runs the polling loop and also serves as the Play services connection and location listener,
	 * so callbacks write fields that the worker thread reads.
	 */
	private class CheckServiceRunnable implements Runnable, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
		private ConnectivityManager 		connectivityManager;
		private NotificationManager 		notificationManager;
		private GoogleCloudMessaging 		gcm;
		private GoogleApiClient 			mGoogleApiClient;
		private LocationRequest 			mLocationRequest;
		private boolean 					googlePlayServiceExists 	= false;
		private Context 					context;
		private String 						regid;
		/**
		 * Count from the previous poll; a notification plays sound only when the new count differs
		 * from it.
		 */
		private int 						lastNewCount 				= 0;
		/**
		 * Volatile because stop() runs on the main thread while run() reads the flag on the worker
		 * thread.
		 */
		private volatile boolean 			stopRequested 				= false;
		/**
		 * Latest fix from onLocationChanged; while it is null, no position is sent.
		 */
		private Location 					locationData 				= null;
		private String 						url, sessionId, re_login_text;
		private String 						one_order_text, many_orders_text;
		
		public CheckServiceRunnable(Context context, String url, String sessionId, String re_login_text, String one_order_text, String many_orders_text) {
			this.context 				= context;
			notificationManager 		= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			connectivityManager 		= (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			this.url 					= url;
			this.sessionId 				= sessionId;
			this.re_login_text 			= re_login_text;
			this.one_order_text 		= one_order_text;
			this.many_orders_text 		= many_orders_text;			
		}

		/**
		 * Uses the same notification id 29560 that showNotify posts with, so the two must stay in
		 * step.
		 */
		public void stop() {
			notificationManager.cancel(29560);
			stopRequested = true;
			Log.d(LOG_TAG, "stopRequested ---> true");
		}
		
		/**
		 * Does nothing without a connected network, and catches and logs every exception, so a
		 * failed request simply waits for the next iteration.
		 */
		private void updateAppState(boolean updatePosition) {
			try {
				NetworkInfo networkInfo 	= connectivityManager.getActiveNetworkInfo();

				if (networkInfo != null && networkInfo.isConnected()) {

					if (!useGCM) {
						HttpClient httpClient = new DefaultHttpClient();
						HttpContext localContext 	= new BasicHttpContext();
						// The count is polled only when useGCM is false, which run sets when Play
						// services are unavailable.
						HttpGet httpGet 			= new HttpGet(url+"GetNewOrderCount?sessionId="+sessionId);
						HttpResponse response 		= httpClient.execute(httpGet, localContext);
						
	                	String result 				= "";
						String line;
						BufferedReader reader 		= new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 32768);

						// Lines are joined without separators, so the body is parsed as one
						// integer.
						while ((line = reader.readLine()) != null) {
							result += line;
						}
						
						Log.d(LOG_TAG, result);
						httpClient.getConnectionManager().shutdown();

						int newCount = 0;

						// A body that is not an integer leaves newCount at 0, which cancels the
						// notification below.
						try {
                    		newCount = Integer.parseInt(result);
	                    } catch (Exception e) {
	                    	Log.e(LOG_TAG, e.getMessage());
	                    }
						
						// A count of -2 shows the re-login text and then sets stopRequested. The
						// position block below is therefore skipped and the loop ends after this
						// iteration. Example: a last count of 3 and a new count of 3 re-post "3 …"
						// silently, while a new count of 4 plays sound.
						if(newCount == -2)
						{
	                    	showNotify(re_login_text, lastNewCount != newCount);
	                    	stopRequested = true;
						}
						else if(newCount == 1)
	                    {
	                    	showNotify("1 " + one_order_text, lastNewCount != newCount);
	                    }
	                    else if(newCount > 0)
	                    {
	                    	showNotify(""+newCount + " " + many_orders_text, lastNewCount != newCount);
	                    }
	                    else
	                    {
	                    	// Zero or other negative counts clear the notification.
	                    	notificationManager.cancel(29560);
	                    }

						lastNewCount = newCount;
						newOrderReported = newOrderReported || newCount > 0;
					}
					

					if (updatePosition) {
						// A position is sent only when Play services exist, a fix has arrived and
						// no stop was requested during this iteration.
						if (!stopRequested && googlePlayServiceExists && locationData != null) {
							HttpClient httpClient   	= new DefaultHttpClient();
							HttpContext localContext 	= new BasicHttpContext();
							// Locale.US keeps a dot as the decimal separator in the query, and
							// altitude, speed or accuracy missing from the fix are sent as -1.
							HttpGet httpGet 			= new HttpGet(url+"SendPosition?"+String.format(Locale.US, "sessionId=%s&deviceToken=%s&longitude=%f&latitude=%f&altitude=%f&speed=%f&accuracy=%f", 
                    						sessionId, 
                    						"DEVICE_TOKEN", 
                    						locationData.getLongitude(), 
                    						locationData.getLatitude(),
                    						locationData.hasAltitude() ? locationData.getAltitude() : -1.0,
                    						locationData.hasSpeed() ? locationData.getSpeed() : -1.0f,
                    						locationData.hasAccuracy() ? locationData.getAccuracy() : -1.0f									
                    		));
							
							httpClient.execute(httpGet, localContext);
							httpClient.getConnectionManager().shutdown();
						}
					}
				}

			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage());
			}
		}

		/**
		 * Posts or replaces notification 29560 unless a stop was already requested. sound true
		 * applies DEFAULT_ALL, false applies no defaults, and a tap brings MainActivity to the
		 * front.
		 */
		private void showNotify(CharSequence message, boolean sound) {
			if (!stopRequested) {
				try {
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
							.setSmallIcon(R.drawable.icon).setAutoCancel(true)
							.setContentTitle(getText(R.string.service_label)).setDefaults(sound ? NotificationCompat.DEFAULT_ALL : 0)
							.setContentText(message);

					PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
							new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
							0
							);

					mBuilder.setContentIntent(contentIntent);

					notificationManager.notify(29560, mBuilder.build());

				} catch (Exception e) {
					Log.e(LOG_TAG, e.getMessage(), e);
				}
			}
		}

		@Override
		public void run() {
			
			// The result decides whether location tracking starts and whether useGCM is cleared to
			// enable plain polling.
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
			googlePlayServiceExists = ConnectionResult.SUCCESS == resultCode;

			if (googlePlayServiceExists) {
					mLocationRequest = LocationRequest.create();
					mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
					// POSITION_UPDATE_INTERVAL is in seconds; the fastest interval is half of it.
					mLocationRequest.setInterval(POSITION_UPDATE_INTERVAL * 1000);      		// 5 minutes, in milliseconds
					mLocationRequest.setFastestInterval(POSITION_UPDATE_INTERVAL * 1000 / 2); // 2.5 minutes, in milliseconds

					mGoogleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
					mGoogleApiClient.connect();

			} else {
				// Google Play services not available
				// - use simple polling for new orders
				useGCM = false;
			}

			// With no valid stored registration id, registration runs in an AsyncTask; otherwise
			// the stored id is sent to the server again on every start.
			if (useGCM) {
				gcm 					= GoogleCloudMessaging.getInstance(context);
				regid 					= getGCMRegistrationId(context);

				if (regid.isEmpty()) {
					registerInBackground();
				} else {
					sendRegistrationIdToBackend(regid);
				}
			}

			// Zero makes the first elapsed-time check due, though _locationRequested already
			// starts true.
			long lastPositionTime = 0;
			while (!stopRequested) {
				// Example: iterations run about 120 s apart, so after an upload at 0 s the checks
				// at 120 s and 240 s are under 300 s, and the next upload happens near 360 s.
				boolean updatePosition = _locationRequested || System.currentTimeMillis() - lastPositionTime >= POSITION_UPDATE_INTERVAL * 1000L;
				if (updatePosition) {
					_locationRequested = false;
					lastPositionTime = System.currentTimeMillis();
				}
				updateAppState(updatePosition);
				for (int i = 0; i < GET_STATUS_INTERVAL && !stopRequested; i++) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// An interrupt is treated as a stop request.
						stopRequested = true;
					}
				}
			}

			// Disconnecting the client ends the location updates requested in onConnected.
			if (mGoogleApiClient != null) {
				if (mGoogleApiClient.isConnected()) {
					Log.i(LOG_TAG, "Stop requesting location data");
					mGoogleApiClient.disconnect();
				}
				
					mGoogleApiClient.disconnect();
			}
		}

		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
		}

		@Override
		public void onConnected(Bundle arg) {
			if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
				mGoogleApiClient.connect();
			}
			// Once connected, fixes matching mLocationRequest are delivered to onLocationChanged
			// on this object.
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
		}

		@Override
		public void onConnectionSuspended(int arg) {
		}

		@Override
		public void onLocationChanged(Location location) {
			locationData = location;
		}

		/**
		 * On success the id is first sent to the server and then stored with the current app
		 * version; an IOException stores nothing, so the next run tries again.
		 */
		private void registerInBackground() {
		    new AsyncTask<Object, Object, String>() {
		        @Override
		        protected String doInBackground(Object... params) {
		            String msg;
		            try {
		                if (gcm == null) {
		                    gcm = GoogleCloudMessaging.getInstance(context);
		                }
		                regid = gcm.register(SENDER_ID);
		                msg = "Device registered, registration ID=" + regid;

		                sendRegistrationIdToBackend(regid);

		                storeRegistrationId(context, regid);
		            } catch (IOException ex) {
		                msg = "Error :" + ex.getMessage();
		            }
		            return msg;
		        }

		        @Override
		        protected void onPostExecute(String msg) {
		        }
		    }.execute(null, null, null);
		}
		
		/**
		 * Blocking GET on the calling thread that is skipped without a network. The response body
		 * is only logged, and request errors are printed and not retried.
		 */
		protected void sendRegistrationIdToBackend(String regid) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

			if (networkInfo != null && networkInfo.isConnected()) {
				HttpClient httpClient   = new DefaultHttpClient();
				HttpContext localContext= new BasicHttpContext();
				Log.d(LOG_TAG, "Sending registration id to " + url);
				HttpGet httpGet = new HttpGet(url+"RegisterCMId?sessionID="+sessionId+"&cmId="+regid);
				HttpResponse response;
				try {
					response = httpClient.execute(httpGet, localContext);
					String result = "";
					String line;
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 32768);
					while ((line = reader.readLine()) != null ) {
						result += line;
					}
					Log.d(LOG_TAG, result);
					httpClient.getConnectionManager().shutdown();

				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}

		/**
		 * The preferences file is named after MainActivity's simple class name, so it is the same
		 * file any code using that name reads.
		 */
		private SharedPreferences getGCMPreferences(Context context) {
		    return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		}

		/**
		 * Returns an empty string when no id is stored or when the stored app version differs. A
		 * missing version reads as Integer.MIN_VALUE and is compared like any other value.
		 */
		private String getGCMRegistrationId(Context context) {
		    final SharedPreferences prefs = getGCMPreferences(context);
		    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		    if (registrationId.isEmpty()) {
		        Log.i(LOG_TAG, "Registration not found.");
		        return "";
		    }
		    // If the app version changed since the ID was stored, the stored ID is discarded.
		    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		    int currentVersion 	  = getAppVersion(context);
		    
		    if (registeredVersion != currentVersion) {
		        Log.i(LOG_TAG, "App version changed.");
		        return "";
		    }
		    return registrationId;
		}

		private void storeRegistrationId(Context context, String regId) {
		    final SharedPreferences prefs = getGCMPreferences(context);
		    int appVersion = getAppVersion(context);
		    Log.i(LOG_TAG, "Saving regId on app version " + appVersion + ", regId: " + regId);
		    SharedPreferences.Editor editor = prefs.edit();
		    editor.putString(PROPERTY_REG_ID, regId);
		    editor.putInt(PROPERTY_APP_VERSION, appVersion);
		    // commit writes synchronously; here it runs inside the AsyncTask's background work.
		    editor.commit();
		}
	}

	/**
	 * Returns the installed versionCode, which keys the stored registration id; a missing package
	 * is rethrown as a RuntimeException.
	 */
	private static int getAppVersion(Context context)
	{
	    try
	    {
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        
	        return packageInfo.versionCode;
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}

	/**
	 * GCM sender ID (project number).
	 */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Instance field of the service that the runnable reads through its outer instance; run clears
	 * it when Play services are missing, which turns on count polling in updateAppState.
	 */
	private boolean useGCM = true;
}
