/*
 * Pairs a playlist name with its songs and sums their lengths.
 */
package com.garlafen.ezplayer;

public class Playlist {

	public String _listName;
	public Song[] _songs = null;

	public Playlist(String name, Song[] songs) {
		super();
		_listName = name;
		_songs = songs;
	}
	
	/**
	 * Adds every _length that parses as an integer and skips the rest; _songs must not be null.
	 */
	public int getTotalDuration() {
		int duration = 0;
		for (int i = 0; i < _songs.length; i++) { 
			try{
				Integer.valueOf(_songs[i]._length);
			} catch(NumberFormatException e) {
				continue;
			}
			duration += Integer.valueOf(_songs[i]._length);
		}
		return duration;
	}
}
