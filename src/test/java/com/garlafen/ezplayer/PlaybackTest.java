/*
 * Robolectric tests that drive PlayerService directly. Set-up queues Echo and Open Road, starts
 * the service and pulls out its MediaPlayer from the private field "mp". It also records the
 * trackDetails and trackChanged broadcasts the service sends. Commands go out through AppTest's
 * `send`, and advancing the main looper's clock stands in for playback time, so songs reach their
 * end. The tests cover the play commands, what the repeat state does at a song's end, the headset,
 * call and screen-on reactions, the release of everything on destroy, and the notification and
 * widget. Each test ends with a stop command.
 */
package com.garlafen.ezplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.garlafen.ezplayer.activities.LockScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PlaybackTest extends AppTest {

	private PlayerService service;
	private MediaPlayer player;
	/**
	 * Every trackDetails broadcast, in arrival order; `update` reads the newest.
	 */
	private final List<Intent> details = new ArrayList<Intent>();
	/**
	 * Every trackChanged broadcast, in arrival order.
	 */
	private final List<Intent> changes = new ArrayList<Intent>();

	@Before
	public void startService() {
		db.enqueueAll(new Song[] { song("Echo"), song("Open Road") });
		// startCommand(0, 1) passes flags 0 and start id 1. The aSecondStart test later calls
		// onStartCommand again with id 2.
		service = Robolectric.buildService(PlayerService.class).create().startCommand(0, 1).get();
		// The same MediaPlayer object is inspected throughout, so each test reads the player state
		// directly instead of through broadcasts.
		player = ReflectionHelpers.getField(service, "mp");
		record("trackDetails", details);
		record("trackChanged", changes);
	}

	@After
	public void stopPlayback() {
		send("stop", "stop");
	}

	private void record(String action, final List<Intent> into) {
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				into.add(intent);
			}
		}, new IntentFilter(action));
	}

	/** The details the service sends when asked for an update. */
	private Intent update() {
		// Asking with status "update" makes the service answer with a trackDetails broadcast,
		// which `send` has already delivered by the time the last recorded one is returned.
		send("status", "update");
		return details.get(details.size() - 1);
	}

	/**
	 * Moves the main looper's clock forward by ms, which is what lets the shadow player reach a
	 * song's completion.
	 */
	private static void play(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	@Test
	public void commands() {
		send("status", "play");
		assertTrue(player.isPlaying());
		Intent now = update();
		assertEquals("Echo", now.getStringExtra("title"));
		assertEquals("Ben Hale", now.getStringExtra("artist"));
		// position-max is the song's duration in milliseconds; Echo is 59000.
		assertEquals(59000, now.getIntExtra("position-max", 0));
		assertTrue(now.getBooleanExtra("is-playing", false));

		send("status", "pause");
		assertFalse(update().getBooleanExtra("is-playing", true));
		send("status", "resume");
		assertTrue(player.isPlaying());
		send("status", "toggle");
		assertFalse(player.isPlaying());
		send("status", "toggle");
		assertTrue(player.isPlaying());

		// "progress" seeks to an absolute position, while the skips move relative to it: 30000 +
		// 5000 = 35000, then 35000 − 5000 = 30000.
		send("progress", 30000);
		assertEquals(30000, player.getCurrentPosition());
		send("skip-forward", 5000);
		assertEquals(35000, player.getCurrentPosition());
		send("skip-backward", 5000);
		assertEquals(30000, player.getCurrentPosition());

		// After stop, resume starts the song again from position 0 instead of the 30000 it had
		// reached.
		send("stop", "stop");
		assertFalse(player.isPlaying());
		send("status", "resume");
		assertTrue(player.isPlaying());
		assertEquals(0, player.getCurrentPosition());
	}

	@Test
	public void atASongsEndTheRepeatStateDecides() {
		send("status", "play");
		// 59000 ms is Echo's full length, so it ends and the next song starts. The first
		// trackChanged broadcast carries songChanged = true.
		play(59000);
		assertEquals("Open Road", db.getCurrentSong()._filename);
		assertTrue(player.isPlaying());
		assertTrue(changes.get(0).getBooleanExtra("songChanged", false));
		// Open Road runs 174000 ms. In the fresh database's repeat state, the end of the last song
		// stops playback and leaves it current.
		play(174000);
		assertFalse(player.isPlaying());
		assertEquals("Open Road", db.getCurrentSong()._filename);

		// toggleRepeatState(1) advances the state once, after which the end of the last song wraps
		// round to the first.
		db.toggleRepeatState(1);
		send("status", "play");
		play(174000);
		assertEquals("Echo", db.getCurrentSong()._filename);
		assertTrue(player.isPlaying());

		db.toggleRepeatState(1);
		// Advancing once more makes the current song repeat itself, so after Echo's 59000 ms it is
		// still current and back at position 0.
		play(59000);
		assertEquals("Echo", db.getCurrentSong()._filename);
		assertTrue(player.isPlaying());
		assertEquals(0, player.getCurrentPosition());
	}

	@Test
	public void headsetCallsAndScreen() {
		send("status", "play");
		// An unplug broadcast, with state 0, pauses playback only when the headset-off setting is
		// on.
		Intent unplugged = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0);
		db.setHeadOff(false);
		app.sendBroadcast(unplugged);
		idle();
		assertTrue(player.isPlaying());
		db.setHeadOff(true);
		app.sendBroadcast(unplugged);
		idle();
		assertFalse(player.isPlaying());

		send("status", "resume");
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call pauses the player, and returning to idle resumes it.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(player.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(player.isPlaying());

		// A screen-on broadcast opens the lock screen only when the lock-screen setting is on.
		db.setLockscreen(false);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertNull(nextScreen());
		db.setLockscreen(true);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertEquals(LockScreenActivity.class, nextScreen());
	}

	@Test
	public void aSecondStartChangesNothingAndTheEndReleasesAll() {
		// This intent is only used to count the receivers registered for headset plugs.
		Intent unplugged = new Intent(Intent.ACTION_HEADSET_PLUG);
		// A second start command must not register the headset receiver again; the count below
		// stays 1.
		service.onStartCommand(null, 0, 2);
		send("status", "play");
		send("status", "toggle");
		assertFalse(player.isPlaying());
		assertEquals(1, shadowOf(app).getReceiversForIntent(unplugged).size());

		send("status", "resume");
		// onDestroy unregisters the headset receiver, releases the player (shadow state END) and
		// stops listening to call state.
		service.onDestroy();
		assertEquals(0, shadowOf(app).getReceiversForIntent(unplugged).size());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		Iterable<?> listeners = ReflectionHelpers.callInstanceMethod(shadowOf(phone), "getListenersForFlags", ReflectionHelpers.ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE));
		assertFalse(listeners.iterator().hasNext());
	}

	@Test
	public void aSongWithoutALengthPlays() {
		db.eraseQueue();
		// A song with a null duration still plays, and its title reaches the details broadcast.
		db.enqueue(new Song(0, "Live", "/music/live.mp3", "Ada Lane", null, "1", "Night Songs"));
		send("status", "play");
		assertTrue(player.isPlaying());
		assertEquals("Live", update().getStringExtra("title"));
	}

	@Test
	public void notificationAndWidget() {
		// The widget is created with the skin-1 layout, the skin AppTest stores.
		int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(EzWidget.class, R.layout.s1_widget);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		send("status", "play");
		assertEquals("Echo", text(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget), R.id.widgetTitle));
		Notification shown = notifications.getActiveNotifications()[0].getNotification();
		assertEquals("Echo", shadowOf(shown).getContentTitle());
		// The playing notification is marked ongoing.
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// With the notification setting off, the next play command removes the notification.
		db.setNotification(false);
		send("status", "play");
		assertEquals(0, notifications.getActiveNotifications().length);
	}
}
