/*
 * Binds an array of Song objects to rows showing file name, artist, album and formatted length,
 * reusing child views through a FileHandlerHolder kept in each row's tag. Each row's add icon
 * carries its song as a tag, and tapping it enqueues that song through a short-lived DbHelper and
 * shows a toast naming the file.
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
import android.widget.Toast;

import com.garlafen.ezplayer.DbHelper;
import com.garlafen.ezplayer.PlayerUtils;
import com.garlafen.ezplayer.R;
import com.garlafen.ezplayer.Song;

/**
 * 
 * Adapter for the song list.
 *
 */

public class SongAdapter extends ArrayAdapter<Song> {
	Context context;
	int resourceId;
	Song[] data = null;

	public SongAdapter(Context context, int layoutResourceId, Song[] data) {
		super(context, layoutResourceId, data);
		
		this.context = context;
		this.resourceId = layoutResourceId;
		this.data = data;
		
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		FileHandlerHolder holder = null;
		
		if(row == null) {
			
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(resourceId, parent, false);
			
			holder = new FileHandlerHolder();
			
			holder.fileName = (TextView) row.findViewById(R.id.txtTitle);
			holder.artist = (TextView) row.findViewById(R.id.txtArtist);
			holder.album = (TextView) row.findViewById(R.id.txtAlbum);
			holder.clickable = (ImageView) row.findViewById(R.id.imgAddToQueue);
			holder.length = (TextView) row.findViewById(R.id.txtLength);

			row.setTag(holder);
		} else {
			holder = (FileHandlerHolder) row.getTag();
		}
		
		// Every position, 0 included, is a song row; there is no header layout here.
		Song file = data[position];
		
		holder.fileName.setText(file._filename);
		holder.artist.setText(file._artist);
		holder.album.setText(file._album);
		
		// A length that does not parse as an integer is shown as the formatted value of 0 rather
		// than "n/a", so such rows read as zero-length.
		try {
			holder.length.setText(PlayerUtils.getFormattedTime(Integer.valueOf(file._length)));
		} catch (NumberFormatException nfe) {
			holder.length.setText(PlayerUtils.getFormattedTime(0));
		}
		
		// The listener reads the song back from the clicked view's tag, so a recycled row enqueues
		// the song it currently shows.
		holder.clickable.setTag(file);
		holder.clickable.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Song s = (Song) v.getTag();
				// A DbHelper is opened and closed per tap, so no connection stays open between
				// clicks.
				DbHelper db = new DbHelper(context);
				db.enqueue(s);
				db.close();
				Toast.makeText(context, s._filename+" "+context.getString(R.string.added_to_the_queue), Toast.LENGTH_SHORT).show();
			}
		});
		
		return row;
	}
	
	static class FileHandlerHolder {
		TextView fileName, artist, album, length;
		ImageView clickable;
	}
}
