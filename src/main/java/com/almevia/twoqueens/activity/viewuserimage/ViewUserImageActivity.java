package com.almevia.twoqueens.activity.viewuserimage;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.almevia.twoqueens.R;
import com.almevia.twoqueens.base.BaseActivity;
import com.almevia.twoqueens.model.UserInfo;
import com.almevia.twoqueens.utilities.ImageDownloader;
import com.almevia.twoqueens.utilities.IntentManagerUtils;
import com.almevia.twoqueens.utilities.PopupUtils;
import com.almevia.twoqueens.utilities.SharedPreferenceUtils;
import com.almevia.twoqueens.utilities.StringUtils;
import com.almevia.twoqueens.utilities.WebServerConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one user's photo and name, fetched from the server by the id passed in the intent.
 */
public class ViewUserImageActivity extends BaseActivity implements WebServerConnection.GETRequestTaskCallback {

    /**
     * -1 means no id was supplied. In that case no request is sent and the views stay empty.
     */
    private int userID = -1;
    private UserInfo userInfo;
    private WebServerConnection.GETRequestTask getUserInfoTask;

    // internal UI references
    private ImageView imageView;
    private TextView tvTitle;
    private ImageButton btnBack;

    // lifecycle methods

    private int getResourceLayout() {
        return R.layout.activity_viewuserimage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the userID from the intent (which will be required)
        Bundle bundleValue = IntentManagerUtils.getBundleValue(getIntent());
        if (bundleValue != null) {

            // A missing "user.id" extra yields -1, which skips the fetch.
            userID = bundleValue.getInt("user.id", -1);
            if (userID != -1) {
                getUserInfoWithUserID(userID);
            }
        }

        // Set the layout for this activity
        setContentView(getResourceLayout());

        // set references
        imageView = (ImageView) findViewById(R.id.activity_viewUserImage_imageView);
        tvTitle = (TextView) findViewById(R.id.activity_viewUserImage_tvTopBarTitle);
        btnBack = (ImageButton) findViewById(R.id.activity_viewUserImage_btnBack);

        //set Listener
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Handler for the keyDown of the back button
     *
     * @param keyCode code of key down event
     * @param event event
     * @return true if the back key was not handled by the superclass and this activity finished itself,
     * false otherwise
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BaseActivity returns false for the back key without passing it on, so back always
        // reaches the case below and this activity finishes itself.
        boolean handledByFocusedComponent = super.onKeyDown(keyCode, event);

        if (!handledByFocusedComponent) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;
            }
        }

        return false;
    }

    // end lifecycle methods

    // loads a user's information into the UI
    private void loadUserProfileToViews() {
        if (userInfo != null) {
            // The photo URL and title come only from the last successfully parsed response.
            ImageDownloader.getImageLoader(this).displayImage(userInfo.getPhotoURL(), imageView, ImageDownloader.getDisplayImageOptionsForAvatar(false), new ImageDownloader.AnimateFirstDisplayListener());
            tvTitle.setText(userInfo.getFirstName() + " " + userInfo.getLastName());
        }
    }

    /**
     * Get userInfo with user ID, this API require authentication token.
     *
     * @param userID - userID
     */
    private void getUserInfoWithUserID(int userID) {

        // Try to get the authentication token
        String authenticationToken = SharedPreferenceUtils.getAuthenticationToken(this);
        // With no stored token no request is made, and the screen stays blank.
        if (!StringUtils.isStringEmpty(authenticationToken)) {
            getUserInfoTask = new WebServerConnection.GETRequestTask(this, authenticationToken, this);
            // The id is appended as a decimal path segment; for example, 42 ends the path with
            // /user/42.
            getUserInfoTask.execute(String.format("https://app.example/api/user/%d", userID));
        }
    }

    @Override
    public void onGETRequestTaskPreExecute() {
    }

    // Transform JSON response in UserInfo model object
    @Override
    public void onGETRequestTaskPostExecute(String jsonResult) {
        // An empty response closes the screen. Malformed JSON is only logged and leaves it open.
        if (!StringUtils.isStringEmpty(jsonResult)) {
            try {

                // debug output
                PopupUtils.showDebugLog("justtest", "user profile: " + jsonResult);

                JSONObject user = new JSONObject(jsonResult);
                // getInt and getString throw JSONException for a missing or mistyped key, so
                // userInfo keeps its previous value.
                int id = user.getInt("id");
                String fullname = user.getString("name");
                String photoURL = user.getString("photo");

                // TODO call should update with all user fields
                userInfo = new UserInfo(String.valueOf(id), fullname, "", "", "", 0L, photoURL, "");

                // load the profile into the UI
                loadUserProfileToViews();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // An empty result is treated as "no such user" and closes the screen.
            finish();
        }

    }

    /**
     * Errors are ignored, so the screen stays open with no content.
     */
    @Override
    public void onGETRequestTaskError(String errorMessage, int statusCode) {

    }


    @Override
    protected void onPause() {
        super.onPause();
    }


}
