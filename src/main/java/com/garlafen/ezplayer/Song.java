/*
 * Holds one audio track's details from the media store, looks up its album art path by album id,
 * and orders tracks by _filename ignoring case, which is the order Collections.sort gives album
 * children.
 */
package com.garlafen.ezplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AlbumColumns;

public class Song implements Comparable<Song>{
	public int _icon;
	public String _filename;
	public String _path;
	public String _artist;
	public String _length; 
	public String _albumId;
	public String _album;
	
	public Song(int icon, String filename, String path, String artist, String length, String albumId, String album)
	{
		this._icon = icon;
		this._filename = filename;
		this._path = path;
		this._artist = artist;
		this._length = length;
		this._albumId = albumId;
		this._album = album;
	}
	
	/**
	 * Queries the album art column of the album row whose _ID equals _albumId and returns it, or
	 * an empty string when no album row matches.
	 */
	public String getThumbPath(Context context)
	{
		String data = "";
		
		ContentResolver cr =context.getContentResolver();
		 Cursor cursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
		          new String[]{MediaStore.Audio.Albums._ID, AlbumColumns.ALBUM_ART},
		 		    MediaStore.Audio.Albums._ID +"=?",
		 		    new String[]{String.valueOf(_albumId)},
		          null);
		 if(cursor.moveToFirst())
		 {
			
			data = cursor.getString(cursor.getColumnIndex(AlbumColumns.ALBUM_ART));
		 }
		 
		 cursor.close();
		 return data;
		
	}
	
	@Override
	public int compareTo(Song file) {
		 // Ignoring case, "apple" sorts before "Banana", while a plain compareTo would put
		 // "Banana" first.
		 return this._filename.compareToIgnoreCase(file._filename);
	}
}
