/*
 * Builds a full-screen notification for an action whose claim carries a reward, kept open until
 * the user closes or claims it. onCreate inflates the portrait or landscape layout and wires a
 * close handler. When the action has a claim, it also fills in the reward image, names and note,
 * and makes the claim button dismiss the popup, record the claim and open the reward's web page.
 */
package com.lorvotix.components.notification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvotix.components.Resources;
import com.lorvotix.components.SquareImageView;
import com.lorvotix.components.WebView;
import com.lorvotix.model.Action;
import com.lorvotix.model.Claim;
import com.lorvotix.model.Reward;
import com.lorvotix.tasks.LoadImage;

import java.util.HashMap;

public class InstantWinNotification extends ActionNotification
{
	public InstantWinNotification(Context context, Action action)
	{
		super(context, action);
	}
	
	@Override
	public boolean isAutoDismiss()
	{
		return false;
	}
	
	@Override
	public boolean isFullscreen()
	{
		return true;
	}
	
	@SuppressLint("InflateParams") @Override
	public View onCreate(final PopupWindow popup, final Activity activity)
	{
		
		LayoutInflater inflater = activity.getLayoutInflater();
		// Used for both the whole layout and the close button, this records the dismissal and then
		// dismisses; any exception is logged and swallowed.
		OnClickListener closeHandler = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{	
				try
				{
					InstantWinNotification.this.mTracker.track("Android - User dismisses instant reward notification");
					popup.dismiss();
				}
				catch (Exception e) {
					Log.v("Lorvotix", "Can't dismiss popup", e);
				}
			}
		};
			
		ViewGroup layoutRoot = (ViewGroup)activity.findViewById(Resources.fromStr(activity, "id.dialog_layout_root"));
		View layout = inflater.inflate(Resources.fromStr(activity, "layout.gm__notification_instant_win"), layoutRoot);
		
		// In landscape, the landscape layout is inflated and replaces the layout used below.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			layout = inflater.inflate(Resources.fromStr(activity, "layout.gm__notification_instant_win_landscape"), layoutRoot);
		
		layout.setOnClickListener(closeHandler);
		
		ImageButton closeButton = (ImageButton)layout.findViewById(Resources.fromStr(activity, "id.closeButton"));
		closeButton.setOnClickListener(closeHandler);
		
		final Claim claim = this.mAction.getClaim();
		// Without a claim, only closing is wired, and the reward views and claim button keep what
		// the layout defines.
		if (claim != null)
		{
			// Declared final so the claim button listener can use it after onCreate returns.
			final Reward reward = claim.getReward();
			
			//load the image
			SquareImageView imageView = (SquareImageView)layout.findViewById(Resources.fromStr(activity, "id.rewardImage"));
			ViewGroup loadingView = (ViewGroup)layout.findViewById(Resources.fromStr(activity, "id.imageLoadingView"));
	        new LoadImage(imageView, loadingView).execute(reward.getImageURL());
			
	        //display shop and reward name
			TextView rewardName = (TextView)layout.findViewById(Resources.fromStr(activity, "id.rewardName"));
			rewardName.setText(reward.getShortName());
			TextView rewardStoreName = (TextView)layout.findViewById(Resources.fromStr(activity, "id.rewardStoreName"));
			rewardStoreName.setText(reward.getStoreName());
			
			//display note
			TextView instantRewardNote = (TextView)layout.findViewById(Resources.fromStr(activity, "id.instantRewardNote"));
			// The note comes from a string resource parsed as HTML, so its markup is rendered
			// rather than shown as text.
			instantRewardNote.setText(Html.fromHtml(activity.getString(Resources.fromStr(activity, "string.gm__notification_instant_win_note"))));
			
			//button click
			Button claimButton = (Button)layout.findViewById(Resources.fromStr(activity, "id.claimButton"));
			claimButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A failed dismissal is only logged, so tracking and opening the page still
					// run.
					try
					{
						popup.dismiss();
					}
					catch (Exception e) {
						Log.v("Lorvotix", "Can't dismiss popup", e);
					}
					
					//track user action
					HashMap<String, Object> object = new HashMap<String, Object>();
					object.put("reward", reward.getID());
					object.put("reward_and_store", String.format("%s - %s", reward.getName(), reward.getStoreName()));
					object.put("reward_name", reward.getName());
					object.put("store_name", reward.getStoreName());
					InstantWinNotification.this.mTracker.track("Android - User claim reward from instant reward notification", object);
					
					//open the reward webpage
					Intent intent = new Intent(activity, WebView.class);
    				// The URL is read through the captured claim at click time and opened in the
    				// WebView activity under the "url" extra.
    				intent.putExtra("url", claim.getReward().getURL());
    				activity.startActivity(intent);
				}
			});
		}
		
		return layout;
	}
}
