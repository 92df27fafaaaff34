/*
 * Reads each setting from the host app's resources when its getter is called. Each getter builds a
 * name such as "bool.gm__config_free", turns it into an id through Resources.fromStr and asks the
 * application context for the value. Nothing is cached, so a getter always returns the resource
 * value in force at the time of the call.
 */
package com.lorvotix;

import android.content.Context;

import com.lorvotix.components.Resources;

/**
 * The library's settings, read from the "gm__config_*" values that ship in res/values.
 */
public class Configuration {
	private Context context;

	public Configuration(Context context) {
		// Holding the application context rather than the one passed in keeps an activity from
		// being retained for as long as this object lives.
		this.context = context.getApplicationContext();
	}

	/**
	 * A name with no matching resource gives id 0, and the Android Resources getters reject id 0
	 * with an exception.
	 */
	private int id(String type, String name) {
		return Resources.fromStr(context, type + ".gm__config_" + name);
	}

	private boolean bool(String name) {
		return context.getResources().getBoolean(id("bool", name));
	}

	public String getServerURL() {
		return context.getString(id("string", "server_url"));
	}

	public String getSponsorURL() {
		return context.getString(id("string", "sponsor_url"));
	}

	public boolean isFree() {
		return bool("free");
	}

	public boolean isSystemNotificationEnabled() {
		return bool("system_notification");
	}

	/**
	 * 0 gives each system notification its own id.
	 */
	public int getSystemNotificationID() {
		return context.getResources().getInteger(id("integer", "system_notification_id"));
	}

	public boolean isToastNotificationEnabled() {
		return bool("toast_notification");
	}

	public boolean isPopupNotificationEnabled() {
		return bool("popup_notification");
	}

	public boolean isLeaderboardViewEnable() {
		return bool("leaderboard_view");
	}
}
