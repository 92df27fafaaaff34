package com.lorvotix;

import com.lorvotix.model.RemoteModel;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * A server answer holding several kinds of objects under their keys, such as the "actions" of an
 * event.
 */
public class CombineResponse extends RemoteModel {
	public CombineResponse(JSONObject json, Configuration configuration) {
		super(json, configuration);
	}

	/**
	 * The objects under key, empty when there are none.
	 */
	public <T extends RemoteObject> List<T> getSubArray(Class<T> type, String key) {
		return Arrays.asList(list(key, type));
	}
}
