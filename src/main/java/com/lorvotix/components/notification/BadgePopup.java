/*
 * Builds a full-screen popup showing a badge's name, rule text, description and image, which
 * closes on a tap anywhere on the layout or on the optional close button. Unlike
 * BadgeNotification, it uses one layout for every orientation and shows the rule from
 * badgeRuleToString.
 */
package com.lorvotix.components.notification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvotix.components.Resources;
import com.lorvotix.components.SquareImageView;
import com.lorvotix.model.Badge;
import com.lorvotix.tasks.LoadImage;

public class BadgePopup extends Popup
{
	private Badge mBadge;
	
	public BadgePopup(Context context, Badge badge)
	{
		super(context);
		this.mBadge = badge;
	}
	
	@Override
	public boolean isFullscreen()
	{
		return true;
	}
	
	@SuppressLint("InflateParams") @Override
	public View onCreate(final PopupWindow popup, Activity activity)
	{
		
		// Records the dismissal with mTracker before dismissing; an exception from either call is
		// logged and swallowed.
		OnClickListener closeListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					BadgePopup.this.mTracker.track("Android - User dismisses badge popup");
					popup.dismiss();
				}
				catch (Exception e) {
					Log.v("Lorvotix", "Can't dismiss popup", e);
				}
			}
		};
		
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewGroup layoutRoot = (ViewGroup)activity.findViewById(Resources.fromStr(activity, "id.dialog_layout_root"));
		View layout = inflater.inflate(Resources.fromStr(activity, "layout.gm__badge_detail_popup"), layoutRoot);
		
		TextView badgeNameText = (TextView)layout.findViewById(Resources.fromStr(activity, "id.badgeName"));
		badgeNameText.setText(this.mBadge.getName());

		TextView badgeRuleText = (TextView)layout.findViewById(Resources.fromStr(activity, "id.badgeRule"));
		// badgeRuleToString is called twice, once for the text view and once for the debug log.
		badgeRuleText.setText(this.mBadge.badgeRuleToString());
		Log.d("badge rule", this.mBadge.badgeRuleToString());

		layout.setOnClickListener(closeListener);
		
		ImageButton closeButton = (ImageButton)layout.findViewById(Resources.fromStr(activity, "id.closeButton"));
		// The close button is optional here: a layout without it still closes through the listener
		// on the whole layout.
		if (closeButton != null)
			closeButton.setOnClickListener(closeListener);
		
		TextView descriptionText = (TextView)layout.findViewById(Resources.fromStr(activity, "id.badgeDescription"));
		// The description is trimmed before the check, so a whitespace-only description hides the
		// view.
		String description = this.mBadge.getDescription().trim();
		if (description.length() > 0)
		{
			descriptionText.setVisibility(View.VISIBLE);
			descriptionText.setText(description);
		}
		else
		{
			descriptionText.setVisibility(View.GONE);
		}
		
		//load the badge images
		SquareImageView imageView = (SquareImageView)layout.findViewById(Resources.fromStr(activity, "id.badgeImage"));
		ViewGroup loadingView = (ViewGroup)layout.findViewById(Resources.fromStr(activity, "id.badgeLoadingView"));
        // LoadImage receives the loading view along with the image view and loads the badge image
        // asynchronously.
        new LoadImage(imageView, loadingView).execute(this.mBadge.getImageURL());
        
		return layout;
	}
}
