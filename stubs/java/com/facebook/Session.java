// Stand-in for Facebook SDK 3's Session: a sign-in session holding its state and access token.
package com.facebook;

import android.content.Context;

/**
 * Unlike the SDK's Session, the Context is ignored, no cached token is loaded and no
 * StatusCallback hears state changes.
 */
public class Session {
	private static volatile Session activeSession;

	private SessionState state = SessionState.CREATED;
	private String accessToken;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Used by the stand-in LoginButton: the session is signed in with the token. */
	public void open(String accessToken) {
		this.accessToken = accessToken;
		state = SessionState.OPENED;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	/** An open session becomes CLOSED; one that never opened, CLOSED_LOGIN_FAILED. */
	public void close() {
		if (!state.isClosed()) {
			state = state.isOpened() ? SessionState.CLOSED : SessionState.CLOSED_LOGIN_FAILED;
		}
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		close();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public SessionState getState() {
		return state;
	}
}
