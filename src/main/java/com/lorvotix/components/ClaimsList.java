/*
 * Lists a profile's claimed rewards in a grid fragment. onCreate records a tracker event.
 * onCreateView parses the profile JSON from the arguments, builds an empty ClaimAdapter and sizes
 * the grid. onStart, which runs after the view exists, either shows the empty state or hands the
 * adapter the claims in reverse order. Each cell shows the reward's image, names and dates, marks
 * expired rewards with an overlay, and opens the reward URL in the WebView activity on tap.
 */
package com.lorvotix.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lorvotix.Lorvotix;
import com.lorvotix.Tracker;
import com.lorvotix.model.Claim;
import com.lorvotix.model.Profile;
import com.lorvotix.model.Reward;
import com.lorvotix.tasks.LoadImage;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ClaimsList extends SherlockFragment {
	private Tracker tracker;
	private View mRootView;
	private ClaimAdapter claimAdapter;
	private Profile currentProfile;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The event is recorded in onCreate, so it fires once per creation of the fragment and not
		// on each rebuild of its view.
		tracker = Lorvotix.getInstance().getTracker();
		tracker.track("Android - View Claims");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		SherlockFragmentActivity activity = this.getSherlockActivity();
		mRootView = inflater.inflate(Resources.fromStr(activity, "layout.gm__claims"), container, false);
		
		// The resource id itself is passed here, so the setTitle(int) overload resolves the
		// string.
		activity.setTitle(Resources.fromStr(activity, "string.gm__claims_list_title"));
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		String profileJSON = getArguments().getString("profile");
		
		// Any failure here is caught and logged, including a missing "profile" string or malformed
		// JSON. In that case currentProfile keeps its previous value, which is null on first
		// creation, and onStart then shows the empty view.
		try{
			currentProfile = new Profile(new JSONObject(profileJSON), Lorvotix.getInstance().getConfiguration());
			
			claimAdapter = new ClaimAdapter(activity, inflater);
			
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			GridView claimGrid = (GridView) mRootView.findViewById(Resources.fromStr(activity, "id.claimedGrid"));
			// The column width equals the full screen width, so AUTO_FIT fits only one column and
			// each claim takes its own row. STRETCH_SPACING gives any extra width to the spacing,
			// not to the cell. The spacing values of 4 are pixels.
			claimGrid.setColumnWidth(metrics.widthPixels);
			claimGrid.setNumColumns(GridView.AUTO_FIT);
			claimGrid.setVerticalSpacing(4);
			claimGrid.setHorizontalSpacing(4);
			claimGrid.setStretchMode(GridView.STRETCH_SPACING);
			claimGrid.setSelector(new ShapeDrawable());
			
		} catch (Exception e){
			Log.e("Lorvotix", e.getMessage(), e);
		}
		
		return mRootView;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onStart(){
		super.onStart();
		
		SherlockFragmentActivity activity = this.getSherlockActivity();
		ViewGroup emptyView = (ViewGroup) mRootView.findViewById(Resources.fromStr(activity, "id.claimEmpty"));
		// A null profile (parsing failed) or zero claims shows the empty-state view. In that case
		// the grid keeps the visibility the layout gives it.
		if (currentProfile == null || currentProfile.getClaims().length == 0){
			emptyView.setVisibility(View.VISIBLE);
		} else {
			GridView claimGrid = (GridView) mRootView.findViewById(Resources.fromStr(activity, "id.claimedGrid"));
			claimGrid.setAdapter(claimAdapter);
			claimGrid.setVisibility(View.VISIBLE);
			// Arrays.asList is a view over the array that getClaims returned, so
			// Collections.reverse reorders that array in place. toArray then copies the result
			// into a new array for the adapter. For example, claims [A, B, C] reach the adapter as
			// [C, B, A].
			List<Claim> claimList = Arrays.asList(currentProfile.getClaims());
			Collections.reverse(claimList);
			claimAdapter.setClaims(claimList.toArray(new Claim[claimList.size()]));
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	static class ClaimAdapter extends BaseAdapter {
		/**
		 * The array starts empty, so getCount returns 0 until setClaims supplies data.
		 */
		Claim[] claims = new Claim[0];
		private LayoutInflater  inflater;
		Context context;
		
		public ClaimAdapter(Context context, LayoutInflater inflater) {
			this.context = context;
			this.inflater = inflater;
		}
		
		@Override public int getCount() { return claims.length; }
		@Override public Object getItem(int i) { return claims[i]; }
		@Override public long getItemId(int i) {
			return claims[i].getID();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup claimView;
			
			// The click listener is attached only when a cell is first inflated. It reads the
			// position from the view's tag, which getView sets on every bind, so a recycled cell
			// opens the claim it currently shows.
			if (convertView == null) {
				// Opens the claimed reward's page for the row position stored in the view's tag
				View.OnClickListener onClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						int pos = (Integer) v.getTag();
						Claim claim = claims[pos];
						// WebView here is the class in this package, started as an activity. It
						// receives the reward URL under the "url" extra.
						Intent i = new Intent(context, WebView.class);
						i.putExtra("url", claim.getReward().getURL());
						context.startActivity(i);
					}
				};

				claimView = (ViewGroup)inflater.inflate(Resources.fromStr(context, "layout.gm__claim_list_item"), parent, false);
				claimView.setOnClickListener(onClickListener);
			}
			else {
				claimView = (ViewGroup)convertView;
			}
			
			Claim claim = claims[position];
			SquareImageView claimImage = (SquareImageView)claimView.findViewById(Resources.fromStr(context, "id.rewardImage"));
			TextView claimName = (TextView)claimView.findViewById(Resources.fromStr(context, "id.rewardName"));
			TextView claimMerchant = (TextView)claimView.findViewById(Resources.fromStr(context, "id.shopName"));
			RelativeLayout loadingView = (RelativeLayout)claimView.findViewById(Resources.fromStr(context, "id.imageLoadingView"));
			TextView expirationDate = (TextView)claimView.findViewById(Resources.fromStr(context, "id.expiresDate"));
			TextView expiredDate = (TextView)claimView.findViewById(Resources.fromStr(context, "id.expiredDate"));
			TextView redeemedDate = (TextView)claimView.findViewById(Resources.fromStr(context, "id.redeemedDate"));
			
			// The loading view is shown before each load, and LoadImage receives it together with
			// the image view.
			loadingView.setVisibility(View.VISIBLE);
			
			Reward reward = claim.getReward();
			claimView.setTag(position);
			claimName.setText(reward.getShortName());
			claimMerchant.setText(reward.getStoreName());
			// A new formatter is built on each bind. The pattern "MMM dd, yyyy" gives an
			// abbreviated month name in the default locale, a two-digit day and a four-digit year.
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
			// Both the expires and expired texts are filled every time. The visibility set below
			// decides which of them shows.
			expirationDate.setText("Expires "+dateFormat.format(reward.getExpiredDate()));
			expiredDate.setText("Expired "+dateFormat.format(reward.getExpiredDate()));
			redeemedDate.setText("Redeemed "+dateFormat.format(claim.getRedeemedDate()));
			
			View expiredOverlay = claimView.findViewById(Resources.fromStr(context, "id.expiredOverlay"));
			// Each branch sets both views explicitly, so a recycled cell never keeps the previous
			// claim's expired state.
			if (reward.isExpired()){
				expirationDate.setVisibility(View.GONE);
				expiredOverlay.setVisibility(View.VISIBLE);
			} else {
				expirationDate.setVisibility(View.VISIBLE);
				expiredOverlay.setVisibility(View.GONE);
			}
			
			new LoadImage(claimImage, loadingView).execute(reward.getImageURL());
			return claimView;
		}
		
		/**
		 * Replaces the whole array and calls notifyDataSetChanged, so the grid rebinds its visible
		 * cells.
		 */
		public void setClaims(Claim[] c){
			this.claims = c;
			notifyDataSetChanged();
		}
	}
}
