/*
 * Lists the external sources kept in the database and lets the user play, add, edit or delete
 * them. The first list row opens an empty form for a new source, and every other row is a Song.
 * Tapping a Song queues it, makes it current and sends a play broadcast before the player screen
 * opens. A long press offers edit or delete, and each path that changes the data ends in
 * populateList, which rebuilds the adapter from a fresh database read. One form dialog serves both
 * adding and editing, chosen by its isNew flag.
 */
package com.garlafen.ezplayer.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.garlafen.ezplayer.DbHelper;
import com.garlafen.ezplayer.PlayerUtils;
import com.garlafen.ezplayer.R;
import com.garlafen.ezplayer.Song;
import com.garlafen.ezplayer.adapters.ExtSourcesAdapter;

public class ExtSourcesActivity extends ActionBarActivity {

	/**
	 * Kept so the anonymous listeners and dialogs can use the activity as their Context.
	 */
	private Context context;
	/**
	 * Layout ids picked from the skin in onCreate and handed to the adapter on every rebuild.
	 */
	private int listFirst;
	private int listItem;
	/**
	 * Assigned by populateList, so it is null until that first call.
	 */
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		// This helper stays open until the end of onCreate; the listeners open their own helpers
		// because they run later.
		DbHelper db = new DbHelper(this);
		PlayerUtils.setSkin(db.getSkin());

		// Skin 1 uses the s1_ layouts; any other value falls back to the default set.
		switch (PlayerUtils.getSkin()) {
		
		case 1: {
			listFirst = R.layout.s1_playlists_parent_first;
			listItem = R.layout.s1_external;
			setContentView(R.layout.s1_activity_ext_sources);
			break;
		}
		default: {
			listFirst = R.layout.playlists_parent_first;
			listItem = R.layout.external;
			setContentView(R.layout.activity_ext_sources);
			break;
		}
		}

		// Must run before the listeners are attached, because this call is what looks up the
		// ListView into list.
		populateList();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

				if (pos == 0) {
					createAlertDialog(true, null);
				} else {
					// Rows after the first are Song objects from getExternalSources.
					Song row = (Song) parent.getItemAtPosition(pos);
					DbHelper db = new DbHelper(context);
					db.enqueue(row);

					// The current song is written and the helper closed before the play broadcast
					// goes out on the trackController action.
					db.setCurrentSong(row);
					db.close();

					Intent intent = new Intent("trackController");
					intent.putExtra("status", "play");
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

					Intent i = new Intent(context, PlayerActivity.class);
					startActivity(i);
				}
			}
		});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {

				// The first row holds no source, so it gets no menu.
				if (pos == 0) {
					return true;
				}
				final Song selection = (Song) parent.getItemAtPosition(pos);

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				String[] items = {
						getString(R.string.edit),
						getString(R.string.delete)
				};
				builder.setTitle(selection._filename);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Both choices end in populateList. After a delete it shows the row gone;
						// after edit it redraws while the edit dialog is still open, and that
						// dialog's OK reloads again.
						if (which == 0) {
							createAlertDialog(false, selection);
							
						} else if (which == 1) {
							DbHelper dbH = new DbHelper(context);
							dbH.deleteExternalSource(selection);
							dbH.close();
						}
						populateList();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();

				return true;
			}
		});

		db.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ext_sources, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;
		int itemId = item.getItemId();

		// Clearing the queue empties it in the database and then sends a stop extra; any other
		// item goes to the superclass.
		if (itemId == R.id.action_clear_queue) {

			DbHelper db = new DbHelper(this);
			db.eraseQueue();
			db.close();

			Intent intent = new Intent("trackController");
			intent.putExtra("stop", "stop");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void populateList() {
		DbHelper db = new DbHelper(this);

		Song[] data = db.getExternalSources();

		list = (ListView) findViewById(R.id.listExtSources);

		ExtSourcesAdapter adapter = new ExtSourcesAdapter(this, listItem, listFirst, data);
		list.setAdapter(adapter);
		db.close();
	}

	/**
	 * isNew true creates a new source. isNew false edits inputSong, which must then be non-null.
	 */
	private void createAlertDialog(final boolean isNew, final Song inputSong) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View v = getLayoutInflater().inflate(R.layout.new_external_dialog, null);
		builder.setView(v);
		
		if (isNew) {
			builder.setTitle(getString(R.string.new_external_source));
		} else {
			builder.setTitle(getString(R.string.edit));
		}

		final EditText path = (EditText) v.findViewById(R.id.editTextExternalPath);
		final EditText title = (EditText) v.findViewById(R.id.editTextExternalTitle);
		final EditText album = (EditText) v.findViewById(R.id.editTextExternalAlbum);
		final EditText artist = (EditText) v.findViewById(R.id.editTextExternalArtist);

		if (!isNew) {
			path.setText(inputSong._path);
			title.setText(inputSong._filename);
			album.setText(inputSong._album);
			artist.setText(inputSong._artist);
		}

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				
				// An empty path or title makes OK do nothing but close the dialog; a field holding
				// only spaces still counts as filled.
				if (path.length() <= 0 || title.length() <= 0) {
					
					// data is not enough
					
				} else {
					
					String albumText = album.getText().toString();
					String artistText = artist.getText().toString();
					
					// A blank album or artist is saved as the n_a string, so an empty artist field
					// stores that text rather than an empty one.
					if (albumText.length() == 0) {
						albumText = context.getString(R.string.n_a);
					}
					
					if (artistText.length() == 0) {
						artistText = context.getString(R.string.n_a);
					}
					
					// The new Song carries the form values; on edit, the old Song is passed next
					// to it.
					Song song = new Song(0, title.getText().toString(),
							path.getText().toString(), artistText, "0", null, albumText);

					DbHelper db = new DbHelper(context);

					if (isNew) {
						// When addExternalSource returns false, the external_exists toast is shown
						// and the reload below still runs.
						if (!db.addExternalSource(song)) {
							Toast.makeText(context, getString(R.string.external_exists), Toast.LENGTH_SHORT).show();
						}
					} else {
						db.updateExternalSource(song, inputSong);
					}
					
					db.close();
					populateList();
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
