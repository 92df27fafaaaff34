/*
 * Builds a full-screen badge notification that stays until the user closes it. onCreate inflates
 * the badge layout, switching to the landscape layout and name template in landscape orientation.
 * It fills in the badge name, description and image, and wires one close listener to both the
 * whole layout and the close button.
 */
package com.lorvotix.components.notification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.Html;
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

public class BadgeNotification extends PopupNotification
{
	private Badge mBadge;
	
	/**
	 * Stores the badge that onCreate later reads for the name, description and image URL.
	 */
	public BadgeNotification(Context context, Badge badge)
	{
		super(context);
		this.mBadge = badge;
	}
	
	@Override
	public boolean isFullscreen()
	{
		return true;
	}
	
	@Override
	public boolean isAutoDismiss()
	{
		return false;
	}
	
	/**
	 * Returns 0, and with isAutoDismiss false, no timed dismissal is requested.
	 */
	@Override
	public int getDismissDuration()
	{
		return 0;
	}
	
	@SuppressLint("InflateParams") @Override
	public View onCreate(final PopupWindow popup, Activity activity)
	{
		
		// Shared by the layout and the close button, this records the dismissal with mTracker and
		// then dismisses the popup; an exception from either step is logged and swallowed.
		OnClickListener closeListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					BadgeNotification.this.mTracker.track("Android - User dismisses badge notification");
					popup.dismiss();
				}
				catch (Exception e) {
					Log.v("Lorvotix", "Can't dismiss popup", e);
				}
			}
		};
		
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewGroup layoutRoot = (ViewGroup)activity.findViewById(Resources.fromStr(activity, "id.dialog_layout_root"));
		View layout = inflater.inflate(Resources.fromStr(activity, "layout.gm__notification_badge"), layoutRoot);
		// In landscape, the landscape layout is inflated and the badge name goes into badgeName;
		// otherwise the subline template fills subheaderText.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			layout = inflater.inflate(Resources.fromStr(activity, "layout.gm__notification_badge_landscape"), layoutRoot);
			
			String template = activity.getString(Resources.fromStr(activity, "string.gm__notification_badge_landscape_name"));
			TextView badgeNameText = (TextView)layout.findViewById(Resources.fromStr(activity, "id.badgeName"));
			// "{name}" in the string template is replaced by the badge name and the result is
			// parsed as HTML, so markup in the template or in the name is rendered.
			badgeNameText.setText(Html.fromHtml(template.replace("{name}", this.mBadge.getName())));
		}
		else
		{	
			String template = activity.getString(Resources.fromStr(activity, "string.gm__notification_badge_subline"));
			TextView subHeaderText = (TextView)layout.findViewById(Resources.fromStr(activity, "id.subheaderText"));
			subHeaderText.setText(Html.fromHtml(template.replace("{name}", this.mBadge.getName())));
		}
		layout.setOnClickListener(closeListener);
		
		ImageButton closeButton = (ImageButton)layout.findViewById(Resources.fromStr(activity, "id.closeButton"));
		closeButton.setOnClickListener(closeListener);
		
		TextView descriptionText = (TextView)layout.findViewById(Resources.fromStr(activity, "id.badgeDescription"));
		String description = this.mBadge.getDescription().trim();
		// The description is trimmed first, so an empty or whitespace-only description hides the
		// text view entirely.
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
        // The image loads asynchronously through LoadImage, which receives the loading view along
        // with the image view.
        new LoadImage(imageView, loadingView).execute(this.mBadge.getImageURL());
        
		return layout;
	}
}
