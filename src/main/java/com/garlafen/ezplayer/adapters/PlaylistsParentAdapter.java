/*
 * Binds an array of Playlist objects to list rows: position 0 is a header layout with no holder,
 * and each later position shows the playlist's name, song count and total duration. getParentRow
 * builds rows and attaches a PlaylistHolder to all but the header, and getView rebuilds whenever
 * the position is 0 or the recycled view lacks a holder. Tapping a playlist's icon replaces the
 * queue with that playlist, marks its first song as current and sends a local "trackController"
 * broadcast with status "play".
 */
package com.garlafen.ezplayer.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlafen.ezplayer.DbHelper;
import com.garlafen.ezplayer.PlayerUtils;
import com.garlafen.ezplayer.Playlist;
import com.garlafen.ezplayer.R;

/**
 * 
 * Adapter for the playlists list.
 *
 */
public class PlaylistsParentAdapter extends ArrayAdapter<Playlist> {
	Context context;
	int resourceId;
	Playlist[] data = null;
	/**
	 * Layout for the position-0 header row; resourceId inflates all the others.
	 */
	int firstResId;

	public PlaylistsParentAdapter(Context context, int resId, int resIdFirst, Playlist[] data) {
		super(context, resId, data);
		
		this.context = context;
		this.resourceId = resId;
		this.data = data;
		this.firstResId = resIdFirst;
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		PlaylistHolder holder = null;

		// the first row has its own layout and a recycled first row carries no holder
		if(row == null || position == 0 || row.getTag() == null) {
			
			row = getParentRow(parent, position);
			
			holder = (PlaylistHolder) row.getTag();
			
		} else {
			holder = (PlaylistHolder) row.getTag();
		}
		
		// The header has no holder and nothing to bind, so it is returned as built.
		if(position == 0) {
			return row;
		} else {
			Playlist pl = data[position];
			
			holder.name.setText(pl._listName);
			
			String songsString;
			
			// Exactly one song takes the singular string; 0, 2 or more take the plural, so a
			// playlist of 3 songs reads "3 " followed by the plural string.
			if(pl._songs.length == 1)
				songsString = context.getString(R.string.song);
			else
				songsString = context.getString(R.string.songs);
			
			holder.items.setText(String.valueOf(pl._songs.length)+" "+songsString);
			
			holder.length.setText(PlayerUtils.getFormattedTime(pl.getTotalDuration()));
			
			// The playlist rides on the icon's tag so the click handler acts on whichever playlist
			// is bound to this recycled row at click time.
			holder.clickable.setTag(data[position]);
			
			holder.clickable.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Playlist pl = (Playlist) v.getTag();
					
					// An empty playlist leaves the queue untouched and only shows the empty-queue
					// toast.
					if(pl._songs.length != 0) {
						DbHelper db = new DbHelper(context);
						// Erasing first makes the queue hold only this playlist's songs in array
						// order, and the first one becomes current; the database is closed before
						// the play broadcast goes out.
						db.eraseQueue();
						db.enqueueAll(pl._songs);
						db.setCurrentSong(pl._songs[0]);
						db.close();
						Toast.makeText(context, context.getString(R.string.starting_playlist)+" "+pl._listName, Toast.LENGTH_SHORT).show();
						
						//insert to queue and play
						Intent play = new Intent("trackController");
						play.putExtra("status", "play");
						LocalBroadcastManager.getInstance(context).sendBroadcast(play);
					} else {
						Toast.makeText(context, context.getString(R.string.queue_empty), Toast.LENGTH_SHORT).show();
					}
				}
			});
			
		}
		return row;
	}
	
	/* creates a row; the first row gets its own layout and no holder */
	private View getParentRow(ViewGroup parent, int position) {
		View result;
		
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		PlaylistHolder holder = null;
		
		if(position == 0) {
			result = inflater.inflate(firstResId, parent, false);
			return result;
		}
		else
			result = inflater.inflate(resourceId, parent, false);
		
		// Only non-header rows get a holder, which is what getView's null-tag check relies on to
		// spot a recycled header.
		holder = new PlaylistHolder();
		
		holder.name = (TextView) result.findViewById(R.id.textViewPlaylistName);
		holder.items = (TextView) result.findViewById(R.id.textViewPlaylistItems);
		holder.length = (TextView) result.findViewById(R.id.textViewPlaylistLength);
		holder.clickable = (ImageView) result.findViewById(R.id.imgPlaylistAddToQueue);

		result.setTag(holder);
		
		return result;
	}
	
	static class PlaylistHolder {
		TextView name, items, length;
		ImageView clickable;
	}
}
