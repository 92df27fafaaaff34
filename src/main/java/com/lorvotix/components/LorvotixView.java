/*
 * Shows the reward catalogue, profile and leaderboard as fragments swapped into
 * fragment_container, chosen by intent extras. onCreate logs in a user passed in KEY_USER, may
 * register the notification handlers, then picks a mode: without a SHOW_ONLY_VIEW value the action
 * bar offers the pages, as a drop-down list when the layout lacks a landscape_check view or as
 * tabs when it has one; otherwise a single page is shown. Offline, the category and leaderboard
 * pages replace the layout with an error screen whose refresh button restores it and reloads the
 * page recorded in mPageCauseError.
 */
package com.lorvotix.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorvotix.BaseResult;
import com.lorvotix.Lorvotix;
import com.lorvotix.Tracker;
import com.lorvotix.model.Profile;

public class LorvotixView extends SherlockFragmentActivity{

	/**
	 * Values for SHOW_ONLY_VIEW. onCreate tests only the profile and leaderboard values by name;
	 * any other non-empty value, this one included, shows the catalogue.
	 */
	public static final String SHOW_ONLY_CATALOG = "only_catalog_view";
  public static final String SHOW_ONLY_PROFILE = "only_profile_view";
  public static final String SHOW_ONLY_LEADERBOARD = "only_leaderboard_view";
	public static final String SHOW_ONLY_VIEW = "show_only_view";
	
	/**
	 * Read from SHOW_ONLY_VIEW; null or empty means the full navigation mode.
	 */
	private String mOnlyView = null;
	/**
	 * TAG_ values are used as KEY_PAGE values in the launching intent, passed to the tab
	 * listeners, and recorded as the page behind an error screen.
	 */
	public static final String TAG_CATEGORY = "category";
	public static final String TAG_PROFILE = "profile";
	public static final String TAG_LEADERBOARD = "leaderboard";
	public static final String TAG_WEBVIEW = "webview";
	public static final String KEY_PAGE = "page";
	public static final String KEY_URL = "url";
	public static final String KEY_USER = "user";
	/**
	 * Error types are layout-name suffixes: showError loads "layout.gm__" plus the type.
	 */
	public static final String ERROR_NO_DATACONNECTION = "nodata";
	public static final String ERROR_SOMETHING_WRONG = "somethingwrong";
	/**
	 * Argument key set to true for a page fragment when the layout has a landscape_check view.
	 */
	public static final String KEY_BOOL_SPLIT_PANEL_VIEW = "is_split_panel_key";
	public static final String STARTED_FROM_PUSH_NOTIFICATION = "started_from_notification";
	private Lorvotix mLorvotix;
	private Tracker mTracker;
	/**
	 * The page the refresh button reloads. It is compared by reference, so it must hold one of the
	 * TAG_ constants itself, not an equal string built elsewhere.
	 */
	private String mPageCauseError = null;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mLorvotix = Lorvotix.getInstance(this);
		mTracker = mLorvotix.getTracker();
		ActionBar actionbar = getSupportActionBar();
		actionbar.setTitle(Resources.fromStr(this, "string.gm__reward_category_menu"));
		actionbar.setDisplayUseLogoEnabled(false);
		actionbar.setDisplayHomeAsUpEnabled(false);
		setContentView(Resources.fromStr(this, "layout.gm__lorvotix_view_base"));
		Intent intent = getIntent();
		String user = intent.getStringExtra(KEY_USER);
		// An empty user string is ignored like a missing one.
		if(user != null && user.length() > 0){
			Lorvotix.getInstance().login(user);
		}
		boolean isStartedFromPush = intent.getBooleanExtra(STARTED_FROM_PUSH_NOTIFICATION, false);
		// Opening from a push notification registers the handlers on this activity and requests
		// the notification token with no handler or callback.
		if(isStartedFromPush){
			LorvotixComponents.setNotificationContext(this);
			Lorvotix.getInstance().getNotificationToken(null, null);
    }
		if(Lorvotix.getInstance().isFreeLorvotix()){ 
			LorvotixComponents.setNotificationContext(this);
		}
		this.mOnlyView = intent.getStringExtra(SHOW_ONLY_VIEW);
		// Full mode. The home button is enabled, and any menu item, home included, reaches
		// onMenuItemSelected and closes the view.
		if(this.mOnlyView == null || this.mOnlyView.isEmpty()){
			actionbar.setTitle("");
	    actionbar.setDisplayShowTitleEnabled(false);
	    actionbar.setHomeButtonEnabled(true);
	
			// A layout without a landscape_check view gets the list drop-down; the layout that has
			// it gets tabs and split panels.
			if(findViewById(Resources.fromStr(this, "id.landscape_check")) == null){
				actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				actionbar.setListNavigationCallbacks(new ViewAdapter(getBaseContext()), new ActionBar.OnNavigationListener(){
					public boolean onNavigationItemSelected(int itemPosition,
							long itemId) {
						// Positions follow ViewAdapter's order. When the adapter holds fewer
						// names, positions 1 and 2 cannot be picked, so a user who is not logged
						// in only reaches the catalogue.
						switch(itemPosition){
						case 1:
						  mTracker.track("Android - Open user tab");
							showProfile();
							break;
						case 2:
						  mTracker.track("Android - Open leaderboard tab");
							showLeaderboard();
							break;
						default:
						  mTracker.track("Android - Open category tab");
							showLoadingAndLoadCategory();
							break;
						}
						return true;
					}
					
				});
				// Check page
				String page = intent.getStringExtra(KEY_PAGE);
				// The profile page selects item 1, which the listener above routes to the profile.
				// The web page keeps item 0, the catalogue, which opens the page over it.
				if(page != null && page.equals(TAG_PROFILE)){
					actionbar.setSelectedNavigationItem(1);
				}
			}else{
				actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	
				ActionBar.Tab tab = actionbar
						.newTab()
						.setText(Resources.fromStr(this, "string.gm__reward_category_menu"))
						.setTabListener(
								new TabListener<RewardsCatalogContainerFragment>(this,
										TAG_CATEGORY,
										RewardsCatalogContainerFragment.class));
				actionbar.addTab(tab);
	
				tab = actionbar
						.newTab()
						.setText(Resources.fromStr(this, "string.gm__profile_menu"))
						.setTabListener(
								new TabListener<ProfileFragment>(this, TAG_PROFILE,
										ProfileFragment.class));
				actionbar.addTab(tab);
	
				tab = actionbar
						.newTab()
						.setText(Resources.fromStr(this, "string.gm__leaderboard_menu"))
						.setTabListener(
								new TabListener<LeaderboardContainerFragment>(this,
										TAG_LEADERBOARD, LeaderboardContainerFragment.class));
				actionbar.addTab(tab);
			}
		}else{
      // Single-page mode sets up no navigation; profile and leaderboard get their own title, while
      // the catalogue, and any unknown value, keeps the catalogue title set near the top of
      // onCreate.
      if(this.mOnlyView.equals(SHOW_ONLY_PROFILE)){
        actionbar.setTitle(Resources.fromStr(this, "string.gm__profile_menu"));
        showProfile();
      }else if(this.mOnlyView.equals(SHOW_ONLY_LEADERBOARD)){
        actionbar.setTitle(Resources.fromStr(this, "string.gm__leaderboard_menu"));
        showLeaderboard();
      }else{
        showLoadingAndLoadCategory();
      }
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item){
		// Every menu item, whatever its id, closes the activity.
		finish();
		return true;
	}

	/**
	 * Names for the list drop-down, cut down by state: one name when not logged in, two when the
	 * configuration disables the leaderboard, otherwise three, always in catalogue, profile,
	 * leaderboard order.
	 */
	private static class ViewAdapter extends BaseAdapter implements SpinnerAdapter {
		private String[] views = null;
		private Context context;
		
		public ViewAdapter(Context context){
			this.context = context;
			String rewardMenu = context.getString(Resources.fromStr(context,"string.gm__reward_category_menu"));
			String profileMenu = context.getString(Resources.fromStr(context,"string.gm__profile_menu"));
			String leaderboardMenu=context.getString(Resources.fromStr(context,"string.gm__leaderboard_menu"));
			views = new String[] { rewardMenu, profileMenu, leaderboardMenu};
			Lorvotix lorvotix = Lorvotix.getInstance(context);
			if(!lorvotix.isLoggedIn()){
				views = new String[] { rewardMenu };
			}else if(!lorvotix.getConfiguration().isLeaderboardViewEnable()){
				views = new String[] { rewardMenu, profileMenu };
			}
		}
		
		@Override
		public int getCount() {
			return views.length;
		}

		@Override
		public Object getItem(int position) {
			return views[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				tv = (TextView) vi.inflate(Resources.fromStr(context,
						"layout.gm__action_menu_title"), null);
			} else {
				tv = (TextView) convertView;
			}
			// An out-of-range position falls back to the first name instead of throwing.
			if (position >= views.length)
				position = 0;
			tv.setText(views[position]);
			return tv;
		}

		/**
		 * Same as getView, but the open list uses the gm__action_menu layout.
		 */
		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			TextView tv;
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				tv = (TextView) vi.inflate(Resources
						.fromStr(context, "layout.gm__action_menu"), null);
			} else {
				tv = (TextView) convertView;
			}
			if (position >= views.length)
				position = 0;
			tv.setText(views[position]);
			return tv;
		}

	}

	@Override
	protected void onDestroy(){
	  mTracker.flush();
	  super.onDestroy();
	}

	private void showLoadingAndLoadCategory(){
		Intent intent = getIntent();
		String page = intent.getStringExtra(KEY_PAGE);
		// A web page request opens WebView on top but does not return here: the catalogue, or the
		// error screen, still loads underneath, so Back from the web page lands on it.
		if(page != null && page.equals(TAG_WEBVIEW)){
			String url = intent.getStringExtra(KEY_URL);
			Intent webView = new Intent(this, WebView.class);
			webView.putExtra(KEY_URL, url);
			startActivity(webView);
		}
		if(!netCheckin()){
			showError(LorvotixView.ERROR_NO_DATACONNECTION, TAG_CATEGORY);
		}else{
			showCategory();
		}
	}

	private void showCategory(){
	  final Activity activity = this;
		RewardsCatalogContainerFragment rewardsContainerFragment = new RewardsCatalogContainerFragment();
		// The split-panel flag is set only when the layout has landscape_check; otherwise the
		// fragment gets no arguments at all.
		if(findViewById(Resources.fromStr(this, "id.landscape_check")) != null){
			Bundle b = new Bundle();
			b.putBoolean(KEY_BOOL_SPLIT_PANEL_VIEW, true);
			rewardsContainerFragment.setArguments(b);
		}
		getSupportFragmentManager().beginTransaction().replace(Resources.fromStr(this, "id.fragment_container"), rewardsContainerFragment).commit();
		// The Handler is created on the calling thread, the UI thread here, and is passed to
		// getProfile with the callback that fills in the points line.
		mLorvotix.getProfile(new Handler(), new BaseResult<Profile>() {
			public void getResult(Profile profile) {
				TextView userInfo = (TextView) activity.findViewById(Resources.fromStr(activity, "id.userPoints"));
				// Layouts without a userPoints view skip the text.
				if(userInfo != null){
					String template = activity.getString(Resources.fromStr(activity, "string.gm__user_points_info"));
					String info = "";
					// Only exactly 1 takes the singular unit: 1 turns "{pts}" into "1" with the
					// gm__unit_full string, while 0 or 5 take gm__unit_full_plural.
					if(profile.getUser().getUsedPoints() != 1){
						info = template.replace("{pts}", String.format("%d", profile.getUser().getUsedPoints()));
						info = info.replace("{unit}", activity.getString(Resources.fromStr(activity, "string.gm__unit_full_plural")));
					}else{
						info = template.replace("{pts}", String.format("%d", profile.getUser().getUsedPoints()));
						info = info.replace("{unit}", activity.getString(Resources.fromStr(activity, "string.gm__unit_full")));
					}
					userInfo.setText(info);					
				}
			}
		});
	}

	/**
	 * Unlike the other two pages, the profile is shown without a connectivity check.
	 */
	private void showProfile(){
		ProfileFragment profileFragment = new ProfileFragment();
		if(findViewById(Resources.fromStr(this, "id.landscape_check")) != null){
			Bundle b = new Bundle();
			b.putBoolean(KEY_BOOL_SPLIT_PANEL_VIEW, true);
			profileFragment.setArguments(b);
		}
		getSupportFragmentManager().beginTransaction().replace(Resources.fromStr(this, "id.fragment_container"), profileFragment).commit();
	}

	private void showLeaderboard(){
		// Checked before the fragment is added: the error screen takes fragment_container away.
		if(!netCheckin()){
			showError(LorvotixView.ERROR_NO_DATACONNECTION, TAG_PROFILE);
			return;
		}
		LeaderboardContainerFragment leaderboardContainerFragment = new LeaderboardContainerFragment();
		if(findViewById(Resources.fromStr(this, "id.landscape_check")) != null){
			Bundle b = new Bundle();
			b.putBoolean(KEY_BOOL_SPLIT_PANEL_VIEW, true);
			leaderboardContainerFragment.setArguments(b);
		}
		getSupportFragmentManager().beginTransaction().replace(Resources.fromStr(this, "id.fragment_container"), leaderboardContainerFragment).commit();
	}

	/*
	 * Error handle
	 */public void showError(String type, String page){
		 // Replaces the whole content view with "gm__" + type, for example "gm__nodata". That
		 // layout must contain btn_refresh. The page is remembered so the refresh button can
		 // put the base layout back and reload it.
		 setContentView(Resources.fromStr(this, "layout.gm__" + type));
		 mPageCauseError = page;
		 Button button = (Button)findViewById(Resources.fromStr(this, "id.btn_refresh"));
		 button.setOnClickListener(new View.OnClickListener() {

			 @Override
			 public void onClick(View v) {
				 // The base layout comes back first, so the page has its fragment_container again.
				 setContentView(Resources.fromStr(LorvotixView.this, "layout.gm__lorvotix_view_base"));
				 // Any other page value leaves the base layout showing with nothing loaded into
				 // its container.
				 if(mPageCauseError == TAG_CATEGORY){
				   showLoadingAndLoadCategory();
				 }
				 else if(mPageCauseError == TAG_PROFILE){
				   showProfile();
				 }
			 }
		 });

	 }

	 public boolean netCheckin(){
		 try{
			 // Net check
			 ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			 Log.d("Lorvotix", "Net avail:"+cm.getActiveNetworkInfo().isConnectedOrConnecting());
			 NetworkInfo netInfo = cm.getActiveNetworkInfo();
			 // A network that is still connecting counts as available.
			 if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				 Log.d("Lorvotix", "Network available:true");
				 return true;
			 }
			 Log.d("Lorvotix", "Network available:false");
		 }catch (Exception e) {
			 // no active network info: treated as offline
		 }
		 return false;
	 }

}
