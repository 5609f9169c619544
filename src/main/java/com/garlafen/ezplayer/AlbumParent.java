/*
 * Holds one album's name, artist, thumbnail path and its list of Song children, keeping the list
 * passed in rather than a copy.
 */
package com.garlafen.ezplayer;

import java.util.ArrayList;

public class AlbumParent {
	public ArrayList<Song> _children;
    public String _albumArtist;
    public String _albumName;
    public String _thumbPath;
    
    public AlbumParent(String album, String thumbPath, String artist, ArrayList<Song> children) {
        _children = children;
        _albumArtist = artist;
        _albumName = album;
        _thumbPath = thumbPath;
    }

}
