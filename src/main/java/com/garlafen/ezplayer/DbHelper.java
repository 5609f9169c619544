/*
 * Stores the music player's lasting state in one SQLite database through SQLiteOpenHelper: the
 * play queue, a pointer to the current song, playlists and their items, equalizer, preset and
 * balance values kept per path, on/off settings and external sources. The queue keeps two
 * numberings, id for the order songs were added and sortid for the play order, and its methods
 * keep both running 1..n with no gaps. The current table stores a sortid, so methods that renumber
 * the queue save the current song first and then re-point it by path through setCurrentSong.
 * Playlists are looked up by name, and their items are ordered by a sortid kept within one list
 * id. Most methods open the database, do their work and close it, so a method that calls another
 * fetches a new handle afterwards.
 */
package com.garlafen.ezplayer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.MediaStore;

import java.util.Random;

public class DbHelper extends SQLiteOpenHelper {

	/**
	 * Opens ezplayer.db at schema version 4; an existing database stored at a lower version goes
	 * through onUpgrade instead of onCreate.
	 */
	public DbHelper(Context context) {
		super(context, "ezplayer.db", null, 4);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each queue row carries two numbers: id records the order songs were added and sortid the
		// play order. Both run 1..n without gaps, and the current table stores a sortid, not an
		// id.
		db.execSQL("CREATE TABLE IF NOT EXISTS queue (id int UNIQUE, title TEXT, path TEXT, artist TEXT, length TEXT, albumid TEXT, album TEXT, sortid int);");
		// setCurrentSong replaces this table's single row, while nextSong and previousSong update
		// it in place, which changes nothing if no row exists yet.
		db.execSQL("CREATE TABLE IF NOT EXISTS current (id int);");
		// Settings are name/option text pairs; the getters below read a row by name without
		// checking that it exists, so each name they use must be seeded here or in onUpgrade.
		db.execSQL("CREATE TABLE IF NOT EXISTS settings (name TEXT, option TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS playlists (id int, name TEXT)");
		// Items link to their list through lid and are ordered by a sortid that starts at 1 within
		// each list.
		db.execSQL("CREATE TABLE IF NOT EXISTS playlists_items (lid int, path TEXT, sortid int)");
		// The equalizer, presets and balance tables are keyed by path, and the rows whose path is
		// "global" are seeded below as the defaults.
		db.execSQL("CREATE TABLE IF NOT EXISTS equalizer (path TEXT, band1 int, band2 int, band3 int, band4 int, band5 int);");
		db.execSQL("CREATE TABLE IF NOT EXISTS presets (path TEXT, presetid int)");
		db.execSQL("CREATE TABLE IF NOT EXISTS balance (balance int, path TEXT)");

		// Default table data
		ContentValues val = new ContentValues();
		val.put("name", "repeat");
		val.put("option", "0");
		db.insert("settings", null, val);

		val = new ContentValues();
		val.put("name", "shuffle");
		val.put("option", "0");
		db.insert("settings", null, val);

		val = new ContentValues();
		val.put("name", "lockscreen");
		val.put("option", "1");
		db.insert("settings", null, val);

		val = new ContentValues();
		val.put("name", "notification");
		val.put("option", "1");
		db.insert("settings", null, val);

		val = new ContentValues();
		val.put("name", "headphonesOff");
		val.put("option", "1");
		db.insert("settings", null, val);

		// Global defaults: preset 0, all five bands at 0, and balance 50.
		ContentValues data = new ContentValues();
		data.put("path", "global");
		data.put("presetid", 0);
		db.insert("presets", null, data);

		data = new ContentValues();
		data.put("path", "global");
		data.put("band1", 0);
		data.put("band2", 0);
		data.put("band3", 0);
		data.put("band4", 0);
		data.put("band5", 0);
		db.insert("equalizer", null, data);

		data = new ContentValues();
		data.put("path", "global");
		data.put("balance", 50);
		db.insert("balance", null, data);

		val = new ContentValues();
		val.put("name", "skin");
		val.put("option", "1");
		db.insert("settings", null, val);

		// Created here as well as in onUpgrade, so a fresh install and an upgraded one end up with
		// the same tables.
		db.execSQL("CREATE TABLE IF NOT EXISTS external (title TEXT, path TEXT, artist TEXT, album TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Databases from version 1 or earlier lack the skin setting that getSkin needs.
		if (oldVersion <= 1) {
			ContentValues val = new ContentValues();
			val.put("name", "skin");
			val.put("option", "1");
			db.insert("settings", null, val);
		}
		// CREATE TABLE IF NOT EXISTS makes this step harmless when the external table is already
		// present.
		if (oldVersion <= 4) {
			db.execSQL("CREATE TABLE IF NOT EXISTS external (title TEXT, path TEXT, artist TEXT, album TEXT)");
		}
	}

	/**
	 * Appends one song unless its path is already queued, giving it an id and a sortid one past
	 * the highest id; with ids 1..3 the new row gets 4 and 4. If the queue was empty, the song
	 * also becomes current.
	 */
	public void enqueue(Song song) {
		SQLiteDatabase db = getWritableDatabase();
		String[] columns = { "id" };
		String[] where = { song._path };
		Cursor c = db.query("queue", columns, "path=?", where, null, null, null, null);
		if (c.moveToFirst()) {
			c.close();
			db.close();
		} else {
			c.close();
			int nextId = 0;
			columns = new String[] { "id" };
			// Sorting by id descending with a limit of 1 yields the highest id. For an empty queue
			// no row comes back, so nextId stays 0.
			c = db.query("queue", columns, null, null, null, null, "id DESC", "1");
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					nextId = c.getInt(0);
				}
			}
			c.close();
			ContentValues data = new ContentValues();
			data.put("id", nextId + 1);
			data.put("title", song._filename);
			data.put("path", song._path);
			data.put("artist", song._artist);
			data.put("albumid", song._albumId);
			data.put("album", song._album);
			data.put("length", song._length);
			data.put("sortid", nextId + 1);
			db.insertOrThrow("queue", null, data);
			db.close();
			// setCurrentSong opens its own handle, so it runs only after this one is closed.
			if (nextId == 0) {
				setCurrentSong(song);
			}
		}
	}

	/**
	 * Clears the current pointer along with the queue, so no stored sortid refers to a removed
	 * song.
	 */
	public void eraseQueue() {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DELETE FROM queue;");
		db.execSQL("DELETE FROM current;");
		db.close();
	}

	/**
	 * Reads the current sortid and returns the queue row at that play position. With no current
	 * row the id stays 0, and when no row matches, the placeholder Song built below comes back
	 * unchanged.
	 */
	public Song getCurrentSong() {
		int id = 0;
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = { "id" };
		Cursor c = db.query("current", columns, null, null, null, null, null);
		while (c.moveToNext()) {
			id = c.getInt(0);
		}
		c.close();
		columns = new String[] { "title", "path", "artist", "length", "albumid", "album" };
		String[] where = { String.valueOf(id) };
		c = db.query("queue", columns, "sortid=?", where, null, null, null);
		Song data = new Song(0, "", "", "", "0", null, "");
		while (c.moveToNext()) {
			data._filename = c.getString(0);
			data._path = c.getString(1);
			data._artist = c.getString(2);
			data._length = c.getString(3);
			data._albumId = c.getString(4);
			data._album = c.getString(5);
		}
		c.close();
		db.close();
		return data;
	}

	/**
	 * Finds the song's sortid by path and makes it the only current row. A path not in the queue
	 * stores 0, which matches no sortid, so getCurrentSong then returns its placeholder.
	 */
	public void setCurrentSong(Song song) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DELETE FROM current;");
		String[] columns = { "sortid" };
		String[] where = { song._path };
		Cursor c = db.query("queue", columns, "path = ?", where, null, null, null);
		int i = 0;
		while (c.moveToNext()) {
			i = c.getInt(0);
		}
		c.close();
		ContentValues data = new ContentValues();
		data.put("id", i);
		db.insert("current", null, data);
		db.close();
	}

	/**
	 * Overwrites the current row's value directly; removeFromQueue uses it to store 0 when the
	 * current song was removed.
	 */
	private void setCurrentSongId(int id) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues data = new ContentValues();
		data.put("id", id);
		db.update("current", data, null, null);
		db.close();
	}

	/**
	 * Advances the current sortid by one and reports the outcome. loop 2 leaves the position alone
	 * and returns 2. At the last position, loop 1 wraps to 1 and loop 0 returns 0 without moving;
	 * in other cases it returns 1. Example: with 5 songs and current 5, loop 1 stores 1.
	 */
	public int nextSong(int loop) {
		if (loop != 2) {
			SQLiteDatabase db = getWritableDatabase();
			int id = 1;
			String[] columns = { "id" };
			Cursor c = db.query("current", columns, null, null, null, null, null);
			while (c.moveToNext()) {
				id = c.getInt(0);
			}
			c.close();
			// Because ids stay contiguous from 1, MAX(id) equals the queue length and so the last
			// sortid.
			c = db.rawQuery("SELECT MAX (id) FROM queue", null);
			int max = 1;
			while (c.moveToNext()) {
				max = c.getInt(0);
			}
			c.close();
			if (id == max) {
				if (loop == 1)
					id = 1;
				else if (loop == 0)
					return 0;
			} else
				id = id + 1;
			ContentValues data = new ContentValues();
			data.put("id", id);
			db.update("current", data, null, null);
			db.close();
			return 1;
		} else
			return 2;
	}

	/**
	 * Steps the current sortid back by one and wraps from 1 to the last position; with 4 songs,
	 * current 1 becomes 4 and current 3 becomes 2.
	 */
	public void previousSong() {
		SQLiteDatabase db = getWritableDatabase();
		int id = 1;
		String[] columns = { "id" };
		Cursor c = db.query("current", columns, null, null, null, null, null);
		while (c.moveToNext()) {
			id = c.getInt(0);
		}
		c.close();
		c = db.rawQuery("SELECT MAX (id) FROM queue", null);
		int max = 1;
		while (c.moveToNext()) {
			max = c.getInt(0);
		}
		c.close();
		if (id == 1)
			id = max;
		else
			id = id - 1;
		ContentValues data = new ContentValues();
		data.put("id", id);
		db.update("current", data, null, null);
		db.close();
	}

	/**
	 * Appends all songs in one transaction, numbering ids and sortids after the current highest
	 * id; with 3 queued, three new songs get 4, 5 and 6. Unlike enqueue, it does not skip paths
	 * that are already queued.
	 */
	public void enqueueAll(Song[] data) {
		SQLiteDatabase db = getWritableDatabase();
		int sortId = 0;
		Cursor c = db.rawQuery("SELECT MAX (id) FROM queue", null);
		while (c.moveToNext()) {
			sortId = c.getInt(0);
		}
		c.close();
		String sql = "INSERT INTO queue (id, title, path, artist, albumid, length, sortid, album) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		db.beginTransaction();
		// One compiled statement is rebound for each song; bindString does not accept null, so
		// every Song field bound as a string must be set.
		SQLiteStatement stmt = db.compileStatement(sql);
		try {
			for (int i = 0; i < data.length; i++) {
				stmt.bindLong(1, sortId + i + 1);
				stmt.bindString(2, data[i]._filename);
				stmt.bindString(3, data[i]._path);
				stmt.bindString(4, data[i]._artist);
				stmt.bindString(5, data[i]._albumId);
				stmt.bindString(6, data[i]._length);
				stmt.bindLong(7, sortId + i + 1);
				stmt.bindString(8, data[i]._album);
				stmt.execute();
			}
			db.setTransactionSuccessful();
		} finally {
			stmt.clearBindings();
			db.endTransaction();
		}
		db.close();
		// sortId 0 means the queue was empty, so the first new song, if any, becomes current.
		if (sortId == 0 && data.length > 0) {
			setCurrentSong(data[0]);
			db = getWritableDatabase();
		}
	}

	/**
	 * Adds repeat to the stored mode and keeps the result in 0..2, so passing 1 cycles 0, 1, 2, 0
	 * and passing 0 only reads it. Example: stored 2 plus 1 gives 3 % 3 = 0.
	 */
	public int toggleRepeatState(int repeat) {
		SQLiteDatabase db = getWritableDatabase();
		int state = 0;
		String[] columns = { "option" };
		Cursor c = db.query("settings", columns, "name=\"repeat\"", null, null, null, null);
		while (c.moveToNext()) {
			state = c.getInt(0) + repeat;
		}
		c.close();
		state = state % 3;
		ContentValues data = new ContentValues();
		data.put("option", String.valueOf(state));
		db.update("settings", data, "name=\"repeat\"", null);
		db.close();
		return state;
	}

	/**
	 * Randomizes the play order by building sortids 1..n, permuting them and giving the i-th value
	 * to the row with id i+1. The current song is read first and re-pointed by path afterwards, so
	 * it stays current at its new position.
	 */
	public void reshuffle() {
		SQLiteDatabase db = getWritableDatabase();
		int sortIndex = 1;
		Cursor c = db.rawQuery("SELECT MAX (id) FROM queue", null);
		while (c.moveToNext()) {
			sortIndex = c.getInt(0);
		}
		c.close();
		Song toBeKept = getCurrentSong();
		// getCurrentSong closes the database it opened, so a handle is fetched again before the
		// updates.
		db = getWritableDatabase();
		int sortIds[] = new int[sortIndex];
		for (int i = 0; i < sortIndex; i++) {
			sortIds[i] = i + 1;
		}
		Random rnd = new Random();
		// Fisher–Yates shuffle: each step swaps slot i with a random slot from 0..i, which gives
		// every ordering the same chance. The i = 0 step swaps a slot with itself.
		for (int i = sortIndex - 1; i > -1; i--) {
			int m = rnd.nextInt(i + 1);
			// swap
			int swap = sortIds[m];
			sortIds[m] = sortIds[i];
			sortIds[i] = swap;
		}
		String sql = "UPDATE queue SET sortid = ? WHERE id = ?";
		db.beginTransaction();
		SQLiteStatement stmt = db.compileStatement(sql);
		try {
			for (int i = 0; i < sortIndex; i++) {
				stmt.bindLong(1, sortIds[i]);
				stmt.bindLong(2, i + 1);
				stmt.execute();
			}
			db.setTransactionSuccessful();
		} finally {
			stmt.clearBindings();
			db.endTransaction();
		}
		db.close();
		setCurrentSong(toBeKept);
	}

	/**
	 * Works like toggleRepeatState with two states: the stored value plus shuffle, taken modulo 2.
	 */
	public int toggleShuffle(int shuffle) {
		SQLiteDatabase db = getWritableDatabase();
		int state = 0;
		String[] columns = { "option" };
		Cursor c = db.query("settings", columns, "name=\"shuffle\"", null, null, null, null);
		while (c.moveToNext()) {
			state = c.getInt(0) + shuffle;
		}
		c.close();
		state = state % 2;
		ContentValues data = new ContentValues();
		data.put("option", String.valueOf(state));
		db.update("settings", data, "name=\"shuffle\"", null);
		db.close();
		return state;
	}

	/**
	 * Undoes a shuffle by setting each sortid back to its id, which restores the order songs were
	 * added, then re-points the current song by path.
	 */
	public void reshuffleBack() {
		SQLiteDatabase db = getWritableDatabase();
		int sortIndex = 1;
		Cursor c = db.rawQuery("SELECT MAX (id) FROM queue", null);
		while (c.moveToNext()) {
			sortIndex = c.getInt(0);
		}
		c.close();
		Song toBeKept = getCurrentSong();
		db = getWritableDatabase();
		String sql = "UPDATE queue SET sortid = ? WHERE id = ?";
		db.beginTransaction();
		SQLiteStatement stmt = db.compileStatement(sql);
		try {
			for (int i = 0; i < sortIndex; i++) {
				stmt.bindLong(1, i + 1);
				stmt.bindLong(2, i + 1);
				stmt.execute();
			}
			db.setTransactionSuccessful();
		} finally {
			stmt.clearBindings();
			db.endTransaction();
		}
		db.close();
		setCurrentSong(toBeKept);
	}

	/**
	 * Returns the queue in play order. The array is sized from COUNT(*) and filled by cursor
	 * position, so it relies on the count and the query seeing the same rows.
	 */
	public Song[] getQueue() {
		int length = 0;
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM queue", null);
		while (c.moveToNext()) {
			length = c.getInt(0);
		}
		c.close();
		String[] columns = { "title", "path", "artist", "length", "albumid", "album" };
		Song item[] = new Song[length];
		c = db.query("queue", columns, null, null, null, null, "sortid ASC");
		while (c.moveToNext()) {
			item[c.getPosition()] = new Song(0, c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5));
		}
		c.close();
		db.close();
		return item;
	}

	/**
	 * Removes the song at zero-based play position id and closes both gaps, moving sortids and ids
	 * above the removed ones down by one. It returns true when the removed song was current and
	 * leaves current at 0, so getCurrentSong gives the placeholder. Otherwise it re-points the
	 * saved current song by path and returns false.
	 */
	public boolean removeFromQueue(int id) {
		boolean changedCurrent;
		id++;
		int curr = getCurrentSongId();
		Song currentSong = getCurrentSong();
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = db.rawQuery("SELECT MAX (id) FROM queue", null);
		c.moveToFirst();
		int max = c.getInt(0);
		c.close();
		String[] columns = { "id" };
		String[] where = { String.valueOf(id) };
		// id2 is the removed row's insertion id, which differs from its sortid after a shuffle.
		c = db.query("queue", columns, "sortid=?", where, null, null, null);
		c.moveToFirst();
		int id2 = c.getInt(0);
		c.close();
		db.delete("queue", "sortid=?", new String[] { String.valueOf(id) });
		String sql = "UPDATE queue SET sortid = ? WHERE sortid = ?";
		db.beginTransaction();
		SQLiteStatement stmt = db.compileStatement(sql);
		try {
			// Ascending order matters because each row moves into the slot freed just before it.
			// Example: removing sortid 2 of 5 turns 3, 4, 5 into 2, 3, 4, and no two rows ever
			// share a value.
			for (int i = id; i < max; i++) {
				stmt.bindLong(1, i);
				stmt.bindLong(2, i + 1);
				stmt.execute();
			}
			db.setTransactionSuccessful();
		} finally {
			stmt.clearBindings();
			db.endTransaction();
		}

		// The same shift on ids keeps them at 1..n-1, which nextSong, reshuffle and enqueueAll
		// rely on through MAX(id).
		sql = "UPDATE queue SET id = ? WHERE id = ?";
		db.beginTransaction();
		stmt = db.compileStatement(sql);
		try {
			for (int i = id2; i < max; i++) {
				stmt.bindLong(1, i);
				stmt.bindLong(2, i + 1);
				stmt.execute();
			}
			db.setTransactionSuccessful();
		} finally {
			stmt.clearBindings();
			db.endTransaction();
		}
		db.close();
		// curr was read before the shifts, so it is compared with the removed sortid rather than a
		// renumbered one.
		if (curr == id) {
			setCurrentSongId(0);
			changedCurrent = true;
		} else {
			setCurrentSong(currentSong);
			changedCurrent = false;
		}
		return changedCurrent;
	}

	/**
	 * Returns the current sortid, or 1 when no current row exists.
	 */
	public int getCurrentSongId() {
		int id = 1;
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = { "id" };
		Cursor c = db.query("current", columns, null, null, null, null, null);

		while (c.moveToNext()) {
			id = c.getInt(0);
		}
		c.close();
		return id;
	}

	/**
	 * Moves the song at zero-based position from to position to, shifts the songs in between by
	 * one, and keeps the current song current by path.
	 */
	public void swap(int from, int to) {
		if (from != to) {
			// The current song is kept by path, as in reshuffle, because the shift moves its sortid.
			Song toBeKept = getCurrentSong();
			SQLiteDatabase db = getWritableDatabase();
			from++;
			to++;
			ContentValues cv = new ContentValues();
			// sortid 0 is free because positions start at 1, so it holds the moving row while the
			// others shift.
			cv.put("sortid", 0);
			String[] where = { String.valueOf(from) };
			db.update("queue", cv, "sortid=?", where);
			String sql = "UPDATE queue SET sortid=? WHERE sortid=?";
			db.beginTransaction();
			SQLiteStatement stmt = db.compileStatement(sql);
			try {
				// Each loop fills the slot freed by the step before it. Example with from 2 and to
				// 4 after the increments: 2 goes to 0, then 3 becomes 2 and 4 becomes 3, and
				// finally 0 becomes 4. Moving 4 to 2 instead turns 3 into 4 and 2 into 3 before 0
				// becomes 2.
				if (from < to) {
					for (int i = from; i < to; i++) {
						stmt.bindLong(1, i);
						stmt.bindLong(2, i + 1);
						stmt.execute();
					}
				} else {
					for (int i = from; i > to; i--) {
						stmt.bindLong(1, i);
						stmt.bindLong(2, i - 1);
						stmt.execute();
					}
				}
				db.setTransactionSuccessful();
			} finally {
				stmt.clearBindings();
				db.endTransaction();
			}
			cv = new ContentValues();
			cv.put("sortid", to);
			where = new String[] { "0" };
			db.update("queue", cv, "sortid=?", where);
			db.close();
			setCurrentSong(toBeKept);
		}
	}

	/**
	 * Adds an empty playlist named playlist._listName with an id one past the highest. It returns
	 * false and adds nothing when the name already exists.
	 */
	public boolean createBlankPlaylist(Playlist playlist) {
		boolean result = true;
		SQLiteDatabase db = getWritableDatabase();
		String[] columns = { "id" };
		String[] where = { playlist._listName };
		Cursor c = db.query("playlists", columns, "name=?", where, null, null, null);
		if (c.moveToFirst()) {
			c.close();
			result = false;
		} else {
			c.close();
			c = db.rawQuery("SELECT MAX (id) FROM playlists", null);
			int id = 0;
			if (c.moveToFirst()) {
				id = c.getInt(0);
			}
			c.close();
			id++;
			ContentValues cv = new ContentValues();
			cv.put("id", id);
			cv.put("name", playlist._listName);
			db.insert("playlists", null, cv);
			db.close();
		}
		return result;
	}

	/**
	 * Same as createBlankPlaylist, then stores each song's path with sortid 1..n in array order
	 * inside one transaction.
	 */
	public boolean createPlaylist(Playlist playlist) {
		boolean result = true;
		SQLiteDatabase db = getWritableDatabase();
		String[] columns = { "id" };
		String[] where = { playlist._listName };
		Cursor c = db.query("playlists", columns, "name=?", where, null, null, null);
		if (c.moveToFirst()) {
			c.close();
			result = false;
		} else {
			c.close();
			c = db.rawQuery("SELECT MAX (id) FROM playlists", null);
			int id = 0;
			if (c.moveToFirst()) {
				id = c.getInt(0);
			}
			c.close();
			id++;
			ContentValues cv = new ContentValues();
			cv.put("id", id);
			cv.put("name", playlist._listName);
			db.insert("playlists", null, cv);

			String sql = "INSERT INTO playlists_items (lid, path, sortid) VALUES (?, ?, ?)";
			db.beginTransaction();
			SQLiteStatement stmt = db.compileStatement(sql);
			try {
				for (int i = 0; i < playlist._songs.length; i++) {
					stmt.bindLong(1, id);
					stmt.bindString(2, playlist._songs[i]._path);
					stmt.bindLong(3, (i + 1));
					stmt.execute();
				}
				db.setTransactionSuccessful();
			} finally {
				stmt.clearBindings();
				db.endTransaction();
			}
			db.close();
		}
		return result;
	}

	/**
	 * Builds a playlist from its stored paths in sortid order, then fills each song's title,
	 * artist, duration, album id and album from MediaStore's external audio table by matching the
	 * DATA column. Paths with no match keep their blank fields. The name must exist, because the
	 * first cursor is read without checking.
	 */
	public Playlist getPlaylist(String list, Context context) {
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = { "id" };
		String[] where = { list };
		Cursor c = db.query("playlists", columns, "name=?", where, null, null, null);
		c.moveToFirst();
		int listId = c.getInt(0);
		c.close();
		columns = new String[] { "path" };
		where = new String[] { String.valueOf(listId) };
		c = db.query("playlists_items", columns, "lid=?", where, null, null, " sortid ASC");
		Song[] songs = new Song[c.getCount()];
		while (c.moveToNext()) {
			songs[c.getPosition()] = new Song(0, "", c.getString(0), "", "", "", "");
		}
		c.close();
		ContentResolver cr = context.getContentResolver();
		for (int i = 0; i < songs.length; i++) {
			// Makes one MediaStore query per song, so the cost grows with the playlist's length.
			c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.AudioColumns.DATA + "=?", new String[] { songs[i]._path }, null);
			if (c.moveToFirst()) {
				songs[i]._filename = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
				songs[i]._artist = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
				songs[i]._length = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
				songs[i]._albumId = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));
				songs[i]._album = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
			}
			c.close();
		}
		Playlist data = new Playlist(list, songs);
		db.close();
		return data;
	}

	/**
	 * Returns one slot more than there are playlists. Slot 0 is a placeholder with an empty name
	 * and a one-element song array holding null, and the playlists follow from slot 1 in id order,
	 * each loaded through getPlaylist.
	 */
	public Playlist[] getPlaylists(Context context) {
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = { "name" };
		Cursor c = db.query("playlists", columns, null, null, null, null, " id ASC");
		Playlist[] data = new Playlist[c.getCount() + 1];
		data[0] = new Playlist("", new Song[1]);
		while (c.moveToNext()) {
			Playlist p = getPlaylist(c.getString(0), context);
			data[c.getPosition() + 1] = new Playlist(c.getString(0), p._songs);
		}
		c.close();
		db.close();
		return data;
	}

	/**
	 * Rewrites the path in every playlist that contains oldPath, not in just one.
	 */
	public void setPathOfPlaylistSong(String oldPath, String newPath) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("path", newPath);
		String[] where = { oldPath };
		db.update("playlists_items", cv, "path=?", where);
		db.close();
	}

	/**
	 * Finds the named list's id, then deletes the playlist row and all of its items.
	 */
	public void deletePlaylist(String list) {
		SQLiteDatabase db = getWritableDatabase();
		String[] columns = { "id" };
		String[] where = { list };
		Cursor c = db.query("playlists", columns, "name=?", where, null, null, null);
		c.moveToFirst();
		int listId = c.getInt(0);
		c.close();
		db.execSQL("DELETE FROM playlists WHERE id=" + String.valueOf(listId));
		db.execSQL("DELETE FROM playlists_items WHERE lid=" + String.valueOf(listId));
		db.close();
	}

	/**
	 * Renames by matching the old name; items are linked by id, so they follow the list unchanged.
	 */
	public void renamePlaylist(String oldName, String newName) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("name", newName);
		String[] where = { oldName };
		db.update("playlists", cv, "name=?", where);
		db.close();
	}

	/**
	 * Appends one path after the list's highest sortid; with items 1..3 the new one gets 4.
	 */
	public void addToPlaylist(String list, String path) {
		SQLiteDatabase db = getWritableDatabase();
		String[] columns = { "id" };
		String[] where = { list };
		Cursor c = db.query("playlists", columns, "name=?", where, null, null, null);
		c.moveToFirst();
		int listId = c.getInt(0);
		c.close();
		where = new String[] { String.valueOf(listId) };
		int largestId = 0;
		c = db.rawQuery("SELECT MAX (sortid) FROM playlists_items WHERE lid=?", where);
		if (c.moveToFirst()) {
			largestId = c.getInt(0);
		}
		c.close();
		largestId++;
		ContentValues cv = new ContentValues();
		cv.put("lid", listId);
		cv.put("path", path);
		cv.put("sortid", largestId);
		db.insert("playlists_items", null, cv);
		db.close();
	}

	/**
	 * Appends the songs' paths in one transaction, with consecutive sortids after the current
	 * highest; with items 1..3, two songs get 4 and 5.
	 */
	public void addMultiToPlaylist(String list, Song[] songs) {
		SQLiteDatabase db = getWritableDatabase();
		String[] columns = { "id" };
		String[] where = { list };
		Cursor c = db.query("playlists", columns, "name=?", where, null, null, null);
		c.moveToFirst();
		int listId = c.getInt(0);
		c.close();
		where = new String[] { String.valueOf(listId) };
		int largestId = 0;
		c = db.rawQuery("SELECT MAX (sortid) FROM playlists_items WHERE lid=?", where);
		if (c.moveToFirst()) {
			largestId = c.getInt(0);
		}
		c.close();
		largestId++;

		String sql = "INSERT INTO playlists_items (lid, path, sortid) VALUES (?, ?, ?)";
		db.beginTransaction();
		SQLiteStatement stmt = db.compileStatement(sql);
		try {
			for (int i = 0; i < songs.length; i++) {
				stmt.bindLong(1, listId);
				stmt.bindString(2, songs[i]._path);
				stmt.bindLong(3, (largestId + i));
				stmt.execute();
			}
			db.setTransactionSuccessful();
		} finally {
			stmt.clearBindings();
			db.endTransaction();
		}

		db.close();
	}

	/**
	 * Playlist form of swap: moves one item from zero-based position from to position to within
	 * the named list. sortid 0 holds the moving item, and the lid condition leaves other lists
	 * untouched.
	 */
	public void swapInPlaylist(String list, int from, int to) {
		if (from != to) {
			SQLiteDatabase db = getWritableDatabase();
			from++;
			to++;
			String[] columns = { "id" };
			String[] where = { list };
			Cursor c = db.query("playlists", columns, "name=?", where, null, null, null);
			c.moveToFirst();
			int listId = c.getInt(0);
			c.close();
			ContentValues cv = new ContentValues();
			cv.put("sortid", 0);
			where = new String[] { String.valueOf(from), String.valueOf(listId) };
			db.update("playlists_items", cv, "sortid=? AND lid=?", where);
			String sql = "UPDATE playlists_items SET sortid=? WHERE sortid=? AND lid=?";
			db.beginTransaction();
			SQLiteStatement stmt = db.compileStatement(sql);
			try {
				if (from < to) {
					for (int i = from; i < to; i++) {
						stmt.bindLong(1, i);
						stmt.bindLong(2, i + 1);
						stmt.bindLong(3, listId);
						stmt.execute();
					}
				} else {
					for (int i = from; i > to; i--) {
						stmt.bindLong(1, i);
						stmt.bindLong(2, i - 1);
						stmt.bindLong(3, listId);
						stmt.execute();
					}
				}
				db.setTransactionSuccessful();
			} finally {
				stmt.clearBindings();
				db.endTransaction();
			}
			cv = new ContentValues();
			cv.put("sortid", to);
			where = new String[] { String.valueOf(0), String.valueOf(listId) };
			db.update("playlists_items", cv, "sortid=? AND lid=?", where);
			db.close();
		}
	}

	/**
	 * Deletes the item at zero-based position id in the named list and shifts later sortids down
	 * by one; removing the last item needs no shift. Example: with 4 items, removing index 1
	 * deletes sortid 2 and turns 3 and 4 into 2 and 3.
	 */
	public void removeFromPlaylist(String list, int id) {
		SQLiteDatabase db = getWritableDatabase();
		id++;
		String[] columns = { "id" };
		String[] where = { list };
		Cursor c = db.query("playlists", columns, "name=?", where, null, null, null);
		c.moveToFirst();
		int listId = c.getInt(0);
		c.close();
		where = new String[] { String.valueOf(listId) };
		c = db.rawQuery("SELECT MAX (sortid) FROM playlists_items WHERE lid=?", where);
		c.moveToFirst();
		int max = c.getInt(0);
		c.close();
		db.delete("playlists_items", "sortid=? AND lid=?", new String[] { String.valueOf(id), String.valueOf(listId) });
		if (id != max) {
			String sql = "UPDATE playlists_items SET sortid=? WHERE sortid=? AND lid=?";
			db.beginTransaction();
			SQLiteStatement stmt = db.compileStatement(sql);
			try {
				for (int i = id; i < max; i++) {
					stmt.bindLong(1, i);
					stmt.bindLong(2, i + 1);
					stmt.bindLong(3, listId);
					stmt.execute();
				}
				db.setTransactionSuccessful();
			} finally {
				stmt.clearBindings();
				db.endTransaction();
			}
		}
		db.close();
	}

	/**
	 * Returns the five band values stored for path. When none are stored, bands[0] stays -1 and
	 * the rest stay 0, which lets callers tell a missing entry from a saved one.
	 */
	public EqualizerSettings getEqSettings(String path) {
		SQLiteDatabase db = getReadableDatabase();
		int[] bands = new int[5];
		bands[0] = -1;
		EqualizerSettings collection = new EqualizerSettings(bands, path);
		String[] columns = new String[] { "band1", "band2", "band3", "band4", "band5" };
		String[] where = { path };
		Cursor c = db.query("equalizer", columns, "path=?", where, null, null, null);
		if (c.moveToFirst()) {
			bands[0] = c.getInt(0);
			bands[1] = c.getInt(1);
			bands[2] = c.getInt(2);
			bands[3] = c.getInt(3);
			bands[4] = c.getInt(4);
		}
		collection.bands = bands;
		c.close();
		db.close();
		return collection;
	}

	/**
	 * Updates the row for data.path if one exists and inserts it otherwise; data.bands needs at
	 * least five entries.
	 */
	public void setEqSettings(EqualizerSettings data) {
		SQLiteDatabase db = getWritableDatabase();
		String[] columns = new String[] { "band1" };
		String[] where = { data.path };
		Cursor c = db.query("equalizer", columns, "path=?", where, null, null, null);
		ContentValues cv = new ContentValues();
		cv.put("band1", data.bands[0]);
		cv.put("band2", data.bands[1]);
		cv.put("band3", data.bands[2]);
		cv.put("band4", data.bands[3]);
		cv.put("band5", data.bands[4]);
		if (c.moveToFirst()) {
			where = new String[] { data.path };
			db.update("equalizer", cv, "path=?", where);
		} else {
			cv.put("path", data.path);
			db.insert("equalizer", null, cv);
		}
		c.close();
		db.close();
	}

	/**
	 * Uses the same update-or-insert pattern as setEqSettings, here for the preset chosen for a
	 * path.
	 */
	public void setPresetId(int id, String path) {
		SQLiteDatabase db = getWritableDatabase();
		String[] columns = new String[] { "presetid" };
		String[] where = { path };
		Cursor c = db.query("presets", columns, "path=?", where, null, null, null);
		ContentValues cv = new ContentValues();
		cv.put("presetid", id);
		where = new String[] { path };
		if (c.moveToFirst()) {
			db.update("presets", cv, "path=?", where);
		} else {
			cv.put("path", path);
			db.insert("presets", null, cv);
		}
		c.close();
		db.close();
	}

	/**
	 * Returns the stored preset id for path, or -2 when none is stored.
	 */
	public int getPresetId(String path) {
		SQLiteDatabase db = getReadableDatabase();
		int result = -2;
		String[] columns = { "presetid" };
		String[] where = { path };
		Cursor c = db.query("presets", columns, "path=?", where, null, null, null);
		if (c.moveToFirst()) {
			result = c.getInt(0);
		}
		c.close();
		db.close();
		return result;
	}

	/**
	 * Returns the stored balance for path, or -1 when none is stored; the global row starts at 50.
	 */
	public int getBalance(String path) {
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = { "balance" };
		int vol = -1;
		String[] where = { path };
		Cursor c = db.query("balance", columns, "path=?", where, null, null, null);
		if (c.moveToFirst()) {
			vol = c.getInt(0);
		}
		c.close();
		db.close();
		return vol;
	}

	/**
	 * Update-or-insert by path, as in setEqSettings.
	 */
	public void setBalance(int balance, String path) {
		SQLiteDatabase db = getWritableDatabase();
		String[] columns = { "balance" };
		String[] where = { path };
		Cursor c = db.query("balance", columns, "path=?", where, null, null, null);
		ContentValues cv = new ContentValues();
		cv.put("balance", balance);
		if (c.moveToFirst()) {
			where = new String[] { path };
			db.update("balance", cv, "path=?", where);
		} else {
			cv.put("path", path);
			db.insert("balance", null, cv);
		}
		c.close();
		db.close();
	}

	/**
	 * Reads the seeded notification row, where any nonzero option means on. The row must exist,
	 * since the cursor is read without checking.
	 */
	public boolean getNotification() {
		int value = 0;
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = { "option" };
		Cursor c = db.query("settings", columns, "name=\"notification\"", null, null, null, null);
		c.moveToFirst();
		value = c.getInt(0);
		c.close();
		db.close();
		return value == 0 ? false : true;
	}

	public boolean getLockscreen() {
		int value = 0;
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = { "option" };
		Cursor c = db.query("settings", columns, "name=\"lockscreen\"", null, null, null, null);
		c.moveToFirst();
		value = c.getInt(0);
		c.close();
		db.close();
		return value == 0 ? false : true;
	}

	/**
	 * Stores 1 for true and 0 for false in the existing notification row; nothing is inserted if
	 * that row is missing.
	 */
	public void setNotification(boolean val) {
		SQLiteDatabase db = getWritableDatabase();
		int intValue = 0;
		if (val)
			intValue = 1;
		ContentValues cv = new ContentValues();
		cv.put("option", intValue);
		db.update("settings", cv, "name=\"notification\"", null);
		db.close();
	}

	public void setLockscreen(boolean val) {
		SQLiteDatabase db = getWritableDatabase();
		int intValue = 0;
		if (val)
			intValue = 1;
		ContentValues cv = new ContentValues();
		cv.put("option", intValue);
		db.update("settings", cv, "name=\"lockscreen\"", null);
		db.close();
	}

	/**
	 * Same read pattern, here for the headphonesOff setting.
	 */
	public boolean getHeadOff() {
		int value = 0;
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = { "option" };
		Cursor c = db.query("settings", columns, "name=\"headphonesOff\"", null, null, null, null);
		c.moveToFirst();
		value = c.getInt(0);
		c.close();
		db.close();
		return value == 0 ? false : true;
	}

	public void setHeadOff(boolean val) {
		SQLiteDatabase db = getWritableDatabase();
		int intValue = 0;
		if (val)
			intValue = 1;
		ContentValues cv = new ContentValues();
		cv.put("option", intValue);
		db.update("settings", cv, "name=\"headphonesOff\"", null);
		db.close();
	}

	/**
	 * Overwrites the skin option; onCreate or onUpgrade seeds this row.
	 */
	public void setSkin(int skin) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("option", skin);
		db.update("settings", cv, "name=\"skin\"", null);
		db.close();
	}

	public int getSkin() {
		int skin = 0;
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = { "option" };
		Cursor c = db.query("settings", columns, "name=\"skin\"", null, null, null, null);
		c.moveToFirst();
		skin = c.getInt(0);
		c.close();
		db.close();
		return skin;
	}

	/**
	 * Returns one slot more than there are external sources. Slot 0 is left null, and the entries
	 * start at slot 1 in the order the query returns them.
	 */
	public Song[] getExternalSources() {
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = { "title", "path", "artist", "album" };
		Cursor c = db.query("external", columns, null, null, null, null, null);
		Song[] data = new Song[c.getCount() + 1];
		while (c.moveToNext()) {
			data[c.getPosition() + 1] = new Song(0, c.getString(0), c.getString(1), c.getString(2), "0", null, c.getString(3));
		}
		c.close();
		db.close();
		return data;
	}

	/**
	 * Adds a source unless its path is already stored; it returns false for a duplicate and true
	 * after inserting.
	 */
	public boolean addExternalSource(Song data) {
		SQLiteDatabase db = getWritableDatabase();
		String[] columns = { "path" };
		String[] where = { data._path };
		Cursor c = db.query("external", columns, "path=?", where, null, null, null);
		if (c.moveToFirst()) {
			c.close();
			db.close();
			return false;
		}
		c.close();
		ContentValues cv = new ContentValues();
		cv.put("title", data._filename);
		cv.put("path", data._path);
		cv.put("artist", data._artist);
		cv.put("album", data._album);
		db.insert("external", null, cv);
		db.close();
		return true;
	}

	/**
	 * Finds the source by oldData's path and overwrites all four fields, so the path itself can
	 * change.
	 */
	public void updateExternalSource(Song newData, Song oldData) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("title", newData._filename);
		cv.put("path", newData._path);
		cv.put("artist", newData._artist);
		cv.put("album", newData._album);
		String[] where = { oldData._path };
		db.update("external", cv, "path=?", where);
		db.close();
	}

	/**
	 * Removes every external row whose path matches the song's path.
	 */
	public void deleteExternalSource(Song song) {
		SQLiteDatabase db = getWritableDatabase();
		String[] where = { song._path };
		db.delete("external", "path=?", where);
		db.close();
	}
}
