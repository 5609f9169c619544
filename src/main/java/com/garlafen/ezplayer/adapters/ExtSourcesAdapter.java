/*
 * Binds an array of Song objects to list rows, where position 0 is always inflated from a separate
 * layout showing the new-external-source label and every later position shows the song's file
 * name, artist and album. Rows after the first cache their child views in a FileHandlerHolder set
 * as the row tag, so recycled rows skip the view lookups; the first row carries no tag, and
 * getView uses that to tell it apart. Tapping a row's add icon enqueues that song through a
 * short-lived DbHelper and shows a toast.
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
import com.garlafen.ezplayer.R;
import com.garlafen.ezplayer.Song;

/**
 * Adapter for external sources list.
 *
 */
public class ExtSourcesAdapter extends ArrayAdapter<Song> {
	Context context;
	int resourceId;
	Song[] data = null;
	/**
	 * Layout resource for the position-0 row only; resourceId inflates every other row.
	 */
	int firstId;

	public ExtSourcesAdapter(Context context, int layoutResourceId, int first, Song[] data) {
		super(context, layoutResourceId, data);
		
		this.context = context;
		this.firstId = first;
		this.resourceId = layoutResourceId;
		this.data = data;
		
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		FileHandlerHolder holder = null;
		
		// Position 0 is inflated fresh on each call and ignores convertView, so data[0] is never
		// bound to a song row.
		if(position == 0) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(firstId, parent, false);
			
			((TextView) row.findViewById(R.id.textNewPlaylist)).setText(R.string.new_external_source);
			
			return row;
		}
		
		// a recycled first row carries no holder and has to be replaced
		if(row == null || row.getTag() == null) {
			
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(resourceId, parent, false);
			
			holder = new FileHandlerHolder();
			
			holder.fileName = (TextView) row.findViewById(R.id.externalSongName);
			holder.artist = (TextView) row.findViewById(R.id.externalArtistName);
			holder.album = (TextView) row.findViewById(R.id.externalAlbumName);
			holder.clickable = (ImageView) row.findViewById(R.id.imgExternalAddToQueue);

			row.setTag(holder);
		} else {
			holder = (FileHandlerHolder) row.getTag();
		}
		
		Song file = data[position];
		
		holder.fileName.setText(file._filename);
		holder.artist.setText(file._artist);
		holder.album.setText(file._album);

		// The song rides on the icon's tag and the listener reads it back from the clicked view,
		// so a recycled row acts on the song bound most recently rather than the one it first
		// showed.
		holder.clickable.setTag(file);
		holder.clickable.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Each tap opens its own DbHelper and closes it right after the enqueue, so no
				// connection is held between clicks.
				Song s = (Song) v.getTag();
				DbHelper db = new DbHelper(context);
				db.enqueue(s);
				db.close();
				Toast.makeText(context, s._filename+" "+context.getString(R.string.added_to_the_queue), Toast.LENGTH_SHORT).show();
			}
		});
		
		return row;
	}
	
	static class FileHandlerHolder {
		TextView fileName, artist, album;
		ImageView clickable;
	}
}
