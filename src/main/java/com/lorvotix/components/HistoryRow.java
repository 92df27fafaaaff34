/*
 * Draws one history row as a LinearLayout that inflates its own child layout. Given an Activities
 * entry, it fills in the message, a relative creation time and an icon picked from the entry's
 * type. Both constructors call init, so the children exist before setRecentAction looks them up.
 * The last entry shown is kept for getRecentActivity.
 */
package com.lorvotix.components;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotix.model.Activities;

import java.util.Date;

public class HistoryRow extends LinearLayout {
	private Activities mRecentActivity;

	public HistoryRow(Context context) {
		super(context);
		init();
	}

	public HistoryRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the inflated children become direct content of this row and
		// findViewById on the row finds them.
		inflater.inflate(Resources.fromStr(getContext(), "layout.gm__history_row"), this, true);
	}

	public void setRecentAction(Activities recentActivity) {
		mRecentActivity = recentActivity;
		long createdTime = mRecentActivity.getCreatedTime().getTime();

		TextView actionMessageTextView = (TextView) findViewById(Resources.fromStr(getContext(), "id.actionMessage"));
		actionMessageTextView.setText(mRecentActivity.getMessage());

		TextView actionTimeTextView = (TextView) findViewById(Resources.fromStr(getContext(), "id.actionTime"));
		// Formats the gap between creation and now as relative text; a time five minutes back
		// reads as five minutes ago.
		actionTimeTextView.setText(DateUtils.getRelativeTimeSpanString(createdTime, new Date().getTime(), 0));
		
		ImageView iconView = (ImageView) findViewById(Resources.fromStr(getContext(), "id.historyPointsType"));
		String type = mRecentActivity.getType();
		// The points icon is the default. Matching is exact and case-sensitive, so "mayor" and any
		// unknown type keep it.
		String iconResource = "drawable.gm__alert_points";
		if (type.equals("Instant Reward")){ 
			iconResource = "drawable.gm__alert_reward";
		} else if (type.equals("badge")) {
			iconResource = "drawable.gm__ic_badge";
		} else if (type.equals("level")) {
			iconResource = "drawable.gm__ic_level";
		} else if (type.equals("mayor")) {
			// no dedicated icon, the points icon is kept
		}
		iconView.setImageResource(Resources.fromStr(getContext(), iconResource));
	}
	
	public Activities getRecentActivity() {
		return mRecentActivity;
	}

}
