package com.garlafen.ezplayer.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.garlafen.ezplayer.DbHelper;
import com.garlafen.ezplayer.PlayerService;
import com.garlafen.ezplayer.PlayerUtils;
import com.garlafen.ezplayer.R;

/**
 * This is the main activity of the app
 */

public class MenuActivity extends FragmentActivity {

	/**
	 * Set up the activity
	 *
	 * @param Bundle
	 * 			savedInstanceState
	 *
	 * @return
	 * 			void
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DbHelper db = new DbHelper(this);
		// The skin is loaded into PlayerUtils here; LockScreenActivity reads it from there without
		// touching the database.
		PlayerUtils.setSkin(db.getSkin());
		db.close();

		switch (PlayerUtils.getSkin()) {
		
		case 1: {
			setContentView(R.layout.s1_activity_menu);
			break;
		}
		default: {
			setContentView(R.layout.activity_menu);
			break;
		}
		}

		// Starts PlayerService only when it is not already among the running services, so at most
		// one start is issued from here.
		if (!isServiceRunning(PlayerService.class)) {
			Intent i = new Intent(this, PlayerService.class);
			startService(i);
		}
	}

	/**
	 * Determine whether music player service is running
	 *
	 * @param Class<?> serviceClass
	 * 			class of the service
	 *
	 * @return
	 * 			boolean
	 */
	private boolean isServiceRunning(Class<?> serviceClass) {

		boolean serviceFound = false;

		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		
		// Integer.MAX_VALUE keeps the list from being cut short, and matching by class name finds
		// the service wherever it sits in the list.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			
			if (serviceClass.getName().equals(service.service.getClassName())) {
				serviceFound = true;
				break;
			}
		}
		return serviceFound;
	}

	/**
	 * Create menu of the activity
	 *
	 * @param Menu menu
	 * 			menu of the activity
	 *
	 * @return
	 * 			boolean
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * Item selected on the menu
	 *
	 * @param MenuItem item
	 * 			selected item in the menu
	 *
	 * @return
	 * 			boolean
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;
		int itemId = item.getItemId();

		if (itemId == R.id.action_about) {

			Intent i = new Intent(this, AboutActivity.class);
			startActivity(i);

		} else if (itemId == R.id.action_settings) {

			Intent i = new Intent(this, SettingsActivity.class);
			// Whatever result comes back, onActivityResult recreates this activity so onCreate
			// re-reads the skin.
			startActivityForResult(i, 1);

		} else {
			// After clearing the queue and sending stop, handling still falls through to super, so
			// the return value is whatever super reports.
			if (itemId == R.id.clear_queue) {

				DbHelper db = new DbHelper(this);
				db.eraseQueue();
				db.close();
				
				Intent intent = new Intent("trackController");
				intent.putExtra("stop", "stop");
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			}
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Load Queue activity when now playing button clicked
	 *
	 * @param View v
	 * 			now playing button
	 *
	 * @return
	 * 			void
	 */
	public void loadNowPlayingActivity(View v) {
		Intent i = new Intent(this, QueueActivity.class);
		startActivity(i);
	}

	/**
	 * Load Songs Activity when songs button clicked
	 *
	 * @param View v
	 * 			songs button
	 *
	 * @return
	 * 			void
	 */
	public void loadSongsActivity(View v) {
		Intent i = new Intent(this, SongsActivity.class);
		startActivity(i);
	}

	/**
	 * Load Albums Activity when albums button clicked
	 *
	 * @param View v
	 * 			albums button
	 *
	 * @return
	 * 			void
	 */
	public void loadAlbumsActivity(View v) {
		Intent i = new Intent(this, AlbumsActivity.class);
		startActivity(i);
	}

	/**
	 * Load Artists Activity when artists button clicked
	 *
	 * @param View v
	 * 			artists button
	 *
	 * @return
	 * 			void
	 */
	public void loadArtistsActivity(View v) {
		Intent i = new Intent(this, ArtistsActivity.class);
		startActivity(i);
	}

	/**
	 * Load Playlists Activity when playlists button clicked
	 *
	 * @param View v
	 * 			playlists button
	 *
	 * @return
	 * 			void
	 */
	public void loadPlaylistsActivity(View v) {
		Intent i = new Intent(this, PlaylistsActivity.class);
		startActivity(i);
	}
	
	/**
	 * Load Equalizer Activity when equalizer button clicked
	 *
	 * @param View v
	 * 			equalizer button
	 *
	 * @return
	 * 			void
	 */
	public void loadEqualizerActivity(View v) {
		Intent i = new Intent(this, EqualizerActivity.class);
		startActivity(i);
	}
	
	/**
	 * Load External Sources Activity when external button clicked
	 *
	 * @param View v
	 * 			external button
	 *
	 * @return
	 * 			void
	 */
	public void loadExtSourcesActivity(View v) {
		Intent i = new Intent(this, ExtSourcesActivity.class);
		startActivity(i);
	}

	/**
	 * Recreate the activity when a started activity returns a result
	 *
	 * @param int requestCode
	 * 			request code
	 * @param int resultCode
	 * 			result code
	 * @param Intent data
	 * 			intent object
	 *
	 * @return
	 * 			void
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every request code and result code leads to recreation.
		super.onActivityResult(requestCode, resultCode, data);
		final Activity activity = this;
		final Handler handler = new Handler();

		// The restart is posted with a 1 ms delay, so it runs after onActivityResult has returned.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				// recreate() needs API 11. Older versions finish and restart with the same intent
				// instead.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

					final Intent intent = getIntent();
					activity.finish();
					startActivity(intent);

				} else {
					activity.recreate();
				}
			}
		}, 1);
	}
}
