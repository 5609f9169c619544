/*
 * Opens every screen in SCREENS under both skins. It checks that each builds, and that all but
 * AboutActivity and LockScreenActivity show an options menu in an action bar. It also checks that
 * PlayerActivity's background differs between the two skins. Under each skin, listRows checks the
 * row count of every list and binds each row. A widget built from that skin's layout must have a
 * click handler on its play button. One queued song, the playlist Mix and one external source are
 * added first so the lists have something to show.
 */
package com.garlafen.ezplayer;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.database.DataSetObserver;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.garlafen.ezplayer.activities.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTest {

	/**
	 * Screens are opened in this order under each skin. The menu check expects a menu from every
	 * screen here except AboutActivity and LockScreenActivity.
	 */
	@SuppressWarnings("unchecked")
	private static final Class<? extends Activity>[] SCREENS = new Class[] { MenuActivity.class, AboutActivity.class, SongsActivity.class, AlbumsActivity.class, ArtistsActivity.class, PlaylistsActivity.class, QueueActivity.class, PlayerActivity.class, EqualizerActivity.class, SettingsActivity.class, ExtSourcesActivity.class, LockScreenActivity.class };

	@Test
	public void everyScreenOpensInBothSkins() {
		Song[] songs = { song("Moon Tide") };
		db.enqueueAll(songs);
		db.createPlaylist(new Playlist("Mix", songs));
		db.addExternalSource(new Song(0, "Radio", "http://localhost/radio", "n/a", "0", null, "n/a"));
		int[] backgrounds = new int[2];
		for (int skin = 0; skin < 2; skin++) {
			// The skin is set both in db and in PlayerUtils before any screen of that skin opens.
			db.setSkin(skin);
			PlayerUtils.setSkin(skin);
			for (Class<? extends Activity> screen : SCREENS) {
				Activity activity = Robolectric.buildActivity(screen).setup().get();
				idle();
				// its option menu shows in the action bar
				RoboMenu menu = new RoboMenu(activity);
				// onCreateOptionsMenu returning true with no items still counts as no menu.
				boolean hasMenu = activity.onCreateOptionsMenu(menu) && menu.size() > 0;
				assertEquals(screen.getSimpleName(), screen != AboutActivity.class && screen != LockScreenActivity.class, hasMenu);
				if (hasMenu) {
					// ActionBarActivity screens are checked for the support action bar, other
					// screens for the framework one.
					assertNotNull(activity instanceof ActionBarActivity ? ((ActionBarActivity) activity).getSupportActionBar() : activity.getActionBar());
				}
				if (screen == PlayerActivity.class) {
					backgrounds[skin] = background(activity);
				}
			}
			listRows();
			// the home screen widget, whose buttons EzWidget sets up
			View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(shadowOf(AppWidgetManager.getInstance(app)).createWidget(EzWidget.class, skin == 0 ? R.layout.widget : R.layout.s1_widget));
			// Each skin has its own widget layout, and both must give the play button a click
			// listener.
			assertTrue(widget.findViewById(R.id.widgetButtonPlay).hasOnClickListeners());
		}
		assertNotEquals(backgrounds[0], backgrounds[1]);
	}

	private void listRows() {
		// the mini player sits in the menu screen
		assertEquals("Moon Tide", text(Robolectric.setupActivity(MenuActivity.class), R.id.txtFragmentTitle));
		// rows of every list, and the two playlist fragments
		assertRows(Robolectric.setupActivity(SongsActivity.class), R.id.listSongs, 5);
		assertRows(Robolectric.setupActivity(QueueActivity.class), R.id.listQueue, 1);
		assertRows(Robolectric.setupActivity(ExtSourcesActivity.class), R.id.listExtSources, 2);
		((ExpandableListView) assertRows(Robolectric.setupActivity(AlbumsActivity.class), R.id.expandableListView1, 2)).expandGroup(0);
		((ExpandableListView) assertRows(Robolectric.setupActivity(ArtistsActivity.class), R.id.expandableListView2, 2)).expandGroup(1);
		PlaylistsActivity playlists = Robolectric.setupActivity(PlaylistsActivity.class);
		// Pending work is run before the parent fragment's list is counted.
		idle();
		assertRows(playlists, R.id.listViewParentFragment, 2);
		// loadChildFragment brings up the list of Mix's own songs, which holds Moon Tide alone.
		playlists.loadChildFragment("Mix");
		idle();
		assertRows(playlists, R.id.listPlaylistChild, 1);
	}

	/** Binds every row of the list, groups expanded after the call included. */
	private static ListView assertRows(Activity activity, int id, int count) {
		final ListView list = (ListView) activity.findViewById(id);
		assertEquals(count, list.getAdapter().getCount());
		// Expanding a group after this call changes the adapter's data. The observer then binds
		// every row again, child rows included, and fails on a null view.
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					assertNotNull(list.getAdapter().getView(i, null, list));
				}
			}
		});
		// The rows present now are bound straight away.
		for (int i = 0; i < count; i++) {
			assertNotNull(list.getAdapter().getView(i, null, list));
		}
		// The list is returned so callers can expand a group and set off the observer.
		return list;
	}
}
