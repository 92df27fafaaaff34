/*
 * Drives LorvotixView and RewardDetail under Robolectric against the in-process server. It covers
 * the full catalogue, the single-page forms, redeeming, leaderboards, the profile with claims,
 * history, badges and mayorships, offline and error states, leaving a screen before its answer
 * arrives, and tracked screen events. Static helpers start a view from an intent, look views up by
 * id names such as "id.pager" through Resources.fromStr, and read their text. NotificationsTest
 * reuses start, find, text and popup. Answers arrive on the main looper, so assertions on loaded
 * data sit behind waitFor.
 */
package com.lorvotix.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvotix.EventCenter;
import com.lorvotix.ServerTestCase;
import com.lorvotix.example.HostActivity;
import com.lorvotix.model.Reward;
import com.lorvotix.stub.LorvotixServer;

import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class ScreensTest extends ServerTestCase {

	@Test
	public void fullCatalogueFromBothForms() throws Exception {
		// The host is set up and is expected to start LorvotixView itself, so its queued intent is
		// what start() runs.
		HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		LorvotixView view = start(shadowOf(host).getNextStartedActivity());
		waitFor(() -> text(view, "id.userPoints").length() > 0);
		// the free instance triggered the catalogue-open event: 10 points on top of 250
		assertEquals("You have 260 points", text(view, "id.userPoints"));
		// The full view lists three navigation items, while the logged-out test further down
		// expects only one.
		assertEquals(3, view.getSupportActionBar().getNavigationItemCount());
		ViewPager pager = (ViewPager) find(view, "id.pager");
		// The pager holds two category pages, while the server returns three categories and the
		// third has no rewards.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("FOOD & DRINKS", pager.getAdapter().getPageTitle(0));

		Adapter grid = ((AdapterView<?>) find(view, "id.rewardGrid")).getAdapter();
		View coffee = grid.getView(1, null, null);
		assertEquals("Free Coffee", text(coffee, view, "id.rewardName"));
		// The button shows the reward's cost, 50 for the coffee, as "N pts".
		assertEquals("50 pts", text(coffee, view, "id.rewardButton"));
		assertEquals(View.VISIBLE, find(coffee, view, "id.rewardFeaturedBadge").getVisibility());
		assertEquals(View.GONE, find(coffee, view, "id.specialOverlay").getVisibility());
		// The donut shows the special overlay and no featured badge, which is the reverse of the
		// coffee.
		View donut = grid.getView(3, null, null);
		assertEquals(View.VISIBLE, find(donut, view, "id.specialOverlay").getVisibility());
		assertEquals(View.GONE, find(donut, view, "id.rewardFeaturedBadge").getVisibility());
		// Clicking position 4 opens WebView on the configured sponsor URL.
		grid.getView(4, null, null).performClick();
		Intent sponsor = shadowOf(view).getNextStartedActivity();
		assertEquals(WebView.class.getName(), sponsor.getComponent().getClassName());
		assertEquals(lorvotix.getConfiguration().getSponsorURL(), sponsor.getStringExtra("url"));

		// Opening the catalogue through showRewardCatalogue adds another 10 points, so the total
		// goes from 260 to 270.
		new LorvotixComponents(host).showRewardCatalogue();
		LorvotixView second = start(shadowOf(host).getNextStartedActivity());
		waitFor(() -> "You have 270 points".equals(text(second, "id.userPoints")));
	}

	@Test
	public void twoColumnGridGivesSponsorAndFillInTheirOwnTypes() {
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(RewardsFragment.RewardAdapter.PARAM_REWARDS, new Reward[4]);
		parameters.put(RewardsFragment.RewardAdapter.PARAM_COLUMNS, 2);
		// The adapter takes its rewards and column count through a parameter map, and null entries
		// in the Reward array are enough for counting positions and types.
		RewardsFragment.RewardAdapter grid = new RewardsFragment.RewardAdapter(parameters);
		// header 0-1, rewards 2-5, sponsor 6, fill-in 7, footer 8-9
		int[] types = new int[grid.getCount()];
		for (int position = 0; position < types.length; position++) types[position] = grid.getItemViewType(position);
		// Type 0 marks the header, 2 rewards, 3 the sponsor, 4 the fill-in and 1 the footer. Four
		// rewards fill two rows of two, the sponsor starts a new row, and one fill-in completes it
		// to two columns.
		assertArrayEquals(new int[] { 0, 0, 2, 2, 2, 2, 3, 4, 1, 1 }, types);
	}

	@Test
	public void singlePageViews() throws Exception {
		lorvotix.login("alice@example.com");
		// Without setup() the host's lifecycle does not run, so each intent read below comes from
		// the show*Only call just before it.
		HostActivity host = Robolectric.buildActivity(HostActivity.class).get();
		LorvotixComponents components = new LorvotixComponents(host);
		components.showRewardCatalogueOnly();
		LorvotixView catalogue = start(shadowOf(host).getNextStartedActivity());
		waitFor(() -> find(catalogue, "id.rewardGrid") != null);
		// The catalogue-only form has no navigation items.
		assertEquals(0, catalogue.getSupportActionBar().getNavigationItemCount());

		components.showProfileOnly();
		LorvotixView profile = start(shadowOf(host).getNextStartedActivity());
		assertEquals("Profile", profile.getSupportActionBar().getTitle());
		waitFor(() -> text(profile, "id.pointsText").length() > 0);
		assertEquals("250 pts", text(profile, "id.pointsText"));

		components.showLeaderboardOnly();
		LorvotixView leaderboard = start(shadowOf(host).getNextStartedActivity());
		assertEquals("Leaderboard", leaderboard.getSupportActionBar().getTitle());
		// The leaderboard pager has one page per board: points, redemptions and prices.
		assertEquals(3, ((ViewPager) find(leaderboard, "id.pager")).getAdapter().getCount());
	}

	@Test
	public void rewardDetailRedeemsAndOpensTheRewardPage() throws Exception {
		lorvotix.login("alice@example.com");
		// Position 1 of the catalogue grid opens the coffee reward, whose detail shows its full
		// name and its 50-point cost.
		RewardDetail detail = openReward(1);
		assertEquals("Free Coffee at Bean There", text(detail, "id.rewardName"));
		assertEquals("Redeem for 50 pts", text(detail, "id.claimButton"));
		waitFor(() -> text(detail, "id.userPoints").equals("You have 250 points"));
		find(detail, "id.claimButton").performClick();
		// Confirming the dialog redeems and opens the reward's web page, and alice's claims grow
		// from two to three.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		Intent page = shadowOf(detail).getNextStartedActivity();
		assertEquals(WebView.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("url").endsWith("/pages/coffee"));
		assertEquals(3, profile().getClaims().length);
	}

	@Test
	public void refusedRedeemShowsTheServerMessageAndCancelRedeemsNothing() throws Exception {
		lorvotix.login("bob@example.com");
		RewardDetail detail = openReward(2);
		find(detail, "id.claimButton").performClick();
		// The first dialog is cancelled and must redeem nothing. The second is confirmed, and the
		// server refuses because bob has 40 of the 500 points needed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		find(detail, "id.claimButton").performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The refusal opens a new dialog with the server's message, and no page is started.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
		assertEquals("You need 500 points for this reward, you have 40.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(detail).getNextStartedActivity());
		// Neither the cancel nor the refusal adds a claim, and bob is expected to hold three.
		assertEquals(3, profile().getClaims().length);
	}

	@Test
	public void leaderboardShowsTheThreeBoards() throws Exception {
		lorvotix.login("alice@example.com");
		LorvotixView view = startOnly(LorvotixView.SHOW_ONLY_LEADERBOARD);
		ViewPager pager = (ViewPager) find(view, "id.pager");
		// Each board's top row is the player name followed by the value in that board's unit,
		// matching what loadTop20 returns.
		String[] expected = { "carol@example.com 900 points", "bob@example.com 3 rewards", "alice@example.com 57 in rewards" };
		for (int page = 0; page < 3; page++) {
			pager.setCurrentItem(page);
			waitFor(() -> true);
			// The page's fragment is fetched through the pager adapter to reach its view and grid.
			View list = ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView();
			AdapterView<?> grid = (AdapterView<?>) find(list, view, "id.leaderboardGrid");
			// Each board lists three players once loaded.
			waitFor(() -> grid.getAdapter().getCount() == 3);
			View first = grid.getAdapter().getView(0, null, grid);
			assertEquals(expected[page], text(first, view, "id.playerName") + " " + text(first, view, "id.playerPoints"));
		}
	}

	@Test
	public void leaderboardAndCatalogueShowAgainAfterBeingLeft() throws Exception {
		lorvotix.login("alice@example.com");
		// Without extras the full view opens on the catalogue.
		LorvotixView view = Robolectric.buildActivity(LorvotixView.class).setup().get();
		waitFor(() -> find(view, "id.rewardGrid") != null);
		for (int round = 0; round < 2; round++) {
			// Navigation item 2 is the leaderboard and item 0 the catalogue. Going back and forth
			// twice checks that each screen shows again after being left.
			select(view, 2);
			waitFor(() -> find(view, "id.leaderboardGrid") != null
					&& ((AdapterView<?>) find(view, "id.leaderboardGrid")).getAdapter().getCount() == 3);
			select(view, 0);
			waitFor(() -> find(view, "id.rewardGrid") != null);
		}
		// the pages belong to their container, so the screen itself holds only the catalogue
		int held = 0;
		// Null entries in the fragment list are skipped so that only live fragments are counted.
		for (Fragment fragment : view.getSupportFragmentManager().getFragments()) if (fragment != null) held++;
		assertEquals(1, held);
	}

	private static void select(LorvotixView view, int item) {
		view.getSupportActionBar().setSelectedNavigationItem(item);
		// the navigation spinner reports a selection when it is laid out, on the next frame
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void profileShowsPointsLevelAndCounters() throws Exception {
		LorvotixView view = profileOf("alice@example.com");
		assertEquals("250 pts", text(view, "id.pointsText"));
		assertEquals("Level 3", text(view, "id.levelText"));
		// Alice has 450 awarded points of the 600 needed, leaving 150 to level 4, and
		// level_progress of 50 sets the bar.
		assertEquals("450 of 600: 150 points to level 4", text(view, "id.nextLevelText"));
		assertEquals(50, ((ProgressBar) find(view, "id.levelProgress")).getProgress());
		// Alice has two badges and two claims.
		assertEquals("2", text(view, "id.badgesCounter"));
		assertEquals("2", text(view, "id.rewardsCounter"));
	}

	@Test
	public void claimsListOpensTheClaimedRewardPage() throws Exception {
		LorvotixView view = profileOf("alice@example.com");
		find(view, "id.rewardsBox").performClick();
		waitFor(() -> find(view, "id.claimedGrid") != null && find(view, "id.claimedGrid").getVisibility() == View.VISIBLE);
		Adapter claims = ((AdapterView<?>) find(view, "id.claimedGrid")).getAdapter();
		assertEquals(2, claims.getCount());
		View newest = claims.getView(0, null, null);
		assertEquals("Concert Pass", text(newest, view, "id.rewardName"));
		// The newest claim, Concert Pass, has expired and shows the overlay, while the older claim
		// shows its expiry date.
		assertEquals(View.VISIBLE, find(newest, view, "id.expiredOverlay").getVisibility());
		assertEquals(View.VISIBLE, find(claims.getView(1, null, null), view, "id.expiresDate").getVisibility());
		newest.performClick();
		assertTrue(shadowOf(view).getNextStartedActivity().getStringExtra("url").endsWith("/pages/concert"));
	}

	@Test
	public void historyListsTheUsersActivities() throws Exception {
		LorvotixView view = profileOf("alice@example.com");
		lorvotix.trigger("did_share");
		// The share's 25 points move alice from 250 to 275, and waiting for that puts the new
		// points activity first in the history.
		waitFor(() -> profile().getUser().getUsedPoints() == 275);
		find(view, "id.activityBox").performClick();
		waitFor(() -> find(view, "id.historyList") != null && find(view, "id.historyList").getVisibility() == View.VISIBLE);
		HistoryRow row = (HistoryRow) ((AdapterView<?>) find(view, "id.historyList")).getAdapter().getView(0, null, null);
		assertEquals("You earned 25 points.", text(row, view, "id.actionMessage"));
		assertEquals("points", row.getRecentActivity().getType());
	}

	@Test
	public void badgesAndMayorshipsOpenTheirPopups() throws Exception {
		LorvotixView view = profileOf("alice@example.com");
		find(view, "id.badgeBox").performClick();
		waitFor(() -> find(view, "id.badgeGrid") != null);
		Adapter badges = ((AdapterView<?>) find(view, "id.badgeGrid")).getAdapter();
		View sharer = badges.getView(0, null, null);
		assertEquals("Sharer", text(sharer, view, "id.badgeName"));
		sharer.performClick();
		assertEquals("Sharer", text(popup(view), view, "id.badgeName"));
		// The badge popup states its rule as the event name and the number of times it is needed.
		assertEquals("did_share 1 time", text(popup(view), view, "id.badgeRule"));
		((AdapterView<?>) find(view, "id.mayorshipsGrid")).getAdapter().getView(0, null, null).performClick();
		assertEquals("Mayor of Bean There", text(popup(view), view, "id.badgeName"));
	}

	/**
	 * The newest window the activity shows, such as a popup.
	 */
	static View popup(Activity activity) {
		// The shadow window manager lists the views added to the activity's window in order, so
		// the last one is the newest window.
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
		return views.get(views.size() - 1);
	}

	LorvotixView profileOf(String user) throws Exception {
		// Logging in first makes the profile screen load that user, and the method returns once
		// the points text is filled.
		lorvotix.login(user);
		LorvotixView view = startOnly(LorvotixView.SHOW_ONLY_PROFILE);
		waitFor(() -> text(view, "id.pointsText").length() > 0);
		return view;
	}

	@Test
	public void offlineShowsNoDataAndRefreshLoads() throws Exception {
		lorvotix.login("alice@example.com");
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored after the offline start.
		NetworkInfo network = manager.getActiveNetworkInfo();
		ShadowConnectivityManager connectivity = shadowOf(manager);
		// With no active network, both the full view and the leaderboard-only view open with a
		// refresh button instead of data.
		connectivity.setActiveNetworkInfo(null);
		LorvotixView view = startOnly(null);
		assertNotNull(find(view, "id.btn_refresh"));
		assertNotNull(find(startOnly(LorvotixView.SHOW_ONLY_LEADERBOARD), "id.btn_refresh"));
		connectivity.setActiveNetworkInfo(network);
		// After the network is restored, refresh loads the catalogue.
		find(view, "id.btn_refresh").performClick();
		waitFor(() -> find(view, "id.rewardGrid") != null);
	}

	@Test
	public void serverErrorShowsSomethingWrongAndRefreshLoads() throws Exception {
		lorvotix.login("alice@example.com");
		server.stop();
		LorvotixView view = startOnly(null);
		waitFor(() -> find(view, "id.btn_refresh") != null);
		// A new server is started on the same port so the refresh can reach it.
		server = new LorvotixServer(new URL(lorvotix.getConfiguration().getServerURL()).getPort());
		find(view, "id.btn_refresh").performClick();
		waitFor(() -> find(view, "id.rewardGrid") != null);
	}

	@Test
	public void answersArrivingAfterTheScreenIsLeftAreDropped() throws Exception {
		lorvotix.login("alice@example.com");
		// Each screen is left before its answer is handled, first while the server is up and then
		// with it stopped so the answer is an error. The test passes if idling afterwards throws
		// nothing.
		leaveBeforeTheAnswer(LorvotixView.SHOW_ONLY_PROFILE);
		server.stop();
		leaveBeforeTheAnswer(LorvotixView.SHOW_ONLY_PROFILE);
		leaveBeforeTheAnswer(LorvotixView.SHOW_ONLY_CATALOG);
	}

	/**
	 * Starts the screen without idling the main looper, so its answer waits there until the screen
	 * is left.
	 */
	private void leaveBeforeTheAnswer(String page) throws Exception {
		ActivityController<LorvotixView> controller = Robolectric.buildActivity(LorvotixView.class, only(page));
		controller.create().start().resume();
		// The sleep gives the background request time to finish, so its answer is already queued
		// when the screen is destroyed.
		Thread.sleep(500);
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loggedOutNavigationShowsOnlyTheCatalogueAndNeedsLogin() throws Exception {
		final int[] raised = {0};
		EventCenter.instance.addEventHandler(EventCenter.EVENT_NEED_LOGIN, () -> raised[0]++);
		LorvotixView view = startOnly(null);
		// Logged out, only the catalogue item appears, and loading raises EVENT_NEED_LOGIN at
		// least once.
		assertEquals(1, view.getSupportActionBar().getNavigationItemCount());
		waitFor(() -> find(view, "id.rewardGrid") != null);
		assertTrue(raised[0] > 0);
	}

	@Test
	public void trackedScreenEventsReachTheServerOnFlush() throws Exception {
		lorvotix.login("alice@example.com");
		ActivityController<LorvotixView> controller = Robolectric.buildActivity(LorvotixView.class).setup();
		waitFor(() -> find(controller.get(), "id.rewardGrid") != null);
		// Destroying the screen is expected to flush the tracker, since no flush is called here.
		controller.pause().stop().destroy();
		waitFor(() -> server.getTracked().length() >= 3);
		String events = "";
		for (int i = 0; i < server.getTracked().length(); i++) events += server.getTracked().getJSONObject(i).getString("event") + ";";
		// Events are joined with a trailing ";", so each contains check matches a whole event
		// name.
		assertTrue(events, events.contains("Android - Open category tab;"));
		assertTrue(events, events.contains("Android - View category;"));
	}

	private RewardDetail openReward(int position) throws Exception {
		LorvotixView view = startOnly(LorvotixView.SHOW_ONLY_CATALOG);
		waitFor(() -> find(view, "id.rewardGrid") != null);
		ViewPager pager = (ViewPager) find(view, "id.pager");
		Adapter grid = ((AdapterView<?>) find(view, "id.rewardGrid")).getAdapter();
		grid.getView(position, null, null).performClick();
		// The clicked reward's intent starts RewardDetail, which is set up through its full
		// lifecycle.
		return Robolectric.buildActivity(RewardDetail.class, shadowOf(view).getNextStartedActivity()).setup().get();
	}

	LorvotixView startOnly(String page) throws Exception {
		return start(only(page));
	}

	static Intent only(String page) {
		// The tests pass null for the full view and a SHOW_ONLY_* value to restrict the view to
		// that page.
		return new Intent(RuntimeEnvironment.getApplication(), LorvotixView.class).putExtra(LorvotixView.SHOW_ONLY_VIEW, page);
	}

	static LorvotixView start(Intent intent) throws Exception {
		LorvotixView view = Robolectric.buildActivity(LorvotixView.class, intent).setup().get();
		waitFor(() -> true);
		return view;
	}

	static View find(Activity activity, String id) {
		// Ids are given as strings such as "id.pager" and resolved by Resources.fromStr at run
		// time.
		return activity.findViewById(Resources.fromStr(activity, id));
	}

	static View find(View root, Context context, String id) {
		return root.findViewById(Resources.fromStr(context, id));
	}

	static String text(Activity activity, String id) {
		TextView view = (TextView) find(activity, id);
		// A missing view gives an empty string, so this form can be polled by waitFor before the
		// screen has loaded. The View form below expects the view to exist.
		return view == null ? "" : view.getText().toString();
	}

	static String text(View root, Context context, String id) {
		return ((TextView) find(root, context, id)).getText().toString();
	}
}
