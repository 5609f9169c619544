/*
 * Pairs an int array of band values with a path string.
 */
package com.garlafen.ezplayer;

public class EqualizerSettings {

	public int[] bands;
	public String path;
	
	public EqualizerSettings(int[] bands, String path) {
		this.bands = bands;
		this.path = path;
	}

}
