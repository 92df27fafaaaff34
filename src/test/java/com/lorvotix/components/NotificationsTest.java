/*
 * Checks what LorvotixComponents does with event responses: which system notification it posts,
 * what page that notification opens, when it shows a toast instead, and which popups an activity
 * receives. It also covers how LorvotixView handles being opened from a notification. register()
 * sets the notification context and adds a NotificationAction that only counts responses. Each
 * test waits on that counter so the response has been handled before it asserts. Icons and view
 * ids are resolved by name through Resources.fromStr.
 */
package com.lorvotix.components;

import static com.lorvotix.components.ScreensTest.find;
import static com.lorvotix.components.ScreensTest.popup;
import static com.lorvotix.components.ScreensTest.start;
import static com.lorvotix.components.ScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lorvotix.CombineResponse;
import com.lorvotix.Lorvotix;
import com.lorvotix.ServerTestCase;
import com.lorvotix.tasks.NotificationAction;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class NotificationsTest extends ServerTestCase {
	private final Context app = RuntimeEnvironment.getApplication();
	private int responses;

	@Test
	public void instantRewardPostsTheGiftNotificationOpeningTheWebPage() throws Exception {
		lorvotix.login("bob@example.com");
		register(app);
		LorvotixComponents.triggerEvent("did_win_coffee");
		waitFor(() -> responses == 1);
		Notification notification = notifications().get(0);
		// An instant reward gets the gift icon.
		assertEquals(Resources.fromStr(app, "drawable.gm__ic_stat_gift"), notification.getSmallIcon().getResId());
		// The notification's intent is expected to open LorvotixView on the web page of the won
		// reward, with bob passed along as the user.
		Intent open = opens(notification);
		assertEquals(LorvotixView.TAG_WEBVIEW, open.getStringExtra(LorvotixView.KEY_PAGE));
		assertTrue(open.getStringExtra(LorvotixView.KEY_URL).endsWith("/pages/coffee"));
		assertEquals("bob@example.com", open.getStringExtra(LorvotixView.KEY_USER));
		// a second notification beside it keeps the first one's page
		LorvotixComponents.triggerEvent("did_check_in");
		waitFor(() -> responses == 2);
		assertEquals(2, notifications().size());
		assertEquals(LorvotixView.TAG_WEBVIEW, opens(notification).getStringExtra(LorvotixView.KEY_PAGE));
	}

	@Test
	public void otherActionsPostTheStarOpeningTheProfileAndAFailedFirstActionPostsNothing() throws Exception {
		lorvotix.login("bob@example.com");
		register(app);
		LorvotixComponents.triggerEvent("did_win_donut");
		waitFor(() -> responses == 1);
		// The did_win_donut response reaches the counter, yet neither a notification nor a toast
		// is expected from it.
		assertEquals(0, notifications().size());
		assertEquals(0, ShadowToast.shownToastCount());
		LorvotixComponents.triggerEvent("did_check_in");
		waitFor(() -> responses == 2);
		Notification notification = notifications().get(0);
		// A check-in gets the star icon and opens the profile page instead of a web page.
		assertEquals(Resources.fromStr(app, "drawable.gm__ic_stat_star"), notification.getSmallIcon().getResId());
		assertEquals(LorvotixView.TAG_PROFILE, opens(notification).getStringExtra(LorvotixView.KEY_PAGE));
	}

	@Test
	public void toastIsPlainTextOutsideAnActivityAndRegisteringAgainReplacesTheHandlers() throws Exception {
		lorvotix.login("bob@example.com");
		// Registering calls setNotificationContext a second time, and only one toast is expected,
		// so the second call replaces the handlers instead of adding to them.
		LorvotixComponents.setNotificationContext(app);
		register(app);
		LorvotixComponents.triggerEvent("did_share");
		waitFor(() -> responses == 1);
		// The application context is not an Activity, so the toast is plain text read straight
		// from ShadowToast.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("You earned the badge Sharer.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void activityGetsTheCustomToastAndThePopupsInTurn() throws Exception {
		lorvotix.login("bob@example.com");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		register(activity);
		// The activity form of triggerEvent is used, and the wait needs both the counter and the
		// toast before reading the toast's view.
		LorvotixComponents.triggerEvent(activity, "did_win_coffee");
		waitFor(() -> responses == 1 && ShadowToast.shownToastCount() == 1);
		// Inside an activity the toast has a custom view, so its text is found by id within that
		// view.
		assertEquals("You won Free Coffee at Bean There!", text(ShadowToast.getLatestToast().getView(), activity, "id.notification_text"));

		View instantWin = popup(activity);
		assertEquals("Free Coffee", text(instantWin, activity, "id.rewardName"));
		// Claiming starts the reward's web page, and the badge popup is expected only once the
		// instant-win popup has been replaced.
		find(instantWin, activity, "id.claimButton").performClick();
		assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("url").endsWith("/pages/coffee"));
		waitFor(() -> popup(activity) != instantWin);
		View badge = popup(activity);
		assertEquals("You earned the Lucky badge", text(badge, activity, "id.subheaderText"));
		find(badge, activity, "id.closeButton").performClick();
		waitFor(() -> popup(activity) != badge);
	}

	@Test
	public void triggerEventWithoutAnInstanceDropsTheEvent() throws Exception {
		// With the singleton cleared, triggerEvent is expected to drop the event and leave no
		// instance behind.
		Field instance = Lorvotix.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		LorvotixComponents.triggerEvent("did_share");
		assertNull(Lorvotix.getInstance());
	}

	@Test
	public void viewFromANotificationLogsTheUserInAndOpensThePage() throws Exception {
		// The user extra logs bob in, and his 40 points appear once the profile loads.
		LorvotixView profile = start(fromNotification().putExtra(LorvotixView.KEY_USER, "bob@example.com")
				.putExtra(LorvotixView.KEY_PAGE, LorvotixView.TAG_PROFILE));
		assertEquals("bob@example.com", lorvotix.getUser());
		waitFor(() -> "40 pts".equals(text(profile, "id.pointsText")));

		LorvotixView web = start(fromNotification().putExtra(LorvotixView.KEY_PAGE, LorvotixView.TAG_WEBVIEW)
				.putExtra(LorvotixView.KEY_URL, "http://localhost/pages/coffee"));
		// A web page extra is passed on: the view starts WebView with the same URL.
		Intent page = shadowOf(web).getNextStartedActivity();
		assertEquals(WebView.class.getName(), page.getComponent().getClassName());
		assertEquals("http://localhost/pages/coffee", page.getStringExtra(LorvotixView.KEY_URL));
	}

	@Test
	public void startedFromNotificationShowsWhatTheServerHasWaiting() throws Exception {
		LorvotixView view = start(fromNotification().putExtra(LorvotixView.KEY_USER, "alice@example.com")
				.putExtra(LorvotixView.STARTED_FROM_PUSH_NOTIFICATION, true));
		waitFor(() -> notifications().size() == 1);
		assertEquals(Resources.fromStr(app, "drawable.gm__ic_stat_gift"), notifications().get(0).getSmallIcon().getResId());
		waitFor(() -> popup(view) != null && find(popup(view), view, "id.rewardName") != null);
		assertEquals("Free Coffee", text(popup(view), view, "id.rewardName"));
	}

	private Intent fromNotification() {
		return new Intent(app, LorvotixView.class);
	}

	/**
	 * Registers the configured handlers on the context, then counts the responses after them.
	 */
	private void register(Context context) {
		LorvotixComponents.setNotificationContext(context);
		lorvotix.registerNotificationAction(new NotificationAction(context) {
			@Override
			public void execute(CombineResponse response) {
				responses++;
			}
		});
	}

	private static Intent opens(Notification notification) {
		Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
		// The last saved intent is the one whose page extras the tests read.
		return intents[intents.length - 1];
	}

	private List<Notification> notifications() {
		// All notifications posted on the shadow NotificationManager during the test.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}
}
