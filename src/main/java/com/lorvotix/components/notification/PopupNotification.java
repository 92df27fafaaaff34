/*
 * Adds a timed close to Popup. After Popup.run shows the window, onShown posts its dismissal,
 * which fires the same dismiss listener as a manual close.
 */
package com.lorvotix.components.notification;

import android.content.Context;
import android.os.Handler;
import android.widget.PopupWindow;

/**
 * A Popup that dismisses itself getDismissDuration milliseconds after it shows, when
 * isAutoDismiss.
 */
public abstract class PopupNotification extends Popup {
	public PopupNotification(Context context) {
		super(context);
	}

	public boolean isAutoDismiss() {
		return true;
	}

	public int getDismissDuration() {
		// 3000 milliseconds, that is, 3 seconds; subclasses override this to change it.
		return 3000;
	}

	@Override
	protected void onShown(final PopupWindow popup) {
		if (isAutoDismiss()) {
			// new Handler() binds to the looper of the thread running onShown, so run must be
			// called on a looper thread, as NotificationQueue ensures by posting to the decor
			// view.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					popup.dismiss();
				}
			}, getDismissDuration());
		}
	}
}
