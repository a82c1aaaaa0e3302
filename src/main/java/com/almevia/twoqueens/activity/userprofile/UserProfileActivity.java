/*
 * Shows another user's profile, using a user id passed in the intent extras. onCreate reads the id
 * and, when it is present and an authentication token is stored, starts a GET task with this
 * activity as its callback. The task callbacks show a progress dialog, parse the JSON reply into a
 * UserInfo and place a UserProfileFragment in the container. Cancelling the dialog stops the
 * request, and an empty reply closes the screen.
 */
package com.almevia.twoqueens.activity.userprofile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.almevia.twoqueens.R;
import com.almevia.twoqueens.base.BaseActivity;
import com.almevia.twoqueens.fragment.userprofile.UserProfileFragment;
import com.almevia.twoqueens.model.UserInfo;
import com.almevia.twoqueens.utilities.IntentManagerUtils;
import com.almevia.twoqueens.utilities.PopupUtils;
import com.almevia.twoqueens.utilities.SharedPreferenceUtils;
import com.almevia.twoqueens.utilities.StringUtils;
import com.almevia.twoqueens.utilities.TransparentProgressDialog;
import com.almevia.twoqueens.utilities.WebServerConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends BaseActivity implements WebServerConnection.GETRequestTaskCallback {
    private TransparentProgressDialog progressDialog;

    private WebServerConnection.GETRequestTask getUserInfoTask;

    private UserInfo userInfo;
    /**
     * A value of -1 means no user: an intent without a "user.id" entry leaves it at -1, and no
     * request is made.
     */
    private int userID = -1;

    private int getResourceLayout() {
        return R.layout.activity_userprofile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getResourceLayout());

        //Get User ID from Intent
        Bundle bundle = IntentManagerUtils.getBundleValue(getIntent());
        // Without a bundle or an id the screen stays empty, since the fragment is only added once
        // a reply has been parsed.
        if(bundle != null) {
            userID = bundle.getInt("user.id", -1);
            if(userID != -1) {
                getUserInfoWithUserID(userID);
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (!super.onKeyDown(keyCode, event)) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish();
                handled = true;
            }
        }

        return handled;
    }

    private void loadUserProfileToViews(){
        if(userInfo != null) {
            UserProfileFragment userProfileFragment = UserProfileFragment.newInstance(userInfo);
            // Allowing state loss lets the commit go through even when the reply arrives after the
            // activity has saved its state, where a plain commit() would throw.
            getSupportFragmentManager().beginTransaction().replace(R.id.activity_userprofile_fragmentContainer, userProfileFragment).commitAllowingStateLoss();
        }
    }

    private void getUserInfoWithUserID(int userID){
        String authenticationToken = SharedPreferenceUtils.getAuthenticationToken(this);
        // With no stored token, no request is sent and no progress dialog appears.
        if(!StringUtils.isStringEmpty(authenticationToken)) {
            getUserInfoTask = new WebServerConnection.GETRequestTask(this, authenticationToken, this);
            // The id fills the %d in the path; for example, a userID of 42 gives a path ending in
            // /user/42.
            getUserInfoTask.execute(String.format("https://app.example/api/user/%d", userID));
        }
    }

    @Override
    public void onGETRequestTaskPreExecute() {
        progressDialog = new TransparentProgressDialog(this, R.drawable.ic_custom_loading1);
        progressDialog.show();
        // Cancelling the dialog, for example with Back, stops a task that is still running and
        // closes the screen; a task that is already cancelled is left alone.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (getUserInfoTask != null && !getUserInfoTask.isCancelled()) {
                    getUserInfoTask.cancel(true);
                    finish();
                }
            }
        });
    }

    @Override
    public void onGETRequestTaskPostExecute(String result) {
        // An empty reply closes the screen; a malformed reply is only logged, which leaves the
        // screen without a profile.
        if(!StringUtils.isStringEmpty(result)) {
            try {
                PopupUtils.showDebugLog("justtest", "user profile: " + result);
                JSONObject userJSONObject = new JSONObject(result);
                // getInt and getString throw when their key is missing, which jumps to the catch;
                // optString returns an empty string when "about" is absent.
                int id = userJSONObject.getInt("id");
                String fullname = userJSONObject.getString("name");
                String photoURL = userJSONObject.getString("photo");
                // id, name, photo and about come from the reply; the other fields get blanks and 0.
                userInfo = new UserInfo(String.valueOf(id), fullname, "", "", "", 0L, photoURL, "");
                userInfo.setAbout(userJSONObject.optString("about"));
                loadUserProfileToViews();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            finish();
        }

        // Runs after both branches, so the dialog is also dismissed when finish() has just been
        // called.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onGETRequestTaskError(String errorMessage, int requestMethod) {

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dismisses the dialog when the activity pauses, so it does not stay on screen while the
        // activity is in the background.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
