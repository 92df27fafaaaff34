package com.lorvotix.tasks;

import android.content.Context;

import com.lorvotix.CombineResponse;

/**
 * A handler that Lorvotix hands every event response to, once registered through
 * Lorvotix.registerNotificationAction. execute runs on the main thread.
 */
public abstract class NotificationAction {
	protected Context context;

	public NotificationAction(Context context) {
		this.context = context;
	}

	public abstract void execute(CombineResponse response);
}
