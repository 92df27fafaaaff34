/*
 * Shows one reward and lets the user redeem it. onCreate picks a layout by orientation and wires
 * the claim button. It then parses the reward JSON from the launching Intent's "reward" extra,
 * tracks a view event and fills the screen through setReward, which also stores the reward that
 * the button listener reads later. Redeeming goes through a confirmation dialog, shows the loading
 * overlay and calls Lorvotix.redeem. Success opens the claim's URL in the WebView activity, and
 * failure shows an error dialog. For a logged-in user the profile is fetched to show the point
 * balance, and onDestroy flushes the tracker.
 */
package com.lorvotix.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorvotix.BaseResult;
import com.lorvotix.Lorvotix;
import com.lorvotix.Tracker;
import com.lorvotix.model.Claim;
import com.lorvotix.model.LorvotixError;
import com.lorvotix.model.Profile;
import com.lorvotix.model.Reward;
import com.lorvotix.tasks.LoadImage;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardDetail extends SherlockActivity {

    /**
     * Assigned only in setReward; the claim button listener reads it when the button is tapped.
     */
    private Reward reward;
    private Tracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each orientation has its own layout; setReward checks orientation again to choose the
        // button label template.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(Resources.fromStr(this, "layout.gm__reward_detail_landscape"));
        } else {
            setContentView(Resources.fromStr(this, "layout.gm__reward_detail"));
        }

        // Held in a field so onDestroy flushes the same tracker that the events went to.
        tracker = Lorvotix.getInstance().getTracker();

        final RelativeLayout loadingView = (RelativeLayout) findViewById(Resources.fromStr(this, "id.claimLoadingView"));

        // Captured so the nested anonymous listeners can use the activity as a Context.
        final Activity activity = this;

        ActionBar actionBar = getSupportActionBar();
        // The up arrow, like any other action-bar item, arrives in onMenuItemSelected, which
        // closes this screen.
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(activity.getString(Resources.fromStr(activity, "string.gm__reward_detail_title")));

        Button claimButton = (Button) findViewById(Resources.fromStr(this, "id.claimButton"));
        claimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same four tracking properties as the view event in onCreate: reward id, combined
                // reward and store name, reward name and store name.
                HashMap<String,Object> object = new HashMap<String, Object>();
                object.put("reward", reward.getID());
                object.put("reward_and_store", String.format("%s - %s", reward.getName(), reward.getStoreName()));
                object.put("reward_name", reward.getName());
                object.put("store_name", reward.getStoreName());
                tracker.track("Android - Redeem reward", object);

                // Tracking happens on the first tap. The redeem request is sent only after the
                // positive button of this dialog is pressed, and cancel just dismisses it.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(Resources.fromStr(activity, "string.gm__reward_redeem_confirm"));
                builder.setPositiveButton(Resources.fromStr(activity, "string.gm__confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // The error path hides this overlay again. Success leaves it up, and
                        // onStart clears it when the user returns from the web view.
                        loadingView.setVisibility(View.VISIBLE);

                        final Lorvotix lorvotix = Lorvotix.getInstance();

                        // The Handler is tied to the main looper, the thread that the callbacks'
                        // view updates need.
                        lorvotix.redeem(new Handler(activity.getMainLooper()), reward.getID(), new BaseResult<Claim>() {
                            @Override
                            @SuppressLint("SetJavaScriptEnabled")
                            public void getResult(Claim claim) {
                                // Open the reward's URL in the in-app web view
                                Intent intent = new Intent(activity, WebView.class);
                                intent.putExtra("url", claim.getReward().getURL());
                                activity.startActivity(intent);
                            }

                            @Override
                            public void getError(LorvotixError error) {
                                loadingView.setVisibility(View.INVISIBLE);
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                // The error code selects a string resource named gm_error_ plus
                                // the code; for example, code 404 looks up "string.gm_error_404".
                                // A result of 0 is taken as "no such string", and the server's
                                // message is shown instead.
                                int error_message_id = Resources.fromStr(activity, "string.gm_error_" +error.getCode() );
                                String error_message = error_message_id != 0 ? activity.getString(error_message_id) :  error.getMessage();
                                builder.setMessage(error_message);
                                // A null listener makes the button only dismiss the dialog.
                                builder.setPositiveButton(Resources.fromStr(activity, "string.gm__ok"), null);
                                builder.show();
                            }
                        });
                    }
                });
                builder.setNegativeButton(Resources.fromStr(activity, "string.gm__cancel"), null);
                builder.show();
            }
        });

        Intent intent = getIntent();
        // If parsing throws JSONException, the catch below only logs it, so no view event is
        // tracked and setReward is not called.
        String serializedReward = intent.getStringExtra("reward");
        try {
            // This local variable shadows the field; setReward below is what stores it.
            Reward reward = new Reward(new JSONObject(serializedReward), Lorvotix.getInstance().getConfiguration());
            HashMap<String, Object> object = new HashMap<String, Object>();
            object.put("reward", reward.getID());
            object.put("reward_and_store", String.format("%s - %s", reward.getName(), reward.getStoreName()));
            object.put("reward_name", reward.getName());
            object.put("store_name", reward.getStoreName());
            tracker.track("Android - View reward", object);

            setReward(reward);

            Lorvotix lorvotix = Lorvotix.getInstance();
            // The balance is fetched only for a logged-in user; otherwise userPoints keeps its
            // layout text.
            if (lorvotix.isLoggedIn()) {
                lorvotix.getProfile(new Handler(activity.getMainLooper()), new BaseResult<Profile>() {
                    @Override
                    public void getResult(Profile profile) {
                        String points = RewardDetail.this.getString(Resources.fromStr(activity, "string.gm__reward_user_points"));
                        // {pts} takes the user's used points, and {unit} follows the same count: 1
                        // gives the singular full unit, while 0 or 12 give the plural.
                        points = points.replace("{pts}", String.format("%d", profile.getUser().getUsedPoints()));
                        if (profile.getUser().getUsedPoints() != 1)
                            points = points.replace("{unit}", RewardDetail.this.getString(Resources.fromStr(activity, "string.gm__unit_full_plural")));
                        else
                            points = points.replace("{unit}", RewardDetail.this.getString(Resources.fromStr(activity, "string.gm__unit_full")));
                        TextView userPoints = (TextView) findViewById(Resources.fromStr(activity, "id.userPoints"));
                        userPoints.setText(points);
                    }
                });
            }
        } catch (JSONException e) {
            Log.d("Lorvotix", String.format("Can't parse this reward because of JSON\n%s\n", serializedReward), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every return to this activity, including after a redeem's web view is closed, so
        // a leftover loading overlay is cleared.
        RelativeLayout loadingView = (RelativeLayout) findViewById(Resources.fromStr(this, "id.claimLoadingView"));
        loadingView.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Every menu item, including the home-as-up arrow, finishes the activity and is reported
        // as handled.
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        tracker.flush();
        super.onDestroy();
    }

    public void setReward(Reward reward) {
        this.reward = reward;

        TextView rewardName = (TextView) findViewById(Resources.fromStr(this, "id.rewardName"));
        rewardName.setText(reward.getName());

        TextView rewardStoreName = (TextView) findViewById(Resources.fromStr(this, "id.rewardStoreName"));
        rewardStoreName.setText(reward.getStoreName());

        // The landscape layout uses a different label template; both go through the same
        // placeholder fill.
        String button = getString(Resources.fromStr(this, "string.gm__reward_redeem_button"));

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            button = getString(Resources.fromStr(this, "string.gm__reward_redeem_button_landscape"));
        }

        // For example, a 250-point reward with "Redeem for {pts} {unit}" becomes "Redeem for 250"
        // followed by the plural unit; exactly 1 point takes the singular.
        button = button.replace("{pts}", String.format("%d", reward.getPoints()));

        if (reward.getPoints() != 1)
            button = button.replace("{unit}", getString(Resources.fromStr(this, "string.gm__unit_plural")));
        else
            button = button.replace("{unit}", getString(Resources.fromStr(this, "string.gm__unit")));

        Button claimButton = (Button) findViewById(Resources.fromStr(this, "id.claimButton"));
        // The label is parsed as HTML, so the template may carry markup.
        claimButton.setText(Html.fromHtml(button));

        TextView descriptionText = (TextView) findViewById(Resources.fromStr(this, "id.descriptionText"));
        String descriptionString = reward.getDescription();
        // An empty description or fine print shows fixed English text instead of a blank field.
        if (descriptionString.length() > 0) {
            descriptionText.setText(descriptionString);
        } else {
            descriptionText.setText("No description");
        }

        TextView fineprintText = (TextView) findViewById(Resources.fromStr(this, "id.finePrintText"));
        String finePrintString = reward.getFinePrint();
        if (finePrintString.length() > 0) {
            fineprintText.setText(finePrintString);
        } else {
            fineprintText.setText("No fineprint");
        }

        ImageView rewardImage = (ImageView) findViewById(Resources.fromStr(this, "id.rewardImage"));
        RelativeLayout loadingView = (RelativeLayout) findViewById(Resources.fromStr(this, "id.imageLoadingView"));
        // The image loads through LoadImage, which receives both the image view and its loading
        // overlay.
        new LoadImage(rewardImage, loadingView).execute(reward.getImageURL());
    }

    /**
     * Null until setReward has run.
     */
    public Reward getReward() {
        return reward;
    }
}
