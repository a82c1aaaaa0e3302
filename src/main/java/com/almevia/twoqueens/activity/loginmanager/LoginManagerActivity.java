/*
 * Signs a user in with either an email and password or a Facebook session, then sends them to the
 * main screen or to a profile form that creates a new account. onCreate sets up a Facebook
 * UiLifecycleHelper whose status callback feeds onSessionStateChange. An opened session fetches
 * the Graph user and asks the web server to log in with that token. An empty server answer fills
 * MyProfileFragment from the Graph user, and the fragment's onEditDone registers the account.
 * Every success stores the authentication data, calls getUserProfile and opens the main activity.
 * Back handling reads which of the two containers is visible to choose between returning to the
 * login form and finishing.
 */
package com.almevia.twoqueens.activity.loginmanager;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.FacebookDialog.PendingCall;
import com.facebook.widget.LoginButton;
import com.google.gson.JsonObject;
import com.almevia.twoqueens.R;
import com.almevia.twoqueens.base.BaseActivity;
import com.almevia.twoqueens.fragment.myprofile.MyProfileFragment;
import com.almevia.twoqueens.fragment.myprofile.MyProfileFragment.MyProfileFragmentCallback;
import com.almevia.twoqueens.model.UserInfo;
import com.almevia.twoqueens.utilities.CommonUtilities;
import com.almevia.twoqueens.utilities.DeviceUtils;
import com.almevia.twoqueens.utilities.FacebookAPIConnection;
import com.almevia.twoqueens.utilities.IntentManagerUtils;
import com.almevia.twoqueens.utilities.PopupUtils;
import com.almevia.twoqueens.utilities.SharedPreferenceUtils;
import com.almevia.twoqueens.utilities.StringUtils;
import com.almevia.twoqueens.utilities.TransparentProgressDialog;
import com.almevia.twoqueens.utilities.WebServerConnection;
import com.almevia.twoqueens.utilities.WebServerConnection.RegisterAccountCallback;
import com.almevia.twoqueens.utilities.WebServerConnection.RequestProgressListener;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManagerActivity extends BaseActivity implements
		OnClickListener, MyProfileFragmentCallback {
	private LoginButton btnFacebookLogin;
	private EditText edtEmail;
	private EditText edtPassword;
	private MyProfileFragment myProfileFragment;
	private GraphUser facebookUser;
	/**
	 * Copied from the session once the Graph user arrives; on the email path it stays empty, and
	 * onEditDone passes it to registerAccount as it is.
	 */
	private String facebookToken = "";
	/**
	 * Cache for getDevicePhoneNumber; while it is empty the lookup is repeated on each call, so an
	 * empty result from DeviceUtils is retried next time.
	 */
	private String devicePhoneNumber = "";

	private Button btnSignIn;
	private View loginManagerContainer;
	private View myProfileContainer;
	/**
	 * Indicator that is switched only between GONE and VISIBLE; the show and hide methods test the
	 * current visibility first, so repeated calls neither restart nor clear the animation.
	 */
	private View recentFlashLight;

	/**
	 * Created at the end of setupPage and used only by makeLoginRequest, which shows it before the
	 * request and dismisses it in onError or onCompleted.
	 */
	private TransparentProgressDialog progress;
	/**
	 * Built by setupFlashLightAnimation during setupPage; showRecentFlashLight starts it, so it
	 * must exist before the indicator is first shown.
	 */
	private AlphaAnimation flashLightAnimation;

	/**
	 * Forwards every lifecycle call of this activity (create, resume, pause, stop, destroy, save
	 * state, activity result) to the Facebook session, which is how the login result reaches the
	 * status callback.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Every session state change, including failed or cancelled logins, is routed to
	 * onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	/**
	 * Given to uiHelper.onActivityResult for Facebook dialog results; both outcomes are only
	 * logged.
	 */
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		@Override
		public void onError(PendingCall pendingCall, Exception error,
				Bundle data) {
			PopupUtils.showDebugLog("justtest",
					String.format("Error: %s", error.toString()));
		}

		@Override
		public void onComplete(PendingCall pendingCall, Bundle data) {
			PopupUtils.showDebugLog("justtest", "Success!");
		}
	};

	public int getResourceLayout() {
		return R.layout.activity_login_manager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must be set before getReferencesToViews, and the views must be found
		// before setListener and setupPage touch them.
		setContentView(getResourceLayout());
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		getReferencesToViews();
		setListener();
		setupPage();
	}

	private void getReferencesToViews() {
		btnSignIn = (Button) findViewById(R.id.activity_loginmanager_btnSignIn);
		loginManagerContainer = findViewById(R.id.activity_loginmanager_loginManagerContainer);
		myProfileContainer = findViewById(R.id.activity_loginmanager_myProfileContainer);
		btnFacebookLogin = (LoginButton) findViewById(R.id.activity_loginmanager_btnFacebookLogin);
		edtEmail = (EditText) findViewById(R.id.activity_loginmanager_edtEmail);
		edtPassword = (EditText) findViewById(R.id.activity_loginmanager_edtPassword);
		recentFlashLight = findViewById(R.id.activity_main_tabhost_tabbutton_recent_flashlight);
	}

	/**
	 * The system back handling runs first; afterwards the indicator is shown only if both fields
	 * hold text.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		if (!StringUtils.isEmpty(edtEmail.getText().toString())
				&& !StringUtils.isEmpty(edtPassword.getText().toString())) {
			showRecentFlashLight();
		}
	}

	private void showRecentFlashLight() {
		if (recentFlashLight.getVisibility() == View.GONE) {
			recentFlashLight.setVisibility(View.VISIBLE);
			recentFlashLight.startAnimation(flashLightAnimation);
		}
	}

	private void setupFlashLightAnimation() {
		// Fades from fully opaque to invisible in 100 ms; REVERSE with INFINITE repeats then fades
		// back, giving a 200 ms blink that runs until clearAnimation.
		flashLightAnimation = new AlphaAnimation(1.0f, 0.0f);
		flashLightAnimation.setDuration(100);
		flashLightAnimation.setInterpolator(new LinearInterpolator());
		flashLightAnimation.setRepeatCount(Animation.INFINITE);
		flashLightAnimation.setRepeatMode(Animation.REVERSE);
	}

	private void hideRecentFlashLight() {
		if (recentFlashLight.getVisibility() != View.GONE) {
			recentFlashLight.clearAnimation();
			recentFlashLight.setVisibility(View.GONE);
		}
	}

	private void setListener() {
		btnSignIn.setOnClickListener(this);
	}

	private void setupPage() {
		// The read permissions must be set on the button before it opens a session, so the Graph
		// user holds the fields used later (gender, email, birthday).
		btnFacebookLogin
				.setReadPermissions(FacebookAPIConnection.getListPermission());
		loginManagerContainer.setVisibility(View.VISIBLE);
		myProfileContainer.setVisibility(View.GONE);
		// Tapping the Facebook button clears the indicator that the email and password fields may
		// have turned on.
		btnFacebookLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideRecentFlashLight();
			}
		});

		// color for login facebook button (sign up with facebook button)
		btnFacebookLogin
				.setBackgroundResource(R.drawable.selector_facebook_login_background);
		btnFacebookLogin.setText("SIGN UP WITH FACEBOOK");
		// The alpha byte 0x80 makes the white text about half transparent; the same colour is used
		// on the sign-in button.
		btnFacebookLogin.setTextColor(Color.parseColor("#80FFFFFF"));

		btnSignIn
				.setBackgroundResource(R.drawable.selector_facebook_login_background);
		btnSignIn.setTextColor(Color.parseColor("#80FFFFFF"));

		/* remove the default icons of the Facebook button */
		btnFacebookLogin.setCompoundDrawablesWithIntrinsicBounds(null, null,
				null, null);

		// Must run before any listener below can call showRecentFlashLight.
		setupFlashLightAnimation();

		edtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// A null event, as the keyboard's Done action brings, is checked by actionId alone.
				// Because && binds tighter than ||, the Enter key check applies only to the last
				// comparison, and any ACTION_DOWN event is handled.
				if (event != null || actionId == EditorInfo.IME_ACTION_DONE) {
					if (actionId == EditorInfo.IME_ACTION_DONE
							|| event.getAction() == KeyEvent.ACTION_DOWN
							|| event.getAction() == 4
							&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						// Hides the keyboard, then shows the indicator only when both fields are
						// filled and hides it otherwise; returning true consumes the action.
						InputMethodManager imm = (InputMethodManager) LoginManagerActivity.this
								.getSystemService(LoginManagerActivity.this.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								edtEmail.getWindowToken(), 0);

						if (!StringUtils.isEmpty(edtEmail.getText().toString())
								&& !StringUtils.isEmpty(edtPassword.getText()
										.toString())) {
							showRecentFlashLight();
						} else {
							hideRecentFlashLight();
						}
						handled = true;
					}
				}
				return handled;
			}
		});

		// Same rules as the email listener, except that the keyboard is hidden through the
		// password field's window token.
		edtPassword
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						if (event != null || actionId == EditorInfo.IME_ACTION_DONE) {
							if (actionId == EditorInfo.IME_ACTION_DONE
									|| event.getAction() == KeyEvent.ACTION_DOWN
									|| event.getAction() == 4
									&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
								InputMethodManager imm = (InputMethodManager) LoginManagerActivity.this
										.getSystemService(LoginManagerActivity.this.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										edtPassword.getWindowToken(), 0);

								if (!StringUtils.isEmpty(edtEmail.getText()
										.toString())
										&& !StringUtils.isEmpty(edtPassword
												.getText().toString())) {
									showRecentFlashLight();
								} else {
									hideRecentFlashLight();
								}

								handled = true;
							}
						}
						return handled;
					}
				});

		// Leaving either field re-checks both fields, so clearing one of them and moving away
		// hides the indicator.
		edtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (!StringUtils.isEmpty(edtEmail.getText().toString())
							&& !StringUtils.isEmpty(edtPassword.getText()
									.toString())) {
						showRecentFlashLight();
					} else {
						hideRecentFlashLight();
					}
				}
			}
		});

		edtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (!StringUtils.isEmpty(edtEmail.getText().toString())
							&& !StringUtils.isEmpty(edtPassword.getText()
									.toString())) {
						showRecentFlashLight();
					} else {
						hideRecentFlashLight();
					}
				}
			}
		});

		// The dialog uses a custom loading drawable and is only shown and dismissed here, never
		// recreated.
		progress = new TransparentProgressDialog(this,
				R.drawable.ic_custom_loading1);

	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
		// Pairs with deactivateApp in onPause, so app events mark when this screen is in the
		// foreground.
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passing the result to uiHelper lets the Facebook login activity finish opening the
		// session, which then reaches the status callback.
		uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Call the 'deactivateApp' method to log an app event for use in
		// analytics and advertising reporting. Do so in
		// the onPause methods of the primary Activities that an app may be
		// launched into.
		uiHelper.onPause();
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean wasHandled = false;
		// Back is handled here only when the superclass did not consume the key; in that case
		// doBackEvent runs and true is returned, and any other key returns false.
		if (!super.onKeyDown(keyCode, event)
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			doBackEvent();
			wasHandled = true;
		}
		return wasHandled;
	}

	/**
	 * With the profile form visible, back returns to the login form; with the login form visible,
	 * it finishes; if neither is visible, nothing happens.
	 */
	private void doBackEvent() {
		// MyProfileFragment for editing profile
		if (isMyProfileShowing()) {
			showLoginManager();
		} else if (isLoginManagerShowing()) {
			finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		uiHelper.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
		// An open active session is closed and its token cleared; if no session is active, a new
		// one is made active and cleared, so no cached token survives this screen.
		Session session = Session.getActiveSession();
		if (session != null) {
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
		} else {
			session = new Session(this);
			Session.setActiveSession(session);
			session.closeAndClearTokenInformation();
		}
	}

	private void onSessionStateChange(final Session session, SessionState state,
			Exception exception) {
		// Cancel and authorization errors only show their message; other exceptions fall through
		// to the state check, so an opened state still proceeds.
		if (exception instanceof FacebookOperationCanceledException
				|| exception instanceof FacebookAuthorizationException) {
			PopupUtils.showToastWithLongTime(this, exception.getMessage());
		} else if (state.isOpened()) {
			/* store access token to shared preference for later use */
			SharedPreferenceUtils.storeFacebookAccessToken(this,
					session.getAccessToken());

			// Runs asynchronously; the session is closed only when a non-null user comes back.
			Request.newMeRequest(session, new Request.GraphUserCallback() {

				@Override
				public void onCompleted(GraphUser user, Response response) {
					if (user != null) {
						facebookUser = user;
						facebookToken = session.getAccessToken();
						// The server decides by the token alone whether this Facebook account is
						// already registered.
						WebServerConnection.loginUsingFacebookAccount(
								LoginManagerActivity.this, facebookToken,
								new RequestProgressListener() {

									@Override
									public void onStart() {
									}

									@Override
									public void onError(String message,
											int statusCode) {
										PopupUtils.showDebugLog("justtest",
												"loging facebook: " + message
														+ " code:" + statusCode);
									}

									@Override
									public void onCompleted(String jsonString) {
										// an empty result means the account is not registered yet
										if (StringUtils
												.isStringEmpty(jsonString)) {
											// For a user whose gender does not start with "f",
											// this gets null, and loadMyProfileFragment then does
											// nothing.
											loadMyProfileFragment(getUserInfoFromCurrentFacebookGraph());
										} else {
											PopupUtils.showDebugLog("justtest",
													"result received");
											// Order matters: authentication data is stored before
											// getUserProfile, and then this activity is replaced
											// by the main one.
											SharedPreferenceUtils
													.storeAuthenticationData(
															LoginManagerActivity.this,
															jsonString);
											getUserProfile();
											goToHomePageAndFinishSelf();
										}

										// Runs for both the new and the registered account, so the
										// Facebook ID is stored either way.
										if (facebookUser != null) {
											SharedPreferenceUtils
													.storeFacebookID(
															LoginManagerActivity.this,
															facebookUser
																	.getId());
										}
									}
								});
						// Closes the session right after the server request is started;
						// facebookToken already holds the copy that registration needs.
						session.close();
					}
				}
			}).executeAsync();
		}
	}

	/**
	 * Returns null when there is no Graph user, or when gender is missing or does not start with
	 * "f" (a toast is shown then); for example "female" passes and "male" yields null.
	 */
	private UserInfo getUserInfoFromCurrentFacebookGraph() {
		UserInfo userInfo = null;
		if (facebookUser != null) {
			Object objGender = facebookUser.asMap().get("gender");
			String gender = "";
			if (objGender != null) {
				gender = objGender.toString();
			}
			PopupUtils.showDebugLog("justtest", "gender: " + gender);
			if (!StringUtils.isStringEmpty(gender) && gender.startsWith("f")) {
				Object objEmail = facebookUser.asMap().get("email");
				String firstName = facebookUser.getFirstName();
				String lastName = facebookUser.getLastName();
				String email = "";
				if (objEmail != null) {
					email = objEmail.toString();
				}
				String birthday = facebookUser.getBirthday();
				// The picture address is built from the Graph user's ID, asking for a 360 by 360
				// image.
				String imageUrl = String
						.format("http://graph.facebook.com/%s/picture?type=large&width=360&height=360",
								facebookUser.getId());
				// Stays 0 when there is no birthday; otherwise the Graph date is converted by
				// convertDateFormat, parsed to a Calendar and turned into epoch milliseconds.
				long birthdayMillis = 0;
				if (!StringUtils.isStringEmpty(birthday)) {
					birthdayMillis = CommonUtilities.parseDateToCalendar(
							CommonUtilities.convertDateFormat(birthday))
							.getTimeInMillis();
				}
				// The ID is left empty, as the account does not exist on the server yet.
				userInfo = new UserInfo("", firstName, lastName, email, gender,
						birthdayMillis, imageUrl, getDevicePhoneNumber());
			} else {
				PopupUtils.showToastWithLongTime(this,
						"This app is for females only.");
			}
		}
		return userInfo;
	}

	/**
	 * Looks up the number lazily and keeps it in devicePhoneNumber for later calls.
	 */
	private String getDevicePhoneNumber() {
		if (StringUtils.isStringEmpty(devicePhoneNumber)) {
			devicePhoneNumber = DeviceUtils.getPhoneNumber(this);
		}
		return devicePhoneNumber;
	}

	/**
	 * Starts the main activity with no extras and finishes this one, so back from home does not
	 * return here.
	 */
	private void goToHomePageAndFinishSelf() {
		IntentManagerUtils.goToMainActivity(LoginManagerActivity.this, null);
		LoginManagerActivity.this.finish();
	}

	@Override
	public void onClick(View v) {
		// Only the sign-in button uses this listener; other IDs are ignored.
		switch (v.getId()) {
		case R.id.activity_loginmanager_btnSignIn:
			makeLoginRequest();
			break;
		}
	}

	/**
	 * Nothing is sent unless both fields are non-empty; otherwise a toast asks for them.
	 */
	private void makeLoginRequest() {
		String strEmail = edtEmail.getText().toString();
		String strPassword = edtPassword.getText().toString();
		if (!StringUtils.isStringEmpty(strEmail)
				&& !StringUtils.isStringEmpty(strPassword)) {
			// Show progress dialog
			progress.show();
			WebServerConnection.loginUsingLocalAccount(
					LoginManagerActivity.this, strEmail, strPassword,
					new RequestProgressListener() {

						@Override
						public void onStart() {
							hideRecentFlashLight();
						}

						@Override
						public void onError(String errorMess, int errorCode) {
							// A failed request only closes the dialog; no message is shown to the
							// user.
							if (progress != null && progress.isShowing()) {
								progress.dismiss();
							}
						}

						@Override
						public void onCompleted(String result) {
							// Dismiss progress dialog
							if (progress != null && progress.isShowing()) {
								progress.dismiss();
							}

							// An empty reply means "Login fail!"; a reply without an access_token
							// means wrong credentials; only a reply with a token is stored.
							if (!StringUtils.isStringEmpty(result)) {
								PopupUtils.showDebugLog("justtest", "login result received");
								String accessToken = getAccessTokenFromJSONResult(result);
								if (!StringUtils.isStringEmpty(accessToken)) {
									SharedPreferenceUtils
											.storeAuthenticationData(
													LoginManagerActivity.this,
													result);
									/* load user profile */
									getUserProfile();
									goToHomePageAndFinishSelf();
								} else {
									PopupUtils.showToast(
											LoginManagerActivity.this,
											"Invalid username or password!");
								}
							} else {
								PopupUtils.showToast(
										LoginManagerActivity.this,
										"Login fail!");
							}
						}
					});
		} else {
			PopupUtils.showToast(this, "Please enter your email and password!");
		}
	}

	/**
	 * The two containers are always switched together, so exactly one of them is visible after
	 * either call.
	 */
	public void showMyProfile() {
		myProfileContainer.setVisibility(View.VISIBLE);
		loginManagerContainer.setVisibility(View.GONE);
	}

	public void showLoginManager() {
		myProfileContainer.setVisibility(View.GONE);
		loginManagerContainer.setVisibility(View.VISIBLE);
	}

	public boolean isMyProfileShowing() {
		return myProfileContainer.getVisibility() == View.VISIBLE;
	}

	public boolean isLoginManagerShowing() {
		return loginManagerContainer.getVisibility() == View.VISIBLE;
	}

	/**
	 * Null input is ignored; otherwise the fragment replaces whatever is in its container, gets
	 * this activity as its callback, and the profile container is shown.
	 */
	public void loadMyProfileFragment(UserInfo userInfo) {
		if (userInfo != null) {
			myProfileFragment = MyProfileFragment.newInstance(userInfo, this,
					false);
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager
					.beginTransaction()
					.replace(
							R.id.activity_loginmanager_myProfileFragmentContainer,
							myProfileFragment).commit();
			showMyProfile();
		}
	}

	/**
	 * Returns the "access_token" value, or null when the text is empty, is not valid JSON or has
	 * no such key (getString throws and the exception is caught); for example
	 * {"access_token":"abc"} gives "abc" and {"error":1} gives null.
	 */
	public String getAccessTokenFromJSONResult(String json) {
		if (!StringUtils.isStringEmpty(json)) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				return jsonObject.getString("access_token");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public void onBackButtonClick() {
		doBackEvent();
	}

	@Override
	public void onEditDone(final UserInfo currentUserInfo, String imagefilePath,
			String password) {
		if (!StringUtils.isStringEmpty(currentUserInfo.getEmail())
				&& !StringUtils.isStringEmpty(password)) {
			WebServerConnection.registerAccount(this, currentUserInfo,
					imagefilePath, facebookToken, password,
					new RegisterAccountCallback() {

						@Override
						public void onCompleted(Exception exception, JsonObject result) {
							if (exception == null) {
								PopupUtils
										.showDebugLog("justtest", "exeption null");
							} else {
								PopupUtils.showDebugLog("justtest",
										"exeption: " + exception.getMessage());
							}
							// A null result counts as failure whatever the exception was; a result
							// without an access_token also fails.
							if (result == null) {
								PopupUtils.showDebugLog("justtest", "jsonobject null");
								PopupUtils.showToast(LoginManagerActivity.this,
										R.string.activity_loginmanager_alert_register_fail);
							} else {
								String authenData = result.toString();
								PopupUtils.showDebugLog("justtest", "auth data received");
								if(!StringUtils.isStringEmpty(getAccessTokenFromJSONResult(authenData))) {
									SharedPreferenceUtils
											.storeAuthenticationData(
													LoginManagerActivity.this,
													authenData);
									/* load user profile */
									getUserProfile();
									goToHomePageAndFinishSelf();
									PopupUtils.showToast(
											LoginManagerActivity.this,
											R.string.activity_loginmanager_alert_register_success);
								} else {
									PopupUtils.showToast(
											LoginManagerActivity.this,
											R.string.activity_loginmanager_alert_register_fail);
								}
							}
						}
					});
		} else {
			PopupUtils
					.showToast(this,
							R.string.activity_loginmanager_alert_email_and_password_null);
		}

	}

	/**
	 * Called only after storeAuthenticationData on each of the three success paths; the returned
	 * JSON is converted to a UserInfo and saved, and errors are only logged.
	 */
	private void getUserProfile() {
		WebServerConnection.getAccountProfile(this,
				new RequestProgressListener() {

					@Override
					public void onStart() {
					}

					@Override
					public void onError(String errorMess, int errorCode) {
						PopupUtils.showDebugLog("justtest", "message: " + errorMess + " code: " + errorCode);
					}

					@Override
					public void onCompleted(String result) {
						PopupUtils.showDebugLog("justtest", "get account profile: " + result);
						SharedPreferenceUtils.storeUserInfoToPref(
								LoginManagerActivity.this,
								SharedPreferenceUtils.convertJSONStringToUserInfo(result));

					}
				});

	}

}
