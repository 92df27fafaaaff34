/*
 * Runs HostActivity against the server replacement and opens the LorvotixView from the intent it
 * started. Once the points text and reward grid have appeared, it prints the navigation spinner's
 * selected title and every entry. It then shows each pager page in turn and prints the page title
 * and the name of each non-null reward in that page's grid. Last, it prints the points text.
 * Nothing is asserted, so the test only fails by throwing.
 */
package com.lorvotix.example;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvotix.ServerTestCase;
import com.lorvotix.components.LorvotixView;
import com.lorvotix.components.Resources;
import com.lorvotix.model.Reward;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's example: HostActivity opens the catalogue against the server replacement, and this
 * prints what the opened screen shows. Not part of the default test run:
 * mvn -B test -Dtest=CatalogueExample
 */
public class CatalogueExample extends ServerTestCase {
	@Test
	public void printCatalogue() throws Exception {
		HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		// The activity is built from the intent HostActivity started, after that activity has made
		// the login call.
		LorvotixView view = Robolectric.buildActivity(LorvotixView.class, shadowOf(host).getNextStartedActivity()).setup().get();
		TextView points = (TextView) view.findViewById(Resources.fromStr(view, "id.userPoints"));
		// Both the points text and the reward grid must be there before reading, so that the
		// spinner and pager are read only once the screen is filled.
		waitFor(() -> points.getText().length() > 0 && view.findViewById(Resources.fromStr(view, "id.rewardGrid")) != null);
		// The search starts at the window's decor view, not the content view, so a spinner
		// anywhere in the window is found.
		Spinner spinner = spinner(view.getWindow().getDecorView());
		Adapter navigation = spinner.getAdapter();
		System.out.println("Title: " + navigation.getItem(spinner.getSelectedItemPosition()));
		for (int i = 0; i < navigation.getCount(); i++) {
			System.out.println("Navigation: " + navigation.getItem(i));
		}
		ViewPager pager = (ViewPager) view.findViewById(Resources.fromStr(view, "id.pager"));
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			pager.setCurrentItem(page);
			waitFor(() -> true);
			System.out.println("Category page: " + pager.getAdapter().getPageTitle(page));
			// instantiateItem gives the Fragment for the page, and the reward grid is looked up in
			// its view.
			View list = ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView();
			Adapter rewards = ((AdapterView<?>) list.findViewById(Resources.fromStr(view, "id.rewardGrid"))).getAdapter();
			for (int i = 0; i < rewards.getCount(); i++) {
				// Null entries are skipped before the cast to Reward.
				if (rewards.getItem(i) != null) System.out.println("  Reward: " + ((Reward) rewards.getItem(i)).getName());
			}
		}
		System.out.println(points.getText());
	}

	/**
	 * Searches depth-first in child order and gives the first Spinner found, or null. For a view
	 * that is not a ViewGroup, the loop condition fails at once.
	 */
	private static Spinner spinner(View view) {
		if (view instanceof Spinner) return (Spinner) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Spinner found = spinner(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}
}
