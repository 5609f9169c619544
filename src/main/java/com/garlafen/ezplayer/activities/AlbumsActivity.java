/*
 * Lists the albums of the device's external media store as an expandable list, each group holding
 * that album's tracks sorted by title. createListData builds the groups once in onCreate, and
 * AlbumsAdapter renders them with the layouts chosen for the current skin. Tapping a track queues
 * it in DbHelper, makes it the current song, broadcasts a trackController "play" status and opens
 * PlayerActivity. Long-pressing a track or an album opens a menu that adds that track, or all the
 * album's tracks, to an existing playlist or to a new one named in a second dialog. The options
 * menu can empty the queue.
 */
package com.garlafen.ezplayer.activities;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.garlafen.ezplayer.AlbumParent;
import com.garlafen.ezplayer.DbHelper;
import com.garlafen.ezplayer.PlayerUtils;
import com.garlafen.ezplayer.Playlist;
import com.garlafen.ezplayer.R;
import com.garlafen.ezplayer.Song;
import com.garlafen.ezplayer.adapters.AlbumsAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class AlbumsActivity extends FragmentActivity {
    ExpandableListView list;
    /**
     * Holds this activity so the anonymous listeners and dialogs can use it as their Context; it
     * is set in onCreate before any listener is attached.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skin 1 selects the s1_ layouts and any other value the default ones; the two row layout
        // ids are handed to AlbumsAdapter.
        int skin = PlayerUtils.getSkin();
        int albumParent;
        int albumChild;
        switch (skin) {
            case 1:
                setContentView(R.layout.s1_activity_albums);
                albumParent = R.layout.s1_album_parent;
                albumChild = R.layout.s1_album_child;
                break;
            default:
                setContentView(R.layout.activity_albums);
                albumParent = R.layout.album_parent;
                albumChild = R.layout.album_child;
                break;
        }
        context = this;
        // The album and track list is read only here, so media added later appears only when the
        // activity is created again.
        ArrayList<AlbumParent> data = createListData();
        list = (ExpandableListView) findViewById(R.id.expandableListView1);
        AlbumsAdapter adapter = new AlbumsAdapter(this, data, albumParent, albumChild);
        // Null removes the default expand indicator drawn beside each group.
        list.setGroupIndicator(null);
        list.setAdapter(adapter);

        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // The song is taken by index from the group's _children list, which createListData
                // has already sorted.
                AlbumParent parentKey = (AlbumParent) parent.getExpandableListAdapter().getGroup(groupPosition);
                Song song = parentKey._children.get(childPosition);
                DbHelper db = new DbHelper(context);
                // The song is queued and made current before the play broadcast, so the database
                // holds it when the broadcast goes out.
                db.enqueue(song);
                db.setCurrentSong(song);
                Intent i = new Intent("trackController");
                i.putExtra("status", "play");
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                i = new Intent(context, PlayerActivity.class);
                startActivity(i);

                db.close();
                // Returning false leaves the click unconsumed.
                return false;
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View childView,
                                           int flatPos, long id) {
                // The id passed here encodes whether a group or a child was pressed; for a child,
                // the group and child indices are then recovered from the flat position.
                if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    // Expandable ListView
                    ExpandableListView exp = (ExpandableListView) parent;

                    // Get packed position of the clicked flat position
                    long packedPos = exp.getExpandableListPosition(flatPos);

                    // Get group position
                    int groupPosition = ExpandableListView.getPackedPositionGroup(packedPos);

                    // Get child position
                    int childPosition = ExpandableListView.getPackedPositionChild(packedPos);

                    // Get the ExpandableListAdapter associated with this ExpandableListView
                    ExpandableListAdapter adapter = exp.getExpandableListAdapter();

                    final Song song = (Song) adapter.getChild(groupPosition, childPosition);


                    AlertDialog.Builder builder;
                    AlertDialog dialog;
                    builder = new AlertDialog.Builder(context);
                    String[] items = {getString(R.string.add_to_playlist)};
                    // The menu has one entry, so item 0 is the only choice, and only the track's
                    // path is passed on.
                    builder.setTitle(song._filename);

                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            if (item == 0) {
                                addToPlaylist(song._path);

                            }
                        }
                    });
                    dialog = builder.create();
                    dialog.show();

                    // Return true as we are handling the event.
                    return true;
                } else if (ExpandableListView.getPackedPositionType(id) ==
                        ExpandableListView.PACKED_POSITION_TYPE_GROUP) {

                    // Get the position of the item that has been clicked
                    int groupPosition = ExpandableListView.getPackedPositionGroup(id);

                    ExpandableListView exp = (ExpandableListView) parent;

                    // Get the ExpandableListAdapter associated with this ExpandableListView
                    ExpandableListAdapter adapter = exp.getExpandableListAdapter();
                    final AlbumParent album = (AlbumParent) adapter.getGroup(groupPosition);
                    // Copies the album's children into an array in their sorted order, because
                    // addMultipleToPlaylist and Playlist take a Song array.
                    final Song[] songs = new Song[album._children.size()];
                    for (int i = 0; i < album._children.size(); i++) {
                        songs[i] = album._children.get(i);
                    }
                    AlertDialog.Builder builder;
                    AlertDialog dialog;
                    builder = new AlertDialog.Builder(context);
                    String[] items = {getString(R.string.add_to_playlist)};
                    builder.setTitle(album._albumName);

                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            if (item == 0) {
                                addMultipleToPlaylist(songs);
                            }
                        }
                    });
                    dialog = builder.create();
                    dialog.show();

                    // Return true as we are handling the event.
                    return true;
                }
                // Any other position type is left unconsumed so default handling runs.
                return false;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.albums, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clears the queue in the database, then sends a trackController broadcast whose extra is
        // keyed "stop" rather than "status"; every item, this one included, still goes on to
        // super.
        if (item.getItemId() == R.id.clear_queue) {
            DbHelper db = new DbHelper(this);
            db.eraseQueue();
            db.close();
            Intent i = new Intent("trackController");
            i.putExtra("stop", "stop");
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs one album query sorted by album name, then one track query per album matching on album
     * title, so three albums cost four queries. An album with no matching tracks still becomes a
     * group with an empty child list.
     */
    private ArrayList<AlbumParent> createListData() {
        ArrayList<AlbumParent> data = new ArrayList<AlbumParent>();


        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{AlbumColumns.ALBUM, AlbumColumns.ALBUM_ART, AlbumColumns.ARTIST},
                null,
                null,
                AlbumColumns.ALBUM + " ASC");

        while (cursor.moveToNext()) {
            String albumTitle = cursor.getString(cursor.getColumnIndex(AlbumColumns.ALBUM));
            String thumbPath = cursor.getString(cursor
                    .getColumnIndex(AlbumColumns.ALBUM_ART));
            String artist = cursor.getString(cursor.getColumnIndex(AlbumColumns.ARTIST));
            ArrayList<Song> children = new ArrayList<Song>();

            // A null projection returns every column, so each column index below is looked up by
            // name.
            Cursor childCursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null,
                    AlbumColumns.ALBUM + "=?",
                    new String[]{albumTitle},
                    null);

            while (childCursor.moveToNext()) {
                String title = childCursor.getString(childCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String path = childCursor.getString(childCursor
                        .getColumnIndex(MediaStore.Audio.Media.DATA));
                String author = childCursor.getString(childCursor
                        .getColumnIndex(MediaStore.Audio.Media.ARTIST));
                String length = childCursor.getString(childCursor
                        .getColumnIndex(MediaStore.Audio.Media.DURATION));
                String albumId = childCursor.getString(childCursor
                        .getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                String album = childCursor.getString(childCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                // The track title goes into _filename, the key Song.compareTo sorts on; icon is
                // always 0 here and the duration is kept as the cursor's string.
                children.add(new Song(0, title, path, author, length, albumId, album));
            }
            childCursor.close();

            AlbumParent album = new AlbumParent(albumTitle, thumbPath, artist, children);
            data.add(album);
        }
        cursor.close();

        //sort children
        for (AlbumParent list : data) {
            // Runs after every cursor is closed and orders each album's tracks by title, ignoring
            // case.
            Collections.sort(list._children);
        }
        return data;
    }

    /**
     * Builds a chooser listing the new-playlist entry and then the existing playlist names;
     * picking a name appends path to that playlist, while the first entry asks for a name, creates
     * a blank playlist and adds path to it.
     */
    private void addToPlaylist(final String path) {
        AlertDialog.Builder builder;
        AlertDialog dialog;
        builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.add_to_playlist));
        // The database is closed right after reading, before the dialog shows, and reopened inside
        // each click handler.
        DbHelper db = new DbHelper(this);
        Playlist[] data = db.getPlaylists(this);
        db.close();
        // Slot 0 of the playlist array is not copied: items[0] takes the new-playlist label and
        // items[i] takes data[i]._listName from i = 1. With three entries, items becomes {new
        // playlist, data[1] name, data[2] name}, so a chosen index lines up with data.
        final String[] items = new String[data.length];
        items[0] = getString(R.string.new_playlist);
        for (int i = 0; i < data.length - 1; i++) {
            items[i + 1] = data[i + 1]._listName;
        }
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item != 0) {
                    DbHelper db = new DbHelper(context);
                    // items[item] is the chosen playlist name, and the toast confirms the addition
                    // after the call.
                    db.addToPlaylist(items[item], path);
                    Toast.makeText(context, context.getString(R.string.added_to_playlist) + " " + items[item], Toast.LENGTH_SHORT).show();
                    db.close();
                } else {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(context);

                    LayoutInflater inflater = getLayoutInflater();
                    final View v = inflater.inflate(R.layout.new_playlist_dialog, null);
                    builder.setView(v);
                    builder.setTitle(getString(R.string.new_playlist));
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EditText e = (EditText) v.findViewById(R.id.editTextPlaylistName);
                            // An empty name closes the dialog with nothing written and no message.
                            if (e.getText().length() > 0) {
                                DbHelper db = new DbHelper(context);
                                String name = e.getText().toString();
                                Playlist data = new Playlist(name, null);
                                // The path is added only after creation succeeds; a false result
                                // shows the exists message and adds nothing.
                                if (db.createBlankPlaylist(data)) {
                                    db.addToPlaylist(name, path);
                                    Toast.makeText(context, getString(R.string.playlist) + " " + name + " " + getString(R.string.playlist_created), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, getString(R.string.playlist) + " " + name + " " + getString(R.string.playlist_exists), Toast.LENGTH_SHORT).show();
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
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Same chooser as addToPlaylist, but for a whole album: an existing playlist gets the songs
     * through addMultiToPlaylist, while a new one is created already holding them through
     * createPlaylist instead of being made blank and filled afterwards.
     */
    private void addMultipleToPlaylist(final Song[] songData) {
        AlertDialog.Builder builder;
        AlertDialog dialog;
        builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.add_to_playlist));
        DbHelper db = new DbHelper(this);
        Playlist[] data = db.getPlaylists(this);
        db.close();
        final String[] items = new String[data.length];
        items[0] = getString(R.string.new_playlist);
        for (int i = 0; i < data.length - 1; i++) {
            items[i + 1] = data[i + 1]._listName;
        }
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item != 0) {
                    DbHelper db = new DbHelper(context);
                    db.addMultiToPlaylist(items[item], songData);
                    Toast.makeText(context, context.getString(R.string.added_to_playlist) + " " + items[item], Toast.LENGTH_SHORT).show();
                    db.close();
                } else {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(context);

                    LayoutInflater inflater = getLayoutInflater();
                    final View v = inflater.inflate(R.layout.new_playlist_dialog, null);
                    builder.setView(v);
                    builder.setTitle(getString(R.string.new_playlist));
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EditText e = (EditText) v.findViewById(R.id.editTextPlaylistName);
                            if (e.getText().length() > 0) {
                                DbHelper db = new DbHelper(context);
                                String name = e.getText().toString();
                                Playlist data = new Playlist(name, songData);
                                // A false result shows the exists message, and no other call adds
                                // the songs.
                                if (db.createPlaylist(data)) {
                                    Toast.makeText(context, getString(R.string.playlist) + " " + name + " " + getString(R.string.playlist_created), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, getString(R.string.playlist) + " " + name + " " + getString(R.string.playlist_exists), Toast.LENGTH_SHORT).show();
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
        dialog = builder.create();
        dialog.show();
    }
}
