// Stand-in for Facebook SDK 3's LoginButton: a click signs in with the user set in the system
// properties facebook.user and facebook.token, or cancels if they are unset.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.SignInSetting;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.util.List;

/**
 * Each click starts a fresh Session, where the SDK's button logs out an open one, and reports to
 * the helper's callback directly.
 */
public class LoginButton extends Button {
	private OnClickListener appListener;
	private List<String> readPermissions;

	public LoginButton(Context context) {
		super(context);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (appListener != null) {
					appListener.onClick(v);
				}
				logIn();
			}
		});
	}

	/** The app's listener runs first on a click, then the sign-in. */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		appListener = listener;
	}

	/**
	 * Only stored; no permission is ever requested.
	 */
	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
	}

	private void logIn() {
		Session session = new Session(getContext());
		Session.setActiveSession(session);
		GraphUser user = SignInSetting.user();
		String token = SignInSetting.token();
		Session.StatusCallback callback = UiLifecycleHelper.getCurrentCallback();
		if (user != null && token != null) {
			session.open(token);
			if (callback != null) {
				callback.call(session, SessionState.OPENED, null);
			}
		} else {
			session.close();
			if (callback != null) {
				callback.call(session, SessionState.CLOSED_LOGIN_FAILED,
						new FacebookOperationCanceledException("Log in attempt aborted."));
			}
		}
	}
}
