/*
 * Shows the user's recent activities as a list screen. onCreateView inflates the layout, caches
 * the Lorvotix singleton and its tracker, sets the activity title and up navigation, and records a
 * view event. onStart builds a fresh HistoryAdapter, attaches it to the list and asks Lorvotix for
 * recent activities. When the result arrives, the adapter's array is replaced, the loading view is
 * hidden and either the list or the empty view is shown. onStart relies on mRootView and lorvotix
 * having been set by onCreateView first.
 */
package com.lorvotix.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lorvotix.BaseResult;
import com.lorvotix.Lorvotix;
import com.lorvotix.RemoteCollection;
import com.lorvotix.Tracker;
import com.lorvotix.model.Activities;

public class HistoryList extends SherlockFragment {
	private HistoryAdapter historyAdapter;
	private View mRootView;
	private Lorvotix lorvotix;
	private Tracker tracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SherlockFragmentActivity activity = getSherlockActivity();
		mRootView = inflater.inflate(Resources.fromStr(activity, "layout.gm__history"), container, false);
		lorvotix = Lorvotix.getInstance();
		tracker = lorvotix.getTracker();

        getSherlockActivity()
                .setTitle(
                        Resources.fromStr(activity,
                                "string.gm__history_list_title"));
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        // Sent each time the view is created, so coming back to this fragment after its view was
        // destroyed records another view.
        tracker.track("Android - View History");
        
        return mRootView;
    }
		
	@SuppressLint("NewApi")
	@Override
    public void onStart() {
		super.onStart();
		final Context context = getSherlockActivity();
		// A new adapter is built on every start and begins with an empty array, so the list shows
		// nothing until the load below returns.
		historyAdapter = new HistoryAdapter(context);
		final ListView historyList = (ListView) mRootView.findViewById(Resources.fromStr(context, "id.historyList"));
		historyList.setAdapter(historyAdapter);
		

        // The callback swaps the adapter's data and picks which view to reveal. For example, an
        // empty collection leaves the list untouched and shows id.historyEmpty, while three
        // entries make the list visible.
        lorvotix.loadRecentActivities(new Handler(), new BaseResult<RemoteCollection<Activities>>() {

			@Override
			public void getResult(
					RemoteCollection<Activities> result) {
				historyAdapter.setRecentActions(result.getCollection());
				View loadingView = mRootView.findViewById(Resources.fromStr(context, "id.loadingView"));
				loadingView.setVisibility(View.GONE);
				if (result.getCollection().length > 0) {
					historyList.setVisibility(View.VISIBLE);
				} else {
					View emptyView = mRootView.findViewById(Resources.fromStr(context, "id.historyEmpty"));
					emptyView.setVisibility(View.VISIBLE);
				}
				
			}
        });
		
	}

    private static class HistoryAdapter extends BaseAdapter {

        /**
         * Starts as an empty array so getCount returns 0 before any data is set, instead of
         * failing on null.
         */
        private Activities[] recentActivities = new Activities[0];
        private Context context;

        public HistoryAdapter(Context context) {
            this.context = context;
        }

        public void setRecentActions(Activities[] recentActivities) {
            this.recentActivities = recentActivities;
            // Makes the attached list ask getCount and getView again for the new array.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return recentActivities.length;
        }

        @Override
        public Object getItem(int position) {
            return recentActivities[position].getEvent().getName();
        }

        @Override
        public long getItemId(int position) {
            // Uses the activity's own ID rather than the position, so each id stays tied to the
            // same entry if the array changes order.
            return recentActivities[position].getID();
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	HistoryRow view;
            if (convertView == null) {
                view = new HistoryRow(context);
            } else {
                // The cast holds because this adapter only ever hands out HistoryRow views.
                // setRecentAction then overwrites every field, so nothing from the recycled row's
                // earlier entry remains.
                view = (HistoryRow) convertView;
            }
            Activities recentActivity = recentActivities[position];
            view.setRecentAction(recentActivity);
            return view;
        }
    }
}
