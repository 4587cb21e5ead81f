/*
 * Checks the Popup screen that follows a stop. With an active network it loads its page into the
 * web view, hides the fallback image, and clears the cache, history and form data on pause. With
 * no active network it hides the web view and shows the image.
 */
package com.jalvaro.tafseerequran3_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {
    @Rule public final Host host = new Host();

    /** Stops the player from its screen, then opens the Popup that the service starts. */
    private ActivityController<Popup> openPopup() throws Exception {
        // Stop makes the service start Popup, and settle runs that start so getNextStartedActivity
        // returns it. Host.open then builds the activity that the package manager resolves for the
        // intent.
        host.launch().get().findViewById(R.id.llStop).performClick();
        host.settle();
        return host.open(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void onlineLoadsThePageHidesTheImageAndClearsOnPause() throws Exception {
        ActivityController<Popup> popup = openPopup();
        ShadowWebView web = shadowOf((WebView) popup.get().findViewById(R.id.webViewPopup));
        // The page address is fixed in the app, so a loaded address shows that the online branch
        // ran.
        assertEquals("http://apps.example/quran/popup.htm", web.getLastLoadedUrl());
        assertEquals(View.INVISIBLE, popup.get().findViewById(R.id.imageViewPopup).getVisibility());
        popup.pause();
        assertTrue(web.wasClearCacheCalled() && web.wasClearHistoryCalled() && web.wasClearFormDataCalled());
    }

    @Test
    public void offlineHidesTheWebViewAndShowsTheImage() throws Exception {
        // Must run before openPopup, because the screen reads connectivity while it is being
        // created.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        Popup popup = openPopup().get();
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.webViewPopup).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.imageViewPopup).getVisibility());
    }
}
