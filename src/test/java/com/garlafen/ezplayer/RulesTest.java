/*
 * Checks the database rules that the screens rely on. These are the queue table's id and sortid
 * runs, next and previous under each repeat state, playlist names and order, and the time
 * formatting and duration sums of PlayerUtils and Playlist. assertGapFree reads the queue table
 * with raw SQL, so it checks the stored rows rather than what getQueue returns. Positions passed
 * to the queue and playlist calls are 0-based.
 */
package com.garlafen.ezplayer;

import android.database.Cursor;

import org.junit.Test;

import static org.junit.Assert.*;

public class RulesTest extends AppTest {

	/** Asserts that ids and sortids each run 1..n without a gap; returns the count. */
	private int assertGapFree() {
		// The query returns one row of aggregates. A run 1..n has n distinct values, minimum 1 and
		// maximum n. On an empty table MIN and MAX are null, which getInt reads as 0, hence the n
		// > 0 cases.
		Cursor c = db.getReadableDatabase().rawQuery("SELECT COUNT(*), COUNT(DISTINCT id), MIN(id), MAX(id), COUNT(DISTINCT sortid), MIN(sortid), MAX(sortid) FROM queue", null);
		c.moveToFirst();
		int n = c.getInt(0);
		assertArrayEquals(new int[] { n, n > 0 ? 1 : 0, n, n, n > 0 ? 1 : 0, n }, new int[] { c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getInt(5), c.getInt(6) });
		c.close();
		return n;
	}

	@Test
	public void queueStaysAGapFreeRun() {
		db.enqueue(song("Echo"));
		db.enqueue(song("Echo"));
		// Queuing the same song twice leaves a single row.
		assertEquals(1, assertGapFree());
		db.enqueueAll(new Song[] { song("Dawn"), song("Moon Tide"), song("Open Road"), song("blue hour") });
		assertEquals(5, assertGapFree());
		// reshuffle and each swap reorder rows, and the run must still hold after every one.
		db.reshuffle();
		db.swap(4, 1);
		assertGapFree();
		db.swap(0, 3);
		assertGapFree();
		String current = db.getCurrentSong()._filename;
		// removeFromQueue takes position id - 1. If the current id is 1 (position 0), position 1
		// is picked; otherwise position 0 is picked. Either way the removed song is not the
		// current one, and false reports that.
		assertFalse(db.removeFromQueue(db.getCurrentSongId() == 1 ? 1 : 0));
		assertEquals(current, db.getCurrentSong()._filename);
		assertEquals(4, assertGapFree());
		// Position id - 1 is the current song itself: true reports its removal, and getCurrentSong
		// then holds no path.
		assertTrue(db.removeFromQueue(db.getCurrentSongId() - 1));
		assertEquals("", db.getCurrentSong()._path);
		assertEquals(3, assertGapFree());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatState() {
		db.enqueueAll(new Song[] { song("Echo"), song("Dawn") });
		// Traced on Echo,Dawn: with repeat one (2) nextSong stays on Echo and returns 2. With
		// repeat off (0) it moves to Dawn and returns 1, then at the end returns 0 and stays. With
		// repeat all (1) it wraps back to Echo and returns 1.
		assertEquals(2, db.nextSong(2));
		assertEquals("Echo", db.getCurrentSong()._filename);
		assertEquals(1, db.nextSong(0));
		assertEquals(0, db.nextSong(0));
		assertEquals("Dawn", db.getCurrentSong()._filename);
		assertEquals(1, db.nextSong(1));
		assertEquals("Echo", db.getCurrentSong()._filename);
		// previousSong from Echo, the first song, wraps round to Dawn.
		db.previousSong();
		assertEquals("Dawn", db.getCurrentSong()._filename);
		db.previousSong();
		assertEquals("Echo", db.getCurrentSong()._filename);
		// the stored repeat state cycles off, all, one
		assertEquals(1, db.toggleRepeatState(1));
		assertEquals(2, db.toggleRepeatState(1));
		assertEquals(0, db.toggleRepeatState(1));
	}

	@Test
	public void playlistsKeepUniqueNamesAndTheirOrder() {
		// Both create calls refuse a name already in use, and the refused createPlaylist adds none
		// of its songs.
		assertTrue(db.createBlankPlaylist(new Playlist("A", null)));
		assertFalse(db.createBlankPlaylist(new Playlist("A", null)));
		assertFalse(db.createPlaylist(new Playlist("A", new Song[] { song("Echo") })));
		assertEquals("", titles(db.getPlaylist("A", app)._songs));
		db.addMultiToPlaylist("A", new Song[] { song("Echo"), song("Dawn"), song("Moon Tide") });
		db.addToPlaylist("A", song("Open Road")._path);
		// swapInPlaylist moves rather than swaps: moving 0 to 2 turns Echo,Dawn,Moon Tide,Open
		// Road into Dawn,Moon Tide,Echo,Open Road.
		db.swapInPlaylist("A", 0, 2);
		assertEquals("Dawn,Moon Tide,Echo,Open Road", titles(db.getPlaylist("A", app)._songs));
		db.swapInPlaylist("A", 3, 0);
		assertEquals("Open Road,Dawn,Moon Tide,Echo", titles(db.getPlaylist("A", app)._songs));
		db.removeFromPlaylist("A", 1);
		// Positions close up after each removal. Removing 1 drops Dawn, then 2 drops Echo, which
		// had been at 3, leaving Open Road,Moon Tide.
		db.removeFromPlaylist("A", 2);
		assertEquals("Open Road,Moon Tide", titles(db.getPlaylist("A", app)._songs));
		// A song added after removals goes to the end.
		db.addToPlaylist("A", song("blue hour")._path);
		assertEquals("Open Road,Moon Tide,blue hour", titles(db.getPlaylist("A", app)._songs));
	}

	@Test
	public void timesAndDurations() {
		// Under an hour, minutes are padded to two digits. An hour or more adds an unpadded hour
		// field, so 3725000 ms shows as 1:02:05.
		assertEquals("00:59", PlayerUtils.getFormattedTime(59000));
		assertEquals("10:00", PlayerUtils.getFormattedTime(600000));
		assertEquals("1:02:05", PlayerUtils.getFormattedTime(3725000));
		Song odd = new Song(0, "Radio", "http://localhost/radio", "", "n/a", null, "");
		// The radio entry adds nothing to the total, so 244000 is the sum of the two library songs
		// alone.
		assertEquals(244000, new Playlist("P", new Song[] { song("Moon Tide"), odd, song("Echo") }).getTotalDuration());
	}
}
