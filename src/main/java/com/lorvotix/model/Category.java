/*
 * A reward category read from JSON, together with the country it was requested for, which
 * Lorvotix.loadCategory passes in and which is kept apart from the JSON.
 */
package com.lorvotix.model;

import com.lorvotix.Configuration;

import org.json.JSONObject;

/**
 * A reward category, as offered in one country.
 */
public class Category extends RemoteModel {
	private String country;

	public Category(JSONObject json, Configuration configuration, String country) {
		super(json, configuration);
		this.country = country;
	}

	public String getName() {
		return json.optString("name");
	}

	public Reward[] getRewards() {
		// Builds new Reward objects on each call; a missing "rewards" key gives an empty array.
		return list("rewards", Reward.class);
	}

	public String getCountry() {
		return country;
	}
}
