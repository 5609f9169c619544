/*
 * Shows the saved playlists in a list and lets the user create, open, rename and delete them, with
 * each change written through DbHelper and followed by a full reload of the list. onCreateView
 * picks the layouts for the current skin and stores the row layout ids, onActivityCreated finds
 * the ListView, fills it and wires the click handlers, and onResume fills it again. The first row
 * is reserved for making a new playlist, and tapping any other row hands that playlist's name to
 * PlaylistsActivity.loadChildFragment. Every dialog that writes opens its own DbHelper and closes
 * it once its write is done.
 */
package com.garlafen.ezplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.garlafen.ezplayer.activities.PlaylistsActivity;
import com.garlafen.ezplayer.adapters.PlaylistsParentAdapter;

public class PlaylistParentFragment extends Fragment{
	private ListView list;
	/**
	 * Layout id for ordinary playlist rows, set in onCreateView and passed to the adapter by
	 * populateList, so populateList must not run before onCreateView.
	 */
	private int playlistParentItem;
	/**
	 * Layout id for the first, new-playlist row; it is set together with playlistParentItem.
	 */
	private int playlistParentFirst;
	
	public PlaylistParentFragment()
	{
		super();
	}
	
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Rebuilds the adapter on every resume so playlists changed while the fragment was hidden
		// show up; list is already set because onActivityCreated runs before onResume.
		populateList();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = null;
        // Skin 1 selects the s1_ layouts, and any other value falls back to the default set.
        int skin = PlayerUtils.getSkin();
        switch(skin)
        {
        case 1: v = inflater.inflate(R.layout.s1_playlist_parent_fragment, container, false);
        		playlistParentItem = R.layout.s1_playlist_parent_item;
        		playlistParentFirst = R.layout.s1_playlists_parent_first;
        break;
        default: v = inflater.inflate(R.layout.playlist_parent_fragment, container, false);
        		playlistParentItem = R.layout.playlist_parent_item;
        		playlistParentFirst = R.layout.playlists_parent_first;
        break;
        }
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// populateList and both listeners use this view, so it has to be found before they run.
		list = (ListView) getView().findViewById(R.id.listViewParentFragment);
		populateList();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position 0 is the new-playlist row; any other position holds a Playlist supplied
				// by the adapter.
				if(position != 0)
				{
					Playlist selectedList = (Playlist) parent.getItemAtPosition(position);
					((PlaylistsActivity)getActivity()).loadChildFragment(selectedList._listName);
				}
				else
				{
					// First row creates a new playlist
					AlertDialog.Builder builder;
					AlertDialog dialog;
					builder = new AlertDialog.Builder(getActivity());
					
					LayoutInflater inflater = getActivity().getLayoutInflater();
					final View v = inflater.inflate(R.layout.new_playlist_dialog, null);
					builder.setView(v);
					builder.setTitle(getString(R.string.new_playlist));
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
						     EditText e = (EditText) v.findViewById(R.id.editTextPlaylistName);
						     // An empty name closes the dialog with no write and no message.
						     if(e.getText().length()>0)
						     {
						    	 DbHelper db = new DbHelper(getActivity());
						    	 String name = e.getText().toString();
						    	 Playlist data = new Playlist(name,null);
						    	 // A false result is reported as the name already existing, and
						    	 // the list is reloaded in both cases.
						    	 if(db.createBlankPlaylist(data))
						    	 {
						    		 Toast.makeText(getActivity(), getString(R.string.playlist)+" " + name+" " +getString(R.string.playlist_created), Toast.LENGTH_SHORT).show();
						    	 }
						    	 else
						    	 {
						    		 Toast.makeText(getActivity(), getString(R.string.playlist)+" " + name+" " +getString(R.string.playlist_exists), Toast.LENGTH_SHORT).show();
						    	 }	
						    
						    	 // Closed before populateList, which opens a DbHelper of its own.
						    	 db.close();
						    	 populateList();
						     }
						   }
						});
					dialog = builder.create();		
					dialog.show();
				}
				
			}
			
		});
	
	list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				
				// Long-pressing the new-playlist row shows nothing, yet still returns true so the
				// press is consumed.
				if(position!=0)
				{
					final Playlist selection = (Playlist) parent.getItemAtPosition(position);
					AlertDialog.Builder builder;
					AlertDialog dialog;
					builder = new AlertDialog.Builder(getActivity());
					String[] items = {getString(R.string.rename),getString(R.string.delete)};
					builder.setTitle(selection._listName);
					
					builder.setItems(items, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					    	 DbHelper db = new DbHelper(getActivity());
					    	// Item 0 is Rename and item 1 is Delete, matching the order of the
					    	// items array.
					    	if(item==0)
					    	{
					    		// Rename needs more input, so this only opens a second dialog; the
					    		// write happens later in renamePlaylist with its own DbHelper.
					    		renamePlaylist(selection._listName);
					    	}
					    	else if(item == 1)
					    	{
					    		db.deletePlaylist(selection._listName);
					    		populateList();
					    	}
					    	db.close();
					    }
					});
					dialog = builder.create();		
					dialog.show();
				}
				return true;
			}
			
	});
	
	}
	
	private void populateList()
	{
		// The database is closed as soon as the array is read, and a new adapter replaces the old
		// one each time.
		DbHelper db = new DbHelper(getActivity());
		Playlist[] data = db.getPlaylists(getActivity());
		db.close();
		PlaylistsParentAdapter adapter = new PlaylistsParentAdapter(getActivity(),playlistParentItem,playlistParentFirst,data);
		list.setAdapter(adapter);
	}
	
	/**
	 * Shows the same name dialog used for creation, pre-filled with oldName; OK with a non-empty
	 * name renames the playlist and reloads the list, while an empty name leaves everything
	 * unchanged.
	 */
	private void renamePlaylist(final String oldName)
	{
		AlertDialog.Builder builder;
		AlertDialog dialog;
		builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View v = inflater.inflate(R.layout.new_playlist_dialog, null);
		builder.setView(v);
		builder.setTitle(getString(R.string.rename));
		final EditText e = (EditText) v.findViewById(R.id.editTextPlaylistName);
		e.setText(oldName);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
			     if(e.getText().length()>0)
			     {
			    	 DbHelper db = new DbHelper(getActivity());
			    	 String newName = e.getText().toString();
			    	 db.renamePlaylist(oldName, newName);	    	
			    	 db.close();
			    	 populateList();
			     }
			   }
			});
		dialog = builder.create();		
		dialog.show();   
	}
}
