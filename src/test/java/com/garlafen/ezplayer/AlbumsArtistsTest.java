/*
 * Robolectric tests of the albums and artists screens over the sample library that AppTest loads.
 * Each test opens a screen's expandable list, checks which groups and child rows it shows, then
 * taps songs, presses the queue buttons and long-presses rows. It reads the results back from the
 * database's queue and playlists. The helpers at the end open a screen, play a song with two
 * groups expanded, and drive the long-press dialogs. They rely on AppTest's `db`, `app` and
 * recorded player commands, so they only work after its set-up has run.
 */
package com.garlafen.ezplayer;

import android.app.Activity;
import android.content.ContentValues;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.garlafen.ezplayer.activities.AlbumsActivity;
import com.garlafen.ezplayer.activities.ArtistsActivity;
import com.garlafen.ezplayer.activities.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;

public class AlbumsArtistsTest extends AppTest {

	@Test
	public void albumsShowTheirSongsAndQueueThem() {
		ExpandableListView list = open(AlbumsActivity.class, R.id.expandableListView1);
		ExpandableListAdapter albums = list.getExpandableListAdapter();
		assertEquals("Highway,Night Songs", ((AlbumParent) albums.getGroup(0))._albumName + "," + ((AlbumParent) albums.getGroup(1))._albumName);
		// Children come back as the group's `_children` collection, and the first album holds
		// exactly these two songs in this order.
		assertEquals("Echo,Open Road", titles(((AlbumParent) albums.getGroup(0))._children.toArray(new Song[0])));
		// Child (1, 1) is the second song of the second album, so its number label reads "2. "
		// with the trailing space.
		View dawn = albums.getChildView(1, 1, false, null, list);
		assertEquals("2. ", text(dawn, R.id.albumNo));
		assertEquals("Dawn", text(dawn, R.id.albumSongName));
		// A length over an hour is shown with an hours field. The artists screen shows Echo's
		// 59000 ms as "00:59", with two-digit minutes and no hours.
		assertEquals("1:02:05", text(dawn, R.id.albumSongLength));

		// After the tap, the queue holds only Dawn, so the queue-button presses below append to a
		// one-song queue.
		playWithTwoGroupsOpen(list, "Dawn");
		// The group's queue button appends all of the first album's songs in order. The child's
		// button appends one song, here child (1, 0), "blue hour".
		albums.getGroupView(0, false, null, list).findViewById(R.id.imgParentAddToQueue).performClick();
		albums.getChildView(1, 0, false, null, list).findViewById(R.id.imgChildAddToQueue).performClick();
		assertEquals("Dawn,Echo,Open Road,blue hour", titles(db.getQueue()));

		// A new playlist made from a group starts with that group's songs in list order.
		groupToNewPlaylist(list, 0, "Drive");
		assertEquals("Echo,Open Road", titles(db.getPlaylist("Drive", app)._songs));
		// Child (1, 2) is Moon Tide, the third song of the second album. It lands at the end of
		// the playlist made just above.
		songToFirstPlaylist(list, 1, 2);
		assertEquals("Echo,Open Road,Moon Tide", titles(db.getPlaylist("Drive", app)._songs));
	}

	@Test
	public void artistsShowTheirSongsAndQueueThem() {
		// The artists screen keeps its list under a different view id from the albums screen.
		ExpandableListView list = open(ArtistsActivity.class, R.id.expandableListView2);
		ExpandableListAdapter artists = list.getExpandableListAdapter();
		assertEquals("Ben Hale", ((ArtistsParent) artists.getGroup(1))._artistName);
		View echo = artists.getChildView(1, 0, false, null, list);
		assertEquals("Echo", text(echo, R.id.artistsSongName));
		assertEquals("Highway", text(echo, R.id.artistsAlbumName));
		assertEquals("00:59", text(echo, R.id.artistsLength));

		// Child (1, 1) of the artists list is Open Road, the second song of the artist in group 1.
		playWithTwoGroupsOpen(list, "Open Road");
		// Group 0 of the artists list holds three songs, so the queue becomes the tapped song,
		// those three, then Echo from child (1, 0).
		artists.getGroupView(0, false, null, list).findViewById(R.id.imgArtistsParentAddToQueue).performClick();
		artists.getChildView(1, 0, false, null, list).findViewById(R.id.imgArtistsChildAddToQueue).performClick();
		assertEquals("Open Road,blue hour,Dawn,Moon Tide,Echo", titles(db.getQueue()));

		groupToNewPlaylist(list, 0, "Ada");
		assertEquals("blue hour,Dawn,Moon Tide", titles(db.getPlaylist("Ada", app)._songs));
		songToFirstPlaylist(list, 1, 0);
		assertEquals("blue hour,Dawn,Moon Tide,Echo", titles(db.getPlaylist("Ada", app)._songs));
	}

	@Test
	public void aSongWithoutALengthShowsNone() {
		// The inserted row has no DURATION column. It adds a third album and a third artist, which
		// sort in at group 1 of the albums list and group 2 of the artists list.
		ContentValues live = new ContentValues();
		live.put(MediaStore.Audio.Media.DATA, "/music/live.mp3");
		live.put(MediaStore.Audio.Media.TITLE, "Live");
		live.put(MediaStore.Audio.Media.ARTIST, "Cy Moor");
		live.put(MediaStore.Audio.Media.ALBUM, "Live");
		app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, live);
		ExpandableListView albums = open(AlbumsActivity.class, R.id.expandableListView1);
		assertEquals("n/a", text(albums.getExpandableListAdapter().getChildView(1, 0, false, null, albums), R.id.albumSongLength));
		ExpandableListView artists = open(ArtistsActivity.class, R.id.expandableListView2);
		assertEquals("n/a", text(artists.getExpandableListAdapter().getChildView(2, 0, false, null, artists), R.id.artistsLength));
	}

	/**
	 * setupActivity takes the screen through creation, start and resume before the list is looked
	 * up, so its adapter is already filled.
	 */
	private static ExpandableListView open(Class<? extends Activity> screen, int list) {
		return (ExpandableListView) Robolectric.setupActivity(screen).findViewById(list);
	}

	/** Taps the second song of the second group while the first group is open too. */
	private void playWithTwoGroupsOpen(ExpandableListView list, String title) {
		// Both groups are open, so the flat position of child (1, 1) counts group 0's children.
		// With two children in group 0 (the albums case) the rows are header 0, children 1 and 2,
		// header 3, children 4 and 5, giving 5. With three children (the artists case) it gives 6.
		list.expandGroup(0);
		list.expandGroup(1);
		tap(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)));
		// Tapping a song replaces the whole queue with that one song, makes it current, sends
		// "play" and opens the player screen.
		assertEquals(title, titles(db.getQueue()));
		assertEquals(title, db.getCurrentSong()._filename);
		assertEquals("play", lastCommand("status"));
		assertEquals(PlayerActivity.class, nextScreen());
	}

	/** A long press on a song opens only the playlist dialog, where the first playlist is chosen. */
	private static void songToFirstPlaylist(ExpandableListView list, int group, int child) {
		// The long press must report itself consumed; otherwise the row's tap would also run and
		// replace the queue.
		assertTrue(longPress(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child))));
		chooseItem(0);
		chooseItem(1);
	}

	/**
	 * On a group, the long press leads through two choices of the first item to the name dialog,
	 * and the typed name becomes a new playlist.
	 */
	private static void groupToNewPlaylist(ExpandableListView list, int group, String name) {
		longPress(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)));
		chooseItem(0);
		chooseItem(0);
		enterName(name);
	}
}
