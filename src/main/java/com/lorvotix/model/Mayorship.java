/*
 * A mayorship read from its JSON, offering the same name, description and image getters as Badge,
 * so MayorshipPopup can fill the badge layout with it.
 */
package com.lorvotix.model;

import com.lorvotix.Configuration;

import org.json.JSONObject;

/**
 * A place the user holds the mayorship of.
 */
public class Mayorship extends RemoteModel {
	public Mayorship(JSONObject json, Configuration configuration) {
		super(json, configuration);
	}

	public String getName() {
		return json.optString("name");
	}

	public String getDescription() {
		return json.optString("description");
	}

	public String getImageURL() {
		return json.optString("image_url");
	}
}
