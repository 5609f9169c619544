/*
 * Formats millisecond durations as clock text and holds the skin choice that the service and
 * fragments read.
 */
package com.garlafen.ezplayer;

public class PlayerUtils {
	
	/**
	 * Static, so one value is shared by all callers; it is 0 until setSkin is called.
	 */
	private static int _skin;

	/**
	 * Works in whole seconds, dropping leftover milliseconds: 65000 gives "01:05", and 3725000 is
	 * 3725 s, so 1 hour, 2 minutes and 5 seconds, giving "1:02:05"; hours are never padded and
	 * appear only from 3600 s on.
	 */
	public static String getFormattedTime(int ms) {
		int seconds = ms / 1000;
		String minutes;
		String finalSeconds;
		String hours;
		
		//get hours
		if (seconds > 3599) {
			int durHours = seconds / 3600;
			hours = String.valueOf(durHours);
		} else {
			hours = "0";
		}
		
		//get seconds
		int durSeconds = seconds % 60;
		if (durSeconds < 10) {
			finalSeconds = "0" + String.valueOf(durSeconds);
		} else {
			finalSeconds = String.valueOf(durSeconds);
		}
		
		//get minutes
		int durMinutes = ((seconds - (seconds % 60)) / 60) % 60;
		minutes = String.valueOf(durMinutes);
		if (Integer.valueOf(minutes) < 10) {
			minutes = "0" + minutes;
		}
		
		int mHours = Integer.valueOf(hours); //will return 0 if our song is less than an hour
		if (mHours > 0) {
			return hours + ":" + minutes + ":" + finalSeconds;
		} else {
			return minutes + ":" + finalSeconds;
		}
	}
	
	public static void setSkin(int skin) {
		_skin = skin;
	}
	
	public static int getSkin() {
		return _skin;
	}

}
