package com.lorvotix.components.notification;

import android.content.Context;

import com.lorvotix.model.Action;

/**
 * A PopupNotification about one of the server's actions.
 */
public abstract class ActionNotification extends PopupNotification {
	protected Action mAction;

	public ActionNotification(Context context, Action action) {
		super(context);
		this.mAction = action;
	}
}
