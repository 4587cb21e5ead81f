/*
 * Starts the app as after earlier use, with the first-time flag cleared and track 2 at 45 000 ms
 * saved. It then checks that the player screen binds the service, which registers the screen's
 * messenger as its only client. The service must also post the started notification that leads
 * back to the player, and restore the saved track and position.
 */
package com.jalvaro.tafseerequran3_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule public final Host host = new Host();

    @Test
    public void launcherOpensPlayerAndBindsServiceThatRestoresSavedTrack() throws Exception {
        // commit writes synchronously, so the values are in place before the launch reads them.
        host.app.getSharedPreferences("QPrefsFile", 0).edit().putBoolean("my_first_time", false).commit();
        host.app.getSharedPreferences("QPrefs31", Context.MODE_PRIVATE).edit()
                .putInt(QService.PrIndex, 2).putInt(QService.PrPosition, 45_000).commit();

        mActivity screen = host.launch().get();

        assertTrue(QService.isRunning());
        QService service = host.service();
        assertEquals(1, service.mClients.size());
        // The same binder shows that the client registered is the screen's own messenger.
        assertSame(screen.mMessenger.getBinder(), service.mClients.get(0).getBinder());
        Notification notification = shadowOf((NotificationManager) host.app
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.service_started);
        assertEquals(host.app.getText(R.string.service_started), notification.tickerText);
        assertEquals(mActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Surah Yusuf", service.AyatPlaying);
        // position is private and is read by reflection, and it holds milliseconds.
        assertEquals(45_000, Host.field(service, "position"));
    }
}
