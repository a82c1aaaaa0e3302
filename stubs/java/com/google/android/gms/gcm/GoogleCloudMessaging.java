// Stand-in for Google Play services' GoogleCloudMessaging: registration ids are made locally.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * No network is used, so register never throws IOException, unlike the SDK's blocking call.
 */
public class GoogleCloudMessaging {
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		Context app = context.getApplicationContext();
		return new GoogleCloudMessaging(app != null ? app : context);
	}

	/** A deterministic id derived from the sender ids and the app's package name. */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No sender id given");
		}
		String seed = context.getPackageName() + ":" + String.join(",", senderIds);
		return "reg-" + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
	}
}
