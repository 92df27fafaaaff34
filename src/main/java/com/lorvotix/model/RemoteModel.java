package com.lorvotix.model;

import com.lorvotix.Configuration;
import com.lorvotix.RemoteObject;

import java.lang.reflect.Array;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A RemoteObject read from its JSON. getJSONString gives back JSON that the same constructor reads.
 */
public abstract class RemoteModel implements RemoteObject {
	protected final JSONObject json;
	private final Configuration configuration;

	protected RemoteModel(JSONObject json, Configuration configuration) {
		this.json = json;
		this.configuration = configuration;
	}

	@Override
	public JSONObject raw() {
		return json;
	}

	@Override
	public Configuration getConfiguration() {
		return configuration;
	}

	public String getJSONString() {
		return json.toString();
	}

	public int getID() {
		return json.optInt("id");
	}

	/**
	 * Dates travel as milliseconds since the epoch.
	 */
	protected Date date(String key) {
		return new Date(json.optLong(key));
	}

	/**
	 * The object under key, or null when there is none.
	 */
	protected <T extends RemoteObject> T object(String key, Class<T> type) {
		JSONObject object = json.optJSONObject(key);
		return object == null ? null : create(type, object, configuration);
	}

	protected <T extends RemoteObject> T[] list(String key, Class<T> type) {
		return list(json.optJSONArray(key), type, configuration);
	}

	/**
	 * Builds each entry through the type's (JSONObject, Configuration) constructor.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends RemoteObject> T[] list(JSONArray array, Class<T> type, Configuration configuration) {
		int length = array == null ? 0 : array.length();
		T[] items = (T[]) Array.newInstance(type, length);
		for (int i = 0; i < length; i++) {
			items[i] = create(type, array.optJSONObject(i), configuration);
		}
		return items;
	}

	private static <T extends RemoteObject> T create(Class<T> type, JSONObject json, Configuration configuration) {
		try {
			return type.getConstructor(JSONObject.class, Configuration.class).newInstance(json, configuration);
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't build " + type.getSimpleName(), e);
		}
	}
}
