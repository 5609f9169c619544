/*
 * Runs the now-playing screen and sends commands as local "trackController" broadcasts, while a
 * receiver for "trackDetails" redraws the title, artist, seek bar, times, thumbnail and play/pause
 * icon. Queue position, repeat and shuffle states are kept through DbHelper, which is opened and
 * closed within each handler. Drawable ids are chosen once per skin in onCreate and reused by
 * every redraw. onResume resets the views to a blank state and asks for an "update", so the screen
 * stays blank until the next "trackDetails" reply arrives; onPause stops listening.
 */
package com.garlafen.ezplayer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garlafen.ezplayer.DbHelper;
import com.garlafen.ezplayer.PlayerUtils;
import com.garlafen.ezplayer.R;

public class PlayerActivity extends FragmentActivity {

	/**
	 * Last position reported by the receiver; reused as the fallback when a "trackDetails" intent
	 * omits "position-current", so the bar does not jump back to zero.
	 */
	private int positionCurrent = 0;
	/**
	 * Last playing flag received, false until a reply arrives; pausePlayPlayer reads it to choose
	 * between "pause" and "resume".
	 */
	boolean isPlaying;
	/**
	 * Held so the anonymous listeners below can reach the activity, since this inside them refers
	 * to the listener object.
	 */
	private Context context;

	// Drawable Resources
	private int drawableButtonPause;
	private int drawableButtonPlay;
	private int drawableThumb;
	private int drawableOptionsOn;
	private int drawableOptionsOff;
	private int drawableRepeatOn;
	private int drawableRepeatOff;
	/**
	 * Icon for repeat state 2, as mapped in setRepeatSwitchState.
	 */
	private int drawableRepeatOne;
	private int drawableShuffleOn;
	private int drawableShuffleOff;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Ask for the current track details
		Intent updateIntent = new Intent("trackController");
		updateIntent.putExtra("status", "update");
		LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);

		isPlaying = false;

		context = this;

		// Switch layout according to settings
		int skin = PlayerUtils.getSkin();
		// Skin 1 selects the s1_ layout and icons, and any other value falls back to the default
		// set; both branches assign every drawable field, which all later setImageResource calls
		// rely on.
		switch (skin) {
		case 1:
			setContentView(R.layout.s1_activity_player);
			// Set the drawable resources to this skin
			drawableButtonPause = R.drawable.s1_button_pause;
			drawableButtonPlay = R.drawable.s1_button_play;
			drawableThumb = R.drawable.s1_thumb;
			drawableOptionsOn = R.drawable.s1_options_on;
			drawableOptionsOff = R.drawable.s1_options_off;
			drawableRepeatOn = R.drawable.s1_repeat_on;
			drawableRepeatOff = R.drawable.s1_repeat_off;
			drawableRepeatOne = R.drawable.s1_repeat_on_one;
			drawableShuffleOff = R.drawable.s1_shuffle_off;
			drawableShuffleOn = R.drawable.s1_shuffle_on;
			break;
		default:
			setContentView(R.layout.activity_player);
			// Set the drawable resources to this skin
			drawableButtonPause = R.drawable.button_pause;
			drawableButtonPlay = R.drawable.button_play;
			drawableThumb = R.drawable.thumb;
			drawableOptionsOn = R.drawable.options_on;
			drawableOptionsOff = R.drawable.options_off;
			drawableRepeatOn = R.drawable.repeat_on;
			drawableRepeatOff = R.drawable.repeat_off;
			drawableRepeatOne = R.drawable.repeat_on_one;
			drawableShuffleOff = R.drawable.shuffle_off;
			drawableShuffleOn = R.drawable.shuffle_on;
			break;
		}

		ImageButton b = (ImageButton) findViewById(R.id.queueButton);
		// The queue icon starts off; onQueueClick switches it on and onResume switches it back.
		b.setImageResource(drawableOptionsOff);

		DbHelper dbhelper = new DbHelper(this);

		TextView tit = (TextView) findViewById(R.id.SongTextView);
		TextView art = (TextView) findViewById(R.id.artistTextView);

		// Adjust text size for the screen density
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The sizes in pixels scale with screen density, for example 1.5 gives 30 for the title and
		// 22.5 for the artist.
		tit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * metrics.density);
		art.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15 * metrics.density);


		// Toggle to read current repeat state from DB and also set the resource
		setRepeatSwitchState(dbhelper.toggleRepeatState(0));

		// Register to receive messages.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("trackDetails"));

		SeekBar position_bar = (SeekBar) findViewById(R.id.positionBar);
		position_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// Not Used Events
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// Position bar change listener
			public void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser) {
				// Only drags by the user become seeks; the receiver's own setProgress calls also
				// fire this callback with fromUser false, and without the check every status
				// update would be echoed back as a seek.
				if (fromUser == true) {
					Intent seekIntent = new Intent("trackController");
					seekIntent.putExtra("progress", progress);
					LocalBroadcastManager.getInstance(context)
							.sendBroadcast(seekIntent);
				}
			}
		});

		// ON Long Click Event - FastForwards by 5 seconds
		ImageButton forwardButton = (ImageButton) findViewById(R.id.forwardButton);
		forwardButton.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				// FORWARD BY 5 SECS
				Intent forwardIntent = new Intent("trackController");
				forwardIntent.putExtra("skip-forward", 5000);
				LocalBroadcastManager.getInstance(context)
						.sendBroadcast(forwardIntent);
				// Returning true consumes the long press, so the button's click handler does not
				// also run.
				return true;
			}
		});

		// ON Long Click Event - Rewinds by 5 seconds
		ImageButton backwardButton = (ImageButton) findViewById(R.id.backButton);
		backwardButton.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				// BACKWARD BY 5 SECS
				Intent backwardIntent = new Intent("trackController");
				backwardIntent.putExtra("skip-backward", 5000);
				LocalBroadcastManager.getInstance(context)
						.sendBroadcast(backwardIntent);
				return true;
			}
		});

		// Same pattern as repeat: 0 here on load, 1 in onShuffleSwitch, and the result picks the
		// icon.
		setShuffleSwitchState(dbhelper.toggleShuffle(0));

		dbhelper.close();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.player, menu);
		return true;
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 

	 switch (item.getItemId()) { 

	 // Erases the queue in the database, then tells the controller to stop; the result still comes
	 // from the superclass call below.
	 case R.id.clear_queue: 
		 DbHelper dbhelper = new DbHelper(this);
		 dbhelper.eraseQueue();
		 dbhelper.close();
		 Intent queueIntent = new Intent("trackController");
		 queueIntent.putExtra("stop", "stop");
		 LocalBroadcastManager.getInstance(this).sendBroadcast(queueIntent);
		 break; 

	 default: 
	 break; 
	 } 

	 return super.onOptionsItemSelected(item); 

	 } 

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Max length of the song
			int max = intent.getIntExtra("position-max", 1);

			// Max is applied to the bar before progress because setProgress clamps to the current
			// max, which onResume sets to 0; a position of 30000 set first would be drawn as 0.
			positionCurrent = intent
					.getIntExtra("position-current", positionCurrent);

			// Extract track attributes
			isPlaying = intent.getBooleanExtra("is-playing", false);

			// get seek bar from view
			SeekBar pb = (SeekBar) findViewById(R.id.positionBar);
			// set the max value
			pb.setMax(max);
			// set the progress
			pb.setProgress(positionCurrent);

			TextView tit = (TextView) findViewById(R.id.SongTextView);
			TextView art = (TextView) findViewById(R.id.artistTextView);

			String title = intent.getStringExtra("title");
			String artist = intent.getStringExtra("artist");

			tit.setText(title);
			art.setText(artist);

			TextView total = (TextView) findViewById(R.id.totalTextView);
			TextView elapsed = (TextView) findViewById(R.id.elapsedTextView);

			// Update Time Displays
			total.setText(PlayerUtils.getFormattedTime(max));
			// Elapsed text uses the same positionCurrent as the bar, so the two always agree.
			elapsed.setText(PlayerUtils.getFormattedTime(positionCurrent));

			String thumbPath = intent.getStringExtra("thumb");
			ImageView thumbnail = (ImageView) findViewById(R.id.insideImage);

			// A missing or empty "thumb" path shows the skin's default thumbnail; otherwise the
			// file is decoded again on every update.
			if (thumbPath != null && !thumbPath.isEmpty()) {
				Bitmap bImage = BitmapFactory.decodeFile(thumbPath);
				thumbnail.setImageBitmap(bImage);
			} else {
				thumbnail.setImageResource(drawableThumb);
			}

			// Set pause/play button appearance
			ImageButton b = (ImageButton) findViewById(R.id.playPauseButton);
			// The icon shows the action a tap will perform: pause while playing, play otherwise.
			if (isPlaying == true) {
				b.setImageResource(drawableButtonPause);
			} else {
				b.setImageResource(drawableButtonPlay);
			}
		}
	};

	@Override
	protected void onPause() {
		// Paired with the registration in onResume; while paused no "trackDetails" broadcasts
		// reach this screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMessageReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {

		// Ask activity variables to be updated
		Intent updateIntent = new Intent("trackController");
		updateIntent.putExtra("status", "update");
		LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
		// Cleared until the reply arrives, so a tap in the meantime sends "resume".
		isPlaying = false;

		// Register to receive messages.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("trackDetails"));

		// Reset queue button image
		ImageButton b = (ImageButton) findViewById(R.id.queueButton);
		// Reset because onQueueClick turned it on before opening QueueActivity.
		b.setImageResource(drawableOptionsOff);

		DbHelper dbhelper = new DbHelper(this);
		// Shuffle may have changed on another screen, so its icon is re-read here; repeat is read
		// only in onCreate.
		setShuffleSwitchState(dbhelper.toggleShuffle(0));
		dbhelper.close();

		// Reset album art
		ImageView thumbnail = (ImageView) findViewById(R.id.insideImage);
		// These blank values (default thumbnail, zero elapsed, play icon, empty bar) stay until
		// the "trackDetails" reply redraws them.
		thumbnail.setImageResource(drawableThumb);

		// Reset elapsed time
		TextView elapsed = (TextView) findViewById(R.id.elapsedTextView);
		elapsed.setText(PlayerUtils.getFormattedTime(0));

		ImageButton button = (ImageButton) findViewById(R.id.playPauseButton);
		button.setImageResource(drawableButtonPlay);

		SeekBar pb = (SeekBar) findViewById(R.id.positionBar);
		// set the max value
		pb.setMax(0);
		// set the progress
		pb.setProgress(0);

		super.onResume();
	}

	public void pausePlayPlayer(View view) {

		// Plays or Pauses if it is a Play/Pause Button and also set
		// corresponding image

		Intent mainIntent = new Intent("trackController");
		ImageButton b = (ImageButton) findViewById(R.id.playPauseButton);

		// The icon switches at once, but isPlaying is changed only by the receiver, so the next
		// "trackDetails" broadcast confirms or corrects it.
		if (isPlaying == true) {
			mainIntent.putExtra("status", "pause");
			b.setImageResource(drawableButtonPlay);
		} else {
			mainIntent.putExtra("status", "resume");
			b.setImageResource(drawableButtonPause);
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(mainIntent);
	}

	// NEXT Song Button
	public void nextSong(View view) {

		DbHelper dbhelper = new DbHelper(this);
		// The current song is changed in the database first, because the "play" broadcast carries
		// only a status and no track.
		dbhelper.nextSong(1);

		Intent nextIntent = new Intent("trackController");
		nextIntent.putExtra("status", "play");
		LocalBroadcastManager.getInstance(this).sendBroadcast(nextIntent);
		dbhelper.close();
	}

	// PREVIOUS Song Button
	public void previousSong(View view) {

		DbHelper dbhelper = new DbHelper(this);
		// Same order as nextSong: step back in the database, then send "play".
		dbhelper.previousSong();

		Intent previousIntent = new Intent("trackController");
		previousIntent.putExtra("status", "play");
		LocalBroadcastManager.getInstance(this).sendBroadcast(previousIntent);
		dbhelper.close();
	}

	// Set Repeat Switch Image
	public void setRepeatSwitchState(int state) {

		ImageButton repeat = (ImageButton) findViewById(R.id.repeatButton);

		// 0, 1 and 2 map to off, on and repeat-one; any other value leaves the icon unchanged.
		if (state == 0) {
			repeat.setImageResource(drawableRepeatOff);
		} else if (state == 1) {
			repeat.setImageResource(drawableRepeatOn);
		} else if (state == 2) {
			repeat.setImageResource(drawableRepeatOne);
		}

    }
	
	// Called when REPEAT Button is Clicked
	public void onRepeatSwitch(View view) {

		DbHelper dbhelper = new DbHelper(this);
		// Passing 1 toggles the stored repeat state, and the returned value drives the icon.
		int state = dbhelper.toggleRepeatState(1);
		setRepeatSwitchState(state);
		dbhelper.close();
	}

	// Set Shuffle Switch Image
	public void setShuffleSwitchState(int state) {

		ImageButton shuffle = (ImageButton) findViewById(R.id.shuffleButton);

		// Only 0 means off; any other value shows shuffle on.
		if (state == 0) {
			shuffle.setImageResource(drawableShuffleOff);
		} else {
			shuffle.setImageResource(drawableShuffleOn);
		}
	}

	// Called when SHUFFLE Button is Clicked
	public void onShuffleSwitch(View view) {

		DbHelper dbhelper = new DbHelper(this);
		int state = dbhelper.toggleShuffle(1);
		setShuffleSwitchState(state);

		// A returned 1 calls reshuffle; any other value calls reshuffleBack, after the icon was
		// set from the same state.
		if (state == 1)
			dbhelper.reshuffle();
		else
			dbhelper.reshuffleBack();
		dbhelper.close();
	}

	public void onQueueClick(View view) {

		ImageButton b = (ImageButton) findViewById(R.id.queueButton);
		// The icon stays on until onResume resets it when this screen comes back.
		b.setImageResource(drawableOptionsOn);

		Intent queueActivityIntent = new Intent(this, QueueActivity.class);
		startActivity(queueActivityIntent);
	}
}
