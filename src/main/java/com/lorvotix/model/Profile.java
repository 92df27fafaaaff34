/*
 * A user's profile answer: the user plus arrays of claims, badges and mayorships, rebuilt from the
 * JSON on every call; a missing array key gives an empty array, and a missing user gives null.
 */
package com.lorvotix.model;

import com.lorvotix.Configuration;

import org.json.JSONObject;

public class Profile extends RemoteModel {
	public Profile(JSONObject json, Configuration configuration) {
		super(json, configuration);
	}

	public User getUser() {
		return object("user", User.class);
	}

	public Claim[] getClaims() {
		return list("claims", Claim.class);
	}

	public Badge[] getBadges() {
		return list("badges", Badge.class);
	}

	public Mayorship[] getMayorships() {
		return list("mayorships", Mayorship.class);
	}
}
