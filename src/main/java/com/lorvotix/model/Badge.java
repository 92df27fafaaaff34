/*
 * A badge read from its JSON; missing text fields read as empty strings.
 */
package com.lorvotix.model;

import com.lorvotix.Configuration;

import org.json.JSONObject;

public class Badge extends RemoteModel {
	public Badge(JSONObject json, Configuration configuration) {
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

	/**
	 * How the badge is earned, for example "did_share 3 times".
	 */
	public String badgeRuleToString() {
		JSONObject rule = json.optJSONObject("rule");
		// With no rule, the result is an empty string rather than null.
		if (rule == null) return "";
		// A rule without "times" counts as once: {"event":"did_share"} gives "did_share 1 time",
		// while "times":3 gives "did_share 3 times".
		int times = rule.optInt("times", 1);
		return rule.optString("event") + " " + times + (times == 1 ? " time" : " times");
	}
}
