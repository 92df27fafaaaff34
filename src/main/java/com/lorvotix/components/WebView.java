/*
 * Activity that shows the URL passed in its intent in a platform WebView. A default WebViewClient
 * keeps followed links inside the view, and any menu item closes the activity.
 */
package com.lorvotix.components;

import android.os.Bundle;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * The in-app web page: shows the page of the "url" extra.
 */
public class WebView extends SherlockActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		android.webkit.WebView webView = new android.webkit.WebView(this);
		// Without a WebViewClient, followed links would be handed to an external browser.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(LorvotixView.KEY_URL));
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Every menu item, the Up arrow included, simply finishes the activity.
		finish();
		return true;
	}
}
