package com.lorvotix.model;

import com.lorvotix.Configuration;

import org.json.JSONObject;

/**
 * One row of a leaderboard: the player's rank and the board's value for them.
 */
public class TopPlayer extends RemoteModel {
	public TopPlayer(JSONObject json, Configuration configuration) {
		super(json, configuration);
	}

	public int getRank() {
		return json.optInt("rank");
	}

	public String getExternalUID() {
		return json.optString("external_uid");
	}

	public double getValue() {
		return json.optDouble("value", 0);
	}
}
