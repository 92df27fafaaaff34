package com.lorvotix.components.notification;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lorvotix.Lorvotix;
import com.lorvotix.Tracker;

/**
 * A view shown in a PopupWindow over the activity that the context is. Subclasses build the view
 * in onCreate.
 */
public abstract class Popup implements Runnable {
	protected Context mContext;
	protected Tracker mTracker;
	private PopupWindow.OnDismissListener mOnDismissListener;

	public Popup(Context context) {
		this.mContext = context;
		this.mTracker = Lorvotix.getInstance(context).getTracker();
	}

	/**
	 * A full-screen popup covers the activity; the others are as large as their view.
	 */
	public boolean isFullscreen() {
		return false;
	}

	public abstract View onCreate(PopupWindow popup, Activity activity);

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		this.mOnDismissListener = listener;
	}

	/**
	 * Shows the popup; the Popup is a Runnable so that it can be posted to the main thread.
	 */
	@Override
	public void run() {
		Activity activity = (Activity) mContext;
		int size = isFullscreen() ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
		PopupWindow popup = new PopupWindow(size, size);
		popup.setContentView(onCreate(popup, activity));
		popup.setOnDismissListener(mOnDismissListener);
		popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		onShown(popup);
	}

	protected void onShown(PopupWindow popup) {
	}
}
