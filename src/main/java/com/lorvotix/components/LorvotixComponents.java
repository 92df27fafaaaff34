/*
 * Registers handlers that turn action responses from the shared Lorvotix instance into a system
 * notification, a toast or a queued dialog, and starts LorvotixView in its full or single-page
 * modes. setNotificationContext reads the configuration and calls the matching handle method for
 * each enabled channel, and each of those registers a NotificationAction whose execute receives
 * the CombineResponse. The system notification and the toast use only the first entry of the
 * response's "actions" array and do nothing unless it succeeded, while the dialog path queues the
 * whole response. Both showRewardCatalogue methods run triggerIfSharedLorvotix before starting the
 * view; the Only methods do not.
 */
package com.lorvotix.components;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvotix.CombineResponse;
import com.lorvotix.Configuration;
import com.lorvotix.Lorvotix;
import com.lorvotix.components.notification.NotificationQueue;
import com.lorvotix.model.Action;
import com.lorvotix.tasks.NotificationAction;

import java.util.Date;
import java.util.List;

/**
 * Opens LorvotixView in its full or single-page modes, and registers how action responses are
 * surfaced as system notifications, toasts or dialogs.
 */
public class LorvotixComponents {
	/**
	 * Held for the instance methods, which cast it to Activity; a context that is not an Activity
	 * makes that cast throw ClassCastException.
	 */
	private Context context; 
	
	/**
	 * Calls clearNotificationActions first, then registers one handler per enabled channel on this
	 * context. The popup channel also needs an Activity: for any other context it is skipped even
	 * when enabled.
	 */
	public static void setNotificationContext(Context context) {
		Log.d("Lorvotix","Set notification context");
		Lorvotix lorvotix = Lorvotix.getInstance();
		lorvotix.clearNotificationActions();
		Configuration configuration = lorvotix.getConfiguration();
		if(configuration.isSystemNotificationEnabled()){ handleSystemNotification(context, configuration.getSystemNotificationID()); }
		if(configuration.isToastNotificationEnabled()){ handleToastNotification(context); }
		if(configuration.isPopupNotificationEnabled() && context instanceof Activity){ handleDialogNotification((Activity) context); }
	}
	
	/**
	 * From setNotificationContext the ID is the configured one; 0 means no fixed ID, and each
	 * notification then gets its own time-based ID.
	 */
	public static void handleSystemNotification(final Context context, final int notificationID) {
		Lorvotix lorvotix = Lorvotix.getInstance(context);
		lorvotix.registerNotificationAction(new NotificationAction(context) {
			@Override
			public void execute(CombineResponse response) {
				Log.d("Lorvotix","Got actions notification");
				List<Action> actions = response.getSubArray(Action.class, "actions");
				// An empty actions array produces no notification, and a first action that did not
				// succeed also stops here, even if later actions succeeded.
				if(actions.size() > 0){
					Action firstAction = actions.get(0);
					if(!firstAction.isSuccess()) return;
					Log.d("Lorvotix","First action message - "+ firstAction.getMessage());
					Intent resultIntent = null;
					NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
					// Only the exact type "Instant Reward" opens the reward URL in the web page,
					// with the current user so LorvotixView can log them in; every other type
					// opens the profile page.
					if(firstAction.getType().equals("Instant Reward")){ 
						builder.setSmallIcon(Resources.fromStr(this.context, "drawable.gm__ic_stat_gift"));
						String url = firstAction.getClaim().getReward().getURL();
						resultIntent = new Intent(this.context, LorvotixView.class);
						resultIntent.putExtra(LorvotixView.KEY_PAGE, LorvotixView.TAG_WEBVIEW);
						resultIntent.putExtra(LorvotixView.KEY_URL, url);
						resultIntent.putExtra(LorvotixView.KEY_USER, Lorvotix.getInstance().getUser());
					}else{ 
						builder.setSmallIcon(Resources.fromStr(this.context, "drawable.gm__ic_stat_star")); 
						resultIntent = new Intent(this.context, LorvotixView.class);
						resultIntent.putExtra(LorvotixView.KEY_PAGE, LorvotixView.TAG_PROFILE);
					}
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.context);
					// The parent stack gives Back, after opening from the notification, a path
					// through LorvotixView's declared parents.
					stackBuilder.addParentStack(LorvotixView.class);
					stackBuilder.addNextIntent(resultIntent);
					// if no defined notification ID, use timestamp instead
					int _notificationID = notificationID;
					if(notificationID == 0){
					  // The cast keeps the low 32 bits of the millisecond time, so the ID can be
					  // negative, and two notifications in the same millisecond share one ID.
					  _notificationID = (int) new Date().getTime();
					}
					// The notification ID is the request code, so a notification shown beside
					// another keeps its own PendingIntent. Extras are not part of intent matching:
					// under one shared ID, FLAG_UPDATE_CURRENT gives the replacing notification's
					// page, URL and user.
					PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(_notificationID, PendingIntent.FLAG_UPDATE_CURRENT);
					builder.setContentTitle(firstAction.getMessage());
					builder.setContentIntent(resultPendingIntent);
					builder.setTicker(firstAction.getMessage());
					NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
					Notification notification = builder.build();
					// The tag and ID together identify the notification. With a fixed nonzero ID,
					// each new notification replaces the previous one under the "lorvotix" tag.
					notificationManager.notify("lorvotix", _notificationID, notification);
					Log.d("Lorvotix", "Notify with "+notification);
				}				
			}
		});
	}

	public static void handleToastNotification(final Context context) {
		Lorvotix lorvotix = Lorvotix.getInstance(context);
		lorvotix.registerNotificationAction(new NotificationAction(context) {
			@Override
			public void execute(CombineResponse response) {
				Log.d("Lorvotix","Got actions notification");
				List<Action> actions = response.getSubArray(Action.class, "actions");
				if(actions.size() > 0){
					final Action firstAction = actions.get(0);
					if(!firstAction.isSuccess()) return;
					Log.d("Lorvotix","First action message - "+ firstAction.getMessage());
					// Posting to the context's main looper builds and shows the toast on the UI
					// thread, whichever thread execute runs on.
					Handler handler = new Handler(context.getMainLooper());
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast toast = null;
							Activity activity = null;
							// The custom layout needs an Activity to inflate against its
							// toast_layout_root; any other context gets the standard text toast.
							if(context instanceof Activity) { activity = (Activity)context; }
							if(activity != null){
								LayoutInflater inflater = activity.getLayoutInflater();  
								View layout = inflater.inflate(Resources.fromStr(context, "layout.gm__notification_toast"), (ViewGroup) activity.findViewById(Resources.fromStr(context, "id.toast_layout_root")));  
								TextView text = (TextView) layout.findViewById(Resources.fromStr(context, "id.notification_text"));
								// If the inflated layout lacks notification_text, the standard
								// toast is used instead of the custom view.
								if(text != null){
									text.setText(firstAction.getMessage());  
									toast = new Toast(context);  
									toast.setView(layout);
									toast.setDuration(Toast.LENGTH_LONG);
								}else{ 
									toast = Toast.makeText(context, firstAction.getMessage(), Toast.LENGTH_LONG); 
								}
							}else{ 
								toast = Toast.makeText(context, firstAction.getMessage(), Toast.LENGTH_LONG); 
							}
							// Both kinds of toast sit at the top centre, with no offset.
							toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);  
							toast.show();
						}
					});
				}
			}
		});		
	}

	public static void handleDialogNotification(final Activity activity){
		Lorvotix lorvotix = Lorvotix.getInstance(activity);
		final NotificationQueue queue = NotificationQueue.getInstance(activity);
		lorvotix.registerNotificationAction(new NotificationAction(activity) {
			@Override
			public void execute(CombineResponse response) {
				Log.d("Lorvotix", "Handle Dialog Notification");
				// Unlike the other two channels, nothing is filtered by first action or success
				// here; the queue receives every response.
				queue.addAction(response);
			}
		});
	}
	
	public LorvotixComponents(Context context){
		this.context = context;
	}
	
	/**
	 * The view opens in full mode, with no page or single-view extra; runOnUiThread lets this be
	 * called from any thread.
	 */
	public static void showRewardCatalogue(final Activity activity){
		triggerIfSharedLorvotix(activity);
		activity.runOnUiThread(new Runnable() {
      
      @Override
      public void run() {
        Intent intent = new Intent(activity, LorvotixView.class);
        activity.startActivity(intent);
      }
    });
    
	}
	
	/**
	 * Uses the instance without a context, unlike the overload below; the null check skips the
	 * trigger when getInstance returns null.
	 */
	public static void triggerEvent(String eventName){
	  Log.d("Lorvotix", "Trigger with Lorvotix Components");
	  Lorvotix lorvotix = Lorvotix.getInstance();
	  if(lorvotix != null){
	    lorvotix.trigger(eventName);
	  }
	}
	
  public static void triggerEvent(Activity activity, String eventName){
    Log.d("Lorvotix", "Trigger with Lorvotix Components");
    Lorvotix lorvotix = Lorvotix.getInstance(activity);
    if(lorvotix != null){
      lorvotix.trigger(eventName);
    }
  }
	
	/**
	 * Same steps as the static version, for the context given to the constructor.
	 */
	public void showRewardCatalogue(){
		final Activity activity = (Activity) this.context; 
		triggerIfSharedLorvotix(activity);
		activity.runOnUiThread(new Runnable() {
      
      @Override
      public void run() {
        Intent intent = new Intent(LorvotixComponents.this.context, LorvotixView.class);
        LorvotixComponents.this.context.startActivity(intent);
      }
    });
	}
	
	private static void triggerIfSharedLorvotix(final Context context){
		final Lorvotix mLorvotix = Lorvotix.getInstance(context);
		// Only for a free Lorvotix: notification handlers are registered on this context and the
		// catalogue-open event fires before the view starts.
		if(mLorvotix.isFreeLorvotix()){ 
			LorvotixComponents.setNotificationContext(context);
			mLorvotix.trigger("did_open_reward_catalog_in_android_app");
		}
	}
	
	/**
	 * Starts LorvotixView with SHOW_ONLY_CATALOG; unlike showRewardCatalogue, this method neither
	 * registers notification handlers nor fires the catalogue-open event.
	 */
	public void showRewardCatalogueOnly(){
		final Activity activity = (Activity) this.context; 
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent(LorvotixComponents.this.context, LorvotixView.class);
				intent.putExtra(LorvotixView.SHOW_ONLY_VIEW, LorvotixView.SHOW_ONLY_CATALOG);
				LorvotixComponents.this.context.startActivity(intent);	        
			}
		});
	}
	
	/**
	 * The profile and leaderboard variants differ only in the SHOW_ONLY_VIEW value, which
	 * LorvotixView turns into a fixed title and a single page.
	 */
	public void showProfileOnly(){
		final Activity activity = (Activity) this.context; 
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent(LorvotixComponents.this.context, LorvotixView.class);
				intent.putExtra(LorvotixView.SHOW_ONLY_VIEW, LorvotixView.SHOW_ONLY_PROFILE);
				LorvotixComponents.this.context.startActivity(intent);		        
			}
		});
	}
	
	public void showLeaderboardOnly(){
		final Activity activity = (Activity) this.context; 
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent(LorvotixComponents.this.context, LorvotixView.class);
				intent.putExtra(LorvotixView.SHOW_ONLY_VIEW, LorvotixView.SHOW_ONLY_LEADERBOARD);
				LorvotixComponents.this.context.startActivity(intent);		        
			}
		});
	}
	
	
}
