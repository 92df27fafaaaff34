package com.lorvotix;

import com.lorvotix.model.LorvotixError;

/**
 * Class to provide callbacks to be called when asynchronous call responses are
 * returned.
 * 
 * @param <E> Type of response.
 *
 */
public interface AsyncResult<E extends RemoteObject> {
	/**
	 * Called when response was read and parsed successfully.
	 * 
	 * @param result The result of asynchronous call.
	 */
	void getResult(E result);
	
	/**
	 * Called when an error occurred while parsing asynchronous call response. 
	 * @param error The reason on why exception was thrown.
	 */
	void getError(LorvotixError error);
}
