/*
 * Holds one user's position and details in fields that are set once in the single constructor and
 * never changed. userJSONString keeps the user's JSON as raw text, so it can be handed on without
 * being parsed again.
 */
package com.almevia.twoqueens.model;

/**
 * Where another user was last seen, as listed by the radar. The user's own JSON is kept whole so a
 * map marker can carry it.
 */
public class UserLocation {
	private int userID;
	private String name;
	private String photo;
	private double lat;
	private double lng;
	/**
	 * Stored unparsed; whoever reads it must parse it.
	 */
	private String userJSONString;
	private double distance;

	public UserLocation(int userID, String name, String photo, double lat, double lng,
			String userJSONString, double distance) {
		this.userID = userID;
		this.name = name;
		this.photo = photo;
		this.lat = lat;
		this.lng = lng;
		this.userJSONString = userJSONString;
		this.distance = distance;
	}

	public int getUserID() {
		return userID;
	}

	public String getName() {
		return name;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public String getUserJSONString() {
		return userJSONString;
	}
}
