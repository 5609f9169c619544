/*
 * Runs a home-screen widget with play, next and previous buttons. onUpdate builds each widget's
 * layout, chosen by PlayerUtils.getSkin(), and points every button at a broadcast sent back to
 * this same provider class with one of the three ACTION_ constants. When such a click comes back
 * through onReceive, it is re-sent as an app-wide "com.garlafen.ezplayer.widgetbroadcast" intent
 * whose "widget" extra names the command.
 */
package com.garlafen.ezplayer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class EzWidget extends AppWidgetProvider {
		
	public static final String ACTION_PLAY = "com.garlafen.ezplayer.ACTION_PLAY";
	public static final String ACTION_NEXT = "com.garlafen.ezplayer.ACTION_NEXT";
	public static final String ACTION_PREV = "com.garlafen.ezplayer.ACTION_PREV";
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // All instances of my widget
        final int N = appWidgetIds.length;
		
        // Perform this loop for every widget I created
        for (int i=0; i<N; i++) {
            final int widgetId = appWidgetIds[i];
            RemoteViews remoteViews;
            // Skin 0 selects the default widget layout; any other value, such as 1 or 2, uses the
            // s1 layout.
            int skin = PlayerUtils.getSkin();
            switch (skin) {
    			case 0:
    				remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
    				break;
    			default:
    				remoteViews = new RemoteViews(context.getPackageName(), R.layout.s1_widget);
    				break;
    		}
             
            // Register onClickListener
            remoteViews.setOnClickPendingIntent(R.id.widgetButtonPlay, getPendingSelfIntent(context, ACTION_PLAY));
            remoteViews.setOnClickPendingIntent(R.id.widgetButtonNext, getPendingSelfIntent(context, ACTION_NEXT));
            remoteViews.setOnClickPendingIntent(R.id.widgetButtonPrevious, getPendingSelfIntent(context, ACTION_PREV));

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base call keeps the standard widget dispatch, so system update broadcasts still
        // reach onUpdate.
        super.onReceive(context, intent);
        Intent send = new Intent();
    	
        if (intent.getAction().equals(ACTION_PLAY)) {
        	send.putExtra("widget", "play");
        } else if (intent.getAction().equals(ACTION_NEXT)) {
        	send.putExtra("widget", "next");
        } else if (intent.getAction().equals(ACTION_PREV)) {
        	send.putExtra("widget", "previous");
        }
        
        // This is sent for every action received, including system ones, and those carry no
        // "widget" extra.
        send.setAction("com.garlafen.ezplayer.widgetbroadcast");
        context.sendBroadcast(send);
    }
    
    private PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        // Request code and flags are both 0; the three PendingIntents stay separate because their
        // intents differ in action.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
}
