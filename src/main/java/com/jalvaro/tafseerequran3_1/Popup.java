/*
 * Shows a full-screen, untitled page that loads a remote web page into a WebView when a network
 * connection is active, and otherwise hides the WebView so only the image shows. It is opened by
 * QService when that service is destroyed. On pause and on destroy it clears the WebView's
 * history, form data and cache, and switches it to no-cache loading.
 */
package com.jalvaro.tafseerequran3_1;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

public class Popup extends Activity {

	WebView wvPopup;
	ImageView imgPopup;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView; requesting it after
		// content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);				// Set Title Invisible
		setContentView(R.layout.popup);			
		// init runs after setContentView because findViewById finds nothing until the layout is
		// inflated.
		init();
	}
	
	private void init() 
	{
		wvPopup = (WebView) findViewById(R.id.webViewPopup);
		imgPopup = (ImageView) findViewById(R.id.imageViewPopup);
		
		// Exactly one of the two views ends up visible; INVISIBLE still keeps its layout space.
		if (isConnected()) {
			imgPopup.setVisibility(View.INVISIBLE);
			load();
		}
		else
			wvPopup.setVisibility(View.INVISIBLE);			
	}

	private void load() 
	{
		// Wide viewport plus overview mode shows the page zoomed out to fit the screen width.
		wvPopup.getSettings().setLoadWithOverviewMode(true);
		wvPopup.getSettings().setUseWideViewPort(true);
		wvPopup.getSettings().setJavaScriptEnabled(true);
		wvPopup.loadUrl("http://apps.example/quran/popup.htm");
	}
	
	public Boolean isConnected()
	{
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// getActiveNetworkInfo returns null when no network is active, so the null test comes
		// first and && stops before the other calls.
		if(connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isAvailable() && connMgr.getActiveNetworkInfo().isConnected())
			return true;
		else
			return false;
	}
	
	@Override
    protected void onPause() {
        // The same cleanup runs in onPause and onDestroy, and the cache mode makes later loads
        // bypass the cache.
        wvPopup.clearHistory();
        wvPopup.clearFormData();
        wvPopup.clearCache(true);
        wvPopup.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
        super.onPause();

    }
	
	@Override
    protected void onDestroy() {
        wvPopup.clearHistory();
        wvPopup.clearFormData();
        wvPopup.clearCache(true);
        wvPopup.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
        super.onDestroy();

    }
}
