/*
 * Hosts the playlist browser: after picking a skin layout it places a PlaylistParentFragment in
 * fragment_top, and loadChildFragment swaps that for a PlaylistChildFragment for one playlist,
 * kept on the back stack so Back returns to the list. The menu can also erase the play queue and
 * broadcast a stop command.
 */
package com.garlafen.ezplayer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import com.garlafen.ezplayer.DbHelper;
import com.garlafen.ezplayer.PlayerUtils;
import com.garlafen.ezplayer.PlaylistChildFragment;
import com.garlafen.ezplayer.PlaylistParentFragment;
import com.garlafen.ezplayer.R;

public class PlaylistsActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Switch layout according to settings
		int skin = PlayerUtils.getSkin();
		switch (skin) {
		case 1:
			setContentView(R.layout.s1_activity_playlists);
			break;
		default:
			setContentView(R.layout.activity_playlists);
			break;
		}
		
		// Show the list of playlists; a re-created activity keeps the fragments it restored.
		if (savedInstanceState == null) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			PlaylistParentFragment parentFragment = new PlaylistParentFragment();
			fragmentTransaction.replace(R.id.fragment_top,parentFragment);
			fragmentTransaction.commit();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.playlists, menu);
		return true;
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 

	 switch (item.getItemId()) { 

	 // Same clear-queue sequence as the player screen: erase in the database, then broadcast
	 // "stop"; the result still comes from the superclass call.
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
	
	// Replace the playlist list with the contents of the given playlist.
	public void loadChildFragment(String playlistName) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		PlaylistChildFragment childFragment = new PlaylistChildFragment();
		
		Bundle bundle = new Bundle();
		// The name travels in the fragment's arguments under the key "playlist".
		bundle.putString("playlist", playlistName);
		childFragment.setArguments(bundle);
		
		// The first two animations play when the child is shown, the last two when Back pops it.
		fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
		
		fragmentTransaction.replace(R.id.fragment_top, childFragment);
		// Adding the transaction to the back stack lets Back restore the parent fragment instead
		// of leaving the activity.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
	
}
