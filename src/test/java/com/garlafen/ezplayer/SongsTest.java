/*
 * Drives SongsActivity's list of library songs: sort order, the per-row add button, tapping to
 * play, search, the add-all and clear-queue menu actions, and long-press into playlists. After
 * each step the queue and current song are read back from db.
 */
package com.garlafen.ezplayer;

import android.widget.EditText;
import android.widget.ListView;

import com.garlafen.ezplayer.activities.PlayerActivity;
import com.garlafen.ezplayer.activities.SongsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SongsTest extends AppTest {

	@Test
	public void songsAreSortedSearchedQueuedAndPlayed() {
		SongsActivity songs = Robolectric.setupActivity(SongsActivity.class);
		ListView list = (ListView) songs.findViewById(R.id.listSongs);
		// Sorting ignores case, so blue hour comes first.
		assertEquals("blue hour,Dawn,Echo,Moon Tide,Open Road", shown(list));

		// The add button on row 1 queues Dawn alone and names it in a toast.
		row(list, 1).findViewById(R.id.imgAddToQueue).performClick();
		assertEquals("Dawn added to the queue", ShadowToast.getTextOfLatestToast());
		// Tapping row 3 queues Moon Tide after Dawn, makes it current, sends play and opens
		// PlayerActivity.
		tap(list, 3);
		assertEquals("Dawn,Moon Tide", titles(db.getQueue()));
		assertEquals("Moon Tide", db.getCurrentSong()._filename);
		assertEquals("play", lastCommand("status"));
		assertEquals(PlayerActivity.class, nextScreen());

		((EditText) songs.findViewById(R.id.search)).setText("HO");
		// Search matches anywhere in a title and ignores case, so HO finds blue hour and Echo.
		assertEquals("blue hour,Echo", shown(list));
		shadowOf(songs).clickMenuItem(R.id.action_add_all);
		// Add all queues only the rows shown, in shown order, after the songs already queued.
		assertEquals("Dawn,Moon Tide,blue hour,Echo", titles(db.getQueue()));

		shadowOf(songs).clickMenuItem(R.id.clear_queue);
		assertEquals(0, db.getQueue().length);
		assertEquals("stop", lastCommand("stop"));
		((EditText) songs.findViewById(R.id.search)).setText("none");
		// With no row matching, add all leaves the queue empty.
		shadowOf(songs).clickMenuItem(R.id.action_add_all);
		assertEquals(0, db.getQueue().length);
	}

	@Test
	public void longPressAddsToAPlaylist() {
		ListView list = (ListView) Robolectric.setupActivity(SongsActivity.class).findViewById(R.id.listSongs);
		addToNewPlaylist(list, 4, "");
		assertEquals(1, db.getPlaylists(app).length);
		addToNewPlaylist(list, 4, "Road");
		assertEquals("Playlist Road created", ShadowToast.getTextOfLatestToast());
		longPress(list, 2);
		chooseItem(0);
		// The second choice, item 1, adds Echo to Road after Open Road.
		chooseItem(1);
		assertEquals("Open Road,Echo", titles(db.getPlaylist("Road", app)._songs));
		// A second playlist named Road is refused, and the existing one keeps its songs.
		addToNewPlaylist(list, 0, "Road");
		assertEquals("Playlist Road already exists", ShadowToast.getTextOfLatestToast());
		assertEquals("Open Road,Echo", titles(db.getPlaylist("Road", app)._songs));
	}

	/**
	 * Long press, the first item twice, then a name: the route that adds the pressed song to a new
	 * playlist of that name.
	 */
	private static void addToNewPlaylist(ListView list, int position, String name) {
		longPress(list, position);
		chooseItem(0);
		chooseItem(0);
		enterName(name);
	}
}
