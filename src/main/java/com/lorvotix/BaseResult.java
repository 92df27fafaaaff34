package com.lorvotix;

import android.util.Log;

import com.lorvotix.model.LorvotixError;

/**
 * An AsyncResult whose errors are only logged, for callers that leave getError out.
 */
public abstract class BaseResult<E extends RemoteObject> implements AsyncResult<E> {
	@Override
	public void getError(LorvotixError error) {
		Log.d("Lorvotix", "Request failed: " + error.getCode() + " " + error.getMessage());
	}
}
