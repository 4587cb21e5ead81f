/*
 * Checks the About entry of the player screen's options menu. The click must start an intent with
 * the About action, and the activity that the package manager resolves for it must show the app
 * name and the description as the first two children of its layout.
 */
package com.jalvaro.tafseerequran3_1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Rule public final Host host = new Host();

    @Test
    public void menuAboutOpensTheAboutScreen() throws Exception {
        mActivity screen = host.launch().get();
        shadowOf(screen).clickMenuItem(R.id.action_about);
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.jalvaro.tafseerequran3_1.ABOUT", intent.getAction());

        About about = host.<About>open(intent).get();
        // The content frame holds the inflated about layout as its only child, and that layout's
        // children are compared by position.
        ViewGroup layout = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(about.getText(R.string.app_name), ((TextView) layout.getChildAt(0)).getText());
        assertEquals(about.getText(R.string.description), ((TextView) layout.getChildAt(1)).getText());
    }
}
