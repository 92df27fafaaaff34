/*
 * Buffers tracked events in memory as JSON, each stamped with the current user and the wall-clock
 * time in milliseconds. flush swaps the buffer for an empty one and posts the batch to /track
 * through Lorvotix.send. Because track and flush are synchronized on the tracker, each event lands
 * either in the batch being sent or in the next one. The user is a copy kept up to date by login,
 * logout and update; it is not read from Lorvotix on each event.
 */
package com.lorvotix;

import android.util.Log;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Tracker that Lorvotix creates: track records each event with its properties and the user
 * logged in at that time, flush sends the recorded events to the server.
 */
public class LorvotixTracker implements Tracker {
	private final Lorvotix lorvotix;
	private String user;
	/**
	 * flush replaces this array rather than clearing it.
	 */
	private JSONArray events = new JSONArray();

	public LorvotixTracker(Lorvotix lorvotix) {
		this.lorvotix = lorvotix;
		update();
	}

	@Override
	public void update() {
		user = lorvotix.getUser();
	}

	@Override
	public void login(String email) {
		user = email;
	}

	@Override
	public void logout() {
		user = null;
	}

	@Override
	public void track(String name) {
		track(name, null);
	}

	@Override
	public synchronized void track(String name, Map<String, Object> props) {
		try {
			JSONObject properties = new JSONObject();
			if (props != null) {
				for (Map.Entry<String, Object> entry : props.entrySet()) {
					Object value = entry.getValue();
					// A RemoteObject is stored as its raw JSON, so it nests as an object inside
					// the event's properties.
					properties.put(entry.getKey(), value instanceof RemoteObject ? ((RemoteObject) value).raw() : value);
				}
			}
			events.put(new JSONObject().put("event", name).put("properties", properties)
					.put("user", user == null ? JSONObject.NULL : user).put("time", System.currentTimeMillis()));
		} catch (JSONException e) {
			Log.d("Lorvotix", "Can't track " + name, e);
		}
	}

	/**
	 * Sends what was tracked since the last flush.
	 */
	@Override
	public synchronized void flush() {
		if (events.length() == 0) return;
		// The swap comes before sending, so events tracked while the request runs go into the new
		// array. If the send fails, BaseResult only logs it, and this batch is not put back.
		final JSONArray sent = events;
		events = new JSONArray();
		JSONObject body = new JSONObject();
		try {
			body.put("events", sent);
		} catch (JSONException e) {
			return;
		}
		// Uses send rather than sendForUser, so flushing works while logged out; each event
		// carries its own user.
		lorvotix.send("POST", "/track", body, null, lorvotix.combineResponse, new BaseResult<CombineResponse>() {
			@Override
			public void getResult(CombineResponse result) {
				Log.d("Lorvotix", "Tracked events sent: " + sent.length());
			}
		});
	}
}
