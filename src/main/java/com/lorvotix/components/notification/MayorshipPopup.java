/*
 * Fills the badge detail layout with a mayorship's name, description and image, and shows it over
 * the whole activity. onCreate runs from Popup.run after the PopupWindow exists, so the click
 * listener can dismiss that window. Tapping anywhere on the layout, or on the close button when
 * the layout has one, tracks the dismissal and closes the popup. Because it is a Popup rather than
 * a PopupNotification, it stays open until tapped.
 */
package com.lorvotix.components.notification;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvotix.components.Resources;
import com.lorvotix.components.SquareImageView;
import com.lorvotix.model.Mayorship;
import com.lorvotix.tasks.LoadImage;

/**
 * Full-screen popup showing a mayorship in the badge popup's layout. Tapping it dismisses it.
 */
public class MayorshipPopup extends Popup {
	private Mayorship mMayorship;

	public MayorshipPopup(Context context, Mayorship mayorship) {
		super(context);
		this.mMayorship = mayorship;
	}

	@Override
	public boolean isFullscreen() {
		return true;
	}

	@Override
	public View onCreate(final PopupWindow popup, Activity activity) {
		// Inflated with no parent, since the PopupWindow becomes the view's parent.
		View layout = activity.getLayoutInflater().inflate(Resources.fromStr(activity, "layout.gm__badge_detail_popup"), null);
		OnClickListener closeListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.track("Android - User dismisses mayorship popup");
				popup.dismiss();
			}
		};
		layout.setOnClickListener(closeListener);
		View closeButton = layout.findViewById(Resources.fromStr(activity, "id.closeButton"));
		// The close button is optional in the layout; the badgeName, badgeRule and
		// badgeDescription ids are required, and a missing one throws on the call that follows.
		if (closeButton != null)
			closeButton.setOnClickListener(closeListener);
		((TextView) layout.findViewById(Resources.fromStr(activity, "id.badgeName"))).setText(mMayorship.getName());
		// A mayorship has no rule, so the badge rule line is hidden rather than left empty.
		layout.findViewById(Resources.fromStr(activity, "id.badgeRule")).setVisibility(View.GONE);
		((TextView) layout.findViewById(Resources.fromStr(activity, "id.badgeDescription"))).setText(mMayorship.getDescription());
		SquareImageView imageView = (SquareImageView) layout.findViewById(Resources.fromStr(activity, "id.badgeImage"));
		ViewGroup loadingView = (ViewGroup) layout.findViewById(Resources.fromStr(activity, "id.badgeLoadingView"));
		// The loading view is handed to LoadImage along with the image view.
		new LoadImage(imageView, loadingView).execute(mMayorship.getImageURL());
		return layout;
	}
}
