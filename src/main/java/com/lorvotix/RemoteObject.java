package com.lorvotix;

import org.json.JSONObject;

/**
 * All objects that are returned from the server implements this interface. 
 *
 */
public interface RemoteObject {
	/**
	 * Returns the raw {@link JSONObject} that this object was created from.
	 */
	JSONObject raw();
	
	/**
	 * Every server object exposes a configuration alongside its raw JSON.
	 */
	Configuration getConfiguration();
}
