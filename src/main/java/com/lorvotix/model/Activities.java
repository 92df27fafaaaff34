package com.lorvotix.model;

import com.lorvotix.Configuration;

import java.util.Date;

import org.json.JSONObject;

/**
 * One entry of a user's history: the event that caused it and what it gave.
 */
public class Activities extends RemoteModel {
	public Activities(JSONObject json, Configuration configuration) {
		super(json, configuration);
	}

	public Event getEvent() {
		return object("event", Event.class);
	}

	public String getMessage() {
		return json.optString("message");
	}

	/**
	 * "points", "Instant Reward", "badge", "level", "mayor" or "redeem".
	 */
	public String getType() {
		return json.optString("type");
	}

	public Date getCreatedTime() {
		return date("created_at");
	}
}
