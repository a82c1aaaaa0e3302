/*
 * Shows a message conversation with one user, whose ID comes from the launching intent, as a web
 * page inside a ShowWebContentFragment, and links native controls to that page's JavaScript.
 * Native buttons call page functions such as closeSocket, clearMessage and blockUser through
 * loadUrl with a javascript: URL. The page calls back through the object registered as "Android"
 * to set the top bar title and the block state. The fragment's callbacks drive the order of work:
 * once its view exists the message URL is loaded and the interface is added, and pause, resume and
 * destroy are passed on to its WebView.
 */
package com.almevia.twoqueens.activity.postmessage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almevia.twoqueens.R;
import com.almevia.twoqueens.base.BaseActivity;
import com.almevia.twoqueens.base.webview.BaseWebAppInterface;
import com.almevia.twoqueens.base.webview.ShowWebContentFragment;
import com.almevia.twoqueens.base.webview.ShowWebContentFragmentCallback;
import com.almevia.twoqueens.utilities.IntentManagerUtils;
import com.almevia.twoqueens.utilities.PopupUtils;

@SuppressLint("JavascriptInterface")
public class PostMessageActivity extends BaseActivity implements
		ShowWebContentFragmentCallback, View.OnClickListener {

	private ShowWebContentFragment showWebContentFragment;
	private TextView tvTopBarTitle;
	private ImageButton btnBack;
	private ImageButton btnMenu;
	private Button btnClearHistory;
	private Button btnBlockUser;
	private Button btnViewUserProfile;
	private LinearLayout menubar;
	private RelativeLayout membrane;
	/**
	 * -1 means no conversation was given; onCreate closes the activity if the value is still -1
	 * after reading the bundle.
	 */
	private int userID = -1;

	private int getLayoutResource() {
		return R.layout.activity_postmessage;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayoutResource());

		// A missing bundle or a missing "user.id" key leaves userID at -1, so the toast-and-finish
		// branch runs and no views, listeners or fragment are ever set up.
		Bundle bundle = IntentManagerUtils.getBundleValue(getIntent());
		if (bundle != null) {
			userID = bundle.getInt("user.id", -1);
		}
		if (userID != -1) {
			getReferencesToViews();
			setListener();
			setupPage();
		} else {
			PopupUtils.showToast(this, R.string.conversation_not_exist);
			finish();
		}
	}

	private void getReferencesToViews() {
		tvTopBarTitle = (TextView) findViewById(R.id.activity_postmessage_tvTopBarTitle);
		btnBack = (ImageButton) findViewById(R.id.activity_postmessage_btnBack);
		btnMenu = (ImageButton) findViewById(R.id.activity_postmessage_btnMenu);
		btnClearHistory = (Button) findViewById(R.id.activity_postmessage_button_clearHistory);
		btnBlockUser = (Button) findViewById(R.id.activity_postmessage_button_blockUser);
		btnViewUserProfile = (Button) findViewById(R.id.activity_postmessage_button_viewuserprofile);
		menubar = (LinearLayout) findViewById(R.id.activity_postmessage_menuBar);
		membrane = (RelativeLayout) findViewById(R.id.activity_postmessage_fragmentMembrane);
	}

	private void setListener() {
		final RelativeLayout rootContainer = (RelativeLayout) findViewById(R.id.activity_postmessage_rootContainer);

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Depends on setupPage having assigned showWebContentFragment; the page's
				// closeSocket is called before finish so the page gets a chance to run it.
				showWebContentFragment.getWebview().loadUrl(
						"javascript:closeSocket()");
				Log.d("dev", "finish");
				finish();
			}
		});

		btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu bar and the membrane always change visibility together, so while the
				// menu is open a tap anywhere on the membrane closes it.
				if (menubar.getVisibility() == View.INVISIBLE) {
					menubar.setVisibility(View.VISIBLE);
					membrane.setVisibility(View.VISIBLE);
				} else {
					menubar.setVisibility(View.INVISIBLE);
					membrane.setVisibility(View.INVISIBLE);
				}
			}
		});

		btnClearHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(PostMessageActivity.this)
						.setMessage(
								"Are you sure you want to clear history?")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// Clearing is carried out by the page's clearMessage; the
										// native side only hides the menu afterwards.
										showWebContentFragment.getWebview()
												.loadUrl(
														"javascript:clearMessage()");
										menubar.setVisibility(View.INVISIBLE);
										membrane.setVisibility(View.INVISIBLE);
									}
								}).setNegativeButton(android.R.string.no, null)
						.show();
			}
		});

		btnBlockUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String confirmString = "Are you sure you want to block this user?";

				// Only the dialog text depends on the button label, which
				// setBlockOnJavascriptThread keeps up to date; the confirmed action is the same
				// blockUser() call in both cases.
				if (btnBlockUser.getText().toString()
						.equalsIgnoreCase("Unblock user")) {
					confirmString = "Are you sure you want to unblock this user?";
				}

				new AlertDialog.Builder(PostMessageActivity.this)
						.setMessage(confirmString)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										showWebContentFragment.getWebview()
												.loadUrl(
														"javascript:blockUser()");
										menubar.setVisibility(View.INVISIBLE);
										membrane.setVisibility(View.INVISIBLE);
									}
								}).setNegativeButton(android.R.string.no, null)
						.show();
			}
		});

		membrane.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menubar.setVisibility(View.INVISIBLE);
				membrane.setVisibility(View.INVISIBLE);
			}
		});

		// A tap on the root container also hides the menu, so it closes even where the membrane
		// does not receive the tap.
		rootContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menubar.setVisibility(View.INVISIBLE);
				membrane.setVisibility(View.INVISIBLE);
			}
		});

		btnViewUserProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The same ID and key that this activity reads in onCreate are passed on to the
				// profile screen.
				bundle.putInt("user.id", userID);
				IntentManagerUtils.goToUserProfileActivity(
						PostMessageActivity.this, bundle);
			}
		});

	}

	private void setupPage() {
		showWebContentFragment = ShowWebContentFragment
				.newInstance(PostMessageActivity.this);
		// commitAllowingStateLoss does not throw if the activity state has already been saved, but
		// the transaction may be lost if that state is later restored.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.activity_postmessage_fragmentContainer,
						showWebContentFragment).commitAllowingStateLoss();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean isProcessed = false;
		// The back key is handled here only if super did not consume it; it does the same
		// closeSocket-then-finish steps as the back button, and every other key returns false.
		if (!super.onKeyDown(keyCode, event)) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				showWebContentFragment.getWebview().loadUrl(
						"javascript:closeSocket()");
				finish();
				isProcessed = true;
				break;
			}
		}

		return isProcessed;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onWebPageStart(WebView view, String url, Bitmap favicon) {

	}

	@Override
	public void onWebPageFinish(WebView view, String url) {

	}

	@Override
	public void onPageError(WebView view, int errorCode, String description,
			String failingUrl) {

	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}

	@Override
	public void onCreateViewShowWebContentFragment(View v) {
		showWebContentFragment
				.loadURL(String
						.format("https://app.example/message/%d",
								userID));
		showWebContentFragment.getWebview().addJavascriptInterface(
				new WebAppInterface(PostMessageActivity.this), "Android");

	}

	/**
	 * The page calls these methods from JavaScript, so every view change is posted to the UI
	 * thread through runOnUiThread.
	 */
	public class WebAppInterface extends BaseWebAppInterface {
		protected WebAppInterface(Context con) {
			super(con);
		}

		@Override
		@JavascriptInterface
		public void loadURL(String url) {
			// Navigation requested by the page is handed back to the fragment rather than handled
			// here.
			showWebContentFragment.loadURLFromPage(url);
		}

		@Override
		public void setTopBarTitleOnJavascriptThread(final String title) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Shorten long titles to fit the top bar
					String subject = title;
					// Titles longer than 20 characters are cut to 20: a 25-character title becomes
					// its first 17 characters plus "...", and a title of exactly 20 characters is
					// left unchanged.
					if (title.length() > 20)
						subject = title.substring(0, 17) + "...";
					tvTopBarTitle.setText(subject);
				}
			});

		}

		@Override
		public void setTopBarSubTitleOnJavascriptThread(final String subTitle) {
		}

		@Override
		public void setCurrentCategoryOnJavascriptThread(String category) {

		}

		@Override
		public void setBlockOnJavascriptThread(final String isBlock) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Only the exact string "true" counts as blocked, so values such as "TRUE" or
					// "1" set the label to "Block user"; the toast appears each time the page
					// reports a blocked user.
					if (isBlock.equals("true")) {
						btnBlockUser.setText("Unblock user");
						PopupUtils.showToast(PostMessageActivity.this,
								R.string.activity_postmessage_alert_user_is_blocked);
					} else {
						btnBlockUser.setText("Block user");
					}
				}
			});
		}

	}

	@Override
	public void onWebPageLoadResource(WebView view, String url) {

	}

	@Override
	public void onResumeShowWebContentFragment() {
		// Resumes the WebView together with the fragment, so it runs again after
		// onPauseShowWebContentFragment has paused it.
		showWebContentFragment.getWebview().onResume();

	}

	@Override
	public void onPauseShowWebContentFragment() {
		showWebContentFragment.getWebview().onPause();

	}

	@Override
	public void onDestroyShowWebContentFragment() {
		Log.d("Dev", "messeger destroy");
		// The fragment's WebView is torn down when the fragment is destroyed; after this, no other
		// callback here should touch getWebview().
		showWebContentFragment.destroyWebView(PostMessageActivity.this);

	}

	@Override
	public void onSwipeRefresh() {

	}

}
