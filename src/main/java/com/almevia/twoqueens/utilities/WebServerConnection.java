/*
 * Sends requests to the app's HTTP server and hands the results back through callbacks. Every
 * endpoint address is a string constant built on one host, and some have a %d slot for
 * String.format. Three AsyncTask classes do the transport. Two use the Apache HttpClient. The
 * third uses HttpURLConnection and also manages an optional progress dialog and the stored bearer
 * token. Most static API methods build name/value lists, pick a method and endpoint, and map the
 * task callbacks onto RequestProgressListener; the registration and profile edits use Ion
 * multipart uploads with their own dialog and callback interfaces.
 */
package com.almevia.twoqueens.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.almevia.twoqueens.R;
import com.almevia.twoqueens.model.UserInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static or nested. Each request creates its own task or Ion builder, so calls
 * share no mutable state beyond the stored token they read.
 */
public class WebServerConnection {
	/**
	 * Listener the API methods report to. onCompleted gets the raw response text, or null when the
	 * task failed. onError gets the server's status message and code, or an exception message with
	 * code 0.
	 */
	public interface RequestProgressListener {
		void onStart();
		void onCompleted(String result);
		void onError(String errorMessage, int httpResponseCode);
	}
	
	// URL
	public static final String APP_HOST_NAME = "appserver.example";
	/**
	 * Every page and API address below is built from this base, so changing the scheme or host
	 * here moves all of them.
	 */
	public static final String APP_DOMAIN_URL = "https://" + APP_HOST_NAME;
    public static final String DASHBOARD_URL = APP_DOMAIN_URL;
    public static final String FORUM_URL = APP_DOMAIN_URL + "/category";
    public static final String RADAR_URL = APP_DOMAIN_URL + "/radar";
    public static final String BROWSE_URL = APP_DOMAIN_URL + "/browse";
    public static final String LIST_RECENT_MESSAGE_URL = APP_DOMAIN_URL + "/message";
    /**
     * Templates with %d are filled by String.format; for example
     * String.format(CONVERSATION_WITH_URL, 42) gives the base followed by /message/42.
     */
    public static final String CONVERSATION_WITH_URL = APP_DOMAIN_URL + "/message/%d";
    /**
     * Appends /new after the %d slot, so it still takes exactly one integer argument.
     */
    public static final String CONVERSATION_WITH_URL_ENDPOINT = CONVERSATION_WITH_URL + "/new";
    public static final String FORUM_NEW_TOPIC = APP_DOMAIN_URL + "/topic/new";
    public static final String FORUM_TOPICS = APP_DOMAIN_URL + "/forum/%d";
    public static final String TOPIC = APP_DOMAIN_URL + "/topic/%d";
    public static final String CATEGORY = APP_DOMAIN_URL + "/category/%d";
    public static final String FORUM_POSTS = APP_DOMAIN_URL + "/topic/%d";
    public static final String FORUM_POST_REPLY = APP_DOMAIN_URL + "/topic/%d/reply";
    public static final String SETTING_LOGOUT = APP_DOMAIN_URL + "/logout";
    
    // API URL
    public static final String GET_ACCESS_TOKEN_API_URL = APP_DOMAIN_URL + "/api/token";
    public static final String OBTAIN_LOCAL_ACCESS_TOKEN_API_URL = APP_DOMAIN_URL + "/api/account/obtainLocalAccessToken";
    public static final String REGISTER_ACCOUNT_API_URL = APP_DOMAIN_URL + "/api/account/register";
    public static final String CHANGE_ACCOUNT_PASSWORD_API_URL = APP_DOMAIN_URL + "/api/account/changePassword";
    public static final String GET_ACCOUNT_PROFILE_API_URL = APP_DOMAIN_URL + "/api/account/profile";
    /**
     * Same path as the profile fetch; editProfile reaches it with an authorized multipart body,
     * while getAccountProfile sends a bare GET.
     */
    public static final String EDIT_ACCOUNT_API_URL = APP_DOMAIN_URL + "/api/account/profile";
    public static final String RESET_ACCOUNT_PASSWORD_API_URL = APP_DOMAIN_URL + "/api/account/resetPassword";
    public static final String REGISTER_GCM_API_URL = APP_DOMAIN_URL + "/api/device/register";
    public static final String GET_CATEGORIES = APP_DOMAIN_URL + "/api/category";
    public static final String RADAR_LOCATION_NEARBY_API_URL = APP_DOMAIN_URL + "/api/location/nearby";
    public static final String RADAR_LOCATION_UPDATE_API_URL = APP_DOMAIN_URL + "/api/location/update";
    public static final String RADAR_LOCATION_AROUND_API_URL = APP_DOMAIN_URL + "/api/location/around";
    public static final String GET_USER_API_URL = APP_DOMAIN_URL + "/api/user/%d";
	
	/**
	 * Applied with setConnectTimeout in milliseconds, so it bounds establishing the connection.
	 */
	private static final int TIMEOUT_CONNECTION = 10000; // 10 seconds
	
	/**
	 * Callbacks for POSTRequestTask. Both run on the UI thread: one before the request, the other
	 * with the body string or null.
	 */
	public interface POSTRequestTaskCallback {
		public void onPOSTRequestTaskPreExecute();
		public void onPOSTRequestTaskPostExecute(String result);
	}
	
	/**
	 * Posts form fields with the Apache HttpClient. The URL is the first execute argument and the
	 * fields come from the constructor.
	 */
	public static class POSTRequestTask extends AsyncTask<String, Void, String> {
		private POSTRequestTaskCallback callback;
		private Context context;
		private ArrayList<NameValuePair> postData;
		
		public POSTRequestTask(Context context, ArrayList<NameValuePair> postData, POSTRequestTaskCallback callback) {
			this.context = context;
			this.callback = callback;
			this.postData = postData;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			callback.onPOSTRequestTaskPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// When StringUtils.isStringEmpty reports the URL empty, no request is made and the
			// task yields null.
			if(!StringUtils.isStringEmpty(params[0])) {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(params[0]);
				httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
				try {
					// UrlEncodedFormEntity turns the pairs into an a=1&b=2 style body, matching
					// the content type set just above.
					httpPost.setEntity(new UrlEncodedFormEntity(postData));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				try {
					HttpResponse response = httpClient.execute(httpPost);
					PopupUtils.showDebugLog("justtest", "Http Post Response: " + response.getStatusLine().toString());
					HttpEntity entity = response.getEntity();
					// The body is read fully into a string and the stream closed before returning;
					// a response with no entity, or any caught exception, falls through to return
					// null.
					if (entity != null) {
						InputStream is = entity.getContent();
						String result = StringUtils.convertStreamToString(is);
						is.close();
						return result;
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread with the background result, which is null on every failure
			// path above.
			callback.onPOSTRequestTaskPostExecute(result);
		}
	}
	
	/**
	 * Callbacks for GETRequestTask; the pre and post hooks run on the UI thread around the
	 * request.
	 */
	public interface GETRequestTaskCallback {
		public void onGETRequestTaskPreExecute();
		public void onGETRequestTaskPostExecute(String result);
		public void onGETRequestTaskError(String errorMessage, int httpResponseCode);
	}
	
	/**
	 * Issues a GET with the Apache HttpClient, sending the token given to the constructor as a
	 * bearer Authorization header.
	 */
	public static class GETRequestTask extends AsyncTask<String, Void, String> {
		private GETRequestTaskCallback callback;
		private Context context;
		private String authToken;
		
		public GETRequestTask(Context context, String authToken, GETRequestTaskCallback callback) {
			this.context = context;
			this.callback = callback;
			this.authToken = authToken;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			callback.onGETRequestTaskPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// As in POSTRequestTask, an empty URL means no request and a null result.
			if(!StringUtils.isStringEmpty(params[0])) {
				HttpClient client = new DefaultHttpClient();
		        HttpGet request = new HttpGet(params[0]);
		        // The token is concatenated as given, so a null token would produce the text
		        // Bearer null.
		        request.setHeader("Authorization", "Bearer " + authToken);

				try {
					HttpResponse response = client.execute(request);
					PopupUtils.showDebugLog("justtest", "Response of GET request: " + response.getStatusLine().toString());
					HttpEntity entity = response.getEntity();
					// Only a present entity yields a result; reading and closing mirror
					// POSTRequestTask.
					if (entity != null) {
						InputStream is = entity.getContent();
						String result = StringUtils.convertStreamToString(is);
						is.close();
						return result;
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			callback.onGETRequestTaskPostExecute(result);
		}
	}

	/**
	 * Callbacks for HttpURLConnectionTask. The pre hook runs before the progress dialog appears.
	 * The error hook is invoked from inside doInBackground, so it runs on the worker thread, and
	 * onPostExecute then still delivers null.
	 */
	public interface HttpURLConnectionTaskCallback {
		public void onHttpURLConnectionTaskPreExecute();
		public void onHttpURLConnectionTaskPostExecute(String result);
		public void onHttpURLConnectionTaskError(String errorMessage, int httpResponseCode);
	}


	/**
	 * General request task on HttpURLConnection. Its options are plain fields set through setters,
	 * and they must be set before execute, because onPreExecute and doInBackground read them once
	 * the task starts.
	 */
	public static class HttpURLConnectionTask extends AsyncTask<String, Void, String> {
		public enum Method {
			POST,
			GET
		}
		private String userAgent;
		/**
		 * Passed to setUseCaches on the connection; false by default.
		 */
		private boolean useCache = false;
		/**
		 * Default true, so callers that want no dialog call setUseProgressDialog(false) before
		 * execute.
		 */
		private boolean useProgressDialog = true;
		/**
		 * Created in onPreExecute only when useProgressDialog is true and otherwise stays null,
		 * which is why both dismiss paths check for null.
		 */
		private TransparentProgressDialog progressDialog;
		private boolean cancelable = false;
		private HttpURLConnectionTaskCallback callback;
		private Context context;
		private String dialogString = "Loading...";
		/**
		 * Pairs sent as the GET query string or as a form or JSON POST body; when null, nothing
		 * extra is sent.
		 */
		private ArrayList<NameValuePair> requestValue;
		private Method method;
		/**
		 * Chooses JSON over form encoding for the POST header and body; it has no effect on GET.
		 */
		private boolean isUseContentTypeJSON = false;

		public HttpURLConnectionTask(Context context, Method method, ArrayList<NameValuePair> requestValue, HttpURLConnectionTaskCallback callback) {
			this.context = context;
			this.callback = callback;
			this.requestValue = requestValue;
			this.method = method;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The listener's start hook fires before the dialog is created and shown.
			callback.onHttpURLConnectionTaskPreExecute();

			// Cancelling the dialog cancels the task, and then onCancelled runs instead of
			// onPostExecute.
			if (useProgressDialog) {
				progressDialog = new TransparentProgressDialog(context, R.drawable.ic_custom_loading1);
				progressDialog.show();

				// cancel(true) may interrupt the worker thread while it blocks on the network, and
				// the isCancelled check keeps a repeated cancel from being issued.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (!HttpURLConnectionTask.this.isCancelled()) {
							HttpURLConnectionTask.this.cancel(true);
						}
					}
				});
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			// Only dismisses the dialog; none of the listener hooks is told about the
			// cancellation.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			HttpURLConnection connection = null;
			String result = null;
			try {
				String urlString = params[0];
				// For GET the pairs become a query string; for example latitude 1.5 and longitude
				// 2.0 give url?latitude=1.5&longitude=2.0. A null list leaves the URL unchanged.
				if (Method.GET == method && requestValue != null) {
					urlString += "?";
					urlString += getQuery(requestValue);

					// the query may carry access tokens, so only the base URL is logged
					PopupUtils.showDebugLog("justtest", params[0]);
				}
				// A MalformedURLException thrown here is caught below and reported with code 0.
				URL url = new URL(urlString);
				connection = (HttpURLConnection) url.openConnection();

				if (!StringUtils.isStringEmpty(userAgent)) {
					connection.setRequestProperty("User-Agent", userAgent);
				}

				// The token is read from shared preferences on the worker thread for each request,
				// and the header is left out when the stored value is empty.
				String accessToken = SharedPreferenceUtils.getAuthenticationToken(context);
				if (!StringUtils.isStringEmpty(accessToken)) {
					connection.setRequestProperty("Authorization", "Bearer " + accessToken);
				}

				// The method, the headers and the output flag must all be set before connect,
				// because HttpURLConnection refuses these changes once connected.
				if (Method.POST == method) {
					if (isUseContentTypeJSON) {
						connection.setRequestProperty("Content-Type", "application/json; utf-8");
					} else {
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					}

					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setDoInput(true);
				} else {
					connection.setRequestMethod("GET");
				}

				connection.setConnectTimeout(TIMEOUT_CONNECTION);
				connection.setUseCaches(useCache);
				connection.connect();

				// The body is written only for a POST with at least one pair, so a POST with a
				// null or empty list sends headers and no content.
				if (Method.POST == method && requestValue != null && requestValue.size() > 0) {
					if (isUseContentTypeJSON) {
						// JSON mode sends every value as a JSON string, for example
						// {"latitude":"1.5"}, encoded as UTF-8 bytes.
						String jsonString = getJSONString(requestValue);
						PopupUtils.showDebugLog("justtest", "request jsonString: " + jsonString);
						byte[] outputBytes = jsonString.getBytes("UTF-8");
						OutputStream os = connection.getOutputStream();
						os.write(outputBytes);
						os.close();
                    } else {
						OutputStream os = connection.getOutputStream();
						BufferedWriter writer = new BufferedWriter(
								new OutputStreamWriter(os, "UTF-8"));
						// Form mode writes the same name=value&... text that a GET puts after the
						// question mark.
						writer.write(getQuery(requestValue));
						writer.flush();
						writer.close();
						os.close();
					}
				}

				// Only status 200 counts as success. Any other code, including other 2xx codes
				// such as 201, goes to the error hook with the server's message and code, and
				// result stays null.
				if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
					InputStream is = connection.getInputStream();

					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is));
					// build the string to store the response text from the server
					StringBuffer strBuilder = new StringBuffer();
					String inputString;

                    // read line by line until the end of the stream
                    while ((inputString = reader.readLine()) != null) {
                        strBuilder.append(inputString);
                        // Each line is followed by a carriage return in place of its original line
                        // break, so a body of a\nb\n comes back as a\rb\r.
                        strBuilder.append('\r');
                    }

					result = strBuilder.toString();
					reader.close();
				} else {
					PopupUtils.showDebugLog("justtest", "http responsecode: " + connection.getResponseCode() + ":"
							+ connection.getResponseMessage());
					callback.onHttpURLConnectionTaskError(connection.getResponseMessage(), connection.getResponseCode());
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				PopupUtils.showDebugLog("justtest", e.getMessage());
				// Exceptions report code 0, which lets listeners tell URL or network failures
				// apart from HTTP status codes; result is null either way.
				callback.onHttpURLConnectionTaskError(e.getMessage(), 0);
				result = null;
			} catch (IOException e) {
				e.printStackTrace();
				PopupUtils.showDebugLog("justtest", e.getMessage());
				callback.onHttpURLConnectionTaskError(e.getMessage(), 0);
				result = null;
			}

			// Disconnect runs after success and after each caught failure; connection is still
			// null only when opening failed before it was assigned.
			if (connection != null) {
				connection.disconnect();
			}

			return result;
		}

		public boolean isUseContentTypeJSON() {
			return isUseContentTypeJSON;
		}

		public void setUseContentTypeJSON(boolean isUseContentTypeJSON) {
			this.isUseContentTypeJSON = isUseContentTypeJSON;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The listener receives the result before the dialog is dismissed. After a failure
			// that result is null, and the error hook has already fired.
			callback.onHttpURLConnectionTaskPostExecute(result);

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		public boolean isUseCache() {
			return useCache;
		}

		public void setUseCache(boolean useCache) {
			this.useCache = useCache;
		}

		public boolean isUseProgressDialog() {
			return useProgressDialog;
		}

		public void setUseProgressDialog(boolean useProgressDialog) {
			this.useProgressDialog = useProgressDialog;
		}

		public boolean isCancelable() {
			return cancelable;
		}

		public String getDialogString() {
			return dialogString;
		}

		public void setDialogString(String dialogString) {
			this.dialogString = dialogString;
		}

		public void setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
		}

		/**
		 * Builds a flat JSON object of string values. A repeated name keeps the last value,
		 * because put replaces, and a JSONException yields the empty string.
		 */
		public String getJSONString(List<NameValuePair> params) {
			String result = "";
			JSONObject jsonObject = new JSONObject();

			try {
				for (NameValuePair pair : params)
				{
					jsonObject.put(pair.getName(), pair.getValue());
				}

				result = jsonObject.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}


			return result;
		}

		/**
		 * Builds a form-encoded string with URLEncoder, where spaces become + and reserved
		 * characters are percent-escaped; for example a=x y and b=1&2 give a=x+y&b=1%262. An empty
		 * list yields an empty string.
		 */
		public String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
			StringBuilder result = new StringBuilder();
			boolean first = true;

			for (NameValuePair pair : params)
			{
				if (first)
					first = false;
				else
					result.append("&");

				result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}

			return result.toString();
		}
	}
	
	//
	// APIs
	//
	private static ArrayList<NameValuePair> getRequestValueForLogin(String name_or_username, String password) {
		// Form fields for a password grant at the token endpoint, written into the body in this
		// order.
		ArrayList<NameValuePair> requestValue = new ArrayList<NameValuePair>();
		requestValue.add(new BasicNameValuePair("grant_type", "password"));
		requestValue.add(new BasicNameValuePair("username", name_or_username));
		requestValue.add(new BasicNameValuePair("password", password));
		requestValue.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
		
		return requestValue;
	}
	
	/**
	 * Posts the credentials as a form to the token endpoint with the default progress dialog, and
	 * passes the raw response text to the listener unparsed.
	 */
	public static void loginUsingLocalAccount(Context context, final String name_or_username, final String password, final RequestProgressListener requestProgressListener) {
		new HttpURLConnectionTask(context, HttpURLConnectionTask.Method.POST, getRequestValueForLogin(name_or_username, password), new HttpURLConnectionTaskCallback() {
			@Override
			public void onHttpURLConnectionTaskPreExecute() {
				requestProgressListener.onStart();
			}

			@Override
			public void onHttpURLConnectionTaskPostExecute(String result) {
				requestProgressListener.onCompleted(result);
			}

			@Override
			public void onHttpURLConnectionTaskError(String errorMessage, int httpResponseCode) {
				requestProgressListener.onError(errorMessage, httpResponseCode);
			}
		}).execute(GET_ACCESS_TOKEN_API_URL);
	}
	
	/**
	 * Pairs the provider name with the external token for the local token exchange.
	 */
	private static ArrayList<NameValuePair> getRequestValueForLocalTokenFromOther(String provider, String externalAccessToken) {
		ArrayList<NameValuePair> requestValue = new ArrayList<NameValuePair>();
		requestValue.add(new BasicNameValuePair("provider", provider));
		requestValue.add(new BasicNameValuePair("externalAccessToken", externalAccessToken));
		
		return requestValue;
	}
	
	private static ArrayList<NameValuePair> getRequestValueForLocalTokenFromFacebookToken(String externalAccessToken) {
		return getRequestValueForLocalTokenFromOther("Facebook", externalAccessToken);
	}
	
	/**
	 * Sends the external token as GET query parameters to the local token endpoint with the
	 * default progress dialog; the task's log line records only the base URL.
	 */
	public static void loginUsingFacebookAccount(Context context, final String facebookToken, final RequestProgressListener requestProgressListener) {
		new HttpURLConnectionTask(context, HttpURLConnectionTask.Method.GET, getRequestValueForLocalTokenFromFacebookToken(facebookToken), new HttpURLConnectionTaskCallback() {
			@Override
			public void onHttpURLConnectionTaskPreExecute() {
				requestProgressListener.onStart();
			}

			@Override
			public void onHttpURLConnectionTaskPostExecute(String result) {
				requestProgressListener.onCompleted(result);
			}

			@Override
			public void onHttpURLConnectionTaskError(String errorMessage, int httpResponseCode) {
				requestProgressListener.onError(errorMessage, httpResponseCode);
			}
		}).execute(OBTAIN_LOCAL_ACCESS_TOKEN_API_URL);
	}
	
	/**
	 * Receives Ion's outcome: an exception on failure, otherwise the response parsed as a Gson
	 * JsonObject.
	 */
	public interface RegisterAccountCallback {
		void onCompleted(Exception e, JsonObject result);
	}
	
	/**
	 * Uploads the registration form as multipart and adds the photo part only when a file path is
	 * given. The dialog is shown before the request and dismissed in the completion callback
	 * before the caller is told.
	 */
	public static void registerAccount(Context context, UserInfo userInfo, String filePath, String facebookToken, String passwordToEdit, final RegisterAccountCallback registerAccountCallback) {
		final TransparentProgressDialog progressDialog = new TransparentProgressDialog(context, R.drawable.ic_custom_loading1);
		progressDialog.show();
		
		File photoFile = null;
		if (!StringUtils.isStringEmpty(filePath)) {
			photoFile = new File(filePath);
		}
		ProgressBar progressBar = new ProgressBar(context);
		// Text parts are filled from UserInfo; dob is String.valueOf of the birthday, so the
		// server gets whatever text that value prints as.
		Builders.Any.M request = Ion.with(context, REGISTER_ACCOUNT_API_URL)
			.uploadProgressBar(progressBar)
			.setMultipartParameter("name", userInfo.getFirstName())
			.setMultipartParameter("about", userInfo.getAbout())
			.setMultipartParameter("photoUrl", userInfo.getPhotoURL())
			.setMultipartParameter("email", userInfo.getEmail())
			.setMultipartParameter("password", passwordToEdit)
			.setMultipartParameter("dob", String.valueOf(userInfo.getBirthday()))
			.setMultipartParameter("address", userInfo.getAddress())
			.setMultipartParameter("phone", userInfo.getPhoneNumber())
			.setMultipartParameter("region", userInfo.getRegion())
			.setMultipartParameter("facebookToken", facebookToken);
		// no photo part when none was picked
		if (photoFile != null) {
			request.setMultipartFile("photo", "image/jpeg", photoFile);
		}
		// asJsonObject parses the response body, and setCallback registers one completion that
		// receives either the exception or the parsed object.
		request.asJsonObject()
			.setCallback(new FutureCallback<JsonObject>() {
				@Override
				public void onCompleted(Exception e, final JsonObject result) {
					if (progressDialog != null && progressDialog.isShowing()) {
		    			progressDialog.dismiss();
		    		}
					registerAccountCallback.onCompleted(e, result);
				}
			});
	}
	
	/**
	 * Fetches the profile with a plain GET and no dialog; the bearer header comes from the stored
	 * token inside the task.
	 */
	public static void getAccountProfile(Context context, final RequestProgressListener requestProgressListener) {
		HttpURLConnectionTask asyncTaskObject = new HttpURLConnectionTask(context, HttpURLConnectionTask.Method.GET, null, new HttpURLConnectionTaskCallback() {
			@Override
			public void onHttpURLConnectionTaskPreExecute() {
				requestProgressListener.onStart();
			}

			@Override
			public void onHttpURLConnectionTaskPostExecute(String result) {
				requestProgressListener.onCompleted(result);
			}

			@Override
			public void onHttpURLConnectionTaskError(String errorMessage, int httpResponseCode) {
				requestProgressListener.onError(errorMessage, httpResponseCode);
			}
		});

		// Must come before execute, because onPreExecute decides whether to show the dialog.
		asyncTaskObject.setUseProgressDialog(false);
		asyncTaskObject.execute(GET_ACCOUNT_PROFILE_API_URL);
	}
	
	public static void resetPassword() {
		
	}
	
	public interface EditAccountCallback {
		void onCompleted(Exception e, JsonObject result);
	}
	
	/**
	 * Works like registerAccount but is authorized with the stored token, and it sends
	 * shareLocation in place of the facebookToken part.
	 */
	public static void editProfile(Context context, UserInfo userInfo, String filePath, String password, final EditAccountCallback editAccountCallback) {
		final TransparentProgressDialog progressDialog = new TransparentProgressDialog(context, R.drawable.ic_custom_loading1);
		progressDialog.show();

		File photoFile = null;
		if (!StringUtils.isStringEmpty(filePath)) {
			photoFile = new File(filePath);
		}
		
		ProgressBar progressBar = new ProgressBar(context);
		// Read once here on the calling thread; when the stored token is empty, the Bearer header
		// still goes out with nothing after it.
		String authToken = SharedPreferenceUtils.getAuthenticationToken(context);
		// The password passes through StringUtils.getSafeString with an empty default before it
		// becomes a part.
		Builders.Any.M request = Ion.with(context, EDIT_ACCOUNT_API_URL)
			.uploadProgressBar(progressBar)
			.setHeader("Authorization", "Bearer " + authToken)
			.setMultipartParameter("name", userInfo.getFirstName())
			.setMultipartParameter("about", userInfo.getAbout())
			.setMultipartParameter("photoUrl", userInfo.getPhotoURL())
			.setMultipartParameter("email", userInfo.getEmail())
			.setMultipartParameter("password", StringUtils.getSafeString(password, ""))
			.setMultipartParameter("dob", String.valueOf(userInfo.getBirthday()))
			.setMultipartParameter("address", userInfo.getAddress())
			.setMultipartParameter("phone", userInfo.getPhoneNumber())
			.setMultipartParameter("region", userInfo.getRegion())
			.setMultipartParameter("shareLocation", String.valueOf(userInfo.getShareLocation()));
		if (photoFile != null) {
			request.setMultipartFile("photo", "image/jpeg", photoFile);
		}
		request.asJsonObject()
			.setCallback(new FutureCallback<JsonObject>() {

				@Override
				public void onCompleted(Exception e, final JsonObject result) {
					if (progressDialog != null && progressDialog.isShowing()) {
		    			progressDialog.dismiss();
		    		}
					
					editAccountCallback.onCompleted(e, result);
				}
			});
	}
	
	public interface ChangeProfilePictureCallback {
		void onCompleted(Exception e, JsonObject result);
	}
	
	/**
	 * Sends only the photo part to the profile endpoint with the stored token, following the same
	 * dialog pattern as editProfile.
	 */
	public static void changeProfilePicture(Context context, String filePath, final ChangeProfilePictureCallback callback) {
		final TransparentProgressDialog progressDialog = new TransparentProgressDialog(context, R.drawable.ic_custom_loading1);
		progressDialog.show();
		
		File photoFile = null;
		if (!StringUtils.isStringEmpty(filePath)) {
			photoFile = new File(filePath);
		}
		
		ProgressBar progressBar = new ProgressBar(context);
		String authToken = SharedPreferenceUtils.getAuthenticationToken(context);
		Ion.with(context, EDIT_ACCOUNT_API_URL)
			.uploadProgressBar(progressBar)
			.setHeader("Authorization", "Bearer " + authToken)
			.setMultipartFile("photo", "image/jpeg", photoFile)
			.asJsonObject()
			.setCallback(new FutureCallback<JsonObject>() {

				@Override
				public void onCompleted(Exception e, final JsonObject result) {
					if (progressDialog != null && progressDialog.isShowing()) {
		    			progressDialog.dismiss();
		    		}
					
					callback.onCompleted(e, result);
				}
			});
	}
	
	/**
	 * GET with no parameters and no dialog; the request carries only the bearer header that the
	 * task adds.
	 */
	public static void getLocationNearbyList(Context context, final RequestProgressListener requestProgressListener) {
		HttpURLConnectionTask asyncTaskObject = new HttpURLConnectionTask(context, HttpURLConnectionTask.Method.GET, null, new HttpURLConnectionTaskCallback() {
			@Override
			public void onHttpURLConnectionTaskPreExecute() {
				requestProgressListener.onStart();
			}

			@Override
			public void onHttpURLConnectionTaskPostExecute(String result) {
				requestProgressListener.onCompleted(result);
			}

			@Override
			public void onHttpURLConnectionTaskError(String errorMessage, int httpResponseCode) {
				requestProgressListener.onError(errorMessage, httpResponseCode);
			}
		});

		asyncTaskObject.setUseProgressDialog(false);
		asyncTaskObject.execute(RADAR_LOCATION_NEARBY_API_URL);
	}
	
	/**
	 * String.valueOf prints doubles in Java's shortest form; for example 51.5 stays 51.5 and
	 * 0.00001 becomes 1.0E-5, and that text is what reaches the server.
	 */
	public static ArrayList<NameValuePair> getRequestValueForLocation(double latitude, double longitude) {
		ArrayList<NameValuePair> requestValue = new ArrayList<NameValuePair>();
		requestValue.add(new BasicNameValuePair("latitude", String.valueOf(latitude)));
		requestValue.add(new BasicNameValuePair("longitude", String.valueOf(longitude)));
		
		return requestValue;
	}
	
	/**
	 * Sends the coordinates as query parameters to the around endpoint, without a dialog.
	 */
	public static void getLocationAroundList(Context context, double latitude, double longitude, final RequestProgressListener requestProgressListener) {
		HttpURLConnectionTask asyncTaskObject = new HttpURLConnectionTask(context, HttpURLConnectionTask.Method.GET, getRequestValueForLocation(latitude, longitude), new HttpURLConnectionTaskCallback() {
			@Override
			public void onHttpURLConnectionTaskPreExecute() {
				requestProgressListener.onStart();
			}

			@Override
			public void onHttpURLConnectionTaskPostExecute(String result) {
				requestProgressListener.onCompleted(result);
			}

			@Override
			public void onHttpURLConnectionTaskError(String errorMessage, int httpResponseCode) {
				requestProgressListener.onError(errorMessage, httpResponseCode);
			}
		});

		asyncTaskObject.setUseProgressDialog(false);
		asyncTaskObject.execute(RADAR_LOCATION_AROUND_API_URL);
	}
	
	/**
	 * Posts the coordinates as a JSON body to the update endpoint, with a progress dialog.
	 */
	public static void sendLocationToServer(Context context, double latitude, double longitude, final RequestProgressListener requestProgressListener) {
		HttpURLConnectionTask asyncTaskObject = new HttpURLConnectionTask(context, HttpURLConnectionTask.Method.POST, getRequestValueForLocation(latitude, longitude), new HttpURLConnectionTaskCallback() {
			@Override
			public void onHttpURLConnectionTaskPreExecute() {
				requestProgressListener.onStart();
			}

			@Override
			public void onHttpURLConnectionTaskPostExecute(String result) {
				requestProgressListener.onCompleted(result);
			}

			@Override
			public void onHttpURLConnectionTaskError(String errorMessage, int httpResponseCode) {
				requestProgressListener.onError(errorMessage, httpResponseCode);
			}
		});

		asyncTaskObject.setUseContentTypeJSON(true);
		// True is already the default; it is set explicitly here next to the JSON option, before
		// execute.
		asyncTaskObject.setUseProgressDialog(true);
		asyncTaskObject.execute(RADAR_LOCATION_UPDATE_API_URL);
	}
}
