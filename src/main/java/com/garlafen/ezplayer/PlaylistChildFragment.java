/*
 * Shows the songs of one playlist, named by the "playlist" argument, in a drag-sort list. Tapping
 * a song replaces the play queue with the whole playlist, makes the tapped song current and sends
 * a local "play" broadcast on "trackController" to start it. Dragging or removing a row changes
 * the playlist in the database, then reloads it and rebuilds the adapter while keeping the list's
 * scroll state. onCreateView picks the layouts from the skin before onActivityCreated builds the
 * list.
 */
package com.garlafen.ezplayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortListView;
import com.garlafen.ezplayer.adapters.PlaylistsChildAdapter;

public class PlaylistChildFragment extends Fragment {
	
	private Playlist currentPlaylist;
	private String playlistName;
	private DragSortListView list;
	private PlaylistsChildAdapter adapter;
	/**
	 * Row layout for the adapter, chosen by skin in onCreateView and used by every adapter built
	 * afterwards.
	 */
	private int queueItem;
		
	@Override
	public void onPause() {
        super.onPause();  
	}
	
	@Override
    public void onResume() {
        super.onResume();
    }
	
	/**
	 * The queue is erased before the playlist is enqueued, so it holds only this playlist; the
	 * current song is stored before the broadcast because the service reads it from the database
	 * when the message arrives.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int position,
				long id) {
			DbHelper mDbHelper = new DbHelper(getActivity());
			mDbHelper.eraseQueue();
			mDbHelper.enqueueAll(currentPlaylist._songs);
	  		Song file = (Song) adapterView.getItemAtPosition(position);
	  		mDbHelper.setCurrentSong(file);
	  		mDbHelper.close();
	  		
			Intent messageIntent = new Intent("trackController");
			messageIntent.putExtra("status", "play");
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(messageIntent);
			
		}
		
	};
	
	/**
	 * from and to are list positions passed to swapInPlaylist; the list state is saved before
	 * populateList replaces the adapter and restored after, so the scroll position survives the
	 * reload.
	 */
	private DragSortListView.DropListener onDrop = 
          new DragSortListView.DropListener() {
                  @Override
                  public void drop(int from, int to) {
                
                	  DbHelper mDbHelper = new DbHelper(getActivity());
                	  mDbHelper.swapInPlaylist(playlistName, from, to);
                	  Parcelable state = list.onSaveInstanceState();
                	  mDbHelper.close();

                	  populateList();
                	  list.onRestoreInstanceState(state);
                  }
      };
      
      /**
       * which is the removed row's position; the same save, reload and restore keeps the scroll
       * position.
       */
      private DragSortListView.RemoveListener onRemove = 
              new DragSortListView.RemoveListener() {
                      @Override
                      public void remove(int which) {
                    	  DbHelper mDbHelper = new DbHelper(getActivity());
                    	  mDbHelper.removeFromPlaylist(playlistName, which);
                    	  Parcelable state = list.onSaveInstanceState();
                    	  mDbHelper.close();

                    	  populateList();
                    	  list.onRestoreInstanceState(state);
                      }
          };
  

	    /**
	     * Skin 1 selects the s1 layouts and any other value the default ones; queueItem is set
	     * here because onActivityCreated needs it for the adapter.
	     */
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
	        View fragmentView;
			int skin = PlayerUtils.getSkin();
			switch (skin) {
				case 1: 
					fragmentView = inflater.inflate(R.layout.s1_playlist_child_fragment, container, false);
					queueItem = R.layout.s1_queue_item;
					break;
				default:
					fragmentView = inflater.inflate(R.layout.playlist_child_fragment, container, false);
					queueItem = R.layout.queue_item;
			}   
	        
	        return fragmentView;
	    }

	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState); 

	        Bundle bundle = getArguments();
	        
        	// Without arguments, playlistName stays empty rather than null.
        	playlistName = "";
        	if (bundle != null) {
        		playlistName = bundle.getString("playlist");
        	}
	        
        	list = (DragSortListView) getView().findViewById(R.id.listPlaylistChild);
      	  	list.setDropListener(onDrop);
      	  	list.setRemoveListener(onRemove);
      	  	
	  	  	// Load the playlist and bind its songs to the list
	  	    list.setOnItemClickListener(itemClickListener);
	  	    DbHelper mDbHelper = new DbHelper(getActivity());
	  	    currentPlaylist = mDbHelper.getPlaylist(playlistName, getActivity());
	  	    mDbHelper.close();
	  		adapter = new PlaylistsChildAdapter(getActivity(), queueItem, currentPlaylist._songs);
	  		list.setAdapter(adapter);
	  		
	    }
	    
	    /**
	     * Rereads the playlist and replaces the adapter instead of updating the old one; callers
	     * that want the scroll position kept must save and restore the list state around this
	     * call.
	     */
	    public void populateList() {
    	    DbHelper mDbHelper = new DbHelper(getActivity());
      	    currentPlaylist = mDbHelper.getPlaylist(playlistName, getActivity());
      		adapter = new PlaylistsChildAdapter(getActivity(), queueItem, currentPlaylist._songs);
      		list.setAdapter(adapter);
      		mDbHelper.close();
	    }
	}
