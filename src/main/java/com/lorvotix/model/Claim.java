/*
 * A claim read from its JSON: the reward it is for and when it was redeemed.
 */
package com.lorvotix.model;

import com.lorvotix.Configuration;

import java.util.Date;

import org.json.JSONObject;

public class Claim extends RemoteModel {
	public Claim(JSONObject json, Configuration configuration) {
		super(json, configuration);
	}

	public Reward getReward() {
		return object("reward", Reward.class);
	}

	public Date getRedeemedDate() {
		// A missing redeemed_at gives the epoch, not null, because date reads it with optLong.
		return date("redeemed_at");
	}
}
