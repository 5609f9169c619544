/*
 * Shows the artists in the device's external audio library as expandable groups whose children are
 * that artist's songs. The list is built once in onCreate by createListData and handed to
 * ArtistsAdapter. Tapping a song queues it through DbHelper, marks it current, broadcasts a play
 * request on the local "trackController" channel and opens PlayerActivity. Long-pressing a song or
 * an artist offers one menu entry, which leads to addToPlaylist or addMultipleToPlaylist; both
 * list the stored playlists and can create a new one. The options menu clears the queue and
 * broadcasts a stop.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.garlafen.ezplayer.ArtistsParent;
import com.garlafen.ezplayer.DbHelper;
import com.garlafen.ezplayer.PlayerUtils;
import com.garlafen.ezplayer.Playlist;
import com.garlafen.ezplayer.R;
import com.garlafen.ezplayer.Song;
import com.garlafen.ezplayer.adapters.ArtistsAdapter;

import java.util.ArrayList;
import java.util.Collections;

@SuppressLint("InflateParams") public class ArtistsActivity extends FragmentActivity {

	ExpandableListView list;
	/**
	 * Holds this activity so the anonymous listeners below can build DbHelpers, dialogs and
	 * broadcasts without qualifying the outer instance; it is set in onCreate before any listener
	 * exists.
	 */
	Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int parentLayout;
		int childLayout;
		// Skin 1 selects the s1_ layouts for the screen, group rows and child rows; any other
		// value falls back to the default set.
		switch (PlayerUtils.getSkin()) {
		case 1:
			setContentView(R.layout.s1_activity_artists);
			parentLayout = R.layout.s1_artists_parent;
			childLayout = R.layout.s1_artists_child;
			break;
		default:
			setContentView(R.layout.activity_artists);
			parentLayout = R.layout.artists_parent;
			childLayout = R.layout.artists_child;
			break;
		}
		
		context = this;
		// The whole library is read here, before the adapter exists, and nothing in this class
		// rebuilds it, so the groups and children stay fixed while the activity lives.
		ArrayList<ArtistsParent> data = createListData();
		list = (ExpandableListView) findViewById(R.id.expandableListView2);
		ArtistsAdapter adapter = new ArtistsAdapter(this, data, parentLayout, childLayout);
		
		// Disable group indicator
		list.setGroupIndicator(null);
		
		list.setAdapter(adapter);
		
		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPos, int childPos, long id) {
				ArtistsParent groupRow = (ArtistsParent) parent.getExpandableListAdapter().getGroup(groupPos);
				Song song = groupRow._children.get(childPos);
				// The song is queued before it is marked current, and the play broadcast goes out
				// only after both database writes have been made.
				DbHelper db = new DbHelper(context);
				db.enqueue(song);
				db.setCurrentSong(song);
				
				Intent intent = new Intent("trackController");
                intent.putExtra("status", "play");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                Intent i = new Intent(context, PlayerActivity.class);
                startActivity(i);
				db.close();
				// Returning false reports the click as unhandled to ExpandableListView.
				return false;
			}
		});
		
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
				// The id is read as a packed position to tell song rows from artist rows; a long
				// press on anything else opens no menu but is still consumed.
				if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
	
		            // get the connected ExpandableListView
		            ExpandableListView eListView = (ExpandableListView) parent;
	
		            // unpack the position
		            long packedPos = eListView.getExpandableListPosition(pos);
	
		            // get the group and child position from the packed position
		            int groupPosition = ExpandableListView.getPackedPositionGroup(packedPos);
		            int childPosition = ExpandableListView.getPackedPositionChild(packedPos);
	
		            // get the corresponding item
		            ExpandableListAdapter adapter = eListView.getExpandableListAdapter();
		            // The child lookup goes through the adapter so the Song matches the row
		            // pressed after expansion shifts flat positions.
		            final Song song = (Song) adapter.getChild(groupPosition, childPosition);
					
		            AlertDialog.Builder builder = new AlertDialog.Builder(context);
					String[] items = {getString(R.string.add_to_playlist)};
					builder.setTitle(song._filename);
					builder.setItems(items, new DialogInterface.OnClickListener() {
					    @Override
						public void onClick(DialogInterface dialog, int pos) {
					    	// The menu has a single entry, so the chosen position is not checked.
					    	addToPlaylist(song._path);
					    }
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				} else if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
					// get the group position from the item ID
					int groupPosition = ExpandableListView.getPackedPositionGroup(id);
	
		            // get the corresponding item
		            ExpandableListView eListView = (ExpandableListView) parent;
		            ExpandableListAdapter adapter = eListView.getExpandableListAdapter();
		            final ArtistsParent artist = (ArtistsParent) adapter.getGroup(groupPosition);
		            
		            // The artist's children are copied into an array because addMultipleToPlaylist
		            // takes one; it is final so the dialog listener can capture it.
		            final Song[] songs = new Song[artist._children.size()];
		            for (int i = 0; i < artist._children.size(); i++) {
		            	songs[i] = artist._children.get(i);
		            }
		            AlertDialog.Builder builder = new AlertDialog.Builder(context);
					String[] items = {getString(R.string.add_to_playlist)};
					builder.setTitle(artist._artistName);
					builder.setItems(items, new DialogInterface.OnClickListener() {
					    @Override
						public void onClick(DialogInterface dialog, int pos) {
					    	addMultipleToPlaylist(songs);
					    }
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				// Returning true consumes the long press in both branches.
				return true;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.artists, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Clearing the queue empties it in the database first, then broadcasts "stop" on the same
		// "trackController" channel used for play; the item still reaches super.
		if (id == R.id.clear_queue) {
			DbHelper db = new DbHelper(this);
			db.eraseQueue();
			db.close();
            Intent intent = new Intent("trackController");
            intent.putExtra("stop", "stop");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Runs one MediaStore query for the artist list plus one per artist for its songs, so 20
	 * artists cost 21 queries. Artists come in ascending name order, and each group's songs are
	 * read with title, path, artist, duration, album id and album.
	 */
	private ArrayList<ArtistsParent> createListData() {
		ArrayList<ArtistsParent> data = new ArrayList<ArtistsParent>();
		
		final String[] artistCols = { MediaStore.Audio.Artists.ARTIST };
		Cursor cursorParent = getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, artistCols, null, null, MediaStore.Audio.Artists.ARTIST + " ASC");
		while (cursorParent.moveToNext()) {
			String artist = cursorParent.getString(cursorParent.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
			ArrayList<Song> children = new ArrayList<Song>();
			// The artist name is bound to the "=?" placeholder, so names with quotes need no
			// escaping; songs come back in ascending title order.
			Cursor cursorChild = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.ARTIST + "=?", new String[]{artist}, MediaStore.Audio.Media.TITLE + " ASC");
			while (cursorChild.moveToNext()) {
				String title = cursorChild.getString(cursorChild.getColumnIndex(MediaStore.Audio.Media.TITLE));
  				String path = cursorChild.getString(cursorChild.getColumnIndex(MediaStore.Audio.Media.DATA));
  				String songArtist = cursorChild.getString(cursorChild.getColumnIndex(MediaStore.Audio.Media.ARTIST));
  				String duration = cursorChild.getString(cursorChild.getColumnIndex(MediaStore.Audio.Media.DURATION));
  				String albumId = cursorChild.getString(cursorChild.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
  				String album = cursorChild.getString(cursorChild.getColumnIndex(MediaStore.Audio.Media.ALBUM));
  				// Songs built here get 0 as their first constructor argument rather than a value
  				// from the cursor.
  				children.add(new Song(0, title, path, songArtist, duration, albumId, album));
			}
			cursorChild.close();
			data.add(new ArtistsParent(artist, children));
		}
		cursorParent.close();
		
		// Sort songs in each artist group
		for (ArtistsParent list: data) {
			// Each group is re-sorted by Song's own ordering after the provider's title sort, so
			// that ordering decides what the adapter shows.
			Collections.sort(list._children);
		}
		
		return data;
	}
	
	/**
	 * Lists the stored playlists for one file path. Choosing an existing name appends the path to
	 * that playlist; choosing the first entry opens a second dialog that creates a playlist and
	 * adds the path to it.
	 */
	private void addToPlaylist(final String path) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.add_to_playlist));

		// Get playlists
		DbHelper db = new DbHelper(this);
		Playlist[] data = db.getPlaylists(this);
		db.close();
		// The menu has as many rows as the returned array: row 0 is the new-playlist label, and
		// row i for i of 1 or more shows data[i]'s name, so data[0]'s name is not listed. With
		// three playlists returned, the rows are the label, data[1] and data[2].
		final String[] items = new String[data.length];
		items[0] = getString(R.string.new_playlist);
		for (int i = 0; i < data.length - 1; i++) {
			items[i + 1] = data[i + 1]._listName;
		}
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, final int pos) {
		    	// Position 0 always means the new-playlist entry; any other position is the
		    	// playlist name shown in that row.
		    	if (pos != 0) {
		    		DbHelper db = new DbHelper(context);
		    		db.addToPlaylist(items[pos], path);
					Toast.makeText(context, context.getString(R.string.added_to_playlist) + " " + items[pos], Toast.LENGTH_SHORT).show();
		    		db.close();
		    	} else {
	    			AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    			final View v = getLayoutInflater().inflate(R.layout.new_playlist_dialog, null);
	    			builder.setView(v);
	    			builder.setTitle(getString(R.string.new_playlist));
	    			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int id) {
	    					EditText text = (EditText) v.findViewById(R.id.editTextPlaylistName);
	    					// An empty name closes the dialog without creating anything or showing
	    					// a toast.
	    					if (text.getText().length() > 0) {
	    						DbHelper db = new DbHelper(context);
	    						String name = text.getText().toString();
	    						Playlist data = new Playlist(name, null);
	    						// The path is added only when the blank playlist was actually
	    						// created; a false result means the name exists, and nothing is
	    						// added.
	    						if (db.createBlankPlaylist(data)) {
	    							db.addToPlaylist(name, path);
	    							Toast.makeText(context, getString(R.string.playlist) + " " + name + " " + getString(R.string.playlist_created),Toast.LENGTH_SHORT).show();
	    						} else {
	    							Toast.makeText(context, getString(R.string.playlist) + " " + name + " " + getString(R.string.playlist_exists),Toast.LENGTH_SHORT).show();
	    						}
	    						db.close();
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
	
	/**
	 * Works like addToPlaylist, but for all of an artist's songs: an existing playlist gets them
	 * through addMultiToPlaylist, and a new playlist is created already holding them.
	 */
	private void addMultipleToPlaylist(final Song[] songData) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.add_to_playlist));

		// Get playlists
		DbHelper db = new DbHelper(this);
		Playlist[] data = db.getPlaylists(this);
		db.close();
		final String[] items = new String[data.length];
		items[0] = getString(R.string.new_playlist);
		for (int i = 0; i < data.length - 1; i++) {
			items[i + 1] = data[i + 1]._listName;
		}
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, final int pos) {
		    	if (pos != 0) {
		    		DbHelper db = new DbHelper(context);
		    		db.addMultiToPlaylist(items[pos], songData);
					Toast.makeText(context, context.getString(R.string.added_to_playlist) + " " + items[pos], Toast.LENGTH_SHORT).show();
		    		db.close();
		    	} else {
	    			AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    			final View v = getLayoutInflater().inflate(R.layout.new_playlist_dialog, null);
	    			builder.setView(v);
	    			builder.setTitle(getString(R.string.new_playlist));
	    			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int id) {
	    					EditText text = (EditText) v.findViewById(R.id.editTextPlaylistName);
	    					if (text.getText().length() > 0) {
	    						DbHelper db = new DbHelper(context);
	    						String name = text.getText().toString();
	    						// Unlike the single-song path, the songs go into the Playlist
	    						// itself, so creation and filling happen in one createPlaylist
	    						// call.
	    						Playlist data = new Playlist(name, songData);
	    						if (db.createPlaylist(data)) {
	    							Toast.makeText(context, getString(R.string.playlist) + " " + name + " " + getString(R.string.playlist_created),Toast.LENGTH_SHORT).show();
	    						} else {
	    							Toast.makeText(context, getString(R.string.playlist) + " " + name + " " + getString(R.string.playlist_exists),Toast.LENGTH_SHORT).show();
	    						}
	    						db.close();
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
	
}
