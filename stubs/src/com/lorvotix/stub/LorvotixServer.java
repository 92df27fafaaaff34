/*
 * Server replacement: a small stand-in for the rewards programme's server, which can't be had.
 * It speaks the JSON over HTTP that com.lorvotix.Lorvotix sends, on the loopback interface, and does
 * the programme's work in memory on the seed data in stubs/seed.json: points and levels, redeeming,
 * claims, activities, leaderboards, event rules and tracked events. Images are served as
 * stubs/placeholder.png, pages as a line of HTML.
 *
 * Start it alone with: mvn -B test-compile exec:java   (optionally -Dexec.args=PORT, default 8917)
 */
package com.lorvotix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LorvotixServer implements HttpHandler {
	public static final int DEFAULT_PORT = 8917;

	private final HttpServer server;
	private final JSONObject seed;
	private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	private final JSONArray tracked = new JSONArray();
	private int nextID = 1000;

	public LorvotixServer(int port) throws IOException, JSONException {
		seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), "UTF-8"));
		JSONArray seedUsers = seed.getJSONArray("users");
		for (int i = 0; i < seedUsers.length(); i++) {
			JSONObject user = seedUsers.getJSONObject(i);
			JSONArray claims = user.getJSONArray("claims");
			for (int c = 0; c < claims.length(); c++) {
				JSONObject claim = claims.getJSONObject(c);
				claim.put("id", nextID++).put("redeemed_at", day(claim.getString("redeemed")));
			}
			user.put("activities", new JSONArray());
			users.put(user.getString("external_uid"), user);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The events that tracker flushes have sent, oldest first.
	 */
	public synchronized JSONArray getTracked() {
		return tracked;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		new LorvotixServer(port);
		System.out.println("Lorvotix server replacement listening on port " + port);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String[] parts = path.substring(1).split("/");
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		try {
			if (parts[0].equals("images")) {
				send(exchange, 200, "image/png", Files.readAllBytes(Paths.get("stubs/placeholder.png")));
			} else if (parts[0].equals("pages")) {
				send(exchange, 200, "text/html", ("<html><body><h1>" + parts[parts.length - 1] + "</h1></body></html>").getBytes("UTF-8"));
			} else {
				JSONObject body = null;
				if ("POST".equals(exchange.getRequestMethod())) {
					String text = read(exchange.getRequestBody());
					body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
				}
				JSONObject answer = answer(parts, body, exchange.getRequestURI().getQuery(), base);
				sendJSON(exchange, answer.has("error") ? (answer.getJSONObject("error").getString("code").equals("not_found") ? 404 : 400) : 200, answer);
			}
		} catch (Exception e) {
			try {
				sendJSON(exchange, 500, error("server_error", e.toString()));
			} catch (JSONException ignored) {
				exchange.close();
			}
		}
	}

	private JSONObject answer(String[] parts, JSONObject body, String query, String base) throws Exception {
		if (parts[0].equals("categories")) {
			JSONArray categories = new JSONArray();
			JSONArray seedCategories = seed.getJSONArray("categories");
			for (int i = 0; i < seedCategories.length(); i++) {
				JSONObject category = seedCategories.getJSONObject(i);
				JSONArray rewards = new JSONArray();
				for (int r = 0; r < category.getJSONArray("rewards").length(); r++) {
					rewards.put(reward(category.getJSONArray("rewards").getJSONObject(r), base));
				}
				categories.put(new JSONObject().put("id", category.getInt("id")).put("name", category.getString("name")).put("rewards", rewards));
			}
			return new JSONObject().put("categories", categories).put("country", query == null ? "" : query.replace("country=", ""));
		}
		if (parts[0].equals("leaderboards") && parts.length == 2) {
			return leaderboard(parts[1]);
		}
		if (parts[0].equals("track")) {
			JSONArray events = body.getJSONArray("events");
			for (int i = 0; i < events.length(); i++) {
				tracked.put(events.get(i));
				System.out.println("Tracked " + events.get(i));
			}
			return new JSONObject().put("received", events.length());
		}
		if (parts[0].equals("users") && parts.length >= 2) {
			JSONObject user = user(URLDecoder.decode(parts[1], "UTF-8"));
			String what = parts.length > 2 ? parts[2] : "";
			if (what.isEmpty()) return profile(user, base);
			if (what.equals("activities")) return new JSONObject().put("activities", user.getJSONArray("activities"));
			if (what.equals("redeem")) return redeem(user, body.getInt("reward_id"), base);
			if (what.equals("events")) return new JSONObject().put("actions", event(user, body.getString("event"), base));
			if (what.equals("notification_token")) {
				JSONArray actions = new JSONArray();
				JSONArray pending = user.optJSONArray("pending_events");
				for (int i = 0; pending != null && i < pending.length(); i++) {
					JSONArray done = event(user, pending.getString(i), base);
					for (int a = 0; a < done.length(); a++) actions.put(done.get(a));
				}
				user.remove("pending_events");
				return new JSONObject().put("token", "token-" + Integer.toHexString(user.getString("external_uid").hashCode())).put("actions", actions);
			}
		}
		return error("not_found", "No such resource");
	}

	/**
	 * A user seen for the first time joins with no points.
	 */
	private JSONObject user(String uid) throws JSONException {
		JSONObject user = users.get(uid);
		if (user == null) {
			user = new JSONObject().put("external_uid", uid).put("points", 0).put("awarded_points", 0)
					.put("badges", new JSONArray()).put("mayorships", new JSONArray()).put("counts", new JSONObject())
					.put("claims", new JSONArray()).put("activities", new JSONArray());
			users.put(uid, user);
		}
		return user;
	}

	private JSONObject profile(JSONObject user, String base) throws Exception {
		JSONArray levels = seed.getJSONArray("levels");
		int awarded = user.getInt("awarded_points");
		int level = 0;
		while (level < levels.length() && levels.getInt(level) <= awarded) level++;
		int next = level < levels.length() ? levels.getInt(level) : -1;
		double progress = next < 0 ? -1 : 100.0 * (awarded - levels.getInt(level - 1)) / (next - levels.getInt(level - 1));
		JSONObject info = new JSONObject().put("external_uid", user.getString("external_uid")).put("points", user.getInt("points"))
				.put("awarded_points", awarded).put("level", level).put("next_level_points", next).put("level_progress", progress);
		JSONArray claims = new JSONArray();
		for (int i = 0; i < user.getJSONArray("claims").length(); i++) {
			claims.put(claim(user.getJSONArray("claims").getJSONObject(i), base));
		}
		return new JSONObject().put("user", info).put("claims", claims)
				.put("badges", owned(user.getJSONArray("badges"), "badges", base))
				.put("mayorships", owned(user.getJSONArray("mayorships"), "mayorships", base));
	}

	private JSONArray owned(JSONArray ids, String kind, String base) throws JSONException {
		JSONArray result = new JSONArray();
		for (int i = 0; i < ids.length(); i++) result.put(item(kind, ids.getInt(i), base));
		return result;
	}

	/**
	 * A badge or mayorship from the seed, with its image URL.
	 */
	private JSONObject item(String kind, int id, String base) throws JSONException {
		JSONObject item = find(seed.getJSONArray(kind), id);
		return new JSONObject(item.toString()).put("image_url", base + "/images/" + item.getString("image") + ".png");
	}

	private JSONObject redeem(JSONObject user, int rewardID, String base) throws Exception {
		JSONObject reward = seedReward(rewardID);
		if (reward == null) return error("not_found", "No such reward");
		if (reward.getInt("stock") <= 0) return error("sold_out", reward.getString("name") + " is sold out.");
		if (user.getInt("points") < reward.getInt("points")) {
			return error("not_enough_points", "You need " + reward.getInt("points") + " points for this reward, you have " + user.getInt("points") + ".");
		}
		user.put("points", user.getInt("points") - reward.getInt("points"));
		JSONObject claim = addClaim(user, reward);
		activity(user, "redeem", "Redeemed " + reward.getString("name"), "redeem");
		return claim(claim, base);
	}

	private JSONObject addClaim(JSONObject user, JSONObject reward) throws JSONException {
		reward.put("stock", reward.getInt("stock") - 1);
		JSONObject claim = new JSONObject().put("id", nextID++).put("reward_id", reward.getInt("id")).put("redeemed_at", System.currentTimeMillis());
		user.getJSONArray("claims").put(claim);
		return claim;
	}

	/**
	 * Applies the seed's rules for the event and answers with what they gave, the instant reward
	 * first and points last. A sold-out instant reward gives a failed action.
	 */
	private JSONArray event(JSONObject user, String name, String base) throws Exception {
		JSONObject counts = user.getJSONObject("counts");
		int count = counts.optInt(name) + 1;
		counts.put(name, count);
		JSONArray actions = new JSONArray();
		JSONArray rules = seed.getJSONArray("rules");
		for (int i = 0; i < rules.length(); i++) {
			JSONObject rule = rules.getJSONObject(i);
			if (!rule.getString("event").equals(name)) continue;
			if (rule.has("instant_reward")) {
				JSONObject reward = seedReward(rule.getInt("instant_reward"));
				if (reward.getInt("stock") > 0) {
					JSONObject claim = addClaim(user, reward);
					actions.put(action(user, name, "Instant Reward", "You won " + reward.getString("name") + "!").put("claim", claim(claim, base)));
				} else {
					actions.put(new JSONObject().put("type", "Instant Reward").put("success", false).put("message", reward.getString("name") + " is sold out."));
				}
			}
			JSONArray badges = seed.getJSONArray("badges");
			for (int b = 0; b < badges.length(); b++) {
				JSONObject badge = badges.getJSONObject(b);
				JSONObject badgeRule = badge.getJSONObject("rule");
				if (badgeRule.getString("event").equals(name) && count >= badgeRule.getInt("times") && !contains(user.getJSONArray("badges"), badge.getInt("id"))) {
					user.getJSONArray("badges").put(badge.getInt("id"));
					actions.put(action(user, name, "badge", "You earned the badge " + badge.getString("name") + ".").put("badge", item("badges", badge.getInt("id"), base)));
				}
			}
			if (rule.has("mayorship") && !contains(user.getJSONArray("mayorships"), rule.getInt("mayorship"))) {
				JSONObject mayorship = item("mayorships", rule.getInt("mayorship"), base);
				user.getJSONArray("mayorships").put(rule.getInt("mayorship"));
				actions.put(action(user, name, "mayor", "You are now " + mayorship.getString("name") + ".").put("mayorship", mayorship));
			}
			if (rule.has("points")) {
				int before = profile(user, base).getJSONObject("user").getInt("level");
				int points = rule.getInt("points");
				user.put("points", user.getInt("points") + points).put("awarded_points", user.getInt("awarded_points") + points);
				actions.put(action(user, name, "points", "You earned " + points + " points.").put("points", points));
				int after = profile(user, base).getJSONObject("user").getInt("level");
				if (after > before) actions.put(action(user, name, "level", "You reached level " + after + "."));
			}
		}
		return actions;
	}

	/**
	 * A successful action, also recorded in the user's activities.
	 */
	private JSONObject action(JSONObject user, String event, String type, String message) throws JSONException {
		activity(user, type, message, event);
		return new JSONObject().put("type", type).put("success", true).put("message", message);
	}

	private void activity(JSONObject user, String type, String message, String event) throws JSONException {
		user.getJSONArray("activities").put(new JSONObject().put("id", nextID++).put("type", type).put("message", message)
				.put("created_at", System.currentTimeMillis()).put("event", new JSONObject().put("name", event)));
	}

	/**
	 * The top 20 users: by points earned, by rewards claimed, or by the summed price of their
	 * claimed rewards.
	 */
	private JSONObject leaderboard(String board) throws JSONException {
		if (!board.equals("points") && !board.equals("redemptions_count") && !board.equals("prices")) return error("not_found", "No such leaderboard");
		final Map<String, Double> values = new LinkedHashMap<String, Double>();
		for (JSONObject user : users.values()) {
			double value = 0;
			JSONArray claims = user.getJSONArray("claims");
			if (board.equals("points")) value = user.getInt("awarded_points");
			else if (board.equals("redemptions_count")) value = claims.length();
			else for (int i = 0; i < claims.length(); i++) value += seedReward(claims.getJSONObject(i).getInt("reward_id")).getDouble("price");
			values.put(user.getString("external_uid"), value);
		}
		List<String> ranked = new ArrayList<String>(values.keySet());
		Collections.sort(ranked, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				int byValue = Double.compare(values.get(b), values.get(a));
				return byValue != 0 ? byValue : a.compareTo(b);
			}
		});
		JSONArray players = new JSONArray();
		for (int i = 0; i < ranked.size() && i < 20; i++) {
			players.put(new JSONObject().put("rank", i + 1).put("external_uid", ranked.get(i)).put("value", values.get(ranked.get(i))));
		}
		return new JSONObject().put("board", board).put("players", players);
	}

	private JSONObject claim(JSONObject claim, String base) throws JSONException {
		return new JSONObject().put("id", claim.getInt("id")).put("redeemed_at", claim.getLong("redeemed_at"))
				.put("reward", reward(seedReward(claim.getInt("reward_id")), base));
	}

	private JSONObject reward(JSONObject seedReward, String base) throws JSONException {
		JSONObject reward = new JSONObject(seedReward.toString());
		reward.put("expires_at", day(reward.getString("expires")));
		reward.put("image_url", base + "/images/" + reward.getString("image") + ".png");
		reward.put("url", base + reward.getString("url"));
		return reward;
	}

	private JSONObject seedReward(int id) throws JSONException {
		JSONArray categories = seed.getJSONArray("categories");
		for (int i = 0; i < categories.length(); i++) {
			JSONObject reward = find(categories.getJSONObject(i).getJSONArray("rewards"), id);
			if (reward != null) return reward;
		}
		return null;
	}

	private static JSONObject find(JSONArray array, int id) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).getInt("id") == id) return array.getJSONObject(i);
		}
		return null;
	}

	private static boolean contains(JSONArray ids, int id) throws JSONException {
		for (int i = 0; i < ids.length(); i++) if (ids.getInt(i) == id) return true;
		return false;
	}

	private static long day(String date) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format.parse(date).getTime();
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException(date, e);
		}
	}

	private static JSONObject error(String code, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
		return bytes.toString("UTF-8");
	}

	private static void sendJSON(HttpExchange exchange, int status, JSONObject json) throws IOException {
		send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes("UTF-8"));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
