/*
 * Interface for tracking named events, optionally with properties, plus login, logout, update and
 * flush.
 */
package com.lorvotix;

import java.util.Map;

public interface Tracker {
	void update();
	void login(String email);
	void logout();
	void flush();
	void track(String name);
	void track(String name, Map<String, Object> props);
}
