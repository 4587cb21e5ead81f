/*
 * Drives the player screen through clicks and simulated time under the Host rule. It checks the
 * shadow MediaPlayer's state and position, the play and pause buttons, the texts, the saved
 * preferences and the life of the service. Each click and close is followed by Host.settle, which
 * runs what the main looper holds and destroys the service if it was stopped. Time moves in two
 * ways: elapse advances the looper clock that the shadow player follows, and tick waits in real
 * time for the service's timer and then delivers its messages.
 */
package com.jalvaro.tafseerequran3_1;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule public final Host host = new Host();
    private ActivityController<mActivity> screen;

    @Before
    public void launch() throws Exception {
        // JUnit rules wrap @Before, so Host has already reset QService's static flags before each
        // test launches a new screen.
        screen = host.launch();
    }

    @Test
    public void playPausesAndResumesWhereItPaused() throws Exception {
        click(R.id.llPlay);
        assertEquals(STARTED, player().getState());
        assertFullVolume();
        assertButtons(false, true);
        // Twenty seconds of looper time move the shadow player to 20 000 ms. The tick then lets
        // the service's timer report that position.
        elapse(20_000);
        tick();
        click(R.id.llPause);
        assertEquals(PAUSED, player().getState());
        assertButtons(true, false);
        // Pause stores track index 0 and the position 20 000 ms, which assertSaved divides down to
        // 20 seconds.
        assertSaved(0, 20);
        // The shadow player does not advance while paused, so the five extra seconds leave it at
        // 20 when play resumes.
        elapse(5_000);
        click(R.id.llPlay);
        assertEquals(STARTED, player().getState());
        assertFullVolume();
        assertEquals(20, seconds());
    }

    @Test
    public void forwardAndRewindJumpThirtySeconds() throws Exception {
        click(R.id.llPlay);
        elapse(40_000);
        tick();
        // Forward adds 30 s, taking 40 to 70, and rewind subtracts 30 s, taking it back to 40.
        click(R.id.llForward);
        assertEquals(70, seconds());
        click(R.id.llRevind);
        assertEquals(40, seconds());
    }

    @Test
    public void jumpsPastTheEndOrToZeroAreRefused() throws Exception {
        click(R.id.llPlay);
        elapse(30_000);
        tick();
        // At 30 s a rewind would reach 0, so it is refused with a toast and the position stays at
        // 30.
        click(R.id.llRevind);
        assertEquals("Cannot jump backward", ShadowToast.getTextOfLatestToast());
        assertEquals(30, seconds());
        // The player is now at 70 001 ms. Adding 30 000 ms would pass the 90 000 ms track, so
        // forward is refused, and integer division still reads 70.
        elapse(40_001);
        tick();
        click(R.id.llForward);
        assertEquals("Cannot jump forward", ShadowToast.getTextOfLatestToast());
        assertEquals(70, seconds());
    }

    @Test
    public void eachRowPlaysItsTrackFromTheStart() throws Exception {
        click(R.id.llPlay);
        elapse(10_000);
        // The paused position of 10 s shows that a row click starts its track from 0 instead of
        // resuming.
        click(R.id.llPause);
        String[] names = host.app.getResources().getStringArray(R.array.AyatList);
        int[] rows = {R.id.rlYunus, R.id.rlHoud, R.id.rlYusuf, R.id.rlRaad};
        // The rows follow the order of the AyatList array, so clicking row i must select track
        // index i and the name names[i].
        for (int i = 0; i < rows.length; i++) {
            click(rows[i]);
            // index is private in QService and is read through Host.field.
            assertEquals(i, Host.field(host.service(), "index"));
            assertEquals(names[i], host.service().AyatPlaying);
            assertEquals(STARTED, player().getState());
            assertEquals(0, seconds());
            assertButtons(false, true);
        }
    }

    @Test
    public void progressShowsNameTimesAndSeekBar() throws Exception {
        click(R.id.llPlay);
        elapse(20_000);
        tick();
        assertEquals("Surah Yunus", text(R.id.textViewNowPlaying));
        // The times show minutes, a spaced colon, seconds and a trailing space: 20 000 ms gives "0
        // : 20 " and the 90 000 ms duration gives "1 : 30 ".
        assertEquals("0 : 20 ", text(R.id.textViewStartTime));
        assertEquals("1 : 30 ", text(R.id.textViewEndTime));
        SeekBar seekBar = screen.get().findViewById(R.id.seekBarMain);
        // The seek bar works in milliseconds, taking the duration as its max and the position as
        // its progress.
        assertEquals(90_000, seekBar.getMax());
        assertEquals(20_000, seekBar.getProgress());
    }

    @Test
    public void trackEndPlaysTheNextAndTheLastWrapsToTheFirst() throws Exception {
        click(R.id.llPlay);
        // One millisecond past the 90 s track passes its end, so completion moves play on to the
        // next track.
        elapse(Host.TRACK_MS + 1);
        assertEquals("Surah Houd", host.service().AyatPlaying);
        assertEquals(STARTED, player().getState());
        // Raad is the fourth row, and the end of its track wraps index back to 0.
        click(R.id.rlRaad);
        elapse(Host.TRACK_MS + 1);
        assertEquals(0, Host.field(host.service(), "index"));
        assertEquals("Surah Yunus", host.service().AyatPlaying);
    }

    @Test
    public void stopEndsServiceSavesAndOpensPopup() throws Exception {
        click(R.id.llPlay);
        elapse(10_000);
        tick();
        // The player is read before stop, because stop destroys the service and clears
        // host.service, and host.service() would then build a new one.
        MediaPlayer player = (MediaPlayer) Host.field(host.service(), "mediaplayer");
        click(R.id.llStop);
        // The shadow reports END once the player has been released.
        assertEquals(END, shadowOf(player).getState());
        assertFalse(QService.isRunning());
        assertNull(host.service);
        assertSaved(0, 10);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertEquals(Popup.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
        // Finishing the screen unbinds it from the service, and the shadow records that
        // connection.
        assertFalse(shadowOf(host.app).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void leavingWhilePlayingOrPausedKeepsTheServiceAndReturningBindsAgain() throws Exception {
        click(R.id.llPlay);
        // Leaving while playing keeps the service. After the relaunch it holds exactly one client,
        // not two.
        close();
        assertEquals(STARTED, player().getState());
        launch();
        assertEquals(1, host.service().mClients.size());
        assertButtons(false, true);
        click(R.id.llPause);
        // Leaving while paused also keeps the service, and the new screen shows play enabled and
        // pause disabled.
        close();
        assertTrue(QService.isRunning());
        assertEquals(PAUSED, player().getState());
        launch();
        assertButtons(true, false);
    }

    @Test
    public void leavingBeforeAnythingPlayedStopsTheService() throws Exception {
        // With nothing played, closing the screen stops the service. Settle then destroys it and
        // resets the flags, and a Popup start follows.
        close();
        assertFalse(QService.isRunning());
        assertNull(host.service);
        assertEquals(Popup.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareOffersTextThroughAChooser() {
        screen.get().findViewById(R.id.imageViewShare).performClick();
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser carries the ACTION_SEND intent in its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Tafseere Quran in Urdu by Dr. Israr Ahmed\n", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Tafseere Quran 3_1"));
    }

    @Test
    public void focusLossPausesAndSavesFocusGainPlaysAndTrimSaves() throws Exception {
        click(R.id.llPlay);
        elapse(10_000);
        tick();
        // The service's focus listener is taken from the last focus request that the shadow
        // AudioManager recorded, and the test calls it directly in place of the system.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PAUSED, player().getState());
        assertSaved(0, 10);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(STARTED, player().getState());
        elapse(5_000);
        tick();
        // 20 is TRIM_MEMORY_UI_HIDDEN. The trim must save the current position, 10 + 5 = 15 s.
        host.service().onTrimMemory(20);
        assertSaved(0, 15);
        click(R.id.llPause);
        // After the user pauses, a focus loss followed by a gain must not resume playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PAUSED, player().getState());
    }

    @Test
    public void pauseSavesTrackAndPositionAndTheNextStartResumesThere() throws Exception {
        // Yusuf is row index 2. Pausing at 20 s saves index 2 and 20 000 ms, and after stop and
        // relaunch, play must resume there.
        click(R.id.rlYusuf);
        elapse(20_000);
        tick();
        click(R.id.llPause);
        assertSaved(2, 20);
        click(R.id.llStop);
        launch();
        click(R.id.llPlay);
        assertEquals("Surah Yusuf", host.service().AyatPlaying);
        assertEquals(20, seconds());
    }

    private void close() {
        // Takes the activity through pause, stop and destroy as leaving does. The settle then acts
        // on any stop of the service.
        screen.pause().stop().destroy();
        host.settle();
    }

    private void click(int id) {
        screen.get().findViewById(id).performClick();
        host.settle();
    }

    /** Lets the player's clock run. */
    private void elapse(int ms) {
        // Moves the main looper's clock, which drives the shadow player's position and its
        // completion.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the service's timer tick twice in real time, then delivers what it sent. */
    private void tick() throws InterruptedException {
        // The service's timer follows real time, not the idle looper clock, so the test sleeps
        // before settle delivers what the timer posted.
        Thread.sleep(2_100);
        host.settle();
    }

    private ShadowMediaPlayer player() throws ReflectiveOperationException {
        return shadowOf((MediaPlayer) Host.field(host.service(), "mediaplayer"));
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private void assertButtons(boolean playEnabled, boolean pauseEnabled) {
        assertEquals(playEnabled, screen.get().findViewById(R.id.llPlay).isEnabled());
        assertEquals(pauseEnabled, screen.get().findViewById(R.id.llPause).isEnabled());
    }

    /** The player's position in whole seconds, as the screen shows it. */
    private int seconds() throws ReflectiveOperationException {
        // Integer division drops the milliseconds, so 70 001 ms reads as 70.
        return player().getCurrentPositionRaw() / 1000;
    }

    private void assertFullVolume() throws ReflectiveOperationException {
        assertEquals(1f, player().getLeftVolume(), 0f);
        assertEquals(1f, player().getRightVolume(), 0f);
    }

    private void assertSaved(int index, int seconds) {
        // A missing index reads as -1, which fails the index check.
        SharedPreferences saved = host.app.getSharedPreferences("QPrefs31", Context.MODE_PRIVATE);
        assertEquals(index, saved.getInt(QService.PrIndex, -1));
        assertEquals(seconds, saved.getInt(QService.PrPosition, -1) / 1000);
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
