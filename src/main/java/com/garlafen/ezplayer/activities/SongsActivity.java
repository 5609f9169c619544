/*
 * Lists the device's audio files from MediaStore, sorted and filtered live by a search box that
 * matches on file name. Tapping a song queues it, makes it the current song, broadcasts "play" on
 * "trackController" and opens PlayerActivity. A long press offers to add the song's path to an
 * existing or new playlist. One DbHelper, opened in onCreate and closed in onPause, serves all
 * these handlers. The options menu queues every song in the current list or clears the queue with
 * a stop broadcast.
 */
package com.garlafen.ezplayer.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.garlafen.ezplayer.DbHelper;
import com.garlafen.ezplayer.PlayerUtils;
import com.garlafen.ezplayer.Playlist;
import com.garlafen.ezplayer.R;
import com.garlafen.ezplayer.Song;
import com.garlafen.ezplayer.adapters.SongAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class SongsActivity extends FragmentActivity {

	private Context context;
	private DbHelper dbHelper;
	/**
	 * Row layout chosen per skin, reused every time the search filter rebuilds the adapter.
	 */
	private int listItem;
	private ListView list;
	private SongAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int skin = PlayerUtils.getSkin();
		switch (skin) {
			case 1: {
				setContentView(R.layout.s1_activity_songs);
				listItem = R.layout.s1_list_item;
				break;
			}
			default: {
				setContentView(R.layout.activity_songs);
				listItem = R.layout.list_item;
				break;
			}
		}

		context = this;
		dbHelper = new DbHelper(this);
		final EditText editsearch = (EditText) findViewById(R.id.search);
		editsearch.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Both the query and the file names are lower-cased with the default locale, so
				// matching ignores case. An empty query matches every song because contains("") is
				// true.
				String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
				// MediaStore is queried again on every keystroke instead of filtering a cached
				// list.
				Song[] data = populateList();
				ArrayList<Song> arrayData = new ArrayList<Song>();
				for (int i = 0; i < data.length; i++)
					if (data[i]._filename.toLowerCase(Locale.getDefault()).contains(text))
						arrayData.add(data[i]);
				Song[] array = arrayData.toArray(new Song[arrayData.size()]);
				adapter = new SongAdapter(context, listItem, array);
				list.setAdapter(adapter);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) { }
		});

		list = (ListView) findViewById(R.id.listSongs);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The Song comes from the adapter, so the position refers to the filtered list
				// shown.
				Song row = (Song) parent.getItemAtPosition(position);
				dbHelper.enqueue(row);
				dbHelper.setCurrentSong(row);

				// The queue and the current song are written before the broadcast goes out and
				// before PlayerActivity starts.
				Intent intent = new Intent("trackController");
				intent.putExtra("status", "play");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

				Intent playerIntent = new Intent(context, PlayerActivity.class);
				startActivity(playerIntent);
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				final Song selection = (Song) parent.getItemAtPosition(position);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				String[] items = { getString(R.string.add_to_playlist) };
				builder.setTitle(selection._filename);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The dialog has a single item, so any click adds the song's path.
						addToPlaylist(selection._path);
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
				// Returning true marks the long click as handled, so the normal item click does
				// not also fire.
				return true;
			}
		});

		// Read all music files
		adapter = new SongAdapter(this, listItem, populateList());
		list.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.songs, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_add_all) {
			// Songs are taken from the current adapter, so "add all" queues only the songs that
			// pass the current search filter.
			list = (ListView) findViewById(R.id.listSongs);
			Adapter parent = list.getAdapter();
			int songCount = parent.getCount();
			Song[] data = new Song[songCount];
			for (int i = 0; i < songCount; i++)
				data[i] = (Song) parent.getItem(i);
			dbHelper.enqueueAll(data);
			return true;
		} else if (id == R.id.clear_queue) {
			dbHelper.eraseQueue();
			Intent intent = new Intent("trackController");
			intent.putExtra("stop", "stop");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	private Song[] populateList() {
		// A null projection returns every column. The title order from the query is replaced by
		// the Arrays.sort below, which uses Song's natural ordering.
		Cursor mCursor = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, "title ASC");
		// The array is sized to the row count and filled by cursor position, so each row gets its
		// own slot; no rows gives an empty array.
		Song[] songs = new Song[mCursor.getCount()];
		while (mCursor.moveToNext()) {
			String title = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
			String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
			String artist = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
			String duration = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
			String album_id = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
			String album = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
			// A missing duration is stored as "0" so Song always gets a value.
			if (duration == null)
				duration = "0";
			songs[mCursor.getPosition()] = new Song(0, title, path, artist, duration, album_id, album);
		}
		Arrays.sort(songs);
		mCursor.close();
		return songs;
	}

	private void addToPlaylist(final String path) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.add_to_playlist));
		Playlist[] data = dbHelper.getPlaylists(this);
		// Slot 0 always holds the "new playlist" label, and slots 1 onward copy names from data[1]
		// onward, so data[0]'s name is not shown. Example: 3 playlists give [new playlist,
		// data[1], data[2]]. This relies on getPlaylists returning at least one entry.
		String[] items = new String[data.length];
		items[0] = getString(R.string.new_playlist);
		for (int i = 0; i < (data.length - 1); i++)
			items[i + 1] = data[i + 1]._listName;
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@SuppressLint("InflateParams")
			public void onClick(DialogInterface dialog, int which) {
				// Choice 0 opens the name dialog; any other choice adds the path to the playlist
				// with that name.
				if (which != 0) {
					dbHelper.addToPlaylist(items[which], path);
					Toast.makeText(context, context.getString(R.string.added_to_playlist) + " " + items[which], Toast.LENGTH_SHORT).show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					final View v = getLayoutInflater().inflate(R.layout.new_playlist_dialog, null);
					builder.setView(v);
					builder.setTitle(getString(R.string.new_playlist));
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							EditText text = (EditText) v.findViewById(R.id.editTextPlaylistName);
							// An empty name does nothing and the dialog just closes.
							if (text.getText().length() > 0) {
								String name = text.getText().toString();
								Playlist data = new Playlist(name, null);
								// The path is added only when the blank playlist is created; if
								// the call returns false, an "exists" message is shown and the
								// path is not added.
								if (dbHelper.createBlankPlaylist(data)) {
									dbHelper.addToPlaylist(name, path);
									Toast.makeText(context, getString(R.string.playlist) + " " + name + " " + getString(R.string.playlist_created), Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(context, getString(R.string.playlist) + " " + name + " " + getString(R.string.playlist_exists), Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
					AlertDialog newDialog = builder.create();
					newDialog.show();
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onPause() {
		// Closes the helper that onCreate opened.
		dbHelper.close();
		super.onPause();
	}
}
