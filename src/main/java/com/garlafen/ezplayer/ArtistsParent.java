/*
 * Groups a list of Song objects under one artist name, keeping the list as passed.
 */
package com.garlafen.ezplayer;

import java.util.ArrayList;

public class ArtistsParent {
	public ArrayList<Song> _children;
    public String _artistName;
    
    public ArtistsParent(String artist, ArrayList<Song> children) {
        _artistName = artist;
        _children = children;
    }

}
