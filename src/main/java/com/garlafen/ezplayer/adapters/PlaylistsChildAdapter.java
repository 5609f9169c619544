/*
 * Binds a playlist's songs to numbered rows showing title, artist and formatted length, reusing
 * child views through a FileHandlerHolder kept in each row's tag. The constructor reads the
 * current song once from DbHelper, and getView sets the playing icon invisible on every row.
 */
package com.garlafen.ezplayer.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlafen.ezplayer.DbHelper;
import com.garlafen.ezplayer.PlayerUtils;
import com.garlafen.ezplayer.R;
import com.garlafen.ezplayer.Song;

/**
 * Adapter for the songs of a playlist.
 *
 */
public class PlaylistsChildAdapter extends ArrayAdapter<Song> {
	Context context;
	Song currentSong;
	int resourceId;
	Song[] data = null;

	public PlaylistsChildAdapter(Context context, int layoutResourceId, Song[] data) {
		super(context, layoutResourceId, data);
		
		this.context = context;
		this.resourceId = layoutResourceId;
		this.data = data;
		
		// The database is opened only for this one read and closed at once, so currentSong is a
		// snapshot fixed for the adapter's life.
		DbHelper db = new DbHelper(context);
		currentSong = db.getCurrentSong();
		db.close();

	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		FileHandlerHolder holder = null;
		
		if(row == null) {
			
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(resourceId, parent, false);
			
			holder = new FileHandlerHolder();
			
			holder.number = (TextView) row.findViewById(R.id.txtQueueNumber);
			holder.fileName = (TextView) row.findViewById(R.id.txtQueueTitle);
			holder.artist = (TextView) row.findViewById(R.id.txtQueueArtist);
			holder.length = (TextView) row.findViewById(R.id.txtQueueLength);
			holder.isPlaying = (ImageView) row.findViewById(R.id.imgPlaying);

			row.setTag(holder);
		} else {
			holder = (FileHandlerHolder) row.getTag();
		}
		
		Song file = data[position];
		
		holder.fileName.setText(file._filename);
		holder.artist.setText(file._artist);
		// Numbering is one-based: position 0 shows "1." and position 4 shows "5.".
		holder.number.setText(String.valueOf(position+1)+".");
		
		// _length is parsed as an integer before formatting; non-numeric text throws
		// NumberFormatException, which is caught so the row shows "n/a" instead.
		try {
			holder.length.setText(PlayerUtils.getFormattedTime(Integer.parseInt(file._length)));
		} catch (NumberFormatException nfe) {
			holder.length.setText("n/a");
		}
		
		// Set on every bind because a recycled row may come back with any visibility.
		holder.isPlaying.setVisibility(View.INVISIBLE);
		
		return row;
	}
	
	static class FileHandlerHolder {
		TextView number, fileName, artist, length;
		ImageView isPlaying;
	}
}
