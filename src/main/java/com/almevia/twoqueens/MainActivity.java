package com.almevia.twoqueens;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.almevia.twoqueens.base.BaseActivity;
import com.almevia.twoqueens.model.Event;
import com.almevia.twoqueens.utilities.IntentManagerUtils;
import com.almevia.twoqueens.utilities.PopupUtils;
import com.almevia.twoqueens.utilities.SharedPreferenceUtils;
import com.almevia.twoqueens.utilities.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Registers for GCM push if needed, clears status-bar notifications, then opens the dashboard and
 * finishes.
 */
public class MainActivity extends BaseActivity {
	
	private static final String TAG = "twoqueens";
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	private GoogleCloudMessaging gcm;
	
	// GCM sender id
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	private String regid;
	private static final int MAX_ATTEMPTS = 1; 
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	
	private String accessToken = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		accessToken = SharedPreferenceUtils.getAuthenticationToken(this);
		
		 // Check device for Play Services APK.
        if (checkPlayServices()) {
        	gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
        	regid = SharedPreferenceUtils.getGCMRegistrationId(getApplicationContext());

            // Registration runs only while no id is stored. The id is stored only after the
            // backend accepts it, so a failed upload is retried on the next launch.
            if (regid.isEmpty()) {
            	// Here, we are connecting app server and registering device on server
                registerInBackground();
            }
        } else {
        	PopupUtils.showDebugLog(TAG, "No valid Google Play Services APK found.");
        }
        
        // clear the notifications in the status bar
		NotificationManager mNotificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	    mNotificationManager.cancelAll();
	      
	    // Forum id "0" looks up a stored event. A non-empty url opens the popup after the
	    // dashboard, so the popup sits on top.
	    Event event = SharedPreferenceUtils.getEventByForumID(this, "0");
	    if(event != null && StringUtils.isStringEmpty(event.getUrl()) == false) {
	    	Bundle bundleValue = new Bundle();
	    	bundleValue.putParcelable("event", event);
	    	
	    	IntentManagerUtils.goToDashboardActivity(MainActivity.this, null);
	    	IntentManagerUtils.goToPopupWindowActivity(MainActivity.this, bundleValue);
	    	
	    	finish();
	    } else {
	    	IntentManagerUtils.goToDashboardActivity(MainActivity.this, null);
	    	finish();
	    }
        
	}
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
	    // Any result other than SUCCESS returns false. A recoverable error shows the Play Services
	    // resolution dialog; otherwise a toast is shown.
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	        	PopupUtils.showToast(this, "Device is not supported Google Play Services");
	            Log.e(TAG, "This device is not supported.");
	            
	        }
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Registers the application with Google Cloud Messaging servers asynchronously.
	 * <p>
	 * The registration ID is stored in the application's shared preferences
	 * once the backend accepts it.
	 */
	private void registerInBackground() {
	    new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Runs off the main thread because register and the HTTP request block.
				// onPostExecute ignores the returned message.
				String msg = "";
	            try {
	                if (gcm == null) {
	                	gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
	                }
	                // An IOException here skips the backend upload, so nothing is stored and
	                // registration repeats on the next launch.
	                regid = gcm.register(SENDER_ID);
	                msg = "Device registered, registration ID=" + regid;

	                // send the registration ID to the backend
	                sendRegistrationIdToBackend();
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
	 * Sends the registration ID to the application server for later use.
	 */
	private void sendRegistrationIdToBackend() {
		String serverUrl = "https://api.example/api/device/register";

        Map<String, String> params = new HashMap<String, String>();
	    params.put("token", regid);
	    params.put("platform", "Android");

	    // The first delay is 2000 ms plus 0 to 999 ms of jitter, e.g. 2437 ms. It doubles after
	    // each failed attempt, e.g. 4874 ms next.
	    long backoff = BACKOFF_MILLI_SECONDS + new Random().nextInt(1000);
	    // Once GCM returns a registration id, we need to register on our server,
	    // trying up to MAX_ATTEMPTS times.
	    for (int i = 1; i <= MAX_ATTEMPTS; i++) {
	        try {

	            get(serverUrl, params);
	            return;
	        } catch (IOException e) {
	            // retry on any error
	            PopupUtils.showDebugLog(TAG, "Failed to register on attempt " + i + ":" + e);
	            // With MAX_ATTEMPTS at 1, the first failure breaks out here and the sleep is never
	            // reached.
	            if (i == MAX_ATTEMPTS) {
	                break;
	            }
	            try {
	                Thread.sleep(backoff);
	            } catch (InterruptedException e1) {
	                // interrupted - abort remaining retries
	                Thread.currentThread().interrupt();
	                return;
	            }
	            // increase backoff exponentially
	            backoff *= 2;
	        }
	    }
	}
	
	/**
     * Issue a GET request to the server with the parameters in the query string.
     *
     * @param endpoint request address.
     * @param params request parameters.
     *
     * @throws IOException on connection failure or a non-200 response.
     */
    private void get(String endpoint, Map<String, String> params)
            throws IOException {

        URL url;
        try {
        	
        	// Builds key=value pairs joined by '&', e.g. "token=abc&platform=Android". The order
        	// follows HashMap iteration, and values are appended as given.
        	StringBuilder bodyBuilder = new StringBuilder();
            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        	
            // constructs the query string using the parameters
            while (iterator.hasNext()) {
                Map.Entry<String, String> param = iterator.next();
                bodyBuilder.append(param.getKey()).append('=').append(param.getValue());
                if (iterator.hasNext()) {
                    bodyBuilder.append('&');
                }
            }
            String body = bodyBuilder.toString();            
            
            url = new URL(endpoint+ "?" + body);// combine to url directly
            
        } catch (MalformedURLException e) {
            // A bad endpoint becomes an unchecked IllegalArgumentException, which the IOException
            // catch in the retry loop does not handle.
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type",
                                    "application/x-www-form-urlencoded;charset=UTF-8");
            
            // set access token if exist
            if(StringUtils.isStringEmpty(accessToken) == false) {
            	conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            
            // handle the response
            int status = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, counts as failure and leaves
            // the id unstored.
            if (status != HttpURLConnection.HTTP_OK) {
              throw new IOException("Failed with error code " + status + " : " + conn.getResponseMessage());
            } else {
            	// Storing the id here marks registration complete; onCreate skips registration
            	// once it is non-empty.
            	SharedPreferenceUtils.storeGCMRegistrationId(getApplicationContext(), regid);
            	
            	PopupUtils.showDebugLog("justtest", "token registered success");
            }
            
        } finally {
            // Disconnect runs on both success and failure, so the connection is always released.
            if (conn != null) {
                conn.disconnect();
            }
        }
       
    }
}
