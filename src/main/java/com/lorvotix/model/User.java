package com.lorvotix.model;

import com.lorvotix.Configuration;

import org.json.JSONObject;

/**
 * A user's points and level. Next-level points are negative at the highest level.
 */
public class User extends RemoteModel {
	public User(JSONObject json, Configuration configuration) {
		super(json, configuration);
	}

	/**
	 * The points the user can still spend.
	 */
	public int getUsedPoints() {
		return json.optInt("points");
	}

	/**
	 * All points ever earned, which set the level.
	 */
	public int getAwardedPoints() {
		return json.optInt("awarded_points");
	}

	public int getCurrentLevel() {
		return json.optInt("level");
	}

	public int getNextLevelPoints() {
		return json.optInt("next_level_points", -1);
	}

	public int getPointsToNextLevel() {
		return Math.max(0, getNextLevelPoints() - getAwardedPoints());
	}

	public double getLevelProgressPercent() {
		return json.optDouble("level_progress", -1);
	}
}
