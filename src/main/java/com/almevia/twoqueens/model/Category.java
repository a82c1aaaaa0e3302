/*
 * Holds one category as strings set once in the constructor. ImageAdapter shows its name and icon
 * and parses its id as a number. It implements Serializable, so it can go whole into a Bundle or
 * Intent.
 */
package com.almevia.twoqueens.model;

import java.io.Serializable;

/**
 * A forum category. icon is the full URL of its picture; picName is the file name at the end of
 * that URL.
 */
public class Category implements Serializable {
	private String id;
	private String name;
	private String picName;
	private String icon;

	public Category(String id, String name, String picName, String icon) {
		this.id = id;
		this.name = name;
		this.picName = picName;
		this.icon = icon;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}
}
