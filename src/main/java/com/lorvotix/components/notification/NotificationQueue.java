package com.lorvotix.components.notification;

import android.app.Activity;
import android.widget.PopupWindow;

import com.lorvotix.CombineResponse;
import com.lorvotix.model.Action;

import java.util.LinkedList;

/**
 * Shows the popups for an activity one after another: an InstantWinNotification for each instant
 * reward and a BadgeNotification for each badge, the next once the one before is dismissed.
 */
public class NotificationQueue {
	private static NotificationQueue instance;

	private Activity activity;
	private LinkedList<PopupNotification> waiting = new LinkedList<PopupNotification>();
	private boolean showing;

	private NotificationQueue(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The queue of this activity; another activity gets a new queue.
	 */
	public static synchronized NotificationQueue getInstance(Activity activity) {
		if (instance == null || instance.activity != activity) {
			instance = new NotificationQueue(activity);
		}
		return instance;
	}

	public synchronized void addAction(CombineResponse response) {
		for (Action action : response.getSubArray(Action.class, "actions")) {
			if (!action.isSuccess()) continue;
			if (action.getType().equals("Instant Reward")) {
				waiting.add(new InstantWinNotification(activity, action));
			} else if (action.getType().equals("badge")) {
				waiting.add(new BadgeNotification(activity, action.getBadge()));
			}
		}
		// Posted to the decor view, so that a popup waits until the activity's window is shown.
		activity.getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				showNext();
			}
		});
	}

	private synchronized void showNext() {
		if (showing || waiting.isEmpty()) return;
		PopupNotification notification = waiting.removeFirst();
		showing = true;
		notification.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				showing = false;
				showNext();
			}
		});
		notification.run();
	}
}
