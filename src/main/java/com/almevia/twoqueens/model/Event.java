/*
 * Moves an Event through a Parcel. writeToParcel writes its five strings in a fixed order, and
 * CREATOR rebuilds an Event by reading them back in that order. The public three-argument
 * constructor fills only the forum fields and leaves userID and userName null.
 */
package com.almevia.twoqueens.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A pushed event: either a forum page (subject, url, forumID) or a user message (userID,
 * userName). It travels between screens in a Bundle under the key "event".
 */
public class Event implements Parcelable {
	private String subject;
	private String url;
	private String forumID;
	private String userID;
	private String userName;

	public Event(String subject, String url, String forumID) {
		this.subject = subject;
		this.url = url;
		this.forumID = forumID;
	}

	/**
	 * Reads in writeToParcel's order. Null strings survive the round trip, because Parcel's
	 * writeString and readString keep null.
	 */
	private Event(Parcel in) {
		subject = in.readString();
		url = in.readString();
		forumID = in.readString();
		userID = in.readString();
		userName = in.readString();
	}

	public String getSubject() {
		return subject;
	}

	public String getUrl() {
		return url;
	}

	public String getForumID() {
		return forumID;
	}

	public String getUserID() {
		return userID;
	}

	public String getUserName() {
		return userName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match the Parcel constructor.
		dest.writeString(subject);
		dest.writeString(url);
		dest.writeString(forumID);
		dest.writeString(userID);
		dest.writeString(userName);
	}

	/**
	 * Parcelable needs this public static field named CREATOR to rebuild an Event from a Parcel.
	 */
	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
		@Override
		public Event createFromParcel(Parcel in) {
			return new Event(in);
		}

		@Override
		public Event[] newArray(int size) {
			return new Event[size];
		}
	};
}
