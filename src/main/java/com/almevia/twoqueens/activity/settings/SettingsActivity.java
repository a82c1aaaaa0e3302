/*
 * Runs the settings screen, which swaps between a frame of buttons and a fragment container that
 * first holds a hidden web content fragment and later the profile editor. Every button click goes
 * through onClick. The push toggle flips a flag, saves it and relabels the button. Logout takes
 * two steps: confirming in the dialog loads a page in the hidden web fragment, and when that page
 * finishes loading, onWebPageFinish destroys the WebView, clears the app data, closes all
 * activities and opens login. Profile edits go through editDone to the server, and Back closes the
 * profile before it leaves the screen.
 */
package com.almevia.twoqueens.activity.settings;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.almevia.twoqueens.R;
import com.almevia.twoqueens.base.tabbar.TabBarActivity;
import com.almevia.twoqueens.base.webview.ShowWebContentFragment;
import com.almevia.twoqueens.base.webview.ShowWebContentFragmentCallback;
import com.almevia.twoqueens.fragment.myprofile.MyProfileFragment;
import com.almevia.twoqueens.model.UserInfo;
import com.almevia.twoqueens.utilities.CommonUtilities;
import com.almevia.twoqueens.utilities.IntentManagerUtils;
import com.almevia.twoqueens.utilities.PopupUtils;
import com.almevia.twoqueens.utilities.SharedPreferenceUtils;
import com.almevia.twoqueens.utilities.WebServerConnection;

public class SettingsActivity extends TabBarActivity implements View.OnClickListener, ShowWebContentFragmentCallback {
    private ShowWebContentFragment showWebContentFragment;
    private MyProfileFragment myProfileFragment;

    /**
     * Only one of these two is shown at a time; showFragmentContainer and showSettingsFrame always
     * toggle them as a pair.
     */
    private View fragmentContainer, settingsFrame;
    private Button btnShowMyProfile, btnLogout, btnEnableOrDisablePushNotification;
    private ImageButton btnBack;

    /**
     * Mirrors the stored push-notification preference: setupPage reads it, and each toggle click
     * flips it and writes it back.
     */
    private boolean enableGCM = true;

    /** Set once the logout page is requested; the rest of the logout waits for that page. */
    private boolean isLoggingOut = false;

    @Override
    public String getActivityClassName() {
        return SettingsActivity.class.getSimpleName();
    }

    @Override
    public int getLayoutResourceForBodyContent() {
        return R.layout.activity_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views must be looked up first, because setListener and setupPage both use the button
        // fields.
        getReferencesToViews();
        setListener();
        setupPage();
    }

    private void getReferencesToViews() {
        fragmentContainer = findViewById(R.id.activity_settings_fragmentcontainer);
        settingsFrame = findViewById(R.id.activity_settings_settingsframe);
        btnShowMyProfile = (Button) findViewById(R.id.activity_settings_btnShowMyProfile);
        btnLogout = (Button) findViewById(R.id.activity_settings_btnLogout);
        btnBack = (ImageButton) findViewById(R.id.activity_settings_btnBack);
        btnEnableOrDisablePushNotification = (Button) findViewById(R.id.activity_settings_btnEnablePushNotification);
    }

    private void setListener() {
        btnShowMyProfile.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnEnableOrDisablePushNotification.setOnClickListener(this);
    }

    private void setupPage() {
        // The fragment gets this activity as its callback, so its lifecycle and page events arrive
        // in the methods below.
        showWebContentFragment = ShowWebContentFragment.newInstance(this);

        FrameLayout container = (FrameLayout) findViewById(R.id.activity_settings_fragmentcontainer);
        getSupportFragmentManager().beginTransaction().replace(R.id.activity_settings_fragmentcontainer, showWebContentFragment).commit();

        // The container is left invisible rather than gone, so the web fragment can load the
        // logout page without the user seeing it.
        container.setVisibility(View.INVISIBLE);

        // Back still works through the hardware key, which onKeyDown routes to doBackEvent.
        btnBack.setVisibility(View.INVISIBLE);

        enableGCM = SharedPreferenceUtils.getPushNotificationEnable(this);
        updateUIForEnableGCMButton(enableGCM);
    }

    /**
     * The label names the opposite action: when push is enabled the button offers to disable it,
     * and the reverse.
     */
    private void updateUIForEnableGCMButton(boolean enable){
        if(enable){
            btnEnableOrDisablePushNotification.setText(R.string.activity_settings_button_disableGCM);
        } else {
            btnEnableOrDisablePushNotification.setText(R.string.activity_settings_button_enableGCM);
        }
    }

    @Override
    public void onCreateViewShowWebContentFragment(View v) {

    }

    @Override
    public void onResumeShowWebContentFragment() {
        // Forwards the fragment's resume and pause to the WebView, so the page pauses and resumes
        // along with the fragment.
        showWebContentFragment.getWebview().onResume();
    }

    @Override
    public void onPauseShowWebContentFragment() {
        showWebContentFragment.getWebview().onPause();
    }

    @Override
    public void onDestroyShowWebContentFragment() {
        showWebContentFragment.destroyWebView(this);
    }

    //Enable/Disable loading resource in ShowWebContentFragment
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load every URL itself instead of passing it to the app.
        return false;
    }

    @Override
    public void onWebPageStart(WebView view, String url, Bitmap favicon) {

    }

    @Override
    public void onWebPageLoadResource(WebView view, String url) {

    }

    @Override
    public void onWebPageFinish(WebView view, String url) {
        // Only a page that finishes after a logout request ends the session; the flag is cleared
        // first so a later page load cannot run finishLogout a second time.
        if (isLoggingOut) {
            isLoggingOut = false;
            finishLogout();
        }
    }

    @Override
    public void onPageError(WebView view, int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onSwipeRefresh() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The tab bar base class sees the key first; Back is handled here only when the base class
        // leaves it unhandled.
        if (!super.onKeyDown(keyCode, event)) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                doBackEvent();
                handled = true;
            }
        }

        return handled;
    }

    private void doBackEvent() {
        // A non-null profile fragment means the profile is open, so Back closes it and stays on
        // the settings screen.
        if(myProfileFragment != null) {
            hideMyProfile();
        } else {
            finish();
        }
    }

    private void logout() {
        // Both buttons dismiss the dialog, but only OK starts the logout; Cancel leaves all state
        // unchanged.
        final Dialog dialog = PopupUtils.createDialogTransparent(this, R.layout.common_dialog_ok_cancel, false);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.common_dialog_ok_cancel_tvTitle);
        Button btnOK = (Button) dialog.findViewById(R.id.common_dialog_ok_cancel_btnOK);
        Button btnCancel = (Button) dialog.findViewById(R.id.common_dialog_ok_cancel_btnCancel);

        tvTitle.setText(R.string.dialog_logout_title);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The WebView and the app's data stay until the logout page has loaded
                // (onWebPageFinish): a destroyed WebView or cleared data would cut the logout short.
                isLoggingOut = true;
                showWebContentFragment.loadURL("https://app.example/logout");
                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void finishLogout() {
        // Empties the list of URLs the web fragment has collected before the WebView is torn down.
        if (showWebContentFragment.getURLList().size() > 0) {
            showWebContentFragment.getURLList().clear();
        }

        //Destroy WebView
        showWebContentFragment.getWebview().destroyDrawingCache();
        // The WebView is destroyed before the app data is cleared and the activities are closed,
        // which is why this step only runs once the logout page has finished loading.
        showWebContentFragment.getWebview().destroy();
        showWebContentFragment.onDestroy();

        //Clear all data in this application
        CommonUtilities.clearApplicationData(SettingsActivity.this);

        // Closes the existing activity stack first, so the login screen that opens next is not
        // stacked on top of the logged-in screens.
        IntentManagerUtils.exitAllActivities(SettingsActivity.this);
        //Go to Login Activity Again
        IntentManagerUtils.goToLoginManagerActivity(SettingsActivity.this);
    }

    private void showMyProfile() {
        // The callback sends finished edits to editDone and the profile's own back button to
        // hideMyProfile.
        myProfileFragment = MyProfileFragment.newInstance(null, new MyProfileFragment.MyProfileFragmentCallback() {
            @Override
            public void onEditDone(UserInfo userInfo, String photoFilePath, String password) {
                editDone(userInfo, photoFilePath, password);
            }

            @Override
            public void onBackButtonClick() {
                onMyProfileBackButtonClick();
            }
        }, true);

        // The profile replaces the web fragment in the same container, and the frames are swapped
        // so the container is shown.
        getSupportFragmentManager().beginTransaction().replace(R.id.activity_settings_fragmentcontainer, myProfileFragment).addToBackStack(null).commit();
        showFragmentContainer();
    }

    private void hideMyProfile() {
        showSettingsFrame();
        // Clearing the field afterwards is what lets the next Back in doBackEvent finish the
        // activity instead of closing the profile again.
        getSupportFragmentManager().beginTransaction().remove(myProfileFragment).commit();
        myProfileFragment = null;
    }

    private void showFragmentContainer() {
        CommonUtilities.setViewGone(settingsFrame);
        CommonUtilities.setViewVisible(fragmentContainer);
    }

    private void showSettingsFrame() {
        CommonUtilities.setViewVisible(settingsFrame);
        CommonUtilities.setViewGone(fragmentContainer);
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
    public void onClick(View v) {
        // The base class handles its own clicks first; any id that matches no case below is
        // ignored here.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.activity_settings_btnBack:
                doBackEvent();
                break;
            case R.id.activity_settings_btnShowMyProfile:
                showMyProfile();
                break;
            case R.id.activity_settings_btnLogout:
                logout();
                break;
            case R.id.activity_settings_btnEnablePushNotification:
                // For example, a stored value of true becomes false when clicked: false is saved
                // and the label changes to the enable text.
                enableGCM = !enableGCM;
                SharedPreferenceUtils.setPushNotificationEnable(this, enableGCM);
                updateUIForEnableGCMButton(enableGCM);
                break;
        }
    }

    public void editDone(UserInfo userInfo, String photoFilePath, String password) {
        WebServerConnection.editProfile(this, userInfo, photoFilePath, password,
                new WebServerConnection.EditAccountCallback() {
            @Override
            public void onCompleted(Exception ex, JsonObject jsonObject) {
                // The edit counts as a success only when there is no exception and the reply body
                // is present; with no exception but a null body, the failure path runs with an
                // empty message.
                if(ex == null && jsonObject != null) {
                    onSendEditInfoToServerSuccess(jsonObject);
                } else {
                    onSendEditInfoToServerFail(ex != null?ex.getMessage():"");
                }
            }
        });
    }

    private void onSendEditInfoToServerSuccess(JsonObject jsonObject) {
        // The reply is parsed back into a UserInfo; if this returns null, nothing is stored and
        // the failure toast is shown instead.
        UserInfo editedUserInfo = SharedPreferenceUtils.convertJSONStringToUserInfo(jsonObject.toString());
        if(editedUserInfo != null) {
            PopupUtils.showDebugLog("justtest", "send edit data completed: " + jsonObject.toString());
            SharedPreferenceUtils.storeUserInfoToPref(this, editedUserInfo);
            PopupUtils.showToast(this, R.string.activity_settings_update_profile_success);
        } else {
            PopupUtils.showToast(this, R.string.activity_settings_update_profile_fail);
        }
    }

    private void onSendEditInfoToServerFail(String message) {
        PopupUtils.showDebugLog("justtest", "edit fail: " + message);
        PopupUtils.showToast(this, R.string.activity_settings_update_profile_fail);
    }

    /**
     * Also reached through the profile fragment's back-button callback; it has the same effect as
     * pressing Back while the profile is open.
     */
    public void onMyProfileBackButtonClick() {
        hideMyProfile();
    }

}
