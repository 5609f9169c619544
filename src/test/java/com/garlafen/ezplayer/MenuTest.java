/*
 * Robolectric tests of the main menu screen. It starts the player service only when that service
 * is not already running, and its buttons, in layout order, open the seven screens. Its options
 * menu opens the About and Settings screens and clears the queue. After returning from Settings
 * with another skin stored, the menu is recreated in that skin.
 */
package com.garlafen.ezplayer;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garlafen.ezplayer.activities.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends AppTest {

	@Test
	public void menuOpensEveryScreenAndStartsThePlayerOnce() {
		MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
		// Setting up the menu with no service recorded as running starts PlayerService.
		assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ViewGroup buttons = (ViewGroup) root(menu);
		// The buttons are the first seven children of the menu's root layout, in this order.
		Class<?>[] screens = { QueueActivity.class, SongsActivity.class, AlbumsActivity.class, ArtistsActivity.class, PlaylistsActivity.class, EqualizerActivity.class, ExtSourcesActivity.class };
		for (int i = 0; i < screens.length; i++) {
			assertTrue(buttons.getChildAt(i) instanceof Button);
			buttons.getChildAt(i).performClick();
			assertEquals(screens[i], nextScreen());
		}

		// a running player is not started again
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		// Listing PlayerService among the ActivityManager's running services makes the next menu
		// skip the start, so no started service is recorded.
		running.service = new ComponentName(app, PlayerService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		Robolectric.setupActivity(MenuActivity.class);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void menuItems() {
		ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
		MenuActivity menu = controller.get();
		shadowOf(menu).clickMenuItem(R.id.action_about);
		assertEquals(AboutActivity.class, nextScreen());
		TextView about = (TextView) root(Robolectric.setupActivity(AboutActivity.class));
		// The About text is the app name, a colon and the about string, so it begins with the
		// name.
		assertTrue(about.getText().toString().startsWith(app.getString(R.string.app_name) + ": a music player"));

		// back from Settings in the other skin: the menu is made anew in it
		shadowOf(menu).clickMenuItem(R.id.action_settings);
		// Settings is started for a result; skin 0 is written to the database before the result
		// comes back.
		assertEquals(SettingsActivity.class, nextScreen());
		db.setSkin(0);
		// Delivering that result makes the menu apply the stored skin. Running the looper for 1 ms
		// lets the recreation happen, after which the controller holds a new activity instance.
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivityForResult().intent, 0, null);
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertEquals(0, PlayerUtils.getSkin());
		assertNotSame(menu, controller.get());

		// The clear-queue item is clicked on the recreated menu, so its options still work after
		// the skin change.
		db.enqueue(song("Echo"));
		shadowOf(controller.get()).clickMenuItem(R.id.clear_queue);
		assertEquals(0, db.getQueue().length);
		assertEquals("stop", lastCommand("stop"));
	}
}
