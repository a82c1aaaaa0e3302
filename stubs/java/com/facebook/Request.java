// Stand-in for Facebook SDK 3's Request: only the "me" request, answered with the signed-in user.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	private final Session session;
	private final GraphUserCallback callback;

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/** Posts the signed-in user (null if the session is not open) to the callback on the main looper. */
	public void executeAsync() {
		// Answers from SignInSetting with an empty Response and no network call, where the SDK
		// queries the Graph API and returns a RequestAsyncTask.
		final GraphUser user = session != null && session.isOpened() ? SignInSetting.user() : null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCompleted(user, new Response());
				}
			}
		});
	}
}
