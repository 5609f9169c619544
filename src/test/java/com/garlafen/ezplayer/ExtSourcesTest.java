/*
 * Robolectric test of the external sources screen, where row 0 of the list is the entry for adding
 * a source. The `fill` helper types a path, title, album and artist into the latest source dialog
 * and presses OK. The test checks that incomplete and duplicate sources are refused, and that a
 * source can be edited. It also checks that a source is queued and played by its URL, that it can
 * be deleted, and that clearing the queue from the menu stops the player.
 */
package com.garlafen.ezplayer;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.garlafen.ezplayer.activities.ExtSourcesActivity;
import com.garlafen.ezplayer.activities.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ExtSourcesTest extends AppTest {

	@Test
	public void sourcesAreAddedEditedDeletedAndPlayed() {
		ExtSourcesActivity screen = Robolectric.setupActivity(ExtSourcesActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.listExtSources);
		// The add row swallows a long press without opening any dialog; only a tap on it opens the
		// source dialog.
		assertTrue(longPress(list, 0));
		assertNull(dialog());
		tap(list, 0);
		// Neither a title without a path nor a path without a title is stored. The source count
		// stays at the one entry the database starts with.
		fill("", "Radio", "", "");
		tap(list, 0);
		fill("http://localhost/radio", "", "", "");
		assertEquals(1, db.getExternalSources().length);
		tap(list, 0);
		fill("http://localhost/radio", "Radio", "", "");
		// With the database already holding one entry, the first stored source is at index 1.
		// Empty album and artist fields are saved as "n/a".
		Song radio = db.getExternalSources()[1];
		assertEquals("Radio n/a n/a", radio._filename + " " + radio._artist + " " + radio._album);
		tap(list, 0);
		// A second source with the same path is refused with a toast, whatever its other fields,
		// so the list keeps its two rows.
		fill("http://localhost/radio", "Other", "Live", "DJ");
		assertEquals(app.getString(R.string.external_exists), ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getAdapter().getCount());

		// Item 0 of the long-press menu edits the source in place, keeping its row.
		longPress(list, 1);
		chooseItem(0);
		fill("http://localhost/radio", "Radio One", "Live", "DJ");
		assertEquals("Radio One", ((Song) list.getAdapter().getItem(1))._filename);

		// After pressing the queue button and then tapping the row, the queue holds this source
		// once. The current song's path is the stream URL.
		row(list, 1).findViewById(R.id.imgExternalAddToQueue).performClick();
		tap(list, 1);
		assertEquals("Radio One", titles(db.getQueue()));
		assertEquals("http://localhost/radio", db.getCurrentSong()._path);
		assertEquals("play", lastCommand("status"));
		assertEquals(PlayerActivity.class, nextScreen());

		// Item 1 of the long-press menu deletes the source, leaving only the add row.
		longPress(list, 1);
		chooseItem(1);
		assertEquals(1, list.getAdapter().getCount());

		shadowOf(screen).clickMenuItem(R.id.action_clear_queue);
		assertEquals(0, db.getQueue().length);
		assertEquals("stop", lastCommand("stop"));
	}

	/** Fills the source dialog and presses OK. */
	private static void fill(String path, String title, String album, String artist) {
		AlertDialog dialog = dialog();
		// The field ids are paired by index with the parameter values, so the order here must
		// match the dialog's field order.
		int[] fields = { R.id.editTextExternalPath, R.id.editTextExternalTitle, R.id.editTextExternalAlbum, R.id.editTextExternalArtist };
		String[] values = { path, title, album, artist };
		for (int i = 0; i < fields.length; i++) {
			((EditText) shadowOf(dialog).getView().findViewById(fields[i])).setText(values[i]);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}
}
