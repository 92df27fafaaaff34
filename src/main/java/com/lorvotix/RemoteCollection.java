package com.lorvotix;

import org.json.JSONObject;

/**
 * A server answer holding a list of objects.
 */
public class RemoteCollection<T extends RemoteObject> implements RemoteObject {
	private JSONObject json;
	private Configuration configuration;
	private T[] collection;

	public RemoteCollection(JSONObject json, Configuration configuration, T[] collection) {
		this.json = json;
		this.configuration = configuration;
		this.collection = collection;
	}

	public T[] getCollection() {
		return collection;
	}

	@Override
	public JSONObject raw() {
		return json;
	}

	@Override
	public Configuration getConfiguration() {
		return configuration;
	}
}
