/*
 * Opens the url carried by a tapped notification in whatever app views it, then finishes at once,
 * so this activity never stays on screen.
 */
package com.abc.abc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opened by a push notification: shows the message's url in a browser, when it has one.
 */
public class ClickReceiver extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("url");
		// A null or empty url starts nothing, but the activity still finishes below.
		if ( url != null && url.length() > 0 ) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		finish();
	}
}
