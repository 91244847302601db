/*
 * Shows the podcast channels as a list fed by a ChannelData cursor through PodcastAdapter, and
 * opens a channel's episodes when it is tapped. A local broadcast receiver, registered in onCreate
 * and removed in onDestroy, swaps in a fresh channel cursor on "update-podcast-list". A tap either
 * retargets the episodes fragment already on screen (two-pane) or replaces the main container with
 * a new one on the back stack. Swipe-to-refresh starts Updater.updateAll unless Updater reports an
 * update in progress.
 */
package com.daltavik.metapod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

public class PodcastFragment extends Fragment
{
	private final static String TAG = "PodcastFragment";
	private final static String ARG_POSITION = "position";
	private ListView podcast_listview;
	private PodcastAdapter adapter;
	private SwipeRefreshLayout swipeRefreshLayout;
	private Cursor cursor;


	/**
	 * The receiver lives for the fragment's whole life rather than its view's, so a broadcast can
	 * arrive before onCreateView has built the adapter; the null check skips that case.
	 */
	private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (adapter != null)
			{
				Cursor cursor = ChannelData.getChannelCursor();
				// changeCursor closes the previous cursor after the swap, and the list redraws
				// from the new query.
				adapter.changeCursor(cursor);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	    // Without this call, onCreateOptionsMenu is never called for this fragment.
	    setHasOptionsMenu(true);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateReceiver, new IntentFilter("update-podcast-list"));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.podcast_fragment_layout, container, false);
		// Shows this fragment's menu items again, which onDestroyView hid.
		setMenuVisibility(true);

		// The field keeps only the first query, because the receiver hands later cursors straight
		// to the adapter.
		cursor = ChannelData.getChannelCursor();

		// The adapter gets the activity, so the rows take the page's theme.
		adapter = new PodcastAdapter(getActivity(), cursor);
		
		// SwipeRefresh
		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.podcastlist_swipe_refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() 
		{
			@Override
			public void onRefresh()
			{
				// updateInProgress is a static flag on Updater, so a second swipe during an update
				// only shows a toast.
				if (!Updater.updateInProgress)
				{
			    	Toast.makeText(getActivity().getApplicationContext(),"Update started...",Toast.LENGTH_LONG).show();
					Updater.updateAll(getContext());
					// The spinner stops as soon as updateAll returns, not when the update
					// finishes.
					swipeRefreshLayout.setRefreshing(false);
				}
				else
				{
			    	Toast.makeText(getActivity().getApplicationContext(),"An update is already in progress.",Toast.LENGTH_LONG).show();
				}
			}
		});


		// ListView
		podcast_listview = (ListView) rootView.findViewById(R.id.podcast_listview);
		podcast_listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Log.i(TAG,"onListItemClick");
				// check if 2 pane layout
				EpisodesFragment epFrag = (EpisodesFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.episodes_fragment);

				if (epFrag != null)
				{
					// highlight the selected channel (in 2 pane mode)
					Log.i(TAG,"Two pane mode, refresh episode list");
					// Highlighting works because onStart set single choice mode in this layout.
					podcast_listview.setItemChecked(position,true);
					// id is the row id CursorAdapter reads from the cursor's _id column, narrowed
					// to int for chan_id.
					epFrag.chan_id = (int) id;
					Utils.sendUpdateEpisodeListMessage(getContext());
				}
				else
				{
					// start new fullscreen list fragment (in single pane mode)
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					EpisodesFragment episode_fragment = new EpisodesFragment();
					episode_fragment.chan_id = (int) id;
					// Replace whatever is in the main container with this fragment,
					// and add the transaction to the back stack so the user can navigate back
					transaction.replace(R.id.main_container, episode_fragment, "EPISODES_FRAG");
					// Pressing back pops this transaction and brings the channel list back.
					transaction.addToBackStack("epfrag");
					transaction.commit();
				}
			}
		});
		podcast_listview.setAdapter(adapter);
		return rootView;
	}
	
	@Override
	public void onStart()
	{
	    super.onStart();

	    // When in two-pane layout, set the listview to highlight the selected list item
	    // (We do this during onStart because at that point the listview is available.)
	    if (getFragmentManager().findFragmentById(R.id.episodes_fragment) != null)
	    {
	        podcast_listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    }
	}

	
	@Override
	public void onResume()
	{
		super.onResume();

        // Runs on every resume, including the first, after the view and adapter already exist.
        Utils.sendUpdatePodcastMessage(getContext());
	}
	
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        podcast_listview = null;
        setMenuVisibility(false);
    }

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateReceiver);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing first drops items added by the activity or other fragments, leaving only
		// podcast_action_items.
		menu.clear();
		inflater.inflate(R.menu.podcast_action_items, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.refresh_podcast:
				Log.v(TAG,"refresh podcasts");
				// The refresh action is consumed here with only a log line.
				handled = true;
				break;
			default:
				// Fragment's default returns false, so the activity or other fragments can still
				// handle the item.
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
}
