/*
 * Shows the signed-in user's profile (points, level progress and badge count) with three
 * selectable boxes that each swap a detail fragment into a container. onCreateView inflates the
 * layout, wires the boxes' click listeners and asks Lorvotix for the profile. The profile callback
 * stores the result in mCurrentProfile, fills the views and then swaps the loading view for the
 * profile view. A box click marks that box through highlightSelected and hands the profile as JSON
 * to the new fragment through showFragment. onViewCreated clicks the rewards box once, but that
 * listener does nothing while mCurrentProfile is still null.
 */
package com.lorvotix.components;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lorvotix.AsyncResult;
import com.lorvotix.Lorvotix;
import com.lorvotix.model.LorvotixError;
import com.lorvotix.model.Profile;

/**
 * The dashboard fragment resembling the dashboard component.
 * Tabbed navigation between Claims, History and Badges.
 *
 */
public class ProfileFragment extends SherlockFragment {

	/**
	 * Set by the profile callback and null until it arrives; showFragment serializes it for the
	 * child fragment.
	 */
	Profile mCurrentProfile;
	/**
	 * Kept as fields because highlightSelected resets all three boxes and onViewCreated clicks
	 * rewardsBox.
	 */
	private RelativeLayout badgeBox;
	private ViewGroup historyBox;
	private ViewGroup rewardsBox;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mRootView = inflater.inflate(
				Resources.fromStr(getActivity(),"layout.gm__profile"), container, false);

		
		// When offline, this returns the bare layout before badgeBox, historyBox and rewardsBox
		// are assigned, so those fields stay null for this view.
		if(! ((LorvotixView) getActivity()).netCheckin()) {
			((LorvotixView) getActivity()).showError(LorvotixView.ERROR_NO_DATACONNECTION, LorvotixView.TAG_PROFILE);
			return mRootView;
		}

		final SherlockFragmentActivity activity = this.getSherlockActivity();

		final RelativeLayout loadingView = (RelativeLayout) mRootView
				.findViewById(Resources.fromStr(activity,"id.profileLoadingView"));
		final ScrollView profileView = (ScrollView) mRootView
				.findViewById(Resources.fromStr(activity,"id.informationBox"));
		
		final TextView pointsText = (TextView) mRootView
				.findViewById(Resources.fromStr(activity,"id.pointsText"));

		final RelativeLayout levelView = (RelativeLayout) mRootView
				.findViewById(Resources.fromStr(activity,"id.levelBox"));
		final ProgressBar levelProgress = (ProgressBar) mRootView
				.findViewById(Resources.fromStr(activity,"id.levelProgress"));
		final TextView levelText = (TextView) mRootView
				.findViewById(Resources.fromStr(activity,"id.levelText"));
		final TextView nextLevelText = (TextView) mRootView
				.findViewById(Resources.fromStr(activity,"id.nextLevelText"));

		badgeBox = (RelativeLayout) mRootView
				.findViewById(Resources.fromStr(activity,"id.badgeBox"));
		final TextView badgeCounter = (TextView) mRootView
				.findViewById(Resources.fromStr(activity,"id.badgesCounter"));
		
		badgeBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				highlightSelected(v);
				BadgeView badgeFragment = new BadgeView();
				showFragment(badgeFragment);
			}
		});
		
		final TextView rewardsCounterText = (TextView) mRootView
				.findViewById(Resources.fromStr(activity,"id.rewardsCounter"));
		rewardsBox = (ViewGroup) mRootView
				.findViewById(Resources.fromStr(activity,"id.rewardsBox"));
		rewardsBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks for a loaded profile because showFragment serializes mCurrentProfile, so
				// the automatic click from onViewCreated has no effect until the profile is set.
				if (mCurrentProfile != null) {
					highlightSelected(v);
					ClaimsList listFragment =  new ClaimsList();
					showFragment(listFragment);
				}
			}
		});
		
		historyBox = (ViewGroup) mRootView
				.findViewById(Resources.fromStr(activity,"id.activityBox"));
		historyBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				highlightSelected(v);
				HistoryList historyListFragment = new HistoryList();
				showFragment(historyListFragment);
			}
		});
		Lorvotix lorvotix = Lorvotix.getInstance(getActivity());
		// new Handler() binds to the looper of the current thread, which is the main thread inside
		// onCreateView.
		lorvotix.getProfile(new Handler(), new AsyncResult<Profile>() {
			@Override
			public void getResult(Profile profile) {

				// An answer that arrives after the fragment is detached is dropped.
				if (getActivity() == null) return;
				mCurrentProfile = profile;
				
				Log.v("Lorvotix", "Profile\n" + profile.raw().toString());
				// Plural unless the count is exactly one: 0 or 5 points take the plural unit, and
				// 1 takes the singular.
				if (profile.getUser().getUsedPoints() != 1)
					pointsText
							.setText(String
									.format("%d %s",
											profile.getUser()
													.getUsedPoints(),
											getString(Resources.fromStr(activity,"string.gm__unit_plural"))));
				else
					pointsText
							.setText(String
									.format("%d %s",
											profile.getUser()
													.getUsedPoints(),
											getString(Resources.fromStr(activity,"string.gm__unit"))));

				// The level box is hidden only for a user at level 1 or below whose next-level
				// value is negative; any other combination shows it.
				if (profile.getUser().getCurrentLevel() <= 1
						&& profile.getUser().getNextLevelPoints() < 0) {
					levelView.setVisibility(View.GONE);
				} else {
					levelView.setVisibility(View.VISIBLE);
					int progress = (int) profile.getUser()
							.getLevelProgressPercent();
					// A negative percent is drawn as a full bar.
					if (progress < 0)
						levelProgress.setProgress(100);
					else
						levelProgress.setProgress(progress);
					levelText.setText(String.format("Level %d", profile
							.getUser().getCurrentLevel()));

					// Placeholders are filled by plain string replace. With 40 awarded points, 100
					// next-level points, 60 points to go and level 2, "{cur}/{next}" becomes
					// "40/100" and "{next_level}" becomes "3".
					String nextLevelString = getString(Resources.fromStr(activity,"string.gm__profile_next_level_points"));
					nextLevelString = nextLevelString.replace("{cur}",
							String.format("%d", profile.getUser()
									.getAwardedPoints()));
					nextLevelString = nextLevelString.replace("{next}",
							String.format("%d", profile.getUser()
									.getNextLevelPoints()));
					nextLevelString = nextLevelString.replace("{progress}",
							String.format("%d", profile.getUser()
									.getPointsToNextLevel()));
					nextLevelString = nextLevelString.replace("{next_level}",
							String.format("%d", profile.getUser()
									.getCurrentLevel() + 1));
					// The unit follows the points still needed, not the points the user holds.
					if (profile.getUser().getPointsToNextLevel() != 1)
						nextLevelString = nextLevelString.replace("{unit}",
								getString(Resources.fromStr(activity,"string.gm__unit_full_plural")));
					else
						nextLevelString = nextLevelString.replace("{unit}",
								getString(Resources.fromStr(activity,"string.gm__unit_full")));

					// A negative next-level value above level 1 marks the top level, so the string
					// built above is discarded in favour of the fixed message.
					if (profile.getUser().getNextLevelPoints() < 0
							&& profile.getUser().getCurrentLevel() > 1) {
						nextLevelText
								.setText(getString(Resources.fromStr(activity,
										"string.gm__profile_reached_highest_level")));
					} else {
						nextLevelText.setText(nextLevelString);
					}
				}

				// Badges and mayorships are counted together, so 2 badges and 1 mayorship show 3.
				// With none, the box keeps the visibility set in its layout.
				if (profile.getBadges().length > 0
						|| profile.getMayorships().length > 0) {
					Log.v("Lorvotix",
							"Total badge: "
									+ (profile.getBadges().length + profile
											.getMayorships().length));
					badgeBox.setVisibility(View.VISIBLE);
					badgeCounter
							.setText(String.format("%d", profile.getBadges().length+profile.getMayorships().length));
				}
				rewardsCounterText.setText(String.format("%d", profile.getClaims().length));

				// The views are swapped only after every field is filled, so the profile appears
				// already complete.
				loadingView.setVisibility(View.GONE);
				profileView.setVisibility(View.VISIBLE);
			}

			@Override
			public void getError(LorvotixError error) {
				// Same detach check as in getResult, because getActivity is cast and used below.
				if (getActivity() == null) return;
				((LorvotixView) ProfileFragment.this.getActivity()).showError(LorvotixView.ERROR_SOMETHING_WRONG, LorvotixView.TAG_PROFILE);
			}
		});

		return mRootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);
		// rewardsBox is not set when the view was created offline
		if (rewardsBox != null)
			rewardsBox.performClick();
	}
	
	/**
	 * Resets all three boxes to the normal background before marking the clicked one, so exactly
	 * one box looks selected. It needs the three fields set in the online branch of onCreateView.
	 */
	protected void highlightSelected(View v) {
		badgeBox.setBackgroundResource(Resources.fromStr(getActivity(),"color.gm__profile_box_background"));
		historyBox.setBackgroundResource(Resources.fromStr(getActivity(),"color.gm__profile_box_background"));
		rewardsBox.setBackgroundResource(Resources.fromStr(getActivity(),"color.gm__profile_box_background"));
		v.setBackgroundResource(Resources.fromStr(getActivity(),"color.gm__profile_item_selected"));
	}

	private void showFragment(SherlockFragment newFragment) {
		// Reuses this fragment's own arguments Bundle when there is one, so the split-panel flag
		// it carries reaches the child along with the profile JSON under "profile".
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putString("profile", mCurrentProfile.getJSONString());
		newFragment.setArguments(args);

		// A missing key reads as false, so the full-screen container is the default.
		boolean isSplitPanel = args.getBoolean(LorvotixView.KEY_BOOL_SPLIT_PANEL_VIEW);
		int container_id;

		if (isSplitPanel) {
			container_id = Resources.fromStr(getActivity(),"id.landscape_detail_container");
		} else {
			container_id = Resources.fromStr(getActivity(),"id.fragment_container");
		}
		// replace removes whatever detail fragment the container held, so only the latest
		// selection is shown.
		getActivity().getSupportFragmentManager().beginTransaction()
				.replace(container_id, newFragment).commit();
	}

}
