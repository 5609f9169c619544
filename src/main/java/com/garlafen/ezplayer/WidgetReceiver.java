/*
 * Turns widget button intents into player commands: "next" and "previous" move the current song in
 * DbHelper and then send a local trackController broadcast with status "play", "play" sends status
 * "toggle", and any other or missing widget extra is ignored.
 */
package com.garlafen.ezplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class WidgetReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (intent.getStringExtra("widget")!=null){
		 if(intent.getStringExtra("widget").equals("next")||intent.getStringExtra("widget").equals("previous"))
		 {
			 // The song change is written before the broadcast, so it is in place when "play" goes
			 // out.
			 DbHelper db = new DbHelper(context);
			 if (intent.getStringExtra("widget").equals("next"))
			 {
				 db.nextSong(1);
			 }
			 else
			 {
				 db.previousSong();
			 }
			 Intent widgetIntent = new Intent("trackController");
		     widgetIntent.putExtra("status", "play");
		     LocalBroadcastManager.getInstance(context).sendBroadcast(widgetIntent);
			 
			 db.close();
		 }
		 else if(intent.getStringExtra("widget").equals("play"))
		 {
			 Intent widgetIntent = new Intent("trackController");
		     widgetIntent.putExtra("status", "toggle");
		     LocalBroadcastManager.getInstance(context).sendBroadcast(widgetIntent);
		 }
		}
	}
}
