/*
 * Shows one category's rewards as a grid. newInstance sets the Category directly, onCreate
 * rebuilds it from the JSON and country written by onSaveInstanceState, and onCreateView picks a
 * column count from the screen width and hands the rewards to RewardAdapter through a parameter
 * map. RewardAdapter lays the grid out as a blank header row, the rewards, one sponsor cell, blank
 * fill-in cells that complete the sponsor's row, and a blank footer row. Its getView and
 * getItemViewType must classify every position the same way so that recycled views are cast to the
 * right type.
 */
package com.lorvotix.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorvotix.Lorvotix;
import com.lorvotix.model.Category;
import com.lorvotix.model.Reward;
import com.lorvotix.tasks.LoadImage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardsFragment extends SherlockFragment
{
	/**
	 * Width in screen pixels budgeted for one grid column; the column count is the display width
	 * divided by this, rounded down.
	 */
	private static final int REWARD_COLUMN_WIDTH = 640;
	
	/**
	 * Bundle keys under which onSaveInstanceState stores the category JSON and its country, for
	 * onCreate to rebuild the category.
	 */
	private static final String KEY_CONTENT = "RewardsFragment:Content";
	private static final String KEY_COUNTRY = "RewardsFragment:Country";

    private Category category;

    /**
     * The category is assigned straight to the field rather than put in an arguments bundle, so
     * after a recreation it comes back only through the saved-state keys read in onCreate.
     */
    public static RewardsFragment newInstance(Category category)
    {
        RewardsFragment fragment = new RewardsFragment();
        fragment.category = category;

        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without the content key, the category set by newInstance is kept; a saved JSON string
        // that fails to parse leaves the category null.
        if (savedInstanceState != null && savedInstanceState.containsKey(RewardsFragment.KEY_CONTENT))
        {
        	try
        	{
        		// The country is stored and passed apart from the JSON, together with the current
        		// configuration, to rebuild the Category.
        		this.category = new Category(
        				new JSONObject(savedInstanceState.getString(RewardsFragment.KEY_CONTENT)),
        				Lorvotix.getInstance().getConfiguration(),
        				savedInstanceState.getString(RewardsFragment.KEY_COUNTRY));
        	}
        	catch (JSONException e)
			{
        		this.category = null;
			}
        }
    }
    
    @SuppressLint("InflateParams") @SuppressWarnings("rawtypes")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup viewGroup = (ViewGroup)inflater.inflate(Resources.fromStr(this.getSherlockActivity(), "layout.gm__reward_list"), container, false);
        GridView gridView = (GridView)viewGroup.findViewById(Resources.fromStr(this.getSherlockActivity(), "id.rewardGrid"));
        // Replaces the grid's default selector drawable with a plain ShapeDrawable.
        gridView.setSelector(new ShapeDrawable());
        
        //calculate the number of columns
        DisplayMetrics metrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // Integer division: a 1080 px wide display gives 0 (raised to 1 below), 1920 px gives 3
        // and 2560 px gives 4.
        int numColumns = width / RewardsFragment.REWARD_COLUMN_WIDTH;
        // A display narrower than 640 px would give zero columns, so at least one column is used.
        if (numColumns == 0)
        	numColumns++;
        gridView.setNumColumns(numColumns);
        
        // The adapter reads these four entries by key and casts each one, so the values must be a
        // Context, a LayoutInflater, the rewards array and an Integer column count.
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(RewardAdapter.PARAM_CONTEXT, this.getSherlockActivity());
        parameters.put(RewardAdapter.PARAM_LAYOUT_INFLATER, inflater);
        parameters.put(RewardAdapter.PARAM_REWARDS, this.category.getRewards());
        parameters.put(RewardAdapter.PARAM_COLUMNS, numColumns);
        gridView.setAdapter(new RewardAdapter(parameters));
        
        return viewGroup;
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the JSON form and the country are saved, and onCreate needs the content key to
        // rebuild the category.
        outState.putString(RewardsFragment.KEY_CONTENT, this.category.getJSONString());
        outState.putString(RewardsFragment.KEY_COUNTRY, this.category.getCountry());
    }
    
    /**
     * Positions run as follows: numColumns header cells, one cell per reward, one sponsor cell,
     * fill-in blanks up to the end of that row (only with more than one column), then numColumns
     * footer cells.
     */
    static class RewardAdapter extends BaseAdapter
    {
    	public static final String PARAM_CONTEXT = "context";
    	public static final String PARAM_LAYOUT_INFLATER = "inflater";
    	public static final String PARAM_REWARDS = "rewards";
    	public static final String PARAM_COLUMNS = "columns";
    	
    	Context mContext;
        private LayoutInflater mInflater;
        Reward[] mRewards;
        int mNumColumns;

        /**
         * A missing columns entry makes the Integer unboxing throw; the other entries are cast as
         * given.
         */
        public RewardAdapter(Map<String, Object> parameters)
        {
        	this.mContext = (Context)parameters.get(PARAM_CONTEXT);
        	this.mInflater = (LayoutInflater)parameters.get(PARAM_LAYOUT_INFLATER);
            this.mRewards = (Reward[])parameters.get(PARAM_REWARDS);
            this.mNumColumns = (Integer)parameters.get(PARAM_COLUMNS);
        }

        public int getCount()
        {
        	// With no rewards the grid is empty, so no header, sponsor or footer cells are shown
        	// either.
        	if (this.mRewards.length > 0)
        	{
        		int fillIn = 0;
        		if (this.mNumColumns > 1)
        			fillIn = (this.mNumColumns - this.mRewards.length % this.mNumColumns) - 1;
        		// The two column counts are the header and footer rows, and the trailing + 1 is
        		// the sponsor cell.
        		return this.mRewards.length + (this.mNumColumns * 2) + fillIn + 1;
        	}
        	else
        	{
        		return 0;
        	}
        }

        public Object getItem(int position)
        {
        	// Only reward positions, numColumns through numColumns + length - 1, map to a reward;
        	// header, sponsor, fill-in and footer positions give null here and -1 from getItemId.
        	if (position > this.mRewards.length + this.mNumColumns - 1 || position < this.mNumColumns)
        		return null;
        	else
        		return this.mRewards[position - this.mNumColumns];
        }

        public long getItemId(int position)
        {
        	if (position > this.mRewards.length + this.mNumColumns - 1 || position < this.mNumColumns)
        		return -1;
        	else
        		return this.mRewards[position - this.mNumColumns].getID();
        }
        
        @SuppressWarnings("deprecation") @SuppressLint("NewApi")
		private RelativeLayout getPadding(int sizeAsDIP)
        {
        	//header or footer: convert size to screen pixel is needed
        	RelativeLayout blankView = new RelativeLayout(this.mContext);
        	int height = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeAsDIP, this.mContext.getResources().getDisplayMetrics()));
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height);
            blankView.setLayoutParams(layoutParams);
            
            return blankView;
        }
        
        @SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent)
        {
        	//header view
        	if (position < this.mNumColumns)
        	{
        		// The cast relies on getItemViewType giving header cells their own type, so a
        		// recycled view arriving here was made by this branch.
        		RelativeLayout blankView = (RelativeLayout)convertView;
        		if (blankView == null)
        			blankView = this.getPadding(0);
        		
        		return blankView;
        	}
        	
        	//inline sponsor view
        	else if (position == this.mNumColumns + this.mRewards.length)
        	{
        		ViewGroup sponsorHereView = (RelativeLayout)convertView;
            	if (sponsorHereView == null)
            	{
            		// More than one column selects the square sponsor layout, and a single column
            		// selects the other one.
            		if (this.mNumColumns > 1)
            			sponsorHereView = (ViewGroup)mInflater.inflate(Resources.fromStr(this.mContext, "layout.gm__reward_list_sponsor_square"), parent, false);
            		else
            			sponsorHereView = (ViewGroup)mInflater.inflate(Resources.fromStr(this.mContext, "layout.gm__reward_list_sponsor"), parent, false);
            		sponsorHereView.setOnClickListener(new OnClickListener()
    				{
    					@Override
    					public void onClick(View v)
    					{
    						Lorvotix lorvotix = Lorvotix.getInstance();
    						// The sponsor URL is read from the configuration at click time and
    						// opened in the WebView activity under the "url" extra.
    						Intent intent = new Intent(mContext, WebView.class);
            				intent.putExtra("url", lorvotix.getConfiguration().getSponsorURL());
            				mContext.startActivity(intent);
    					}
    				});
            	}
    			
            	return sponsorHereView;
        	}
        	
        	//footer view
        	else if (position >= this.getCount() - this.mNumColumns)
        	{
        		RelativeLayout blankView = (RelativeLayout)convertView;
        		if (blankView == null)
        			blankView = this.getPadding(34);
        		
        		return blankView;
        	}
        	
        	//fill-in blank view for inline sponsor view position
        	else if (position > this.mNumColumns + this.mRewards.length && this.mNumColumns > 1)
        	{
        		RelativeLayout blankView = (RelativeLayout)convertView;
        		if (blankView == null)
        		{
        			blankView = new RelativeLayout(this.mContext);
        			// The height equals the column width in pixels, making the blank a square
        			// cell: a 1080 px wide grid with 3 columns gives 360 px. COMPLEX_UNIT_PX
        			// returns the value unchanged.
        			int height = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, parent.getWidth() / this.mNumColumns, this.mContext.getResources().getDisplayMetrics()));
                    AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, height);
                    blankView.setLayoutParams(layoutParams);
        		}
                
                return blankView;
        	}
        	
        	//reward item view
        	else
        	{
        		ViewGroup rewardView = (ViewGroup)convertView;
        		
        		//on click listener for the reward view
            	if (rewardView == null)
            	{
            		// The listener is attached once, when the view is inflated, and reads the
            		// position from the clicked view's tag. It stays correct when the view is
            		// recycled for another reward because each bind resets the tag.
            		OnClickListener listener = new OnClickListener()
    				{
    					@Override
    					public void onClick(View view)
    					{
    						int position = (Integer)view.getTag();
    						Reward reward = RewardAdapter.this.mRewards[position - RewardAdapter.this.mNumColumns];
    						// Sold-out rewards ignore clicks; any other reward opens RewardDetail
    						// with the reward's JSON under the "reward" extra.
    						if (reward.isSoldOut())
    							return;
    						
    						Intent intent = new Intent(mContext, RewardDetail.class);
    						intent.putExtra("reward", reward.getJSONString());
    						mContext.startActivity(intent);
    					}
    				};
    				
    				rewardView = (ViewGroup)mInflater.inflate(Resources.fromStr(this.mContext, "layout.gm__reward_list_item"), parent, false);
            		if (rewardView != null)
            			rewardView.setOnClickListener(listener);
            		View button = rewardView.findViewById(Resources.fromStr(this.mContext, "id.rewardButton"));
            		if (button != null)
            			button.setOnClickListener(listener);
            	}
            	
            	//reward object
            	Reward reward = this.mRewards[position - this.mNumColumns];
            	
            	//view components
            	SquareImageView imageView = (SquareImageView)rewardView.findViewById(Resources.fromStr(this.mContext, "id.rewardImage"));
            	TextView rewardName = (TextView)rewardView.findViewById(Resources.fromStr(this.mContext, "id.rewardName"));
            	TextView rewardShop = (TextView)rewardView.findViewById(Resources.fromStr(this.mContext, "id.shopName"));
            	Button rewardButton = (Button)rewardView.findViewById(Resources.fromStr(this.mContext, "id.rewardButton"));
            	ViewGroup loadingView = (ViewGroup)rewardView.findViewById(Resources.fromStr(this.mContext, "id.imageLoadingView"));
            	ViewGroup specialOverlay = (ViewGroup)rewardView.findViewById(Resources.fromStr(this.mContext, "id.specialOverlay"));
            	ImageView featuredBadge = (ImageView)rewardView.findViewById(Resources.fromStr(this.mContext, "id.rewardFeaturedBadge"));
            	// The loading view is shown again on every bind, before LoadImage starts on this
            	// reward's image.
            	loadingView.setVisibility(View.VISIBLE);
            	
            	//reward info
            	String shopShortName = reward.getStoreName();
            	// Store names longer than 25 characters are cut to their first 25 characters
            	// followed by "...", so a 30-character name shows 25 characters plus the ellipsis.
            	if (shopShortName.length() > 25)
            		shopShortName = shopShortName.substring(0, 25) + "...";
            	
            	//render the reward
            	rewardView.setTag(position);
            	// Both the cell and its button carry the position, because the shared listener
            	// reads it from whichever of the two views was clicked.
            	rewardButton.setTag(position);
                rewardName.setText(reward.getShortName());
                rewardShop.setText(shopShortName);
                // Every count other than exactly 1, including 0, uses the plural unit string; for
                // example, 5 points shows "5" followed by the plural unit.
                if (reward.getPoints() != 1)
                	rewardButton.setText(String.format("%d %s", reward.getPoints(), this.mContext.getString(Resources.fromStr(this.mContext, "string.gm__unit_plural"))));
                else
                	rewardButton.setText(String.format("%d %s", reward.getPoints(), this.mContext.getString(Resources.fromStr(this.mContext, "string.gm__unit"))));
                if (reward.isSoldOut())
                	specialOverlay.setVisibility(View.VISIBLE);
                else
                	specialOverlay.setVisibility(View.GONE);
                // The featured badge is hidden on sold-out rewards, so it never appears together
                // with the sold-out overlay.
                if (reward.isFeatured() && !reward.isSoldOut())
                	featuredBadge.setVisibility(View.VISIBLE);
                else
                	featuredBadge.setVisibility(View.GONE);
                
                //load the image
                // A new image load is started on every bind, including for recycled views.
                new LoadImage(imageView, loadingView).execute(reward.getImageURL());
               
                return rewardView;
        	}
        }
        
        @Override
        public int getViewTypeCount()
        {
        	// Type 4, the fill-in cell, exists only with more than one column, so a single column
        	// needs four types.
        	if (this.mNumColumns > 1)
        		return 5;
        	else
        		return 4;
        }
        
        @Override
        public int getItemViewType(int position)
        {
        	// The header row is type 0, the footer row type 1, rewards type 2, the sponsor cell type 3
        	// and the fill-in cells after it type 4.
        	if (position < this.mNumColumns)
        		return 0;
        	else if (position > getCount() - this.mNumColumns - 1)
        		return 1;
        	else if (position < this.mNumColumns + this.mRewards.length)
        		return 2;
        	else if (position > this.mNumColumns + this.mRewards.length && this.mNumColumns > 1)
        		return 4;
        	else
        		return 3;
        }
    }
}
