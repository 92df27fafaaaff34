/*
 * A server event read from JSON; a missing name reads as an empty string.
 */
package com.lorvotix.model;

import com.lorvotix.Configuration;

import org.json.JSONObject;

public class Event extends RemoteModel {
	public Event(JSONObject json, Configuration configuration) {
		super(json, configuration);
	}

	public String getName() {
		return json.optString("name");
	}
}
