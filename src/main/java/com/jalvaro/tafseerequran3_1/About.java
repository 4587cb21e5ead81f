package com.jalvaro.tafseerequran3_1;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/** Shows what the app is; the options menu's About opens it through its action. */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to run before setContentView, or requesting a window feature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);				// Set Title Invisible
		setContentView(R.layout.about);
	}
}
