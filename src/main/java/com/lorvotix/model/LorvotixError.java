package com.lorvotix.model;

import com.lorvotix.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Why a request failed: the server's refusal ("code" and "message"), or a failure on this side.
 */
public class LorvotixError extends RemoteModel {
	public LorvotixError(JSONObject json, Configuration configuration) {
		super(json, configuration);
	}

	public LorvotixError(String code, String message, Configuration configuration) {
		this(error(code, message), configuration);
	}

	private static JSONObject error(String code, String message) {
		try {
			return new JSONObject().put("code", code).put("message", message);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getCode() {
		return json.optString("code");
	}

	public String getMessage() {
		return json.optString("message");
	}
}
