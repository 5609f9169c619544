package com.garlafen.ezplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import phone.Decoder;
import phone.MediaLibrary;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone every test runs on: the sample library (stubs/phone/songs.tsv), the decoder, a new
 * database (skin 1) and a record of the commands sent to the player.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;
	protected DbHelper db;
	protected final List<Intent> commands = new ArrayList<Intent>();

	@Before
	public void setUpPhone() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the broadcast manager is a singleton that outlives each test's application and receivers
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		MediaLibrary.install();
		MediaLibrary.load(app, "stubs/phone/songs.tsv");
		Decoder.install(app);
		db = new DbHelper(app);
		PlayerUtils.setSkin(db.getSkin());
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				commands.add(intent);
			}
		}, new IntentFilter("trackController"));
	}

	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Sends a command to the player, as the screens do. */
	protected void send(String key, Object value) {
		Intent command = new Intent("trackController");
		if (value instanceof Integer) {
			command.putExtra(key, (Integer) value);
		} else {
			command.putExtra(key, (String) value);
		}
		LocalBroadcastManager.getInstance(app).sendBroadcast(command);
		idle();
	}

	/** The value of extra key in the last command sent to the player. */
	protected String lastCommand(String key) {
		idle();
		return commands.isEmpty() ? null : commands.get(commands.size() - 1).getStringExtra(key);
	}

	/** A song of the library, as the screens read it. */
	protected Song song(String title) {
		Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "title", "_data", "artist", "duration", "album_id", "album" }, "title=?", new String[] { title }, null);
		c.moveToFirst();
		Song song = new Song(0, c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5));
		c.close();
		return song;
	}

	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The view a screen's layout starts with. */
	protected static View root(Activity screen) {
		return ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** A screen's background colour, which tells the skins apart. */
	protected static int background(Activity screen) {
		return ((ColorDrawable) root(screen).getBackground()).getColor();
	}

	protected static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Whether the list's listener consumed the long press; if not, lifting the finger taps the row too. */
	protected static boolean longPress(ListView list, int position) {
		return list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, list.getItemIdAtPosition(position));
	}

	/** The titles of the songs a list shows. */
	protected static String shown(ListView list) {
		Song[] songs = new Song[list.getAdapter().getCount()];
		for (int i = 0; i < songs.length; i++) {
			songs[i] = (Song) list.getAdapter().getItem(i);
		}
		return titles(songs);
	}

	protected Class<?> nextScreen() {
		Intent next = shadowOf(app).getNextStartedActivity();
		return next == null ? null : ReflectionHelpers.loadClass(getClass().getClassLoader(), next.getComponent().getClassName());
	}

	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void chooseItem(int item) {
		shadowOf(dialog()).clickOnItem(item);
	}

	/** Types into the latest dialog's name field and presses OK. */
	protected static void enterName(String name) {
		AlertDialog dialog = dialog();
		((EditText) shadowOf(dialog).getView().findViewById(R.id.editTextPlaylistName)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected static String titles(Song[] songs) {
		StringBuilder s = new StringBuilder();
		for (Song song : songs) {
			s.append(s.length() > 0 ? "," : "").append(song == null ? null : song._filename);
		}
		return s.toString();
	}
}
