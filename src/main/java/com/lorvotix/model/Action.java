package com.lorvotix.model;

import com.lorvotix.Configuration;

import org.json.JSONObject;

/**
 * What the server did for an event: its type is "points", "level", "badge", "mayor" or
 * "Instant Reward", with the badge, mayorship or claim it gave.
 */
public class Action extends RemoteModel {
	public Action(JSONObject json, Configuration configuration) {
		super(json, configuration);
	}

	public boolean isSuccess() {
		return json.optBoolean("success");
	}

	public String getMessage() {
		return json.optString("message");
	}

	public String getType() {
		return json.optString("type");
	}

	public Claim getClaim() {
		return object("claim", Claim.class);
	}

	public Badge getBadge() {
		return object("badge", Badge.class);
	}
}
