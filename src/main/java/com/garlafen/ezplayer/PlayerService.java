/*
 * Runs music playback in the background around one MediaPlayer, reading the current song and all
 * settings from DbHelper. Controls arrive as local broadcasts on "trackController" and pass
 * through mMessageReceiver. startPlaying resets the player and prepares it asynchronously;
 * onPrepared then applies balance and equalizer, starts the player and launches a polling task
 * that sends "trackDetails" every 400 ms while playing. isReset records whether the player must be
 * prepared again before a resume, and file holds the song that reports, the widget and the
 * equalizer read. Phone-call, headset-unplug and screen-on listeners pause, resume or show the
 * lock screen, while the home-screen widget and an ongoing notification mirror the state.
 */
package com.garlafen.ezplayer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.garlafen.ezplayer.activities.LockScreenActivity;
import com.garlafen.ezplayer.activities.MenuActivity;

import java.io.IOException;

public class PlayerService extends Service {

	private MusicIntentReceiver headphonesReceiver;
	private ScreenOnIntentReceiver screenLockReceiver;
	private MediaPlayer mp;
	private TelephonyManager tm;
	/**
	 * Set only when a ringing call paused playback, so a return to idle resumes only what the call
	 * paused.
	 */
	private boolean pausedByCall;
    /**
     * Current song, reloaded from the database by startPlaying and by every controller message;
     * sendMessage, updateWidget, notifications and prepareEqualizer read it, so it must be
     * non-null before they run.
     */
    private Song file;
	private DbHelper dbHelper;
	private Context context;
	/**
	 * True while the player holds no prepared source, so play or resume must go through
	 * startPlaying; each pause sets it false so a resume continues from the paused position.
	 */
	private boolean isReset;
	/**
	 * Actions carried by the widget buttons' PendingIntents, which are sent to EzWidget.
	 */
	public static final String ACTION_PLAY = "com.garlafen.ezplayer.ACTION_PLAY";
	public static final String ACTION_NEXT = "com.garlafen.ezplayer.ACTION_NEXT";
	public static final String ACTION_PREV = "com.garlafen.ezplayer.ACTION_PREV";
	private Equalizer mEqualizer;
	/**
	 * True between prepareAsync and onPrepared; "update" requests pass it to sendMessage to report
	 * the placeholder.
	 */
	private boolean buffering;
	/**
	 * A single listener instance, so the same object registered on each play can be removed with
	 * LISTEN_NONE in onDestroy.
	 */
	private CallStateListener csl = new CallStateListener();
	
	/**
	 * Sets up the controller receiver, database helper, player listeners and system receivers on
	 * the first start; START_NOT_STICKY asks the system not to recreate the service after killing
	 * it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		 
		 // A later start command finds the receivers, the database and the player in place.
		 if (mp != null) {
			 return START_NOT_STICKY;
		 }
		 // Only broadcasts sent through LocalBroadcastManager with action "trackController" reach
		 // the controller; it is unregistered in onDestroy.
		 LocalBroadcastManager.getInstance(this).registerReceiver(
	     mMessageReceiver, new IntentFilter("trackController")); 
		 dbHelper = new DbHelper(this);
		 
		 // The MediaPlayer is created once, at the first start command, and reused.
		 mp = new MediaPlayer();
		 mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			 /**
			  * Called when the stream is buffered up and ready to start
			  */
			 @Override
			 public void onPrepared(MediaPlayer player) {
				 // Expects a balance from 0 to 100 and turns it into two gains with square roots:
				 // at 50 both are 1 - sqrt(50)/10 ≈ 0.29; at 0 balanceL is 0 and balanceR is 1,
				 // and since setVolume takes left then right, sound goes only to the left; at 100
				 // only to the right.
				 int balance = dbHelper.getBalance("global");
				 float balanceL = (float) (1.0 - (Math.sqrt(100 - balance) / 10.0));
				 float balanceR = (float) (1.0 - (Math.sqrt(balance) / 10.0));
				 player.setVolume(balanceR, balanceL);
	        			
				 //EQUALIZER
				 mEqualizer.release();
				 mEqualizer = new Equalizer(0, player.getAudioSessionId());
				 mEqualizer.setEnabled(true);
				 prepareEqualizer();
				 
				 //UPDATE WIDGET
				 updateWidget(true);
				 
				 //SHOW NOTIFICATION
				 if (dbHelper.getNotification()) {
					 createNotification(file._filename, file._artist);
				 } else {
					 removeNotification();
				 }
				 
				 //PHONE CALL LISTENER
				 tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
				 tm.listen(csl, PhoneStateListener.LISTEN_CALL_STATE);
				 // Playback starts only here, once preparation is done; the polling task started
				 // next reports position until the player stops.
				 player.start();
				 buffering = false;
				 new broadcastTrackDetails().execute();
			 }
	  	});
		 buffering = false;
		 headphonesReceiver = new MusicIntentReceiver();
		 IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG); 
		 registerReceiver(headphonesReceiver, filter); 
		 screenLockReceiver = new ScreenOnIntentReceiver();
		 IntentFilter filter2 = new IntentFilter(Intent.ACTION_SCREEN_ON);
		 registerReceiver(screenLockReceiver, filter2); 
		 context = this;
		 pausedByCall = false;
		 // When a song ends, a nonzero result from nextSong starts the following song and tells
		 // the playlist screen; a result of 0 leaves the player stopped, and sendMessage(false)
		 // reports either way.
		 mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			    public void onCompletion(MediaPlayer mp) {
			        if (dbHelper.nextSong(dbHelper.toggleRepeatState(0)) != 0) { // move on to the next song, if there is one
			        	startPlaying();
			        	
			            // Inform the activity to update its playlist, if open
			    		Intent messageIntent = new Intent("trackChanged");
			    		messageIntent.putExtra("songChanged", true);
			    		LocalBroadcastManager.getInstance(context).sendBroadcast(messageIntent);	
			        }
			        sendMessage(false);
			    }
			});
		 // Starts true so the first resume or toggle calls startPlaying instead of starting a
		 // player with no source.
		 isReset = true;
		 return START_NOT_STICKY;
	}    

	/**
	 * Binding is not supported; the service is started and then driven only by broadcasts.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Needs a non-null file; a _length that is not an integer is sent as 0. position-current is
	 * sent only while playing. Buffering overwrites title, artist and positions with a placeholder
	 * and zeros.
	 */
	private void sendMessage(boolean buffering) {
	    Intent intent = new Intent("trackDetails");

	    try {
	    	intent.putExtra("position-max", Integer.valueOf(file._length));
	    } catch (NumberFormatException nfe) {
	    	intent.putExtra("position-max", 0);
	    }
	    intent.putExtra("title", file._filename);
	    intent.putExtra("artist", file._artist);
	    intent.putExtra("album", file._album);
	    intent.putExtra("thumb", file.getThumbPath(this));
	    boolean isPlaying = false;
	    // is-playing comes from the player itself, so it reads false while buffering or paused.
	    if (mp.isPlaying()) {
	    	isPlaying = true;
	    	intent.putExtra("position-current", mp.getCurrentPosition());
	    }
	    
	    if (buffering) {
	    	intent.putExtra("title", "<buffering>");
	    	intent.putExtra("artist", "");
	    	intent.putExtra("position-max", 0);
	    	intent.putExtra("position-current", 0);
	    }

	    intent.putExtra("is-playing", isPlaying);
	    
	    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Expects onStartCommand to have run, since it unregisters both receivers and releases mp and
	 * dbHelper set there; tm exists only once a song has been started.
	 */
	@Override
	public void onDestroy() {
		
		  LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		  unregisterReceiver(headphonesReceiver);
		  unregisterReceiver(screenLockReceiver);
		  if (tm != null) {
			  tm.listen(csl, PhoneStateListener.LISTEN_NONE);
		  }
		  if (mEqualizer != null) mEqualizer.release();
		  mp.release();

		  dbHelper.close();
		  super.onDestroy();
	}

	/**
	 * Updates mp to begin playing a new file
	 */
	private void startPlaying()
	{    
		// The song is read from the database each time, so callers pick a song by setting it there
		// first, as the playlist click does before sending "play".
		file = dbHelper.getCurrentSong();
		// Stop and reset return the player to the idle state that setDataSource requires.
		if( mp.isPlaying() ) mp.stop();
		mp.reset();
		try {
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setDataSource(file._path);
			buffering = true;
			mp.prepareAsync();
		}
		// Every failure reaches the user. Setup below continues in every case.
		catch (IllegalArgumentException | IllegalStateException | IOException | SecurityException e) { 
			Toast.makeText(this.context, this.context.getString(R.string.error_reading_file), Toast.LENGTH_SHORT).show(); 
		}
		
		// Balance and equalizer are applied here and again in onPrepared, with the same formula.
		int balance = dbHelper.getBalance("global");
		 float balanceL = (float) (1.0 - (Math.sqrt(100 - balance) / 10.0));
		 float balanceR = (float) (1.0 - (Math.sqrt(balance) / 10.0));
		 mp.setVolume(balanceR, balanceL);
		
		//EQUALIZER
		if (mEqualizer != null) mEqualizer.release();
		// Priority 0 with this player's session id attaches the equalizer to this player's output.
		mEqualizer = new Equalizer(0, mp.getAudioSessionId());
		mEqualizer.setEnabled(true);
		prepareEqualizer();
		
		//UPDATE WIDGET
		updateWidget(true);
		
		//SHOW NOTIFICATION
		if (dbHelper.getNotification()) {
			createNotification(file._filename, file._artist);
		} else {
			removeNotification();
		}
		
		//PHONE CALL LISTENER
		tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		tm.listen(csl, PhoneStateListener.LISTEN_CALL_STATE);
		
		// Reports the buffering placeholder while the prepare is pending, and the song, not
		// playing, when the source failed.
		sendMessage(buffering);
	}
	
	/**
	 * Applies the song's equalizer setup looked up by its path: a preset id of -2 falls back to
	 * the "global" entry, an id of 0 or more selects that built-in preset, and any other value
	 * loads five manual band levels for the chosen path. For example, a song stored with -2 and a
	 * global id of 3 gets usePreset(3). Needs file and mEqualizer set and an equalizer with at
	 * least five bands.
	 */
	private void prepareEqualizer() {
		DbHelper mDbHelper = new DbHelper(context);

		String path = file._path;
		int presetId = mDbHelper.getPresetId(path);

		if (presetId == -2) {
			path = "global";
			presetId = mDbHelper.getPresetId(path);
		}
		if (presetId > -1) { // Song has a preset assigned
			mEqualizer.usePreset((short) presetId);
		}
		else { // Song uses manual settings
			EqualizerSettings settings = mDbHelper.getEqSettings(path);
			for(short i = 0; i < 5; i++){
				mEqualizer.setBandLevel(i, (short) settings.bands[i]);
			}
		}
		
		mDbHelper.close();
	}
	
	/**
	 * Pauses on ringing and resumes on return to idle, the latter only when the pause came from a
	 * call; other states, such as off-hook after answering, change nothing, so playback stays
	 * paused until the call ends.
	 */
	private class CallStateListener extends PhoneStateListener {

	     @Override
	     public void onCallStateChanged(int state, String incomingNumber) {
	    	 switch( state ) {
		    	 case TelephonyManager.CALL_STATE_IDLE:
		    		 if (pausedByCall) { //AUTO RESUME
		    			 mp.start();
		    			 updateWidget(true);
		    			 new broadcastTrackDetails().execute();
		    			 pausedByCall = false;
		    		 } 
		    		 break;
		 		 case TelephonyManager.CALL_STATE_RINGING:
		 			 if (mp.isPlaying()) { //AUTO PAUSE
						 mp.pause();
						 sendMessage(false);
						 isReset = false;
						 updateWidget(false);
						 pausedByCall = true;
		 			 }
		    		 break;
	    	 }
	     }
	}

    /**
     * Handles every controller message; each extra is checked on its own, so one intent can carry
     * several commands. Status commands run only when the database has a current song with a
     * non-empty path, and file is refreshed from the database first.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    	@Override
        public void onReceive(Context context, Intent intent) {

    		String update = intent.getStringExtra("status");
    		file = dbHelper.getCurrentSong();
    		if (update != null && !"".equals(file._path)) {
        		if (update.equals("update")) {
        			//UPDATE UI
        			sendMessage(buffering);
        		} else if (update.equals("resume") || (update.equals("toggle") && !mp.isPlaying())) {
        			//PLAY OR RESUME
        			if (isReset) {
        				// After a reset, startPlaying prepares the song and onPrepared starts it;
        				// isReset stays true here, so the check below skips mp.start().
        				startPlaying(); //initialize playback w/ mediaplayer
        			}
        			if (!isReset) {
        				mp.start();
        				new broadcastTrackDetails().execute();
        			}
        			
        			updateWidget(true);
        			
        		} else if (update.equals("pause") || (update.equals("toggle") && mp.isPlaying())) {
        			//PAUSE
        			mp.pause();
        			sendMessage(false);
        			// A later resume or toggle can now continue from the paused position.
        			isReset = false;
        			updateWidget(false);
        		}
        		// "play" matches none of the branches above, so it always restarts the current
        		// song from the beginning, even while another one is playing.
        		if (update.equals("play")) {
        			startPlaying(); //initialize playback w/ mediaplayer
        			new broadcastTrackDetails().execute();
        		}
    		}
    		
    		String stop = intent.getStringExtra("stop");
    		// Stop leaves the player reset, so the next resume or toggle prepares the song again.
    		if (stop != null && stop.equals("stop")) {
    			//STOP
    			mp.stop();
    			sendMessage(false);
    			mp.reset();
    			isReset = true;
    		}
    		
    		// 0 is also the default for a missing extra, so a seek to position 0 is not carried
    		// out by this path.
    		if (intent.getIntExtra("progress", 0) != 0) {
        		//SEEK
    			int progress = intent.getIntExtra("progress", 0);
    			mp.seekTo(progress);
    		}
    		
    		if (intent.getIntExtra("skip-forward", 0) != 0) {
    			// SKIP FORWARD
    			int progress = intent.getIntExtra("skip-forward", 0);
    			// Skips are relative: with the player at 60000 ms, skip-forward 10000 seeks to
    			// 70000.
    			mp.seekTo(mp.getCurrentPosition() + progress);
    		}
    		
    		if (intent.getIntExtra("skip-backward", 0) != 0) {
    			// SKIP BACK
    			int progress = intent.getIntExtra("skip-backward", 0);
    			mp.seekTo(mp.getCurrentPosition() - progress);
    		}
    		
    		String equalizer = intent.getStringExtra("equalizer");
    		
    		if (equalizer != null) {
    			// Equalizer changes apply now only while playing; otherwise they take effect at
    			// the next startPlaying or onPrepared.
    			if (mp.isPlaying()) {
    				// prepare equalizer (on services)
    				prepareEqualizer();
    			}
    		}
    		
    		String balance = intent.getStringExtra("balance");
    		
    		if (balance != null) {
    			// The sender supplies both gains, passed in the same order as in onPrepared; a
    			// missing one defaults to 0, which silences that side.
    			float balanceR = intent.getFloatExtra("balanceR", 0);
    			float balanceL = intent.getFloatExtra("balanceL", 0);
    			mp.setVolume(balanceR, balanceL);
    		}
        }
    };
    
    /**
     * The widget buttons' intents differ only by action, which is enough for PendingIntent to keep
     * them distinct under request code 0.
     */
    private PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, EzWidget.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
    
    
    /**
     * playPause true shows the pause icon, meaning playback is running; skin 0 picks the default
     * widget layout and any other skin the s1 layout. Texts come from file, so it must be set.
     */
    private void updateWidget(boolean playPause) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        
		RemoteViews remoteViews;
		int playDrawable, pauseDrawable;
		int skin = PlayerUtils.getSkin();
		switch (skin) {
			case 0: remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget); 
					 playDrawable = R.drawable.widget_play;
					 pauseDrawable = R.drawable.widget_pause;
					 break;
			default: remoteViews = new RemoteViews(context.getPackageName(), R.layout.s1_widget);
					 playDrawable = R.drawable.s1_widget_play;
					 pauseDrawable = R.drawable.s1_widget_pause;
					 break;
		}
        ComponentName thisWidget = new ComponentName(context, EzWidget.class);
        
        remoteViews.setTextViewText(R.id.widgetTitle, file._filename);
        remoteViews.setTextViewText(R.id.widgetArtist, file._artist);
        remoteViews.setTextViewText(R.id.widgetAlbum, file._album);
        if (playPause) {
            remoteViews.setImageViewResource(R.id.widgetButtonPlay, pauseDrawable);
        } else {
            remoteViews.setImageViewResource(R.id.widgetButtonPlay, playDrawable);
        }
        remoteViews.setOnClickPendingIntent(R.id.widgetButtonPlay, getPendingSelfIntent(context, ACTION_PLAY));
        remoteViews.setOnClickPendingIntent(R.id.widgetButtonNext, getPendingSelfIntent(context, ACTION_NEXT));
        remoteViews.setOnClickPendingIntent(R.id.widgetButtonPrevious, getPendingSelfIntent(context, ACTION_PREV));
        
        appWidgetManager.updateAppWidget(thisWidget, remoteViews);
    }
    
    
    /**
     * Posts an ongoing notification, which the user cannot swipe away, under id 0, the id
     * removeNotification cancels; a tap opens MenuActivity with its declared parent stack behind
     * it, and FLAG_UPDATE_CURRENT updates an existing matching PendingIntent instead of creating
     * another.
     */
    private void createNotification(String title, String artist) {
    	
    	NotificationCompat.Builder mBuilder =
    	        new NotificationCompat.Builder(this)
    	        .setSmallIcon(R.drawable.notification)
    	        .setContentTitle(title)
    	        .setContentText(artist);
    	mBuilder.setOngoing(true);
    	    	
    	//allows users to return to our app via the notification
    	//creating the intent's stack:
    	Intent resultIntent = new Intent(this, MenuActivity.class);
    	TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
    	//adding back stack for MenuActivity
    	stackBuilder.addParentStack(MenuActivity.class);
    	
    	//adding intent to the top of the stack
    	stackBuilder.addNextIntent(resultIntent);
    	PendingIntent resultPendingIntent =
    	        stackBuilder.getPendingIntent(
    	            0,
    	            PendingIntent.FLAG_UPDATE_CURRENT
    	        );
    	mBuilder.setContentIntent(resultPendingIntent);
    	NotificationManager mNotificationManager =
    	    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	//issue the notification; id 0 is also used to cancel it
    	mNotificationManager.notify(0, mBuilder.build());
    }
    
	/**
	 * Polls the player from a background thread, sending a report every 400 ms until it stops
	 * playing; if the player has not started yet, the loop ends at once.
	 */
	private class broadcastTrackDetails extends AsyncTask<Void, Void, Void> {
	   @Override
	   protected Void doInBackground(Void... params) {
		   while(mp.isPlaying()) {
			   sendMessage(false);
			   try {
				   Thread.sleep(400);
			   } 
			   catch (InterruptedException e) {
				   e.printStackTrace();
			   }
		   }
		   return null;
	   }
	}	
    
    private void removeNotification() {
    	NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	nMgr.cancel(0);
    }
	
	/**
	 * Headset state 0 means unplugged, and playback pauses then only when getHeadOff returns true;
	 * plugging in does nothing.
	 */
	private class MusicIntentReceiver extends BroadcastReceiver {
	  @Override
	  public void onReceive(Context ctx, Intent intent) { 
		if (intent.getAction().equals(
	                Intent.ACTION_HEADSET_PLUG)) { 
	        	int state = intent.getIntExtra("state", -1); 
	        	switch (state) { 
		        	case 0: 
		        		if( mp.isPlaying() && dbHelper.getHeadOff() ) {
		        			mp.pause(); 
		        			sendMessage(false);
		        			isReset = false;
		        		}
		        	break;
		        }
    	}
	  }
	}
	
	/**
	 * On screen-on while playing, opens LockScreenActivity when getLockscreen returns true;
	 * NEW_TASK is needed to start an activity from a non-activity context, and NO_HISTORY keeps it
	 * off the back stack once the user leaves it.
	 */
	private class ScreenOnIntentReceiver extends BroadcastReceiver {
		  @Override
		  public void onReceive(Context ctx, Intent intent) { 
			if (intent.getAction().equals(
		                Intent.ACTION_SCREEN_ON)) {            	
		        	if( mp.isPlaying() && dbHelper.getLockscreen()) {
		        		Intent lockDisplay = new Intent(ctx, LockScreenActivity.class);
		        		lockDisplay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        		lockDisplay.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		        		  startActivity(lockDisplay);
		        	}
	    	}
		  }
		}
}
