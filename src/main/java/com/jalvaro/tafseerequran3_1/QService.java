/*
 * Plays a fixed list of four bundled audio tracks in a service that clients drive through
 * Messenger messages. On creation it posts a notification, starts a one-second timer, restores the
 * saved track index and position from preferences, creates the player and requests audio focus.
 * While playing, each tick sends the track name, duration and position to every registered client,
 * and records the position and duration that seeking and saving use. Index and position are saved
 * on pause, focus loss, memory trimming and destroy. A finished track advances to the next one,
 * wrapping to the first.
 */
package com.jalvaro.tafseerequran3_1;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class QService extends Service implements OnAudioFocusChangeListener {
	/**
	 * These flags are static so other classes can read them through the static getters without
	 * binding. Because isInitialyzed is static, a later instance in the same process skips the
	 * notification, the timer and init.
	 */
	private static boolean isRunning = false;
	private static boolean isInitialyzed = false;
	private static boolean isPlaying = false;
    private static boolean isPaused = false;
	private MediaPlayer mediaplayer;
	private NotificationManager nm;
	
	/**
	 * startTime and finalTime hold the position and duration in milliseconds as read on the last
	 * tick. Only the tick and the seek methods change them.
	 */
	private double startTime = 0;
	private double finalTime = 0;
	private int forwardTime = 30 * 1000; // 30 sec in milliseconds	
	private int backwardTime = 30 * 1000;// 30 sec in milliseconds
	/**
	 * Name of the current track from R.array.AyatList, sent to clients under "str1".
	 */
	public String AyatPlaying = "";
	private Timer timer = new Timer();
	// Ticks are handed to the main thread, where the clients and the player are also changed.
	private Handler tickHandler = new Handler();
	/**
	 * index selects both the resource in Ayat and the name in AyatList. position is the offset in
	 * milliseconds that playTrack seeks to.
	 */
	private int index = 0;
	private int position = 0;
	
	ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all current registered
												// clients.
				
	int[] Ayat;
	final Messenger mMessenger = new Messenger(new IncomingHandler()); // Target we publish for
														// clients to send
														// messages to IncomingHandler.
	static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
    static final int  MSG_PLAY = 3;
    static final int  MSG_PAUSE = 4;
    static final int  MSG_FARWARD = 5;
    static final int  MSG_REWIND = 6;
    static final int  MSG_STOP = 7;
    static final int  MSG_CLOSE = 8;
    /**
     * Codes 1 to 8 are commands from clients, and 12 selects a track given in arg1. Code 13 is
     * only sent back to clients with status.
     */
    static final int  MSG_SET_INT_VALUE = 12;
	static final int  MSG_SET_STRING_VALUE = 13;
	
    public static final String PrIndex = "indexKey";
    /** The saved key is spelled "positonKey"; saved preferences use that spelling. */
    public static final String PrPosition = "positonKey";
    SharedPreferences   sharedprefs;
    AudioManager mAudioManager;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Clients bind and get this Messenger's binder, so their messages arrive at
		// IncomingHandler.
		return mMessenger.getBinder();
	}
	
    /**
     * The argument is unused. Each client gets its own newly obtained Message, since a sent
     * Message belongs to its target.
     */
    private void sendMessageToUI(int intvaluetosend) 
    {
        for (int i=mClients.size()-1; i>=0; i--) 
        {
            try 
            {
            	Bundle b = new Bundle();
            	b.putString("str1", AyatPlaying);
            	
                //Send data as a String
                Message msg = Message.obtain(null, MSG_SET_STRING_VALUE);
                // Both times are stored as doubles, so the strings look like "95000.0".
                double endtime=mediaplayer.getDuration();
                b.putString("str2", ""+endtime);
                double currenttime = mediaplayer.getCurrentPosition();
                b.putString("str3", ""+currenttime);
                
                msg.setData(b);                    
                mClients.get(i).send(msg);
            
            } 
            catch (RemoteException e) 
            {
                // The client is dead. Remove it from the list; we are going
                // through the list from back to front so this is safe to do
                // inside the loop.
                mClients.remove(i);
            }
        }
    }

	@Override
	public void onCreate() {
		super.onCreate();
		isRunning = true;
		
		if (!isInitialyzed) {
			showNotification();	
			// The first tick is due at once, but the posted tick can only run on the main thread
			// after onCreate returns, so init has set mediaplayer by then.
			timer.scheduleAtFixedRate(new TimerTask() { 
				public void run() { tickHandler.post(new Runnable() { public void run() { onTimerTick(); }}); }}
           		, 0, 1000);
			init();
		}
	}
	
	final String PREFS_NAME = "QPrefsFile";
	final String MyPREFERENCES = "QPrefs31";
	/**
	 * A separate "first time" file makes the very first run write index 0 and position 0 into
	 * QPrefs31 before they are read back.
	 */
	private void init() {

				  			
	    SharedPreferences Qsettings = getSharedPreferences(PREFS_NAME, 0);
	    
	    if (Qsettings.getBoolean("my_first_time", true)) {
	        //the app is being launched for first time
	        Log.d("Comments", "First time");
	        sharedprefs = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE); 
			SharedPreferences.Editor editor = sharedprefs.edit();
			editor.putInt(QService.PrIndex, 0);
	    	editor.putInt(QService.PrPosition, 0);
	    	editor.commit();
	        // record the fact that the app has been started at least once
	        Qsettings.edit().putBoolean("my_first_time", false).commit(); 
	    }
	    
	    sharedprefs = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		if (sharedprefs.contains(QService.PrIndex))
			index = sharedprefs.getInt(QService.PrIndex,0);

		if (sharedprefs.contains(QService.PrPosition))
			position = sharedprefs.getInt(QService.PrPosition, 0);
		
		SetAyatPlaying(index);
		Ayat = new int[]{R.raw.yunus, R.raw.houd, R.raw.yusuf, R.raw.rad};
		
		// MediaPlayer.create returns a prepared player at the start of the track. The restored
		// position is applied only later, when the first MSG_PLAY calls playTrack(position).
		mediaplayer = MediaPlayer.create(this, Ayat[index]);
		isInitialyzed = true;
		
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    	// Focus is requested once, at init; later changes arrive in onAudioFocusChange.
    	mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}
	
	private void showNotification() {
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The same text is used for the ticker and the expanded notification
	    CharSequence text = getText(R.string.service_started);
		// Set the icon, scrolling text and timestamp
	    Notification notification = new Notification(R.drawable.ic_launcher, text, System.currentTimeMillis());
	     // The PendingIntent to launch our activity if the user selects this notification
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, mActivity.class), 0);
	     // Set the info for the views that show in the notification panel.
	    notification.setLatestEventInfo(this, getText(R.string.service_started),text, contentIntent);
	    // Send the notification.
	    // We use a string id because it is a unique number.  We use it later to cancel.
	    nm.notify(R.string.service_started, notification);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("MyService", "Received start id " + startId + ": " + intent);
		// START_NOT_STICKY keeps the system from recreating the service after it is killed.
		return START_NOT_STICKY;
	}

	public static boolean isRunning() {
		return isRunning;
	}
	
	public static boolean isPlaying() {
		return isPlaying;
	}
	
	public static boolean isPaused() {
		return isPaused;
	}

	public void onLowMemory() {
		super.onLowMemory();
	}

	private void onTimerTick() 
	{
		// A throw here would surface on the main thread, so it is caught and logged instead.
		try {
			if (isPlaying)
				sendMessageToUI(0);
			// These are read on every tick, even when paused, so saved and seek positions can lag
			// playback by up to one second.
			finalTime=mediaplayer.getDuration();
			startTime = mediaplayer.getCurrentPosition();
		} catch (Throwable t) {
			Log.e("TimerTick", "Timer Tick Failed.", t);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			
			// Saves the last ticked position, then opens Popup, cancels the timer and
			// notification, and ends the process. Any exception in this block is swallowed.
			SharedPreferences.Editor editor = sharedprefs.edit();
	    	editor.putInt(QService.PrIndex, index);
	    	editor.putInt(QService.PrPosition, (int)startTime);
	    	editor.commit();
	    	
	    	Intent dialogIntent = new Intent(this, Popup.class);
			// Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
			dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(dialogIntent);
			 if (timer != null) {timer.cancel();}
			// Cancel the persistent notification.
	    	nm.cancel(R.string.service_started);
	    	Log.i("MyService", "Service Stopped.");
			isRunning = false;
			// Ending the process also resets the static flags for the next launch.
			System.exit(0);
		}
		catch (Exception ex) {
			
		}
		mAudioManager.abandonAudioFocus(this);
		
	}

	/**
	 * An out-of-range index is caught here and leaves AyatPlaying unchanged.
	 */
	private void SetAyatPlaying(int index) {
		try {
			String[] AyatList = getResources().getStringArray(R.array.AyatList);    
			AyatPlaying = AyatList[index];
		} catch (Exception e) {
			
		}
	}

	@SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler implements OnCompletionListener { // Handler of
														// incoming messages
														// from clients.

		public void handleMessage(Message msg) {
			switch (msg.what) 
			{
				case MSG_REGISTER_CLIENT:
					mClients.add(msg.replyTo);
					break;
					
				case MSG_UNREGISTER_CLIENT:
					mClients.remove(msg.replyTo);
					break;
					
				case MSG_PLAY:
					playTrackPause();
					break;
						
				case MSG_PAUSE:
					// Stores the last ticked position, so a later MSG_PLAY resumes the player
					// directly and a restart uses the saved position.
					mediaplayer.pause();
					isPlaying = false;
					isPaused = true;
					SharedPreferences.Editor editor = sharedprefs.edit();
			    	editor.putInt(QService.PrIndex, index);
			    	editor.putInt(QService.PrPosition, (int)startTime);
			    	editor.commit();
					break;
				
				case MSG_FARWARD:
					forwardTrack();
					break;
				
				case MSG_REWIND:
					rewindTrack();
					break;
				
				// Stopping releases the player, and stopSelf leads to onDestroy, which saves state
				// and exits.
				case MSG_STOP:
					performStopActivities();
					mClients.remove(msg.replyTo);
					stopSelf();
					break;
				case MSG_CLOSE:
					 // Close only stops the service when nothing has been played or paused yet.
					 if (isPlaying() == false && isPaused() == false)
					  	{
						 	performStopActivities();
						 	mClients.remove(msg.replyTo);
							stopSelf();
					  	}
						 break;
				case MSG_SET_INT_VALUE:
					 // The new name is set after playTrack, so the next tick reports the new
					 // track.
					 mediaplayer.pause();
			         index=msg.arg1;
			         position=0;
			         playTrack(position);
			         SetAyatPlaying(index);
					break;
				default:
					super.handleMessage(msg);
			}
		}

		/**
		 * Unlike the outer method, an out-of-range index throws here.
		 */
		private void SetAyatPlaying(int index) {
			String[] AyatList = getResources().getStringArray(R.array.AyatList);    
			AyatPlaying = AyatList[index];

		}
		
		private void performStopActivities() {
			mediaplayer.stop();
			mediaplayer.release();
		}
		
		private void rewindTrack() {
			
			if (isPlaying) {
				int temp = (int) startTime;
				// Example: at 45000 ms it seeks to 15000. At exactly 30000 the test 0 > 0 fails
				// and the toast shows.
				if ((temp-backwardTime)>0) {
					startTime = startTime - backwardTime;
					mediaplayer.seekTo((int) startTime);
				}
				else
				{
					Toast.makeText(getApplicationContext(), "Cannot jump backward", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		private void forwardTrack() {
			
			if (isPlaying) {
				int temp = (int) startTime;
				// Example: with a duration of 100000, 70000 jumps to 100000, while 75000 shows the
				// toast. startTime changes at once, so a second press before the next tick steps
				// on from the new value.
				if ((temp+forwardTime)<=finalTime) {
					startTime = startTime + forwardTime;				
					mediaplayer.seekTo((int) startTime);
				}
				else
				{
					Toast.makeText(getApplicationContext(), "Cannot jump forward", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		private void playTrack(int Position){
			position = Position;
			AssetFileDescriptor afd = getApplicationContext().getResources().openRawResourceFd(Ayat[index]); 
			try 
			{
				// reset returns the player to idle, which setDataSource requires, and prepare must
				// finish before start. Failures are only printed, and start is still called.
				mediaplayer.reset();
				mediaplayer.setDataSource (afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength() );
				mediaplayer.prepare();
			} 
			catch (IllegalStateException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			mediaplayer.start();
			mediaplayer.setVolume(1.0f, 1.0f);
			
			// When paused, the seek is skipped and playback starts from the beginning.
			if (!isPaused) {
				mediaplayer.seekTo(position);
			}
			isPlaying = true;
			isPaused = false;
			mediaplayer.setOnCompletionListener(this);
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * The first play after init goes through playTrack(position), so it continues from the
		 * restored saved position.
		 */
		public void playTrackPause() {
			
			if (isPaused == true) {
				mediaplayer.start();
				mediaplayer.setVolume(1.0f, 1.0f);
				isPlaying = true;
				isPaused = false;
				mediaplayer.setOnCompletionListener(this);
			}
			else {
				playTrack(position);
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			
			// Example: after the fourth track, index becomes 4, equals Ayat.length, and wraps to
			// 0.
			index = index+1;
	        if (index==Ayat.length) index=0;
	        SetAyatPlaying(index);
	        playTrack(0);	//increment curr, and play files
		}
		
		
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		try {
			// Saves the same index and position as on pause; any exception is swallowed.
			SharedPreferences.Editor editor = sharedprefs.edit();
	    	editor.putInt(QService.PrIndex, index);
	    	editor.putInt(QService.PrPosition, (int)startTime);
	    	editor.commit();
		} catch (Exception e) {
			
		}
    	
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		// Zero or negative values mean loss of focus; the current position is saved before
		// pausing. A gain resumes only playback that the loss paused.
		if (focusChange <=0)
        {
            // isPlaying stays true during a loss, so ticks keep sending status while the player is
            // paused.
            mediaplayer.pause();
            SharedPreferences.Editor editor = sharedprefs.edit();
	    	editor.putInt(QService.PrIndex, index);
	    	editor.putInt(QService.PrPosition, (int)startTime);
	    	editor.commit();
        }
        else if (isPlaying)
        {
            mediaplayer.start();
        }
	}
	
}
