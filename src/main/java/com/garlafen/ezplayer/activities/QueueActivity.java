/*
 * Shows the play queue from DbHelper.getQueue in a DragSortListView and writes each change back to
 * the database: tapping a row makes it the current song and broadcasts "play", dragging swaps two
 * positions, and swiping removes one. After each of these gestures the whole queue is re-read into
 * a new QueueAdapter and the list's saved instance state is restored, so the scroll position
 * survives. A "trackChanged" receiver, registered while resumed, reloads the list the same way,
 * and the menu clears, shuffles, unshuffles or saves the queue as a playlist.
 */
package com.garlafen.ezplayer.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.garlafen.ezplayer.DbHelper;
import com.garlafen.ezplayer.PlayerUtils;
import com.garlafen.ezplayer.Playlist;
import com.garlafen.ezplayer.R;
import com.garlafen.ezplayer.Song;
import com.garlafen.ezplayer.adapters.QueueAdapter;

public class QueueActivity extends FragmentActivity {
	
	private DragSortListView list;
	/**
	 * Row layout chosen by skin in onCreate; it must be set before populateList or any listener
	 * builds an adapter.
	 */
	private int queueItem;
	private QueueAdapter adapter;
	/**
	 * Used by the listeners and the receiver, since this inside them refers to the anonymous
	 * object.
	 */
	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		context = this;
		
		// Register to receive track change messages
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("trackChanged"));
		
		// Switch layout according to settings
		int skin = PlayerUtils.getSkin();
		switch (skin) {
		case 1:
			setContentView(R.layout.s1_activity_queue);
			queueItem = R.layout.s1_queue_item;
			break;
		default:
			setContentView(R.layout.activity_queue);
			queueItem = R.layout.queue_item;
			break;
		}

		list = (DragSortListView)findViewById(R.id.listQueue);
		// The drop and remove handlers are field initialisers, which run at construction, so they
		// are ready to attach here.
		list.setDropListener(onDrop);
		list.setRemoveListener(onRemove);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				DbHelper dbhelper = new DbHelper(context);
				Song s = (Song) parent.getItemAtPosition(position);
				// The tapped Song becomes current in the database first; the "play" broadcast
				// below carries no track, only a status.
				dbhelper.setCurrentSong(s);
				
				// To make the list view not scroll to top on update
				Parcelable state = list.onSaveInstanceState();
				// Reload the queue from the database
				Song[] dataArray = dbhelper.getQueue();
				adapter = new QueueAdapter(context, queueItem, dataArray);
				list.setAdapter(adapter);
				//restore 
				list.onRestoreInstanceState(state);
				Intent playIntent = new Intent("trackController");
				playIntent.putExtra("status", "play");
				LocalBroadcastManager.getInstance(context).sendBroadcast(playIntent);
				
				dbhelper.close();
			}
			
		});
		
		// onResume calls populateList again, so on first start the list is loaded twice.
		populateList();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.queue, menu);
		return true;
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		
		int id = item.getItemId();
		
		// Clearing erases the queue, broadcasts "stop" and reloads the now empty list; returning
		// true marks the item handled.
		if (id == R.id.action_clear_queue) { 
			 DbHelper dbhelper = new DbHelper(this); 
			 dbhelper.eraseQueue(); 
			 dbhelper.close(); 
			 Intent stopIntent = new Intent("trackController"); 
			 stopIntent.putExtra("stop", "stop"); 
			 LocalBroadcastManager.getInstance(this).sendBroadcast(stopIntent); 
			 populateList();
			 return true;
			 } else if (id == R.id.action_shuffle_queue) { 
				 DbHelper dbhelper = new DbHelper(this); 
				 // Shuffle and unshuffle only reorder the stored queue and reload the list; no
				 // broadcast is sent.
				 dbhelper.reshuffle();
				 dbhelper.close();
				 populateList();
				 return true;
			 } else if (id == R.id.action_unshuffle_queue) { 
				 DbHelper dbhelper = new DbHelper(this); 
				 dbhelper.reshuffleBack();
				 dbhelper.close();
				populateList();
				return true;
		 } else if (id == R.id.action_save_as_playlist) {
			 // Get name for Playlist in a dialog.
			 AlertDialog.Builder builder = new AlertDialog.Builder(context);
			 LayoutInflater inflater = getLayoutInflater();
			 // The dialog view is final so the click handler can read the name field from it
			 // later.
			 final View v = inflater.inflate(R.layout.new_playlist_dialog, null);
			 builder.setView(v).setTitle(getString(R.string.new_playlist)).setPositiveButton(R.string.ok, 
					 new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int id) {
				            // User touched the dialog's positive button
				        	// Check if playlist name is entered and create a playlist of the name.
				        	EditText editText = (EditText) v.findViewById(R.id.editTextPlaylistName);
							// An empty name does nothing, though the dialog still closes.
							if (editText.getText().length() > 0) {
								DbHelper dbhelper = new DbHelper(context);
								String name = editText.getText().toString(); 
					        	// The playlist is built from a fresh read of the queue when OK is
					        	// pressed, not from the adapter's array.
					        	Playlist playlist = new Playlist(name,dbhelper.getQueue());
					            // Sync to database
								if (dbhelper.createPlaylist(playlist) == true) {
									Toast.makeText(context, getString(R.string.playlist) + " " + name + " " + getString(R.string.playlist_created), Toast.LENGTH_SHORT).show(); 
								} else {
									Toast.makeText(context, getString(R.string.playlist) + " " + name + " " + getString(R.string.playlist_exists), Toast.LENGTH_SHORT).show();
								}
								
								dbhelper.close();
							}
				        	
				        }
				    });
			    AlertDialog dialog = builder.create();
			    dialog.show();
		 }

	 // Save-as-playlist only shows the dialog and then reaches this superclass call, as do unknown
	 // items.
	 return super.onOptionsItemSelected(item); 

	} 
	
	// Method to load items into the listview
	public void populateList() {
		DbHelper dbhelper = new DbHelper(this);
		Song[] dataArray = dbhelper.getQueue();
		// Builds a new adapter over a fresh array; unlike the listeners, this does not keep the
		// scroll position.
		adapter = new QueueAdapter(this, queueItem, dataArray);
		list.setAdapter(adapter);
		
		dbhelper.close();
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			boolean trackChanged = intent.getBooleanExtra("songChanged", false);
			// Only intents with "songChanged" true trigger a reload; others are ignored.
			if (trackChanged == true) {
				DbHelper dbhelper = new DbHelper(context);
				
				// To make the list view not scroll to top on update.
				Parcelable state = list.onSaveInstanceState();
				// Reload the queue from the database
				Song[] dataArray = dbhelper.getQueue();
				adapter = new QueueAdapter(context, queueItem, dataArray);
				list.setAdapter(adapter);
				// Restore 
				list.onRestoreInstanceState(state);
				
				dbhelper.close();
			}
		}
	};
	
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		
		@Override
		public void drop(int from, int to) {
			
			DbHelper dbhelper = new DbHelper(context);
			// from and to are the positions DragSortListView reports, passed to swap unchanged.
			dbhelper.swap(from, to);
			
			// To make the list view not scroll to top on update.
			Parcelable state = list.onSaveInstanceState();
			// Reload the queue from the database
			Song[] dataArray = dbhelper.getQueue();
			adapter = new QueueAdapter(context, queueItem, dataArray);
			list.setAdapter(adapter);
			// Restore 
			list.onRestoreInstanceState(state);
			
			dbhelper.close();
				
		}
	};
	
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		
		@Override
		public void remove(int which) {
			DbHelper dbhelper = new DbHelper(context);
			
			// When removeFromQueue returns true a "stop" command is broadcast as well; the list is
			// reloaded either way.
			if (dbhelper.removeFromQueue(which) == true) {
				Intent queueIntent = new Intent("trackController");
				queueIntent.putExtra("stop", "stop");
				LocalBroadcastManager.getInstance(context).sendBroadcast(queueIntent);
			}
			
			// To make the list view not scroll to top on update.
			Parcelable state = list.onSaveInstanceState();
			// Reload the queue from the database
			Song[] dataArray = dbhelper.getQueue();
			adapter = new QueueAdapter(context, queueItem, dataArray);
			list.setAdapter(adapter);
			// Restore 
			list.onRestoreInstanceState(state);
			
			dbhelper.close();
			
		}
	};
	
	@Override
	protected void onPause() {
		// Paired with the registration in onResume; track changes while paused are not shown, and
		// populateList in onResume catches up.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}
	
	@Override
	protected void onResume() {

		populateList();
		
		// Register to receive messages.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("trackChanged"));

		super.onResume();
		
	}

}
