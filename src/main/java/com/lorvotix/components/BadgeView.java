/*
 * Shows a profile's badges and mayorships as two image grids inside a fragment. onCreateView
 * parses the profile JSON passed in the fragment arguments, records a tracker event, and for each
 * non-empty list fills a grid through its adapter and reveals that box; an empty list hides its
 * box instead. Each adapter binds one item per cell, starts an image load for it and opens a popup
 * for that item on tap. Every resource id is looked up by a "type.name" string through
 * Resources.fromStr.
 */
package com.lorvotix.components;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lorvotix.Lorvotix;
import com.lorvotix.Tracker;
import com.lorvotix.components.notification.BadgePopup;
import com.lorvotix.components.notification.MayorshipPopup;
import com.lorvotix.model.Badge;
import com.lorvotix.model.Mayorship;
import com.lorvotix.model.Profile;
import com.lorvotix.tasks.LoadImage;

import org.json.JSONException;
import org.json.JSONObject;

public class BadgeView extends SherlockFragment{
	private Tracker mTracker;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SherlockFragmentActivity activity = this.getSherlockActivity();
		// The view is inflated with attachToRoot false, because the fragment framework adds the
		// returned view to the container itself.
		View mRootView = inflater.inflate(Resources.fromStr(activity, "layout.gm__badges"), container, false);
		
		getSherlockActivity().setTitle(getString(Resources.fromStr(activity, "string.gm__badge_page_title")));
		ActionBar actionBar = this.getSherlockActivity().getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// The tracker is fetched and the event recorded on every view creation, so rebuilding the
		// view records "Android - View Badges" again.
		mTracker = Lorvotix.getInstance().getTracker();
		mTracker.track("Android - View Badges");
		
		try{
			// The arguments must hold a "profile" string of JSON. Malformed JSON jumps to the
			// catch, which leaves both boxes at whatever visibility the layout declares.
			JSONObject profileJSON = new JSONObject(getArguments().getString("profile"));
			Profile profile = new Profile(profileJSON, Lorvotix.getInstance().getConfiguration());
			
			View badgeView = mRootView.findViewById(Resources.fromStr(activity, "id.badgesBox"));
			// Only a non-empty badge array gets an adapter. Zero badges hides the whole box with
			// GONE, so it takes no space in the layout.
			if (profile.getBadges().length > 0){
				ExpandableHeightGridView badgeGrid = (ExpandableHeightGridView) mRootView.findViewById(Resources.fromStr(activity, "id.badgeGrid"));
				badgeGrid.setAdapter(new BadgeAdapter(activity, inflater, profile.getBadges()));
				// A fresh ShapeDrawable replaces the grid's default selector drawable.
				badgeGrid.setSelector(new ShapeDrawable());
				badgeView.setVisibility(View.VISIBLE);
			}
			else {
				badgeView.setVisibility(View.GONE);
			}
			
			View mayorshipView = mRootView.findViewById(Resources.fromStr(activity, "id.mayorships"));
			if (profile.getMayorships().length > 0){
				ExpandableHeightGridView mayorshipsGrid = (ExpandableHeightGridView) mRootView.findViewById(Resources.fromStr(activity, "id.mayorshipsGrid"));
				mayorshipsGrid.setAdapter(new MayorshipAdapter(activity, inflater, profile.getMayorships()));
				mayorshipsGrid.setSelector(new ShapeDrawable());
				mayorshipView.setVisibility(View.VISIBLE);
			}
			else {
				mayorshipView.setVisibility(View.GONE);
			}
			
			
		} catch (JSONException e) {
			Log.e("Lorvotix", e.getMessage(), e);
		}
		
		return mRootView;
	}
	
	/**
	 * Backs the badge grid with the array given at construction. Positions index that array
	 * directly, and item ids are the badge ids.
	 */
	static class BadgeAdapter extends BaseAdapter {
		private Badge[]         badges;
		private LayoutInflater  inflater;
		Context context;
		
		public BadgeAdapter(Context context, LayoutInflater inflater, Badge[] badges) {
			this.context = context;
			this.inflater = inflater;
			this.badges = badges;
		}
		
		@Override public int getCount() { return badges.length; }
		@Override public Object getItem(int i) { return badges[i]; }
		@Override public long getItemId(int i) {
			return badges[i].getID();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A non-null convertView is a recycled cell from the grid. It is reused as it is, and
			// only its contents are rebound.
			ViewGroup badgeView = (ViewGroup)convertView;
			if (badgeView == null){
				badgeView = (ViewGroup)inflater.inflate(Resources.fromStr(context, "layout.gm__badge_item"), parent, false);
			}
			final Badge badge = badges[position];
			SquareImageView badgeImage = (SquareImageView)badgeView.findViewById(Resources.fromStr(context, "id.badgeImage"));
			ViewGroup loadingView = (ViewGroup)badgeView.findViewById(Resources.fromStr(context, "id.badgeLoadingView"));
			// The loading view is shown again on every bind, because a recycled cell may still
			// have it hidden from an earlier load. LoadImage receives it together with the image
			// view.
			loadingView.setVisibility(View.VISIBLE);
			Log.v("Lorvotix", "Badge URL: " + badge.getImageURL());
			// A new LoadImage task is started on each getView call, including calls for recycled
			// cells.
			new LoadImage(badgeImage, loadingView).execute(badge.getImageURL());
			TextView t = (TextView)badgeView.findViewById(Resources.fromStr(context, "id.badgeName"));
			t.setText(badge.getName());
			// The listener is replaced on each bind and captures the final badge for this
			// position. A recycled cell therefore opens the popup for the item it now shows.
			badgeView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					BadgePopup badgePopup = new BadgePopup(context, badge);
					badgePopup.run();
				}
				
			});
			return badgeView;
		}
		
		
	}
	
	/**
	 * Follows the same pattern as BadgeAdapter, over mayorships, and reuses the badge item layout
	 * and its view ids.
	 */
	static class MayorshipAdapter extends BaseAdapter {
		private Mayorship[]         mayorships;
		private LayoutInflater  inflater;
		Context context;
		
		public MayorshipAdapter(Context context, LayoutInflater inflater, Mayorship[] mayorships) {
			this.context = context;
			this.inflater = inflater;
			this.mayorships = mayorships;
		}
		
		@Override public int getCount() { return mayorships.length; }
		@Override public Object getItem(int i) { return mayorships[i]; }
		@Override public long getItemId(int i) {
			return mayorships[i].getID();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup mayorshipView = (ViewGroup)convertView;
			if (mayorshipView == null){
				mayorshipView = (ViewGroup)inflater.inflate(Resources.fromStr(context, "layout.gm__badge_item"), parent, false);
			}
			final Mayorship mayorship = mayorships[position];
			SquareImageView mayorshipImage = (SquareImageView)mayorshipView.findViewById(Resources.fromStr(context, "id.badgeImage"));
			ViewGroup loadingView = (ViewGroup)mayorshipView.findViewById(Resources.fromStr(context, "id.badgeLoadingView"));
			loadingView.setVisibility(View.VISIBLE);
			Log.v("Lorvotix", "Badge URL: " + mayorship.getImageURL());
			new LoadImage(mayorshipImage, loadingView).execute(mayorship.getImageURL());

			// A tap shows a MayorshipPopup for the mayorship captured at bind time.
			mayorshipView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					MayorshipPopup mayorshipPopup = new MayorshipPopup(context, mayorship);
					mayorshipPopup.run();
				}
				
			});
			return mayorshipView;
		}
	}
}
