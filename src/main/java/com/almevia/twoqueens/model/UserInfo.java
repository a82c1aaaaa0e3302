/*
 * Holds one user's profile as plain fields with getters and setters. The eight-argument
 * constructor sets the identity and contact fields. The twelve-argument one chains to it and then
 * adds about, region, address and shareLocation, so the shorter one leaves those four at their
 * defaults. Nothing checks the values, so a null passed to a constructor or setter replaces the ""
 * default.
 */
package com.almevia.twoqueens.model;

import java.io.Serializable;

/**
 * A user's profile. Text fields start as "" rather than null, so they can be sent to the server
 * as they are. The birthday is a time in milliseconds, 0 when unknown.
 */
public class UserInfo implements Serializable {
	private String udid = "";
	private String firstName = "";
	private String lastName = "";
	private String email = "";
	private String gender = "";
	/**
	 * 0 stands for no birthday, the same value CommonUtilities.parseDateToCalendar gives for text
	 * it cannot parse.
	 */
	private long birthday;
	private String photoURL = "";
	private String phoneNumber = "";
	private String about = "";
	private String region = "";
	private String address = "";
	/**
	 * False until set.
	 */
	private boolean shareLocation;

	public UserInfo() {
	}

	public UserInfo(String udid, String firstName, String lastName, String email, String gender,
			long birthday, String photoURL, String phoneNumber) {
		this.udid = udid;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.gender = gender;
		this.birthday = birthday;
		this.photoURL = photoURL;
		this.phoneNumber = phoneNumber;
	}

	public UserInfo(String udid, String firstName, String lastName, String email, String gender,
			long birthday, String photoURL, String about, String region, String address,
			String phoneNumber, boolean shareLocation) {
		// Chaining first means both constructors set the eight shared fields the same way; the
		// extra four are assigned after.
		this(udid, firstName, lastName, email, gender, birthday, photoURL, phoneNumber);
		this.about = about;
		this.region = region;
		this.address = address;
		this.shareLocation = shareLocation;
	}

	/**
	 * udid, gender and photoURL have no setters, so they change only by building a new UserInfo.
	 */
	public String getUdid() {
		return udid;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public long getBirthday() {
		return birthday;
	}

	public void setBirthday(long birthday) {
		this.birthday = birthday;
	}

	public String getPhotoURL() {
		return photoURL;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getAbout() {
		return about;
	}

	public void setAbout(String about) {
		this.about = about;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean getShareLocation() {
		return shareLocation;
	}

	public void setShareLocation(boolean shareLocation) {
		this.shareLocation = shareLocation;
	}
}
