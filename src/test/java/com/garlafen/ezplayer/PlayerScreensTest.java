/*
 * Robolectric tests of the three screens that control playback: the full player screen, the
 * mini-player on the menu and the lock screen. Set-up fills the queue with five songs, so Moon
 * Tide starts as the current song, and keeps their order. The `details` helper stands in for the
 * service by broadcasting what it would send while a song plays. The tests check what each screen
 * shows, the commands its buttons send and how the queue's current song moves. `nextAndPrevious`
 * and `textSizes` check what the player and lock screens share. Drawable checks go through the
 * shadow's creating resource id.
 */
package com.garlafen.ezplayer;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garlafen.ezplayer.activities.LockScreenActivity;
import com.garlafen.ezplayer.activities.MenuActivity;
import com.garlafen.ezplayer.activities.PlayerActivity;
import com.garlafen.ezplayer.activities.QueueActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PlayerScreensTest extends AppTest {

	/**
	 * The queue's titles before any shuffling, used to check that turning shuffle off restores
	 * them.
	 */
	private String order;

	@Before
	public void fillQueue() {
		db.enqueueAll(new Song[] { song("Moon Tide"), song("Echo"), song("Dawn"), song("Open Road"), song("blue hour") });
		order = titles(db.getQueue());
	}

	/** What the service sends while a song plays. */
	private void details(String title, int max, int current, boolean playing) {
		// The empty "thumb" makes a screen show its default skin-1 thumbnail.
		Intent details = new Intent("trackDetails").putExtra("title", title).putExtra("artist", "Ada Lane").putExtra("album", "Night Songs");
		details.putExtra("position-max", max).putExtra("position-current", current).putExtra("is-playing", playing).putExtra("thumb", "");
		LocalBroadcastManager.getInstance(app).sendBroadcast(details);
		idle();
	}

	private static int image(Activity screen, int id) {
		// getCreatedFromResId tells which drawable resource an image was made from, so skin images
		// can be compared by resource id.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Reads an int extra from the newest recorded command; 0 when that command lacks the key.
	 */
	private int lastSkip(String key) {
		idle();
		return commands.get(commands.size() - 1).getIntExtra(key, 0);
	}

	/** The next and previous buttons move the current song and play it. */
	private void nextAndPrevious(Activity screen) {
		// Starting from Moon Tide, forward moves to Echo. Back twice goes Echo → Moon Tide → blue
		// hour, so stepping back from the first song wraps to the last.
		screen.findViewById(R.id.forwardButton).performClick();
		assertEquals("Echo", db.getCurrentSong()._filename);
		assertEquals("play", lastCommand("status"));
		screen.findViewById(R.id.backButton).performClick();
		screen.findViewById(R.id.backButton).performClick();
		assertEquals("blue hour", db.getCurrentSong()._filename);
		assertEquals("play", lastCommand("status"));
		// A long press on forward or back is consumed and sends a 5000 ms skip instead of changing
		// songs.
		assertTrue(screen.findViewById(R.id.forwardButton).performLongClick());
		assertEquals(5000, lastSkip("skip-forward"));
		assertTrue(screen.findViewById(R.id.backButton).performLongClick());
		assertEquals(5000, lastSkip("skip-backward"));
	}

	/** On a screen of density 1.5 the title is 30 pixels high and the artist 22.5. */
	private static void textSizes(Activity screen) {
		// These are 20 and 15 multiplied by the hdpi density of 1.5.
		assertEquals(30f, ((TextView) screen.findViewById(R.id.SongTextView)).getTextSize(), 0.01f);
		assertEquals(22.5f, ((TextView) screen.findViewById(R.id.artistTextView)).getTextSize(), 0.01f);
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void playerScreen() {
		// Opening the player screen asks the service for an update straight away.
		PlayerActivity player = Robolectric.setupActivity(PlayerActivity.class);
		textSizes(player);
		assertEquals("update", lastCommand("status"));
		details("Moon Tide", 185000, 65000, true);
		assertEquals("Moon Tide", text(player, R.id.SongTextView));
		assertEquals("Ada Lane", text(player, R.id.artistTextView));
		// 65000 ms shows as "01:05" and 185000 ms as "03:05".
		assertEquals("01:05", text(player, R.id.elapsedTextView));
		assertEquals("03:05", text(player, R.id.totalTextView));
		SeekBar bar = (SeekBar) player.findViewById(R.id.positionBar);
		assertEquals(185000, bar.getMax());
		assertEquals(65000, bar.getProgress());
		assertEquals(R.drawable.s1_button_pause, image(player, R.id.playPauseButton));
		assertEquals(R.drawable.s1_thumb, image(player, R.id.insideImage));

		// On this screen the play/pause image follows the details broadcasts. After the pause
		// click, it changes only once a not-playing report arrives.
		player.findViewById(R.id.playPauseButton).performClick();
		assertEquals("pause", lastCommand("status"));
		details("Moon Tide", 185000, 65000, false);
		assertEquals(R.drawable.s1_button_play, image(player, R.id.playPauseButton));
		player.findViewById(R.id.playPauseButton).performClick();
		assertEquals("resume", lastCommand("status"));
		// A user-made seek bar change sends the new position as an absolute "progress" command.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 90000, true);
		assertEquals(90000, lastSkip("progress"));
		nextAndPrevious(player);

		int[] repeat = { R.drawable.s1_repeat_on, R.drawable.s1_repeat_on_one, R.drawable.s1_repeat_off };
		// Each repeat click moves the state 0 → 1 → 2 → 0, shown as repeat-on, repeat-one and
		// repeat-off. Called with 0, toggleRepeatState only reads the state: the check would fail
		// on the next pass if it moved it.
		for (int state = 0; state < 3; state++) {
			player.findViewById(R.id.repeatButton).performClick();
			assertEquals(repeat[state], image(player, R.id.repeatButton));
			assertEquals((state + 1) % 3, db.toggleRepeatState(0));
		}

		// shuffle on reshuffles (again while the order happens to stay), off restores the order
		for (int i = 0; i < 10 && order.equals(titles(db.getQueue())); i++) {
			// After the first pass, two clicks turn shuffle off and on again, so a shuffle that
			// happened to keep the order is redone, up to 10 times.
			if (i > 0) {
				player.findViewById(R.id.shuffleButton).performClick();
			}
			player.findViewById(R.id.shuffleButton).performClick();
		}
		assertNotEquals(order, titles(db.getQueue()));
		assertEquals(R.drawable.s1_shuffle_on, image(player, R.id.shuffleButton));
		// Shuffling keeps the current song, blue hour, the one nextAndPrevious left current.
		assertEquals("blue hour", db.getCurrentSong()._filename);
		player.findViewById(R.id.shuffleButton).performClick();
		assertEquals(order, titles(db.getQueue()));
		assertEquals(R.drawable.s1_shuffle_off, image(player, R.id.shuffleButton));

		// The queue button switches to its "on" image and opens the queue screen.
		player.findViewById(R.id.queueButton).performClick();
		assertEquals(R.drawable.s1_options_on, image(player, R.id.queueButton));
		assertEquals(QueueActivity.class, nextScreen());
	}

	@Test
	public void miniPlayer() {
		MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
		// Before any details arrive, the mini-player shows the queue's current song from the
		// database.
		assertEquals("Moon Tide", text(menu, R.id.txtFragmentTitle));
		details("Echo", 59000, 1000, true);
		assertEquals("Echo", text(menu, R.id.txtFragmentTitle));
		assertEquals("Ada Lane", text(menu, R.id.txtFragmentArtist));
		assertEquals("Night Songs", text(menu, R.id.txtFragmentAlbum));
		assertEquals(R.drawable.s1_widget_pause, image(menu, R.id.fragmentPlayPauseButton));

		menu.findViewById(R.id.fragmentPlayPauseButton).performClick();
		assertEquals("pause", lastCommand("status"));
		// Unlike the player screen, the mini-player flips its image as soon as it is clicked.
		assertEquals(R.drawable.s1_widget_play, image(menu, R.id.fragmentPlayPauseButton));
		// The not-playing report comes first so that the next click sends resume.
		details("Echo", 59000, 1000, false);
		menu.findViewById(R.id.fragmentPlayPauseButton).performClick();
		assertEquals("resume", lastCommand("status"));
		assertEquals(R.drawable.s1_widget_pause, image(menu, R.id.fragmentPlayPauseButton));
		// Forward moves Moon Tide → Echo and plays it; back returns to Moon Tide.
		menu.findViewById(R.id.fragmentForwardButton).performClick();
		assertEquals("Echo", db.getCurrentSong()._filename);
		assertEquals("play", lastCommand("status"));
		menu.findViewById(R.id.fragmentBackButton).performClick();
		assertEquals("Moon Tide", db.getCurrentSong()._filename);

		// Takes one recorded activity start off the list before the tap, so the check below
		// concerns the start the tap makes.
		nextScreen();
		menu.findViewById(R.id.fragmentRelative).performClick();
		assertEquals(PlayerActivity.class, nextScreen());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void lockScreen() {
		LockScreenActivity lock = Robolectric.setupActivity(LockScreenActivity.class);
		textSizes(lock);
		// The lock screen fills its title, artist and thumbnail from the current song without
		// waiting for a details broadcast.
		assertEquals("Moon Tide", text(lock, R.id.SongTextView));
		assertEquals("Ada Lane", text(lock, R.id.artistTextView));
		assertEquals(R.drawable.s1_thumb, image(lock, R.id.insideImage));
		// The lock screen's button flips its image on each click: the first click sends resume and
		// shows pause, the second sends pause.
		lock.findViewById(R.id.lockPlayPauseButton).performClick();
		assertEquals("resume", lastCommand("status"));
		assertEquals(R.drawable.s1_button_pause, image(lock, R.id.lockPlayPauseButton));
		lock.findViewById(R.id.lockPlayPauseButton).performClick();
		assertEquals("pause", lastCommand("status"));

		nextAndPrevious(lock);
		// The title follows the song changes made by the buttons, ending on blue hour.
		assertEquals("blue hour", text(lock, R.id.SongTextView));
		ViewGroup screen = (ViewGroup) root(lock);
		// The last child of the lock screen's root layout closes the screen.
		screen.getChildAt(screen.getChildCount() - 1).performClick();
		assertTrue(lock.isFinishing());
	}
}
