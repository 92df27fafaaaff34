/*
 * Shows one top-20 leaderboard in a grid; the board is chosen by the type index in the fragment's
 * arguments. On first creation, it maps the type to a board name and asks Lorvotix for the top
 * players. The callback stores them, hands type and players to the inner adapter and hides the
 * loading view. onSaveInstanceState writes the type and, once loaded, each player's raw JSON, so a
 * recreated fragment rebuilds its players from the bundle instead of loading again. The adapter's
 * type decides which label template each value is shown with.
 */
package com.lorvotix.components;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorvotix.BaseResult;
import com.lorvotix.Lorvotix;
import com.lorvotix.RemoteCollection;
import com.lorvotix.model.TopPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardFragment extends SherlockFragment {

	/**
	 * Argument key carrying the page index; the TYPE_ constants below list its meaningful values.
	 */
	public static final String KEY_TYPE = "type";
	private static final String SAVE_PLAYERS = "players";
	private static final String SAVE_TYPE = "type";
	public static final int TYPE_MOST_POINTS = 0;
	public static final int TYPE_MOST_REWARDS = 1;
	public static final int TYPE_MOST_VALUE = 2;

	private static class LeaderboardAdapter extends BaseAdapter {
		
		private List<TopPlayer> mPlayers = new ArrayList<TopPlayer>();
		/**
		 * -1 matches no TYPE_ case, so until setType is called, values use the default points
		 * label.
		 */
		private int mType = -1;
		
		private Activity mActivity = null;
		private LayoutInflater mInflater = null;
		
		public LeaderboardAdapter(LayoutInflater inflater, Activity activity) {
			mInflater = inflater;
			mActivity = activity;
		}
		
		public void setType(int type) {
			mType = type;
		}
		
		/**
		 * Copies the references into the adapter's own list, so later changes to the caller's
		 * array do not appear until setPlayers is called again.
		 */
		public void setPlayers(TopPlayer[] players) {
			mPlayers.clear();
			mPlayers.addAll(Arrays.asList(players));
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mPlayers.size();
		}

		@Override
		public Object getItem(int position) {
			return mPlayers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup row = (ViewGroup)convertView;
			if (row == null) {
				row = (ViewGroup)mInflater.inflate(Resources.fromStr(mActivity, "layout.gm__leaderboard_list_item"), parent, false);
			}

			View firstThreeImage = row.findViewById(Resources.fromStr(mActivity, "id.firstThreePlayer"));
			TextView rank = (TextView)row.findViewById(Resources.fromStr(mActivity, "id.playerRank"));
			TextView name = (TextView)row.findViewById(Resources.fromStr(mActivity, "id.playerName"));
			TextView points = (TextView)row.findViewById(Resources.fromStr(mActivity, "id.playerPoints"));
			
			// Recycled rows keep their previous visibility and colour, so both branches must set
			// them. Positions 0 to 2 get the visible marker and first-rank colour. From position 3
			// on, the marker is hidden but keeps its space (INVISIBLE, not GONE).
			if (position > 2) {
				firstThreeImage.setVisibility(View.INVISIBLE);
				rank.setTextColor(mActivity.getResources().getColor(Resources.fromStr(mActivity, "color.gm__leaderboard_rank_color")));
			} else {
				firstThreeImage.setVisibility(View.VISIBLE);
				rank.setTextColor(mActivity.getResources().getColor(Resources.fromStr(mActivity, "color.gm__leaderboard_first_rank_color")));
			}
			
			TopPlayer player = mPlayers.get(position);
			rank.setText(String.format("%d", player.getRank()));
			name.setText(player.getExternalUID());
			int color = mActivity.getResources().getColor(Resources.fromStr(mActivity, "color.gm__leaderboard_points"));
			// Same top-three split as above, applied to the value colour.
			if (position < 3) color = mActivity.getResources().getColor(Resources.fromStr(mActivity, "color.gm__leaderboard_points_topthree"));
			points.setTextColor(color);
			String pointsTemplate = "";
			// Each case picks a string template and replaces {points} with the value rounded to a
			// whole number; for example, 12.5 becomes 13 and 7.2 becomes 7.
			switch (mType) {
				case TYPE_MOST_REWARDS:
					pointsTemplate = mActivity.getString(Resources.fromStr(mActivity, "string.gm__leaderboard_rewards"));
					points.setText(pointsTemplate.replace("{points}", String.format("%.0f", player.getValue())));
					break;
				case TYPE_MOST_VALUE:
					pointsTemplate = mActivity.getString(Resources.fromStr(mActivity, "string.gm__leaderboard_values"));
					points.setText(pointsTemplate.replace("{points}", String.format("%.0f", player.getValue())));
					break;
				default:
					pointsTemplate = mActivity.getString(Resources.fromStr(mActivity, "string.gm__leaderboard_poitns"));
					points.setText(pointsTemplate.replace("{points}", String.format("%.0f", player.getValue())));
					break;
			}

			return row;
		}
		
	}
	
	private Lorvotix mLorvotix = null;
	private LeaderboardAdapter mAdapter = null;
	/**
	 * Kept beside the adapter's copy so onSaveInstanceState can serialise what was last loaded; it
	 * is null until a load or restore finishes.
	 */
	private TopPlayer[] mPlayers = null;
	private int mType = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Activity activity = getSherlockActivity();
        
		mAdapter = new LeaderboardAdapter(inflater, activity);
		mLorvotix = Lorvotix.getInstance();
		
		ViewGroup rootView = (ViewGroup)inflater.inflate(Resources.fromStr(activity, "layout.gm__leaderboard_list"), container, false);
		final View loadingView = rootView.findViewById(Resources.fromStr(activity, "id.loadingView"));
		final GridView leaderboardGrid = (GridView)rootView.findViewById(Resources.fromStr(activity, "id.leaderboardGrid"));
		leaderboardGrid.setAdapter(mAdapter);

		// Stays true unless saved players are found. A saved state without players, taken before
		// the load returned, still triggers a fresh load using the saved type.
		boolean needUpdateLeaderboard = true;
		if (savedInstanceState != null) {
			mType = savedInstanceState.getInt(SAVE_TYPE);
			if (savedInstanceState.containsKey(SAVE_PLAYERS)) {
				ArrayList<String> serialize = savedInstanceState.getStringArrayList(SAVE_PLAYERS);
				ArrayList<TopPlayer> output = new ArrayList<TopPlayer>(serialize.size());
				// Entries that fail to parse are logged and dropped, so the restored list can be
				// shorter than the saved one.
				for(String item: serialize) {
					try {
						JSONObject object = new JSONObject(item);
						TopPlayer player = new TopPlayer(object, mLorvotix.getConfiguration());
						output.add(player);
					} catch (JSONException e) {
						Log.v("Lorvotix", "Can't deserialize object", e);
					}
				}
				mPlayers = output.toArray(new TopPlayer[output.size()]);
				mAdapter.setType(mType);
				mAdapter.setPlayers(mPlayers);
				loadingView.setVisibility(View.GONE);

				needUpdateLeaderboard = false;
			}
		} else {
			Bundle arguments = getArguments();
			mType = arguments.getInt(KEY_TYPE);
		}

		if (needUpdateLeaderboard) {

			String board = null;
	        // Type 1 maps to redemptions_count, type 2 to prices, and anything else, including 0,
	        // to points.
	        switch (mType) {
	        case TYPE_MOST_REWARDS:
	        	board = "redemptions_count";
	        	break;
	        case TYPE_MOST_VALUE:
	        	board = "prices";
	        	break;
	        default:
	        	board = "points";
	        }
			// The loading view change inside the callback is wrapped in runOnUiThread, so it runs
			// on the UI thread whichever thread calls getResult.
			mLorvotix.loadTop20(new Handler(activity.getMainLooper()), board, new BaseResult<RemoteCollection<TopPlayer>>() {
				@Override
				public void getResult(RemoteCollection<TopPlayer> result) {
					mPlayers = result.getCollection();
					mAdapter.setType(mType);
					mAdapter.setPlayers(mPlayers);
					activity.runOnUiThread(new Runnable(){
	
						@Override
						public void run() {
							loadingView.setVisibility(View.GONE);
						}
						
					});
				}
			});
		}
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mPlayers != null) {
			// Each player is stored as its raw JSON text, the same form onCreateView parses back
			// with TopPlayer's JSON constructor.
			ArrayList<String> serialize = new ArrayList<String>(mPlayers.length);
			for(TopPlayer player: mPlayers) {
				serialize.add(player.raw().toString());
			}
			outState.putStringArrayList(SAVE_PLAYERS, serialize);
		}
		// Saved even when no players were loaded, so a reload after recreation asks for the same
		// board.
		outState.putInt(SAVE_TYPE, mType);
	}
	
}
