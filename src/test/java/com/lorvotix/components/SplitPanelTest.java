/*
 * Checks the landscape layout of the rewards screen that HostActivity opens, which has three
 * action-bar tabs. On the tab shown at start, a side list of two categories steers the pager. On
 * the second tab, the boxes each open their screen inside the detail container, and the points
 * text stays shown. On the third tab, a side list of three entries steers the pager again.
 */
package com.lorvotix.components;

import static com.lorvotix.components.ScreensTest.find;
import static com.lorvotix.components.ScreensTest.start;
import static com.lorvotix.components.ScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.lorvotix.ServerTestCase;
import com.lorvotix.example.HostActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * The "land" qualifier makes Robolectric resolve resources as in landscape, so the ids looked up
 * below come from the landscape layouts.
 */
@Config(qualifiers = "land")
public class SplitPanelTest extends ServerTestCase {
	@Test
	public void tabsSidePanelsAndDetailContainer() throws Exception {
		HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		LorvotixView view = start(shadowOf(host).getNextStartedActivity());
		ActionBar actionBar = view.getSupportActionBar();
		assertEquals(3, actionBar.getTabCount());

		// side gives null until the category container has a child, so this waits for the list to
		// appear before it counts the entries.
		waitFor(() -> side(view) != null);
		assertEquals(2, side(view).getCount());
		assertEquals("Entertainment", side(view).getItemAtPosition(1));
		// Clicking list position 1 must move the pager to page 1, because each side-list position
		// matches a pager page.
		side(view).performItemClick(null, 1, 1);
		assertEquals(1, ((ViewPager) find(view, "id.pager")).getCurrentItem());

		actionBar.selectTab(actionBar.getTabAt(1));
		waitFor(() -> text(view, "id.pointsText").length() > 0);
		ViewGroup detail = (ViewGroup) find(view, "id.landscape_detail_container");
		// boxes and screens are paired by index: clicking boxes[i] must bring screens[i] into the
		// detail container.
		String[] boxes = { "id.rewardsBox", "id.activityBox", "id.badgeBox" };
		String[] screens = { "id.claimedGrid", "id.historyList", "id.badgeGrid" };
		for (int i = 0; i < 3; i++) {
			find(view, boxes[i]).performClick();
			// The lambda below can only capture an effectively final local, so screens[i] is
			// copied out of the loop variable.
			final String screen = screens[i];
			waitFor(() -> find(detail, view, screen) != null);
			// The points text is still found after the detail opens, so the detail is shown beside
			// the summary rather than in its place.
			assertNotNull(find(view, "id.pointsText"));
		}

		actionBar.selectTab(actionBar.getTabAt(2));
		// The count check waits until this tab's list of three entries has replaced the earlier
		// two-entry list.
		waitFor(() -> side(view) != null && side(view).getCount() == 3);
		assertEquals("Most value", side(view).getItemAtPosition(2));
		side(view).performItemClick(null, 2, 2);
		assertEquals(2, ((ViewPager) find(view, "id.pager")).getCurrentItem());
	}

	/**
	 * Gives the first child of the category container as a ListView, or null when the container is
	 * missing or has no children, so that callers can poll for it with waitFor.
	 */
	private static ListView side(LorvotixView view) {
		View panel = find(view, "id.category_container");
		return panel == null || ((ViewGroup) panel).getChildCount() == 0 ? null : (ListView) ((ViewGroup) panel).getChildAt(0);
	}
}
