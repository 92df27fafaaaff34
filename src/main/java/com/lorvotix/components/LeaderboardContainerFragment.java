/*
 * Hosts the three leaderboards as swipeable pages. onCreateView first checks the network through
 * the hosting LorvotixView activity; when offline, it shows an error and returns the bare layout.
 * Otherwise it attaches a LeaderboardAdapter to the pager, whose pages are LeaderboardFragment
 * instances keyed by their index. If the layout has a page indicator, it is bound to the pager. If
 * not, a list of page titles is placed in the side panel, and a tap calls goToPage, which moves
 * the pager. The casts require the hosting activity to be a LorvotixView.
 */
package com.lorvotix.components;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.viewpagerindicator.PageIndicator;

import java.util.Locale;

public class LeaderboardContainerFragment extends SherlockFragment implements MainFragment {
    ViewPager mPager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mRootView = inflater.inflate(Resources.fromStr(getActivity(), "layout.gm__leaderboard"), container, false);

        //test network connection
		if (!((LorvotixView)getActivity()).netCheckin()) {
        	((LorvotixView)getActivity()).showError(LorvotixView.ERROR_NO_DATACONNECTION, LorvotixView.TAG_PROFILE);
        	return mRootView;
        }

        SherlockFragmentActivity activity = getSherlockActivity();

        mPager = (ViewPager) mRootView.findViewById(Resources.fromStr(activity, "id.pager"));
        // The child fragment manager is used because the pages are fragments nested inside this
        // fragment, so they follow its lifecycle.
        LeaderboardAdapter leaderboardAdapter = new LeaderboardAdapter(getChildFragmentManager(), activity);
        mPager.setAdapter(leaderboardAdapter);
        mPager.setCurrentItem(0);
        // Gap between neighbouring pages, in pixels.
        mPager.setPageMargin(10);
        
		//Without a page indicator the pages are listed in the side panel
        PageIndicator indicator = (PageIndicator) mRootView.findViewById(Resources.fromStr(activity, "id.indicator"));
		if (indicator != null) {
			indicator.setViewPager(mPager);
			indicator.setCurrentItem(0);
		} else {
			// Each row is inflated from the side-panel tab title layout, and the page name is
			// written into its title_text view. The names come from the same array the pager uses,
			// so row pos matches page pos when clicked.
			ArrayAdapter<Object> arrayAdapter = new ArrayAdapter<Object>(activity,
					Resources.fromStr(activity, "layout.gm__side_panel_tab_title"),
	                Resources.fromStr(activity, "id.title_text"),
	                leaderboardAdapter.getLeaderboardPages());

			ListView lv = new ListView(activity);
			lv.setAdapter(arrayAdapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	            	goToPage(pos);
	            }
	        });
	
			FrameLayout sidePanel = (FrameLayout) mRootView.findViewById(Resources.fromStr(activity, "id.category_container"));
			// The list is only added when the layout has a category container. Earlier children
			// are removed first, so recreating the view does not stack a second list.
			if (sidePanel != null) {
		         sidePanel.removeAllViews();
		         sidePanel.addView(lv);
	        }
		}

		return mRootView;
	}

    private static class LeaderboardAdapter extends FragmentStatePagerAdapter {
        private String[] pages;

        public LeaderboardAdapter(FragmentManager fm, Context context) {
        	super(fm);
        	String mostPoints = context.getString(Resources.fromStr(context, "string.gm__leaderboard_most_points"));
        	String mostRewards = context.getString(Resources.fromStr(context, "string.gm__leaderboard_most_rewards"));
        	String mostValue = context.getString(Resources.fromStr(context, "string.gm__leaderboard_most_value"));
        	// The order fixes the page index: 0 is most points, 1 most rewards, 2 most value.
        	// These match LeaderboardFragment's TYPE_ constants, which getItem passes on.
        	pages = new String[] {mostPoints, mostRewards, mostValue};
        }

        public String [] getLeaderboardPages() {
        	return pages;
        }

        @Override
        public Fragment getItem(int index) {
        	Bundle arguments = new Bundle();
        	// The page index doubles as the leaderboard type that LeaderboardFragment reads back.
        	arguments.putInt(LeaderboardFragment.KEY_TYPE, index);
        	LeaderboardFragment fragment = new LeaderboardFragment();
        	fragment.setArguments(arguments);
        	return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
        	// POSITION_NONE makes the pager treat every page as removed on a data-set change, so
        	// pages are rebuilt rather than reused.
        	return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	// A title such as most points becomes MOST POINTS. The fixed locale keeps the case
        	// mapping the same whatever the device language.
        	return pages[position].toUpperCase(Locale.ENGLISH);
        }

        @Override
        public int getCount() {
            return pages.length;
        }
    }

	//Switches the pager to the given page.
	@Override
	public void goToPage(final int page) {
		Log.d("leaderboard", "changing page");
		mPager.setCurrentItem(page);
	}
	
}
