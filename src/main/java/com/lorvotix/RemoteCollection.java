/*
 * Keeps the whole answer's JSON, through RemoteModel, next to the array that the caller's parser
 * built from it; getCollection returns that same array and raw() returns the full answer.
 */
package com.lorvotix;

import com.lorvotix.model.RemoteModel;

import org.json.JSONObject;

/**
 * A server answer holding a list of objects.
 */
public class RemoteCollection<T extends RemoteObject> extends RemoteModel {
	private T[] collection;

	public RemoteCollection(JSONObject json, Configuration configuration, T[] collection) {
		super(json, configuration);
		this.collection = collection;
	}

	public T[] getCollection() {
		return collection;
	}
}
