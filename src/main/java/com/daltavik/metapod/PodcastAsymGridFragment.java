package com.daltavik.metapod;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

/**
 * Grid of channel images. A tap opens the channel's episodes full screen unless an episodes pane
 * is already in the layout.
 */
public class PodcastAsymGridFragment extends Fragment
{
	/**
	 * Same tag as PodcastFragment, so log lines from both share one filter.
	 */
	private final static String TAG = "PodcastFragment";
	private final static String ARG_POSITION = "position";
	private GridView podcast_gridview;
	private PodcastGridAdapter gridAdapter;
	private SwipeRefreshLayout swipeRefreshLayout;
	PodcastAdapter adapter;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.v(TAG,"onCreate savedInstanceState=" + savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.v(TAG,"onCreateView savedInstanceState=" + savedInstanceState);
		View rootView = inflater.inflate(R.layout.podcast_grid_fragment_layout, container, false);

	    Cursor gridCursor = ChannelData.getChannelCursor();

		// The adapter gets the activity's base context.
		gridAdapter = new PodcastGridAdapter(getActivity().getBaseContext(), gridCursor);
		
		// SwipeRefresh
		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.podcastgrid_swipe_refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() 
		{
			@Override
			public void onRefresh()
			{
				// Only one update may run at a time, and the spinner is stopped as soon as
				// updateAll returns.
				if (!Updater.updateInProgress)
				{
			    	Toast.makeText(getActivity().getApplicationContext(), "Update started...", Toast.LENGTH_LONG).show();
					Updater.updateAll(getContext());
					swipeRefreshLayout.setRefreshing(false);
				}
				else
				{
			    	Toast.makeText(getActivity().getApplicationContext(), "An update is already in progress.", Toast.LENGTH_LONG).show();
				}
			}
		});

		// GridView
		podcast_gridview = (GridView) rootView.findViewById(R.id.podcast_gridview);
		podcast_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// check if 2 pane layout
				EpisodesFragment epFrag = (EpisodesFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.episodes_fragment);
				
				// An episodes fragment in the layout means two-pane mode: it shows the tapped
				// channel.
				if (epFrag != null)
				{
					Log.i(TAG,"Two pane mode, refresh episode list");
					epFrag.chan_id = (int) id;
					Utils.sendUpdateEpisodeListMessage(getContext());
				}
				else
				{
					// start new fullscreen list fragment (in single pane mode)
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					EpisodesFragment episode_fragment = new EpisodesFragment();
					// The cursor row id is narrowed to int, so ids above Integer.MAX_VALUE would
					// wrap.
					episode_fragment.chan_id = (int) id;
					// Replace whatever is in the main container with this fragment,
					// and add the transaction to the back stack so the user can navigate back
					transaction.replace(R.id.main_container, episode_fragment, "EPISODES_FRAG");
					// Back pops this transaction and returns to the grid.
					transaction.addToBackStack("foo");
					transaction.commit();
				}
			}
		});
		podcast_gridview.setAdapter(gridAdapter);
		return rootView;
	}

	@Override
	public void onStart()
	{
	    super.onStart();

	    // When in two-pane layout, set the gridview to highlight the selected item
	    // (We do this during onStart because at that point the gridview is available.)
	    if (getFragmentManager().findFragmentById(R.id.episodes_fragment) != null)
	    {
	        // Single choice is enabled only in two-pane mode. onStart runs after onCreateView, so
	        // the grid is set by then.
	        podcast_gridview.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
	    }
	}

	
	@Override
	public void onResume()
	{
		super.onResume();
		Log.v(TAG,"onResume");

	}	
	
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Drops the reference to the destroyed view. onCreateView sets it again when the view is
        // recreated.
        podcast_gridview = null;
    }
    
}
