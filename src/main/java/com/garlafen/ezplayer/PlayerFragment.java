/*
 * Shows a compact now-playing panel with title, artist and album text and play/pause, back and
 * forward buttons, and a tap on the panel opens PlayerActivity. It reaches playback only through
 * LocalBroadcastManager: it sends "trackController" intents whose "status" extra is update, play,
 * pause or resume, and listens on "trackDetails" for the track text and an "is-playing" flag.
 * onCreateView must run first, because it picks the skin's layout and the icon ids that the other
 * methods use. onActivityCreated then fills the text from DbHelper's current song before any reply
 * arrives.
 */
package com.garlafen.ezplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlafen.ezplayer.activities.PlayerActivity;

public class PlayerFragment extends Fragment {
	
	/**
	 * Copy of the last "is-playing" extra received; only the receiver changes it, and the
	 * play/pause click reads it.
	 */
	boolean isPlaying;
	/**
	 * Drawable ids for the play and pause icons, set per skin in onCreateView.
	 */
	private int drawablePlay;
	private int drawablePause;
	
	@Override
	public void onPause() {
		// Unregistering here stops track broadcasts from touching the views while the fragment is
		// paused.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ImageButton playButton = (ImageButton) getView().findViewById(R.id.fragmentPlayPauseButton);
		// The icon is reset to play until a "trackDetails" reply, requested just below, reports
		// the real state.
		playButton.setImageResource(drawablePlay);
		
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("trackDetails"));
				
		Intent intent = new Intent("trackController");
		intent.putExtra("status", "update");
    	LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  View rootview;
	  isPlaying = false;

	  LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("trackDetails"));
	  int skin = PlayerUtils.getSkin();
		// Skin 1 uses the s1 layout and icons; 0 and any other value, for example 2, use the
		// default set.
		switch (skin) {
			case 1:
				rootview = inflater.inflate(R.layout.s1_player_fragment, container, false);
				drawablePlay = R.drawable.s1_widget_play;
				drawablePause = R.drawable.s1_widget_pause;
				break;
			case 0:
			default:
				rootview = inflater.inflate(R.layout.player_fragment, container, false);
				drawablePlay = R.drawable.widget_play;
				drawablePause = R.drawable.widget_pause;
				break;
		}
	  return rootview;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Intent intent = new Intent("trackController");
		intent.putExtra("status", "update");
    	LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

    	DbHelper db = new DbHelper(getActivity());
    	// The text is filled straight from the database so the panel shows the current song before
    	// the first "trackDetails" reply.
    	Song file = db.getCurrentSong();
    	TextView titleText = (TextView) getView().findViewById(R.id.txtFragmentTitle);
    	TextView artistText = (TextView) getView().findViewById(R.id.txtFragmentArtist);
    	TextView albumText = (TextView) getView().findViewById(R.id.txtFragmentAlbum);
    	titleText.setText(file._filename);
    	artistText.setText(file._artist);
    	albumText.setText(file._album);
    	db.close();

		ImageButton playButton = (ImageButton) getView().findViewById(R.id.fragmentPlayPauseButton);
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pausePlayPlayer();
			}
		});
		
		ImageButton previousButton = (ImageButton) getView().findViewById(R.id.fragmentBackButton);
		previousButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DbHelper db = new DbHelper(getActivity());
				// The database position is moved before the "play" request is sent, so the move is
				// complete by the time the request goes out.
				db.previousSong();
				Intent intent = new Intent("trackController");
				intent.putExtra("status", "play");
		    	LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		    	db.close();
			}
		});
		ImageButton nextButton = (ImageButton) getView().findViewById(R.id.fragmentForwardButton);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DbHelper db = new DbHelper(getActivity());
				db.nextSong(1);
				Intent intent = new Intent("trackController");
				intent.putExtra("status", "play");
		    	LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		    	db.close();
			}
		});
		
		// A tap on the panel's layout opens the full PlayerActivity.
		RelativeLayout fragmentLayout = (RelativeLayout) getView().findViewById(R.id.fragmentRelative);
		fragmentLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    Intent i = new Intent(getActivity(), PlayerActivity.class);
			    startActivity(i);
			}
		});
	}
	
	
	/**
	 * Updates the text and the play/pause icon from each "trackDetails" broadcast; a missing
	 * "is-playing" extra counts as false and shows the play icon.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	isPlaying = intent.getBooleanExtra("is-playing", false);
	    	TextView titleText = (TextView) getView().findViewById(R.id.txtFragmentTitle);
	    	TextView artistText = (TextView) getView().findViewById(R.id.txtFragmentArtist);
	    	TextView albumText = (TextView) getView().findViewById(R.id.txtFragmentAlbum);
	    	// If the layout has no title view, nothing is updated, though isPlaying has already
	    	// been stored above.
	    	if (titleText != null) {
	    		String titleStr = intent.getStringExtra("title");
	    		String artistStr = intent.getStringExtra("artist");
	    		String albumStr = intent.getStringExtra("album");
	    		titleText.setText(titleStr);
	    	    artistText.setText(artistStr);
	    	    albumText.setText(albumStr);
	    	    
	    	    ImageButton playButton = (ImageButton) getView().findViewById(R.id.fragmentPlayPauseButton);
	    	    if (isPlaying) playButton.setImageResource(drawablePause);
	    	    else playButton.setImageResource(drawablePlay);
	    	}
	    }
	};
	
	
	/**
	 * Sends pause when isPlaying is true and resume otherwise, and swaps the icon at once;
	 * isPlaying itself changes only on the next "trackDetails" broadcast.
	 */
	private void pausePlayPlayer() {
		Intent intent = new Intent("trackController");
		ImageButton playButton = (ImageButton) getView().findViewById(R.id.fragmentPlayPauseButton);
		if (isPlaying) {
			intent.putExtra("status", "pause");
			playButton.setImageResource(drawablePlay);
		}
		else {
			intent.putExtra("status", "resume");
			playButton.setImageResource(drawablePause);
		}
    	LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);		
	}
	
	
}
