/*
 * Drives QueueActivity's drag-sort list against the queue held by db, and checks that the list,
 * the current song and the commands sent for the player stay in step. The first test plays a row,
 * drags rows and removes rows. It then advances db as the service would and sends a trackChanged
 * broadcast with songChanged set. The second test works the options menu: shuffle, unshuffle, save
 * as playlist and clear. The queue is filled before the activity is set up, and the list shows it
 * straight away.
 */
package com.garlafen.ezplayer;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.garlafen.ezplayer.activities.QueueActivity;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class QueueTest extends AppTest {

	@Test
	public void queueIsPlayedReorderedAndEdited() {
		db.enqueueAll(new Song[] { song("Moon Tide"), song("Echo"), song("Dawn"), song("Open Road") });
		QueueActivity queue = Robolectric.setupActivity(QueueActivity.class);
		DragSortListView list = (DragSortListView) queue.findViewById(R.id.listQueue);
		assertEquals("Moon Tide,Echo,Dawn,Open Road", shown(list));
		// Row 0 carries the playing marker before anything is tapped, so the first song of a fresh
		// queue counts as current.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.imgPlaying).getVisibility());
		assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.imgPlaying).getVisibility());

		// Tapping row 1 makes Echo current, sends a play status command and moves the marker to
		// that row.
		tap(list, 1);
		assertEquals("Echo", db.getCurrentSong()._filename);
		assertEquals("play", lastCommand("status"));
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.imgPlaying).getVisibility());

		// dragging keeps the current song
		list.moveItem(0, 2);
		// Moving row 0 to 2 shifts the rows between up by one: Moon Tide,Echo,Dawn,Open Road
		// becomes Echo,Dawn,Moon Tide,Open Road.
		assertEquals("Echo,Dawn,Moon Tide,Open Road", shown(list));
		assertEquals("Echo", db.getCurrentSong()._filename);
		list.moveItem(3, 0);
		// This order is read from db.getQueue rather than from the list, so the stored order
		// follows the drag too.
		assertEquals("Open Road,Echo,Dawn,Moon Tide", titles(db.getQueue()));
		assertEquals("Echo", db.getCurrentSong()._filename);

		// Open Road is not playing, so removing it must send no stop command.
		list.removeItem(0);
		idle();
		assertEquals("Echo,Dawn,Moon Tide", shown(list));
		assertEquals("Echo", db.getCurrentSong()._filename);
		assertNull(lastCommand("stop"));
		// Row 0 is now Echo, the song playing, so removing it sends stop.
		list.removeItem(0);
		idle();
		assertEquals("Dawn,Moon Tide", shown(list));
		assertEquals("stop", lastCommand("stop"));

		// the service moved on
		db.nextSong(1);
		// db has moved on as the service would; the broadcast, with songChanged set, makes the
		// open screen place its marker on row 0.
		Intent changed = new Intent("trackChanged").putExtra("songChanged", true);
		LocalBroadcastManager.getInstance(app).sendBroadcast(changed);
		idle();
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.imgPlaying).getVisibility());
	}

	@Test
	public void queueMenu() {
		db.enqueueAll(new Song[] { song("Moon Tide"), song("Echo"), song("Dawn"), song("Open Road"), song("blue hour") });
		// Echo is made current before the screen opens, so each menu action can be checked to keep
		// it.
		db.nextSong(1);
		QueueActivity queue = Robolectric.setupActivity(QueueActivity.class);
		DragSortListView list = (DragSortListView) queue.findViewById(R.id.listQueue);
		String order = "Moon Tide,Echo,Dawn,Open Road,blue hour";
		// A shuffle can leave the order unchanged by chance, so it is retried up to 20 times until
		// the list differs.
		for (int i = 0; i < 20 && shown(list).equals(order); i++) {
			shadowOf(queue).clickMenuItem(R.id.action_shuffle_queue);
		}
		assertNotEquals(order, shown(list));
		assertEquals("Echo", db.getCurrentSong()._filename);
		// Unshuffle restores the exact order the songs were queued in.
		shadowOf(queue).clickMenuItem(R.id.action_unshuffle_queue);
		assertEquals(order, shown(list));
		assertEquals("Echo", db.getCurrentSong()._filename);

		shadowOf(queue).clickMenuItem(R.id.action_save_as_playlist);
		// The save action asks for a name, and the playlist stored under it holds the queue in its
		// shown order.
		enterName("Saved");
		assertEquals(order, titles(db.getPlaylist("Saved", app)._songs));

		// Clearing empties the list and stops playback.
		shadowOf(queue).clickMenuItem(R.id.action_clear_queue);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("stop", lastCommand("stop"));
	}
}
