/*
 * Robolectric tests of the playlists screen. Row 0 of its parent list makes a new playlist, and
 * tapping a playlist row opens that playlist's songs in a drag-sort list on the same screen. The
 * tests check that empty and duplicate names are refused, the row texts, queueing, and renaming
 * and deleting through the long-press menu. They also check that tapping a song queues the whole
 * playlist, and that moves and removals are saved. The last test checks that the scroll place
 * survives edits, and that the open list survives recreation and back. Each test runs the looper
 * after opening the screen, before reading its lists.
 */
package com.garlafen.ezplayer;

import android.widget.ListView;

import com.garlafen.ezplayer.activities.PlaylistsActivity;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

public class PlaylistsTest extends AppTest {

	@Test
	public void playlistsAreMadeRenamedDeletedAndPlayed() {
		db.createPlaylist(new Playlist("Night", new Song[] { song("Moon Tide"), song("Echo") }));
		db.enqueue(song("Dawn"));
		PlaylistsActivity screen = Robolectric.setupActivity(PlaylistsActivity.class);
		idle();
		ListView list = (ListView) screen.findViewById(R.id.listViewParentFragment);
		// An empty name adds nothing. "Empty" adds a playlist, and "Night" is refused with a
		// toast, leaving the add row and two playlists.
		tap(list, 0);
		enterName("");
		tap(list, 0);
		enterName("Empty");
		tap(list, 0);
		enterName("Night");
		assertEquals("Playlist Night already exists", ShadowToast.getTextOfLatestToast());
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Night", text(row(list, 1), R.id.textViewPlaylistName));
		assertEquals("2 songs", text(row(list, 1), R.id.textViewPlaylistItems));
		// The row shows the summed length of both songs; with Echo at 59 s, Moon Tide makes up the
		// other 185 s, 244 s in all.
		assertEquals("04:04", text(row(list, 1), R.id.textViewPlaylistLength));
		assertEquals("0 songs", text(row(list, 2), R.id.textViewPlaylistItems));

		// Queueing an empty playlist only shows a toast and leaves the queue as it was.
		row(list, 2).findViewById(R.id.imgPlaylistAddToQueue).performClick();
		assertEquals("This playlist is empty", ShadowToast.getTextOfLatestToast());
		assertEquals("Dawn", titles(db.getQueue()));
		// Queueing a playlist replaces the queue with its songs, makes the first current and plays
		// it.
		row(list, 1).findViewById(R.id.imgPlaylistAddToQueue).performClick();
		assertEquals("Moon Tide,Echo", titles(db.getQueue()));
		assertEquals("Moon Tide", db.getCurrentSong()._filename);
		assertEquals("play", lastCommand("status"));

		// Long-press item 0 renames the playlist and item 1 deletes it.
		longPress(list, 2);
		chooseItem(0);
		enterName("Later");
		assertEquals("Later", text(row(list, 2), R.id.textViewPlaylistName));
		longPress(list, 2);
		chooseItem(1);
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void onePlaylistPlaysAndKeepsItsOrder() {
		db.createPlaylist(new Playlist("Night", new Song[] { song("Moon Tide"), song("Echo"), song("Dawn") }));
		db.enqueue(song("Open Road"));
		PlaylistsActivity screen = Robolectric.setupActivity(PlaylistsActivity.class);
		idle();
		tap((ListView) screen.findViewById(R.id.listViewParentFragment), 1);
		DragSortListView list = (DragSortListView) screen.findViewById(R.id.listPlaylistChild);
		assertEquals("Moon Tide,Echo,Dawn", shown(list));
		// Rows are numbered from 1 with a trailing dot, so row 1 reads "2.".
		assertEquals("2.", text(row(list, 1), R.id.txtQueueNumber));

		// Tapping a song replaces the queue with the whole playlist (dropping Open Road) and makes
		// the tapped song current.
		tap(list, 1);
		assertEquals("Moon Tide,Echo,Dawn", titles(db.getQueue()));
		assertEquals("Echo", db.getCurrentSong()._filename);
		assertEquals("play", lastCommand("status"));

		// moveItem(0, 2) takes Moon Tide to the end, and the new order is saved to the playlist at
		// once.
		list.moveItem(0, 2);
		assertEquals("Echo,Dawn,Moon Tide", titles(db.getPlaylist("Night", app)._songs));
		// Removing row 1 (Dawn) updates both the saved playlist and the shown list.
		list.removeItem(1);
		idle();
		assertEquals("Echo,Moon Tide", titles(db.getPlaylist("Night", app)._songs));
		assertEquals("Echo,Moon Tide", shown(list));
	}

	@Test
	public void aLongPlaylistKeepsItsPlaceWhenEditedOrRecreated() {
		// Forty songs, alternating Echo and Dawn, make the list long enough to scroll to row 20.
		Song[] songs = new Song[40];
		for (int i = 0; i < songs.length; i++) {
			songs[i] = song(i % 2 == 0 ? "Echo" : "Dawn");
		}
		db.createPlaylist(new Playlist("Long", songs));
		ActivityController<PlaylistsActivity> controller = Robolectric.buildActivity(PlaylistsActivity.class).setup();
		idle();
		tap((ListView) controller.get().findViewById(R.id.listViewParentFragment), 1);
		DragSortListView list = (DragSortListView) controller.get().findViewById(R.id.listPlaylistChild);
		list.setSelection(20);
		idle();
		// Both a move and a removal below the first visible row leave the list scrolled to row 20.
		list.moveItem(21, 23);
		idle();
		assertEquals(20, list.getFirstVisiblePosition());
		list.removeItem(21);
		idle();
		assertEquals(20, list.getFirstVisiblePosition());

		// After recreation the song list is still shown, and back returns to the list of
		// playlists.
		controller.recreate();
		idle();
		assertNotNull(controller.get().findViewById(R.id.listPlaylistChild));
		controller.get().onBackPressed();
		idle();
		assertNotNull(controller.get().findViewById(R.id.listViewParentFragment));
	}
}
