/*
 * Single client through which the app reaches the rewards server; it holds the logged-in user, the
 * Configuration and the Tracker. Calls about the user go through sendForUser, which checks the
 * login and prefixes the encoded user path. They then go to send, which runs the HTTP exchange,
 * turns the JSON into a model with a Parser and hands the value or a LorvotixError to deliver.
 * Event and token calls also pass the parsed CombineResponse to every registered
 * NotificationAction before the caller sees it. getInstance(Context) must run once before the
 * no-argument getInstance returns anything.
 */
package com.lorvotix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorvotix.model.Activities;
import com.lorvotix.model.Category;
import com.lorvotix.model.Claim;
import com.lorvotix.model.LorvotixError;
import com.lorvotix.model.Profile;
import com.lorvotix.model.RemoteModel;
import com.lorvotix.model.TopPlayer;
import com.lorvotix.tasks.NotificationAction;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client of the rewards programme's server. Requests are JSON over HTTP, sent off the main
 * thread; each result, or a LorvotixError, comes back through the given Handler.
 */
public class Lorvotix {
	/**
	 * Shared by both getInstance methods; it is set once and never cleared here.
	 */
	private static Lorvotix instance;

	private Configuration configuration;
	private Tracker tracker;
	private String user;
	/**
	 * Used by deliver when the caller passes no Handler, so results land on the main thread by
	 * default.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Copy-on-write, so sendForActions can iterate the list while other code registers or clears
	 * actions, without a ConcurrentModificationException.
	 */
	private List<NotificationAction> notificationActions = new CopyOnWriteArrayList<NotificationAction>();

	/**
	 * A JSONException thrown while parsing is caught in send and reported as a "connection" error.
	 */
	interface Parser<T> {
		T parse(JSONObject json) throws JSONException;
	}

	/**
	 * Reads an answer that holds several kinds of objects, such as an event's "actions".
	 */
	final Parser<CombineResponse> combineResponse = new Parser<CombineResponse>() {
		@Override
		public CombineResponse parse(JSONObject json) {
			return new CombineResponse(json, configuration);
		}
	};

	private Lorvotix(Context context) {
		configuration = new Configuration(context);
		// LorvotixTracker reads getUser in its constructor, and user is still null at this point,
		// so the tracker starts logged out.
		tracker = new LorvotixTracker(this);
	}

	/**
	 * Creates the one instance on first use.
	 */
	public static synchronized Lorvotix getInstance(Context context) {
		// Because the method is synchronized, two threads calling at once cannot build two
		// instances; the context passed on any later call is ignored.
		if (instance == null) {
			instance = new Lorvotix(context);
		}
		return instance;
	}

	/**
	 * The instance, or null while none has been created.
	 */
	public static Lorvotix getInstance() {
		return instance;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public Tracker getTracker() {
		return tracker;
	}

	public boolean isFreeLorvotix() {
		return configuration.isFree();
	}

	/**
	 * Also tells the tracker, so events tracked from now on carry this user; no request is sent.
	 */
	public void login(String user) {
		this.user = user;
		tracker.login(user);
	}

	public void logout() {
		user = null;
		tracker.logout();
	}

	public String getUser() {
		return user;
	}

	public boolean isLoggedIn() {
		return user != null;
	}

	public void registerNotificationAction(NotificationAction action) {
		notificationActions.add(action);
	}

	public void clearNotificationActions() {
		notificationActions.clear();
	}

	/**
	 * Sends the event for the logged-in user. The server's response goes to every registered
	 * NotificationAction.
	 */
	public void trigger(String event) {
		JSONObject body = new JSONObject();
		try {
			// If put throws, the early return drops the event without sending anything.
			body.put("event", event);
		} catch (JSONException e) {
			return;
		}
		// With no handler and no result, the response still reaches the NotificationActions, and
		// an error is only logged through BaseResult.
		sendForActions("/events", body, null, null);
	}

	/**
	 * Asks the server for this device's notification token. What the server has waiting for the
	 * user comes with it and goes to every registered NotificationAction.
	 */
	public void getNotificationToken(Handler handler, AsyncResult<CombineResponse> result) {
		sendForActions("/notification_token", new JSONObject(), handler, result);
	}

	/**
	 * On success, every registered action sees the response before the caller's result, if there
	 * is one; on failure, the caller gets the error, or the error is logged when there is no
	 * caller.
	 */
	private void sendForActions(String path, JSONObject body, Handler handler, final AsyncResult<CombineResponse> result) {
		sendForUser("POST", path, body, handler, combineResponse, new BaseResult<CombineResponse>() {
			@Override
			public void getResult(CombineResponse response) {
				// Runs on the delivering handler's thread, which is the main thread when no
				// handler was given.
				for (NotificationAction action : notificationActions) {
					action.execute(response);
				}
				if (result != null) result.getResult(response);
			}

			@Override
			public void getError(LorvotixError error) {
				if (result != null) result.getError(error);
				else super.getError(error);
			}
		});
	}

	public void getProfile(Handler handler, AsyncResult<Profile> result) {
		// An empty path means a GET of /users/<user> itself.
		sendForUser("GET", "", null, handler, new Parser<Profile>() {
			@Override
			public Profile parse(JSONObject json) {
				return new Profile(json, configuration);
			}
		}, result);
	}

	public void redeem(Handler handler, int rewardID, AsyncResult<Claim> result) {
		JSONObject body = new JSONObject();
		try {
			// For example, rewardID 42 gives the body {"reward_id":42}, posted to
			// /users/<user>/redeem.
			body.put("reward_id", rewardID);
		} catch (JSONException e) {
			return;
		}
		sendForUser("POST", "/redeem", body, handler, new Parser<Claim>() {
			@Override
			public Claim parse(JSONObject json) {
				return new Claim(json, configuration);
			}
		}, result);
	}

	public void loadRecentActivities(Handler handler, AsyncResult<RemoteCollection<Activities>> result) {
		sendForUser("GET", "/activities", null, handler, new Parser<RemoteCollection<Activities>>() {
			@Override
			public RemoteCollection<Activities> parse(JSONObject json) {
				// A missing "activities" array gives an empty array, not null, because
				// RemoteModel.list treats null as length 0.
				return new RemoteCollection<Activities>(json, configuration,
						RemoteModel.list(json.optJSONArray("activities"), Activities.class, configuration));
			}
		}, result);
	}

	/**
	 * board is "points", "redemptions_count" or "prices".
	 */
	public void loadTop20(Handler handler, String board, AsyncResult<RemoteCollection<TopPlayer>> result) {
		// Uses send directly rather than sendForUser, so leaderboards load with no user logged in;
		// board is placed in the path without encoding.
		send("GET", "/leaderboards/" + board, null, handler, new Parser<RemoteCollection<TopPlayer>>() {
			@Override
			public RemoteCollection<TopPlayer> parse(JSONObject json) {
				return new RemoteCollection<TopPlayer>(json, configuration,
						RemoteModel.list(json.optJSONArray("players"), TopPlayer.class, configuration));
			}
		}, result);
	}

	/**
	 * The reward categories offered in the device's country.
	 */
	public void loadCategory(Handler handler, AsyncResult<RemoteCollection<Category>> result) {
		// The country is read once, outside the parser, so every Category in the answer carries
		// the same code used in the query, for example "US" for /categories?country=US.
		final String country = Locale.getDefault().getCountry();
		send("GET", "/categories?country=" + country, null, handler, new Parser<RemoteCollection<Category>>() {
			@Override
			public RemoteCollection<Category> parse(JSONObject json) {
				JSONArray array = json.optJSONArray("categories");
				// A missing array gives zero categories, and sizing from the array's length keeps
				// the loop in range.
				Category[] categories = new Category[array == null ? 0 : array.length()];
				for (int i = 0; i < categories.length; i++) {
					categories[i] = new Category(array.optJSONObject(i), configuration, country);
				}
				return new RemoteCollection<Category>(json, configuration, categories);
			}
		}, result);
	}

	/**
	 * Sends to the logged-in user's path. With no user logged in, EVENT_NEED_LOGIN is raised and
	 * the call ends in getError.
	 */
	private <T extends RemoteObject> void sendForUser(String method, String path, JSONObject body, Handler handler,
			Parser<T> parser, AsyncResult<T> result) {
		// EVENT_NEED_LOGIN is raised synchronously on the calling thread, while the need_login
		// error is still posted to the handler later.
		if (!isLoggedIn()) {
			EventCenter.instance.invokeEvent(EventCenter.EVENT_NEED_LOGIN);
			deliver(handler, result, null, new LorvotixError("need_login", "No user is logged in", configuration));
			return;
		}
		try {
			send(method, "/users/" + URLEncoder.encode(user, "UTF-8") + path, body, handler, parser, result);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sends the request on its own thread. A refusal (HTTP 400 and above, with the server's
	 * "error") or a failed connection ends in getError.
	 */
	<T extends RemoteObject> void send(final String method, final String path, final JSONObject body,
			final Handler handler, final Parser<T> parser, final AsyncResult<T> result) {
		// Each request gets a new thread, which ends once deliver has posted the outcome.
		new Thread(new Runnable() {
			@Override
			public void run() {
				T value = null;
				LorvotixError error = null;
				try {
					// The path is appended to the server URL as is, so it supplies its own leading
					// slash or is empty.
					HttpURLConnection connection = (HttpURLConnection) new URL(configuration.getServerURL() + path).openConnection();
					connection.setRequestMethod(method);
					// Allows 10 seconds to connect and 20 seconds for each read; exceeding either
					// throws, and the catch turns that into a "connection" error.
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(20000);
					// Only requests with a body write one; with a null body only the headers are
					// sent.
					if (body != null) {
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
						OutputStream out = connection.getOutputStream();
						out.write(body.toString().getBytes("UTF-8"));
						out.close();
					}
					// getResponseCode sends the request and waits for the status. Below 400 the
					// normal stream is read; at 400 and above the error stream is read, because
					// getInputStream throws for those codes.
					int status = connection.getResponseCode();
					JSONObject json = new JSONObject(read(status < 400 ? connection.getInputStream() : connection.getErrorStream()));
					if (status < 400) {
						value = parser.parse(json);
					} else {
						// A refusal whose JSON has no "error" object makes getJSONObject throw,
						// and the catch then reports a "connection" error instead.
						error = new LorvotixError(json.getJSONObject("error"), configuration);
					}
				} catch (Exception e) {
					Log.d("Lorvotix", "Request failed: " + method + " " + path, e);
					// Any exception lands here, including a failure to parse a successful body,
					// with the code "connection" and the exception's text as the message.
					error = new LorvotixError("connection", e.toString(), configuration);
				}
				// Runs once for each request, whatever happened; when there is no error, the
				// parsed value goes to getResult even if it is null.
				deliver(handler, result, value, error);
			}
		}).start();
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The loop ends when read returns 0 or -1, where -1 marks the end of the stream.
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		// The bytes are decoded only after all of them are gathered, so a multi-byte character
		// split across two 4096-byte reads still decodes whole.
		return bytes.toString("UTF-8");
	}

	/**
	 * Posts to handler, or to the main thread when none is given.
	 */
	private <T extends RemoteObject> void deliver(Handler handler, final AsyncResult<T> result, final T value, final LorvotixError error) {
		// A null result discards the outcome, errors included; send's own log line is then the
		// only trace of a failure.
		if (result == null) return;
		(handler != null ? handler : mainHandler).post(new Runnable() {
			@Override
			public void run() {
				// If an error is present, it is reported instead of the value.
				if (error != null) result.getError(error);
				else result.getResult(value);
			}
		});
	}
}
