package com.lorvotix.example;

import android.app.Activity;
import android.os.Bundle;

import com.lorvotix.Lorvotix;
import com.lorvotix.components.LorvotixComponents;

/**
 * A host app's part: create the instance, log the user in, open the catalogue.
 */
public class HostActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Lorvotix.getInstance(this).login("alice@example.com");
		LorvotixComponents.showRewardCatalogue(this);
	}
}
