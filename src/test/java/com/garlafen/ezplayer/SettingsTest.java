/*
 * Checks that the equalizer and settings screens store what the user changes and that the changes
 * reach playback. The equalizer test starts PlayerService on one queued song and reads its private
 * mp and mEqualizer fields by reflection. A band or balance moved on screen is then checked both
 * in db and on the playing MediaPlayer. The settings test flips each checkbox and cancels a posted
 * notification through its box. It then changes the skin, after which the controller holds a new
 * activity.
 */
package com.garlafen.ezplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.garlafen.ezplayer.activities.EqualizerActivity;
import com.garlafen.ezplayer.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

	/**
	 * Sets the progress, fires onStopTrackingTouch as a lifted finger would, then runs pending
	 * work before the caller checks the results.
	 */
	private static void release(SeekBar bar, int progress) {
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle();
	}

	@Test
	public void equalizerStoresBandsAndBalanceAndThePlayerAppliesThem() {
		db.enqueue(song("Echo"));
		// A single start command brings the service up with its MediaPlayer, which is read out by
		// reflection below.
		PlayerService service = Robolectric.buildService(PlayerService.class).create().startCommand(0, 1).get();
		MediaPlayer player = ReflectionHelpers.getField(service, "mp");
		EqualizerActivity screen = Robolectric.setupActivity(EqualizerActivity.class);
		Spinner presets = (Spinner) screen.findViewById(R.id.equalizerSpinner);
		// The last entry of the preset spinner is the custom preset, which is selected once a band
		// is moved by hand.
		assertEquals(app.getString(R.string.custom), presets.getAdapter().getItem(presets.getCount() - 1));
		send("status", "play");
		assertTrue(player.isPlaying());

		// Progress 2000 on seekBand2 is stored and applied as level 500 for band index 1. It also
		// sets the preset to -1, selects custom and sends an equalizer command.
		release((SeekBar) screen.findViewById(R.id.seekBand2), 2000);
		assertEquals("changed", lastCommand("equalizer"));
		assertEquals(-1, db.getPresetId("global"));
		assertEquals(500, db.getEqSettings("global").bands[1]);
		assertEquals(presets.getCount() - 1, presets.getSelectedItemPosition());
		assertEquals(500, ((Equalizer) ReflectionHelpers.getField(service, "mEqualizer")).getBandLevel((short) 1));

		// Balance progress 0 gives full left volume and silent right, and the balance label reads
		// 50.
		release((SeekBar) screen.findViewById(R.id.seekBalance), 0);
		assertEquals(0, db.getBalance("global"));
		assertEquals(1f, shadowOf(player).getLeftVolume(), 0.001f);
		assertEquals(0f, shadowOf(player).getRightVolume(), 0.001f);
		assertEquals("50", text(screen, R.id.textViewBalanceValue));
		send("stop", "stop");
	}

	@Test
	public void settingsAreStoredAndTheSkinChanges() {
		// The controller is kept because the skin change leaves it holding a new activity, which
		// is checked at the end.
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity screen = controller.get();
		int[] boxes = { R.id.checkBoxLockscreen, R.id.checkBoxNotification, R.id.checkBoxHeadphones };
		for (int box : boxes) {
			CheckBox check = (CheckBox) screen.findViewById(box);
			// Every box starts checked, and a click on its parent row toggles it.
			assertTrue(check.isChecked());
			((View) check.getParent()).performClick();
			assertFalse(check.isChecked());
		}
		// Unchecking all three clears the stored lockscreen, notification and headphone flags.
		assertFalse(db.getLockscreen() || db.getNotification() || db.getHeadOff());
		((CheckBox) screen.findViewById(R.id.checkBoxHeadphones)).performClick();
		assertTrue(db.getHeadOff());

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification is posted so that unchecking the notification box again can be seen to
		// cancel it.
		notifications.notify(0, new Notification());
		((CheckBox) screen.findViewById(R.id.checkBoxNotification)).performClick();
		assertTrue(db.getNotification());
		((CheckBox) screen.findViewById(R.id.checkBoxNotification)).performClick();
		assertEquals(0, notifications.getActiveNotifications().length);

		Spinner skins = (Spinner) screen.findViewById(R.id.skinSpinner);
		assertEquals(2, skins.getCount());
		// Skin 1 is selected at start. Choosing 0 stores it in db and in PlayerUtils, and brings
		// up a new activity with a different background.
		assertEquals(1, skins.getSelectedItemPosition());
		int background = background(screen);
		skins.setSelection(0);
		idle();
		assertEquals(0, db.getSkin());
		assertEquals(0, PlayerUtils.getSkin());
		assertNotSame(screen, controller.get());
		assertNotEquals(background, background(controller.get()));
	}
}
