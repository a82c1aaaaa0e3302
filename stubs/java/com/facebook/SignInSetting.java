// Part of the Facebook SDK 3 stand-in (no counterpart there): the signed-in user and token come from
// the system properties facebook.user (a JSON object) and facebook.token.
package com.facebook;

import com.facebook.model.GraphUser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Both properties are read anew on each call; user() keeps nested JSON values as JSON text and
 * JSON nulls as null.
 */
public final class SignInSetting {
	public static final String USER_PROPERTY = "facebook.user";
	public static final String TOKEN_PROPERTY = "facebook.token";

	private SignInSetting() {
	}

	/** The access token, or null if unset or blank. */
	public static String token() {
		String token = System.getProperty(TOKEN_PROPERTY);
		return token == null || token.trim().isEmpty() ? null : token;
	}

	/** The signed-in user, or null if unset or blank. */
	public static GraphUser user() {
		String json = System.getProperty(USER_PROPERTY);
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		JsonElement parsed = JsonParser.parseString(json);
		if (!parsed.isJsonObject()) {
			throw new IllegalStateException(USER_PROPERTY + " is not a JSON object: " + json);
		}
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, JsonElement> entry : ((JsonObject) parsed).entrySet()) {
			JsonElement value = entry.getValue();
			map.put(entry.getKey(), value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString());
		}
		return new GraphUser(map);
	}
}
