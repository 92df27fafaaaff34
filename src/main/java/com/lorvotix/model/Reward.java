/*
 * Wraps one reward's JSON from the server and reads each field on demand through org.json's opt
 * getters, so a missing key gives an empty string, zero or false. The short name falls back to the
 * full name.
 */
package com.lorvotix.model;

import com.lorvotix.Configuration;

import java.util.Date;

import org.json.JSONObject;

public class Reward extends RemoteModel {
	public Reward(JSONObject json, Configuration configuration) {
		super(json, configuration);
	}

	public String getName() {
		return json.optString("name");
	}

	public String getShortName() {
		return json.optString("short_name", getName());
	}

	public String getStoreName() {
		return json.optString("store_name");
	}

	public String getDescription() {
		return json.optString("description");
	}

	public String getFinePrint() {
		return json.optString("fine_print");
	}

	public int getPoints() {
		return json.optInt("points");
	}

	public String getImageURL() {
		return json.optString("image_url");
	}

	public String getURL() {
		return json.optString("url");
	}

	public boolean isSoldOut() {
		// A missing or non-numeric stock reads as 0, so such a reward counts as sold out.
		return json.optInt("stock") <= 0;
	}

	public boolean isFeatured() {
		return json.optBoolean("featured");
	}

	public Date getExpiredDate() {
		return date("expires_at");
	}

	public boolean isExpired() {
		return getExpiredDate().before(new Date());
	}
}
