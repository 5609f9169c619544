/*
 * Shows the current track over the lock screen and drives playback through local broadcasts on the
 * trackController action. onCreate fills in the title, artist and cover from the database's
 * current song. While the activity is resumed, a receiver on trackDetails replaces these and the
 * play state with whatever the player reports after the update request sent in onResume. The
 * isPlaying flag is shared by that receiver and pausePlayPlayer, which flips the flag and the
 * button icon each time it sends pause or resume. Next and previous change the current song in the
 * database, ask for play, then reread the song to redraw.
 */
package com.garlafen.ezplayer.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlafen.ezplayer.DbHelper;
import com.garlafen.ezplayer.PlayerUtils;
import com.garlafen.ezplayer.R;
import com.garlafen.ezplayer.Song;

public class LockScreenActivity extends Activity {

	private Context context;
	/**
	 * Mirrors the player state: the play/pause button shows the play icon when false and the pause
	 * icon when true.
	 */
	private boolean isPlaying;

	/**
	 * Drawable ids set from the skin in onCreate; the receiver and the button handlers read them,
	 * so onCreate must run first.
	 */
	private int drawablePlay;
	private int drawablePause;
	private int drawableThumb;

	/**
	 * Registered only between onResume and onPause, so details sent while the activity is paused
	 * are not seen.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// A missing is-playing extra counts as stopped.
			isPlaying = intent.getBooleanExtra("is-playing", false);

			TextView titleText = (TextView) findViewById(R.id.SongTextView);
			TextView artistText = (TextView) findViewById(R.id.artistTextView);

			String title = intent.getStringExtra("title");
			String artist = intent.getStringExtra("artist");

			titleText.setText(title);
			artistText.setText(artist);

			String path = intent.getStringExtra("thumb");

			ImageView thumb = (ImageView) findViewById(R.id.insideImage);
			Bitmap bImage;

			// A null or empty thumb path falls back to the skin's default cover; otherwise the
			// file is decoded at full size.
			if (path == null || "".equals(path)) {
				thumb.setImageResource(drawableThumb);
			} else {
				bImage = BitmapFactory.decodeFile(path);
				thumb.setImageBitmap(bImage);
			}

			ImageButton playButton = (ImageButton) findViewById(R.id.lockPlayPauseButton);

			if (isPlaying) {
				playButton.setImageResource(drawablePause);
			} else {
				playButton.setImageResource(drawablePlay);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		// show over the lock screen and dismiss the keyguard
		isPlaying = true;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		// Reads the skin already held in PlayerUtils without going to the database; skin 1 picks
		// the s1_ resources, and any other value picks the defaults.
		switch (PlayerUtils.getSkin()) {
		
		case 1: {
			setContentView(R.layout.s1_activity_lock_screen);
			drawablePlay = R.drawable.s1_button_play;
			drawablePause = R.drawable.s1_button_pause;
			drawableThumb = R.drawable.s1_thumb;
			break;
		}
		default: {
			setContentView(R.layout.activity_lock_screen);
			drawablePlay = R.drawable.button_play;
			drawablePause = R.drawable.button_pause;
			drawableThumb = R.drawable.thumb;
			break;
		}
		}

		DbHelper dbHelper = new DbHelper(this);

		// The song loaded here fills the screen at once, before any trackDetails message arrives.
		Song file = dbHelper.getCurrentSong();

		TextView titleText = (TextView) findViewById(R.id.SongTextView);
		TextView artistText = (TextView) findViewById(R.id.artistTextView);

		String path = file.getThumbPath(context);
		ImageView thumb = (ImageView) findViewById(R.id.insideImage);
		Bitmap bImage;

		if (path == null || "".equals(path)) {
			thumb.setImageResource(drawableThumb);
		} else {
			bImage = BitmapFactory.decodeFile(path);
			thumb.setImageBitmap(bImage);
		}

		titleText.setText(file._filename);
		artistText.setText(file._artist);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Sizes in pixels scale with screen density: at density 2.0 the title gets 40 and the
		// artist 30.
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * metrics.density);
		artistText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15 * metrics.density);

		ImageButton forward = (ImageButton) findViewById(R.id.forwardButton);

		forward.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Intent intent = new Intent("trackController");
				// Long presses send a skip-forward or skip-backward extra of 5000 instead of a
				// status extra.
				intent.putExtra("skip-forward", 5000);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				return true;
			}
		});

		ImageButton backward = (ImageButton) findViewById(R.id.backButton);

		backward.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Intent intent = new Intent("trackController");
				intent.putExtra("skip-backward", 5000);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				return true;
			}
		});

		dbHelper.close();
	}

	/**
	 * Sets the icon to the action now available, so pausing shows play and resuming shows pause;
	 * isPlaying is flipped before the broadcast is sent.
	 */
	public void pausePlayPlayer(View v) {
		Intent intent = new Intent("trackController");

		ImageButton playButton = (ImageButton) findViewById(R.id.lockPlayPauseButton);

		if (isPlaying) {
			intent.putExtra("status", "pause");
			playButton.setImageResource(drawablePlay);
			isPlaying = false;

		} else {
			intent.putExtra("status", "resume");
			playButton.setImageResource(drawablePause);
			isPlaying = true;
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public void nextSong(View v) {
		DbHelper db = new DbHelper(this);
		// The database moves to the next song before the play broadcast, and the new current song
		// is then read back to redraw the title, artist and cover.
		db.nextSong(1);

		Intent intent = new Intent("trackController");
		intent.putExtra("status", "play");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		Song file = db.getCurrentSong();

		String path = file.getThumbPath(context);
		ImageView thumb = (ImageView) findViewById(R.id.insideImage);
		Bitmap bImage;

		if (path == null || "".equals(path)) {
			thumb.setImageResource(drawableThumb);
		} else {
			bImage = BitmapFactory.decodeFile(path);
			thumb.setImageBitmap(bImage);
		}

		TextView titleText = (TextView) findViewById(R.id.SongTextView);
		TextView artistText = (TextView) findViewById(R.id.artistTextView);

		titleText.setText(file._filename);
		artistText.setText(file._artist);
		db.close();
	}

	public void previousSong(View v) {
		DbHelper db = new DbHelper(this);
		// Same flow as nextSong, using previousSong to change the current song.
		db.previousSong();

		Intent intent = new Intent("trackController");
		intent.putExtra("status", "play");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		Song file = db.getCurrentSong();

		String path = file.getThumbPath(context);
		ImageView thumb = (ImageView) findViewById(R.id.insideImage);
		Bitmap bImage;

		if (path == null || "".equals(path)) {
			thumb.setImageResource(drawableThumb);
		} else {
			bImage = BitmapFactory.decodeFile(path);
			thumb.setImageBitmap(bImage);
		}

		TextView titleText = (TextView) findViewById(R.id.SongTextView);
		TextView artistText = (TextView) findViewById(R.id.artistTextView);

		titleText.setText(file._filename);
		artistText.setText(file._artist);
		db.close();
	}

	public void unlock(View v) {
		// Only finishes this activity; nothing is sent to the player.
		finish();
	}

	@Override
	protected void onResume() {
		// get status of player if it is still playing or stopped
		Intent intent = new Intent("trackController");
		// Asks the player for its state, and the reply is taken by the trackDetails receiver
		// registered below.
		intent.putExtra("status", "update");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		// Until that reply arrives, the screen shows the stopped state: isPlaying is false, with
		// the default cover and the play icon.
		isPlaying = false;

		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("trackDetails"));

		ImageView thumb = (ImageView) findViewById(R.id.insideImage);
		thumb.setImageResource(drawableThumb);

		ImageButton playButton = (ImageButton) findViewById(R.id.lockPlayPauseButton);
		playButton.setImageResource(drawablePlay);

		super.onResume();
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so the receiver does not update views while the
		// activity is paused.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}
}
