/*
 * Exercises the Lorvotix client end to end against the in-process server that ServerTestCase
 * starts before each test. It covers the singleton, login and profile, categories, redeeming,
 * leaderboards, triggers handed to notification actions, tracking and JSON round trips. Each
 * asynchronous call gets a Result whose get() idles the main looper until getResult or getError
 * has run, so value or error can be read straight after. The tests expect the same starting totals
 * every time, such as alice at 250 spendable points and bob at 40.
 */
package com.lorvotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.lorvotix.model.Action;
import com.lorvotix.model.Activities;
import com.lorvotix.model.Category;
import com.lorvotix.model.Claim;
import com.lorvotix.model.Profile;
import com.lorvotix.model.Reward;
import com.lorvotix.model.TopPlayer;
import com.lorvotix.tasks.NotificationAction;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LorvotixTest extends ServerTestCase {
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Test
	public void getInstanceCreatesOneInstanceAndIsNullBefore() throws Exception {
		// The singleton field is cleared by reflection so the test can observe getInstance()
		// before any instance exists, since ServerTestCase has already created one.
		Field instance = Lorvotix.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		assertNull(Lorvotix.getInstance());
		// Creating with a context stores the instance, and later calls with or without a context
		// are expected to return that same object.
		Lorvotix created = Lorvotix.getInstance(RuntimeEnvironment.getApplication());
		assertSame(created, Lorvotix.getInstance());
		assertSame(created, Lorvotix.getInstance(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void loginAndProfile() throws Exception {
		assertFalse(lorvotix.isLoggedIn());
		lorvotix.login("alice@example.com");
		assertEquals("alice@example.com", lorvotix.getUser());
		Profile profile = profile();
		assertEquals(250, profile.getUser().getUsedPoints());
		assertEquals(3, profile.getUser().getCurrentLevel());
		assertEquals(600, profile.getUser().getNextLevelPoints());
		// Points to next level is max(0, nextLevelPoints - awardedPoints): 600 - 450 = 150, so the
		// server is expected to hold 450 awarded points for alice.
		assertEquals(150, profile.getUser().getPointsToNextLevel());
		assertEquals(50, (int) profile.getUser().getLevelProgressPercent());
		assertEquals(2, profile.getClaims().length);
		assertEquals("Sharer", profile.getBadges()[0].getName());
		assertEquals("Mayor of Bean There", profile.getMayorships()[0].getName());
		lorvotix.logout();
		assertFalse(lorvotix.isLoggedIn());
	}

	@Test
	public void loadCategoryGivesCategoriesWithTheirRewards() throws Exception {
		Result<RemoteCollection<Category>> result = new Result<RemoteCollection<Category>>();
		lorvotix.loadCategory(handler, result);
		Category[] categories = result.get().value.getCollection();
		assertEquals(3, categories.length);
		assertEquals("Food & Drinks", categories[0].getName());
		Reward[] rewards = categories[0].getRewards();
		assertEquals("Free Coffee", rewards[0].getShortName());
		assertTrue(rewards[0].isFeatured());
		assertFalse(rewards[0].isSoldOut());
		assertTrue(rewards[2].isSoldOut());
		assertTrue(rewards[0].getImageURL().endsWith("/images/coffee.png"));
		assertEquals(0, categories[2].getRewards().length);
	}

	@Test
	public void redeemDeductsPointsAndRecordsClaimAndActivity() throws Exception {
		lorvotix.login("alice@example.com");
		Result<Claim> result = new Result<Claim>();
		lorvotix.redeem(handler, 201, result);
		Claim claim = result.get().value;
		assertEquals("Cinema Ticket", claim.getReward().getName());
		assertTrue(claim.getReward().getURL().endsWith("/pages/cinema"));
		Profile profile = profile();
		// Redeeming the cinema ticket takes the spendable points from 250 to 130, a cost of 120.
		// It also adds a third claim to the two the profile started with.
		assertEquals(130, profile.getUser().getUsedPoints());
		assertEquals(3, profile.getClaims().length);
		Result<RemoteCollection<Activities>> activities = new Result<RemoteCollection<Activities>>();
		lorvotix.loadRecentActivities(handler, activities);
		Activities activity = activities.get().value.getCollection()[0];
		assertEquals("redeem", activity.getType());
		assertEquals("Redeemed Cinema Ticket", activity.getMessage());
	}

	@Test
	public void refusedRedeemGivesServerCodeAndMessage() throws Exception {
		lorvotix.login("bob@example.com");
		Result<Claim> tooFewPoints = new Result<Claim>();
		lorvotix.redeem(handler, 102, tooFewPoints);
		assertEquals("not_enough_points", tooFewPoints.get().error.getCode());
		// The message is read from tooFewPoints.error without a second get(), because the first
		// get() already waited for the answer.
		assertEquals("You need 500 points for this reward, you have 40.", tooFewPoints.error.getMessage());
		Result<Claim> soldOut = new Result<Claim>();
		lorvotix.redeem(handler, 103, soldOut);
		assertEquals("sold_out", soldOut.get().error.getCode());
		// Neither refused redeem changes the balance, which stays at the 40 points quoted in the
		// message.
		assertEquals(40, profile().getUser().getUsedPoints());
	}

	@Test
	public void loadTop20RanksEachBoard() throws Exception {
		assertEquals("carol@example.com 900", top("points", 0));
		assertEquals("bob@example.com 3", top("redemptions_count", 0));
		assertEquals("alice@example.com 57", top("prices", 0));
		assertEquals("carol@example.com 0", top("prices", 2));
	}

	private String top(String board, int index) throws Exception {
		Result<RemoteCollection<TopPlayer>> result = new Result<RemoteCollection<TopPlayer>>();
		lorvotix.loadTop20(handler, board, result);
		TopPlayer player = result.get().value.getCollection()[index];
		// Ranks are expected to be 1-based, so index 0 holds rank 1.
		assertEquals(index + 1, player.getRank());
		// The value is a double, and rounding lets each board be compared as text, such as 900
		// points for carol or 57 for alice on the prices board.
		return player.getExternalUID() + " " + Math.round(player.getValue());
	}

	@Test
	public void callsNeedingAUserRaiseNeedLoginAndEndInGetError() throws Exception {
		// A one-element array lets the anonymous handler count raises, since it can only capture
		// effectively final locals.
		final int[] raised = {0};
		EventCenter.instance.addEventHandler(EventCenter.EVENT_NEED_LOGIN, new EventCenter.EventHandler() {
			public void run() {
				raised[0]++;
			}
		});
		Result<Profile> result = new Result<Profile>();
		lorvotix.getProfile(handler, result);
		assertEquals("need_login", result.get().error.getCode());
		lorvotix.trigger("did_share");
		// Two raises are expected, one from getProfile and one from trigger, both made with nobody
		// logged in.
		assertEquals(2, raised[0]);
	}

	@Test
	public void triggerHandsTheActionsToEveryNotificationAction() throws Exception {
		lorvotix.login("bob@example.com");
		final List<Action> first = new ArrayList<Action>();
		final List<Action> second = new ArrayList<Action>();
		lorvotix.registerNotificationAction(collect(first));
		lorvotix.registerNotificationAction(collect(second));
		lorvotix.trigger("did_share");
		// The wait is on the list registered second, and the first list is then read as already
		// filled.
		waitFor(() -> second.size() > 0);
		// One did_share answers with three actions in order: badge, points, level.
		assertEquals("badge", first.get(0).getType());
		assertEquals("Sharer", first.get(0).getBadge().getName());
		assertEquals("points", first.get(1).getType());
		assertEquals("level", first.get(2).getType());
		assertEquals(3, second.size());

		lorvotix.clearNotificationActions();
		lorvotix.trigger("did_share");
		// After clearing, the trigger still reaches the server. Waiting for 90 points, that is 40
		// plus 25 for each of the two shares, shows the second share was processed while the first
		// list stayed at three.
		waitFor(() -> profile().getUser().getUsedPoints() == 90);
		assertEquals(3, first.size());
	}

	@Test
	public void notificationTokenDeliversWhatWaitsForTheUser() throws Exception {
		lorvotix.login("alice@example.com");
		List<Action> actions = new ArrayList<Action>();
		lorvotix.registerNotificationAction(collect(actions));
		Result<CombineResponse> result = new Result<CombineResponse>();
		lorvotix.getNotificationToken(handler, result);
		// The token call is expected to also hand its response to the registered actions, so the
		// instant reward waiting for alice is in the list once the result arrives.
		assertTrue(result.get().value.raw().getString("token").startsWith("token-"));
		assertEquals("Instant Reward", actions.get(0).getType());
		assertEquals("Free Coffee at Bean There", actions.get(0).getClaim().getReward().getName());
	}

	@Test
	public void trackerSendsTrackedEventsOnFlush() throws Exception {
		lorvotix.login("alice@example.com");
		Tracker tracker = lorvotix.getTracker();
		tracker.track("Android - View Claims");
		JSONObject props = new JSONObject().put("id", 7);
		java.util.HashMap<String, Object> map = new java.util.HashMap<String, Object>();
		map.put("reward", new Reward(props, lorvotix.getConfiguration()));
		tracker.track("Android - View reward", map);
		// track only queues events, and nothing reaches the server until flush() is called.
		assertEquals(0, server.getTracked().length());
		tracker.flush();
		waitFor(() -> server.getTracked().length() == 2);
		JSONObject sent = server.getTracked().getJSONObject(1);
		assertEquals("Android - View reward", sent.getString("event"));
		assertEquals("alice@example.com", sent.getString("user"));
		// A Reward property is expected to be sent as its JSON, so the id of 7 set above appears
		// under properties.reward.
		assertEquals(7, sent.getJSONObject("properties").getJSONObject("reward").getInt("id"));
	}

	@Test
	public void modelsSurviveGetJSONStringAndTheirConstructor() throws Exception {
		lorvotix.login("alice@example.com");
		Profile profile = profile();
		// Rebuilding a Profile from getJSONString() is expected to keep dates and points. The
		// second claim's reward keeps the same expiry and still counts as past.
		Profile copy = new Profile(new JSONObject(profile.getJSONString()), lorvotix.getConfiguration());
		assertEquals(profile.getClaims()[1].getReward().getExpiredDate(), copy.getClaims()[1].getReward().getExpiredDate());
		assertTrue(copy.getClaims()[1].getReward().isExpired());
		assertEquals(profile.getUser().getUsedPoints(), copy.getUser().getUsedPoints());
	}

	@Test
	public void failedConnectionEndsInGetError() throws Exception {
		// With the server stopped, the request cannot connect, and the callback gets an error with
		// code connection instead of a value.
		server.stop();
		Result<RemoteCollection<Category>> result = new Result<RemoteCollection<Category>>();
		lorvotix.loadCategory(handler, result);
		assertEquals("connection", result.get().error.getCode());
	}

	private NotificationAction collect(final List<Action> into) {
		return new NotificationAction(RuntimeEnvironment.getApplication()) {
			@Override
			public void execute(CombineResponse response) {
				// Every entry of the response's actions array is parsed as an Action and appended,
				// so the lists grow in the order responses arrive.
				into.addAll(response.getSubArray(Action.class, "actions"));
			}
		};
	}
}
