// Stand-in for Facebook SDK 3's GraphUser: a user's Graph fields, keyed as in the Graph API.
package com.facebook.model;

import java.util.Map;

/**
 * A class over a map here; the SDK's GraphUser is an interface.
 */
public class GraphUser {
	private final Map<String, Object> fields;

	public GraphUser(Map<String, Object> fields) {
		this.fields = fields;
	}

	public String getId() {
		return string("id");
	}

	public String getFirstName() {
		return string("first_name");
	}

	public String getLastName() {
		return string("last_name");
	}

	/** MM/dd/yyyy */
	public String getBirthday() {
		return string("birthday");
	}

	public Map<String, Object> asMap() {
		return fields;
	}

	private String string(String key) {
		Object value = fields.get(key);
		return value == null ? null : value.toString();
	}
}
