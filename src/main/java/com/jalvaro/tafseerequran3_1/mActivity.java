/*
 * Runs a single screen that controls a bound playback service. onCreate finds the views, then
 * starts and binds QService, or only binds it if it is already running. The ServiceConnection
 * registers mMessenger so the service can push updates back. Clicks on the buttons and track rows
 * become Messenger messages, each sent only while mIsBound is set and mService is non-null.
 * IncomingHandler turns the string updates it receives into the now-playing text, the time labels
 * and the seek bar. Teardown sends close and unregister messages before unbinding.
 */
package com.jalvaro.tafseerequran3_1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class mActivity extends Activity implements View.OnClickListener {

	TextView tvStartTime, tvEndTime, tvNowPlaying;
	ImageView ivShare;
	SeekBar seekbar;
	
	LinearLayout llRewind, llStop, llPause, llPlay, llForward;
	RelativeLayout rlYunus, rlHoud, rlYusuf, rlRaad;

	/**
	 * Null until onServiceConnected runs and reset to null on disconnect, which is why every send
	 * path checks it in addition to mIsBound.
	 */
	Messenger mService = null;
	/**
	 * Set as soon as bindService is requested, before the connection arrives, so on its own it
	 * does not mean mService is usable.
	 */
	boolean mIsBound;
	/**
	 * Attached as replyTo on every outgoing message, giving the service an address for the updates
	 * that IncomingHandler handles.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		
		// Must run before the branch below, because that branch uses llPlay and llPause, which
		// init assigns.
		init();
		
		// A fresh service is started and then bound. A running one is only bound, and the button
		// that would have no effect in its current state is disabled.
		if (!QService.isRunning()) {
			ConnectToService();
		} else {
			doBindService();
			if (QService.isPlaying()) {
				llPlay.setEnabled(false);
			} else {
				llPause.setEnabled(false);
			}
			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		// Only the about item is handled here; any other id falls back to the framework's default
		// result.
		if (item.getItemId() == R.id.action_about) {
			Intent aboutIntent = new Intent("com.jalvaro.tafseerequran3_1.ABOUT");
			startActivity(aboutIntent);
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	

	private void ConnectToService() {
		// Starting before binding keeps the service alive after unbinding, until the stop handler
		// calls stopService.
		startService(new Intent(this, QService.class));
		doBindService();
	}

	
	private void init() {
		tvStartTime = (TextView) findViewById(R.id.textViewStartTime);
		tvEndTime = (TextView) findViewById(R.id.textViewEndTime);
		tvNowPlaying = (TextView) findViewById(R.id.textViewNowPlaying);
		
		ivShare = (ImageView) findViewById(R.id.imageViewShare);
		seekbar = (SeekBar) findViewById(R.id.seekBarMain);

		llRewind = (LinearLayout) findViewById(R.id.llRevind);
		llStop = (LinearLayout) findViewById(R.id.llStop);
		llPause = (LinearLayout) findViewById(R.id.llPause);
		llPlay = (LinearLayout) findViewById(R.id.llPlay);
		llForward = (LinearLayout) findViewById(R.id.llForward);

		rlYunus = (RelativeLayout) findViewById(R.id.rlYunus);
		rlHoud = (RelativeLayout) findViewById(R.id.rlHoud);
		rlYusuf = (RelativeLayout) findViewById(R.id.rlYusuf);
		rlRaad = (RelativeLayout) findViewById(R.id.rlRaad);

		
		llStop.setOnClickListener(this);
		llRewind.setOnClickListener(this);
		llPause.setOnClickListener(this);
		llPlay.setOnClickListener(this);
		llForward.setOnClickListener(this);
		
		rlYunus.setOnClickListener(this);
		rlHoud.setOnClickListener(this);
		rlYusuf.setOnClickListener(this);
		rlRaad.setOnClickListener(this);
		
		ivShare.setOnClickListener(this);
	}
	
	
	
	void doBindService() {
		bindService(new Intent(this, QService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		// Set whether or not bindService succeeds, so later checks rely on mService being non-null
		// to detect a live connection.
		mIsBound = true;
	}

	
	/**
	 * Sends MSG_UNREGISTER_CLIENT before unbinding, while the Messenger is still connected; after
	 * unbindService the service can no longer be reached.
	 */
	void doUnbindService() {
		if (mIsBound) {
			if (mService != null) {
				try {
					// unregister this client
					Message msg = Message.obtain(null, QService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	@Override
	protected void onDestroy() {
		// MSG_CLOSE goes out before unregistering, and the whole sequence is wrapped so a failing
		// unbind is only logged and never stops teardown.
		super.onDestroy();
		try {
			// Each RemoteException is swallowed per message, while the outer catch also covers
			// unbindService failing.
			if (mIsBound && mService != null) {
				try {
					Message msg = Message.obtain(null, QService.MSG_CLOSE);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}

			doUnbindService();
		} catch (Throwable t) {
			Log.e("MainActivity", "Failed to unbind from the service", t);
		}
	}

	/**
	 * Registers this activity's Messenger with MSG_REGISTER_CLIENT as soon as the binder arrives, so
	 * replies can be routed back to it.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Wraps the raw binder so messages can be sent to the service's handler.
			mService = new Messenger(service);
			try {
				// register this client
				Message msg = Message.obtain(null, QService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	
	@SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// MSG_SET_INT_VALUE is the code used to select a track, and it is ignored on this side.
			case QService.MSG_SET_INT_VALUE:
				break;

			case QService.MSG_SET_STRING_VALUE:
				try {
					// Fields are read in order: text, then position, then duration. If the
					// position fails to parse, the duration update is skipped because the catch
					// ends the case.
					String ayat = msg.getData().getString("str1");
					SetAyat(ayat);
					
					// The service sends the position under "str3" and the duration under "str2".
					String startTime = msg.getData().getString("str3");
					SetStartTime(startTime);
					
					String endTime = msg.getData().getString("str2");
					SetEndTime(endTime);
				} catch (Exception e) {
				}
				break;

			default:
				super.handleMessage(msg);
			}
		}
		
		
		private void SetAyat(String ayat) {
			tvNowPlaying.setText(ayat);
		}

		
		private void SetStartTime(String startTime_str) {
			// Example: "125000" parses to 125000 ms, which is 2 minutes and 125 − 120 = 5 seconds,
			// giving "2 : 5 " with no zero padding. A null or non-numeric string throws here and
			// is caught in handleMessage.
			double startTime = Double.parseDouble(startTime_str);
			tvStartTime.setText(String.format(
					"%d : %d ",
					TimeUnit.MILLISECONDS.toMinutes((long) startTime),
					TimeUnit.MILLISECONDS.toSeconds((long) startTime)
							- TimeUnit.MINUTES
									.toSeconds(TimeUnit.MILLISECONDS
											.toMinutes((long) startTime)))); // format the time as minutes : seconds
			// Progress is in milliseconds, the same unit that SetEndTime uses for the maximum.
			seekbar.setProgress((int) startTime);
		}
		
		
		private void SetEndTime(String endTime_str) {
			double endTime = Double.parseDouble(endTime_str);
			tvEndTime
					.setText(String.format(
							"%d : %d ",
							TimeUnit.MILLISECONDS.toMinutes((long) endTime),
							TimeUnit.MILLISECONDS.toSeconds((long) endTime)
									- TimeUnit.MINUTES
											.toSeconds(TimeUnit.MILLISECONDS
													.toMinutes((long) endTime)))); // format the total time as minutes : seconds
			// The maximum is the duration in milliseconds; the int cast drops any fractional part.
			seekbar.setMax((int) endTime);
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.llRevind:
			// When the service is not bound or not yet connected, the click does nothing.
			if (mIsBound && mService != null) {
				try {
					Message msg = Message.obtain(null, QService.MSG_REWIND);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}
			break;

		// Order matters: stop the service through MSG_STOP, unbind, then stop it, so nothing is left
		// bound once the activity finishes.
		case R.id.llStop:
			if (mIsBound && mService != null) {
				try {
					Message msg = Message.obtain(null, QService.MSG_STOP);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}
			doUnbindService();
			stopService(new Intent(this, QService.class));
			finish();
			break;

		case R.id.llPause:
			// The button states flip whenever the service is bound, even if mService is still null
			// and no message was sent.
			if (mIsBound) { 
				if (mService != null) {
					try {
						Message msg = Message.obtain(null, QService.MSG_PAUSE);
						msg.replyTo = mMessenger;
						mService.send(msg);
					} catch (RemoteException e) {
					}
				}
				llPause.setEnabled(false);
				try {
					llPlay.setEnabled(true);
				} catch (Exception e) {
				}
			}
			break;

		case R.id.llPlay:
			// Mirrors the pause case: play is disabled and pause enabled once bound, whether or
			// not the send went through.
			if (mIsBound) {
				if (mService != null) {
					try {
						Message msg = Message.obtain(null, QService.MSG_PLAY);
						msg.replyTo = mMessenger;
						mService.send(msg);
					} catch (RemoteException e) {
					}
				}
				llPlay.setEnabled(false);
				try {
					llPause.setEnabled(true);
				} catch (Exception e) {
				}
			}
			break;

		case R.id.llForward:
			if (mIsBound && mService != null) {
				try {
					Message msg = Message.obtain(null, QService.MSG_FARWARD);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}
			break;

		case R.id.imageViewShare:
            // Builds a plain-text share with a subject and a fixed body, and shows a chooser so
            // the user picks the receiving app.
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = "\nTafseere Quran 3_1 (Manzil 3 Part 1) link:\n\nAndroid Application\nhttps://play.google.com/store/apps/details?id=com.jalvaro.tafseerequran3_1&hl=en \n\nTafseere Quran Urdu link:\n\nAndroid Application\nhttps://play.google.com/store/apps/details?id=com.jalvaro.qurantafseerurdu&hl=en \n\nFacebooke page \nhttps://social.example/sample-page \n\nThanks and regards";
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Tafseere Quran in Urdu by Dr. Israr Ahmed\n");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, "Share via"));
			break;

		case R.id.rlYunus:
			// Each track row sends a fixed index; Yunus, Houd, Yusuf and Raad map to 0 through 3
			// in that order.
			sendTrackInfo(0);
			break;

		case R.id.rlHoud:
			sendTrackInfo(1);
			break;

		case R.id.rlYusuf:
			sendTrackInfo(2);
			break;

		case R.id.rlRaad:
			sendTrackInfo(3);
			break;

		default:
			break;
		}
	}

	/**
	 * Sends MSG_SET_INT_VALUE with the track index in arg1, where 0 to 3 follow the order of the four
	 * track rows.
	 */
	private void sendTrackInfo(int pos) {
		if (mIsBound && mService != null) {
			try {
				// select track at the given position
				Message msg = Message.obtain(null, QService.MSG_SET_INT_VALUE,
						pos, 0);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
			}

			// Read after sending the selection. If QService.isPaused() reports true at that
			// moment, the buttons are set to pause enabled and play disabled.
			if (QService.isPaused()) {
				llPause.setEnabled(true);
				llPlay.setEnabled(false);
			}

		}
	}
}
