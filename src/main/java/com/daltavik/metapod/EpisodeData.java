package com.daltavik.metapod;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

/**
 * This is a container class for the data needed for each episode.
 */
public class EpisodeData 
{
   
	private static final String TAG = "EpisodeData";
	/**
	 * These values are stored in episode_playback_state.state. getEpisodeCursor filters on the
	 * literal 2, so PLAYBACK_COMPLETE has to stay 2.
	 */
	public static final int PLAYBACK_NEW = 0;
	public static final int PLAYBACK_IN_PROGRESS = 1;
	public static final int PLAYBACK_COMPLETE = 2;

	// Episode Download Status
	public static final int NOT_DOWNLOADED = 0;
	/**
	 * These values are stored in episode_info.dlcomplete. getEpisodeCursor filters on the literal
	 * 1 for DOWNLOADED, and new rows start at 0.
	 */
	public static final int DOWNLOADED = 1;
	public static final int DOWNLOADING = 2;
	public static final int DOWNLOAD_PENDING = 3;
	
	// return codes for EpisodeFileExists
	public static int EPISODE_EXISTS_NONE = 0;
	/**
	 * These are returned by episodeFileExists. removeEpisode treats any value above 0 as a file on
	 * disk.
	 */
	public static int EPISODE_EXISTS_ON_SD = 1;
	public static int EPISODE_EXISTS_ON_PHONE = 2;
   
    // The "master" channel ID. This will be needed
    // to add the episode to the database.
    public static long chan_id;
    
    // Required Episode fields
    public String ep_title = "no title";
    public String ep_link = "no link";
    public String ep_description = "no description";
    public String ep_guid = "no guid";
    public String ep_category = "no category";
	public long ep_pubDate = 0;
	public String ep_explicit = "no explicit";
    
   // iTunes Specific fields
    public String ep_creator = "no creator";
    public String ep_content = "no content";
    public String ep_subtitle = "no subtitle";
    public String ep_author = "no author";
    public String ep_origLink = "no origlink";
    public String ep_copyright = "no copyright";
    public String ep_summary = "no summary";
    public String ep_keywords = "no keywords";
    public String ep_duration = "no duration";
    public String ep_img_url = "no image url";
    public String ep_img_title = "no image title";
    public String ep_img_link = "no image link";
    public String ep_language = "no language";
    public String ep_credit = "no credits";
    public String ep_rating = "no rating";

    // This is the enclosure tag contents
	public String ep_enclosure_url = "no url";
	public String ep_enclosure_length = "no enc. length";
	public String ep_enclosure_type = "no enc. type";

	//********************************************************************
	// Constructors
	//********************************************************************
	public EpisodeData()
	{
		
	}
	
	
	/**
	 * Writes one parsed episode across episode_info and its side tables, all keyed by the new
	 * episode_info row id. Returns 1 when every step succeeded, or -1 if a side insert failed or
	 * no file path could be built. Later steps still run after a failure.
	 */
	public long addEpisodeToDatabase(Context context, SQLiteDatabase m_episode_db)
	{
		long	ep_insert_id;
		int media_status = NOT_DOWNLOADED;
		ContentValues m_values = new ContentValues();
		// Starts at 1 and is only ever set to -1 afterwards, so one failed step marks the whole
		// call.
		long rc = 1;
		
		//****************************************************************
		// Write data to episode_info table
		//****************************************************************
       	m_values.put("chan_id", EpisodeData.chan_id);
       	m_values.put("title", this.ep_title);
		m_values.put("pubdate", this.ep_pubDate);
		m_values.put("duration", this.ep_duration);
		m_values.put("url", this.ep_enclosure_url);
		m_values.put("length", this.ep_enclosure_length);
		m_values.put("type", this.ep_enclosure_type);
		// This is a placeholder until setEpisodePath stores a real path at the end of this method.
		// For rows that never got a path, getEpisodePath returns this text, not null.
		m_values.put("episode_path", "no path");
		// The file check below may raise it to DOWNLOADED.
		m_values.put("dlcomplete", NOT_DOWNLOADED);
		
		// Insert the episode into the episode info database.
		ep_insert_id = m_episode_db.insert("episode_info", null, m_values);
		
		//****************************************************************
		// Write data to episode_info2 table
		//****************************************************************
		m_values.clear();
		// The row id from the episode_info insert is the key for every following table, so that
		// insert has to stay first.
		m_values.put("ep_id", ep_insert_id);
		m_values.put("link", this.ep_link);
		m_values.put("guid", this.ep_guid);
		m_values.put("category", this.ep_category);
		m_values.put("explicit",this.ep_explicit);
		m_values.put("creator", this.ep_creator);
		m_values.put("content", this.ep_content);
		m_values.put("author", this.ep_author);
		m_values.put("origlink", this.ep_origLink);
		m_values.put("copyright", this.ep_copyright);
		m_values.put("language", this.ep_language);
		m_values.put("credit", this.ep_credit);
		m_values.put("rating", this.ep_rating);
		
        if (m_episode_db.insert("episode_info2", null, m_values) == -1)
        {
        	Log.e(TAG, "addEpisodeToDatabase: error inserting episode_info2");
        	rc = -1;
        }
		
		//****************************************************************
		// Write data to episode_keywords table
		//****************************************************************
		m_values.clear();
		m_values.put("ep_id", ep_insert_id);
		m_values.put("keywords", ep_keywords);
			
        if (m_episode_db.insert("episode_keywords", null, m_values) == -1)
        {
        	Log.e(TAG, "addEpisodeToDatabase: error inserting keywords");
        	rc = -1;
        }
	
		//****************************************************************
		// Write data to episode_subtitle table
		//****************************************************************
		m_values.clear();
		m_values.put("ep_id", ep_insert_id);
		m_values.put("description", ep_subtitle);
		
        if (m_episode_db.insert("episode_subtitle", null, m_values) == -1)
        {
        	Log.e(TAG, "addEpisodeToDatabase: error inserting subtitle");
        	rc = -1;
        }
		
		//****************************************************************
		// Write data to episode_playback_state table
		//****************************************************************
		m_values.clear();
		m_values.put("ep_id", ep_insert_id);
		m_values.put("state", PLAYBACK_NEW);	// Set to "not started"
       	
		// Insert the episode playback state into the playback state table.
		if (m_episode_db.insert("episode_playback_state", null, m_values) == -1)
		{
        	Log.e(TAG, "addEpisodeToDatabase: error inserting playback state data");
        	rc = -1;
		}
		
		//****************************************************************
		// Write data to episode_progress table
		//****************************************************************
		m_values.clear();
		m_values.put("ep_id", ep_insert_id);
		m_values.put("download_progress", 0);
		m_values.put("download_total", 0);
		m_values.put("play_progress", 0);
		m_values.put("play_total", 0);
		m_values.put("stream_progress", 0);
		m_values.put("stream_total", 0);
		
		// Insert the episode progress data into the progress table.
		if (m_episode_db.insert("episode_progress", null, m_values) == -1)
		{
        	Log.e(TAG, "addEpisodeToDatabase: error inserting subtitle");
        	rc = -1;
		}

		//****************************************************************
		// Write data to episode_summary table
		//****************************************************************
		m_values.clear();
		m_values.put("ep_id", ep_insert_id);
		m_values.put("summary", ep_summary);
		
        if (m_episode_db.insert("episode_summary", null, m_values) == -1)
        {
        	Log.e(TAG, "addEpisodeToDatabase: error inserting subtitle");
        	rc = -1;
        }
        
		//****************************************************************
		// Write data to episode_description table
		//****************************************************************
		m_values.clear();
		m_values.put("ep_id", ep_insert_id);
		m_values.put("description", ep_description);
		
		// Insert the episode description data into the description table.
		if (m_episode_db.insert("episode_description", null, m_values) == -1)
		{
        	Log.e(TAG, "addEpisodeToDatabase: error inserting description");
        	rc = -1;
		}
        
		//****************************************************************
		// Write data to episode_image table
		//****************************************************************
		m_values.clear();
		m_values.put("ep_id", ep_insert_id);
		m_values.put("url", ep_img_url);
		m_values.put("title", ep_img_title);
		m_values.put("link", ep_img_link);
		
		// Insert the episode image data into the image table.
		if (m_episode_db.insert("episode_image", null, m_values) == -1)
		{
        	Log.e(TAG, "addEpisodeToDatabase: error inserting image data");
        	rc = -1;
		}
		
		// Check to see if we have already downloaded the file
		String app_path = Utils.makeFilePath(context, false, (int)ep_insert_id);
	
		// Trap errors
		if (app_path == null)
		{
			// With no app storage path, the status and path are not written, so the row keeps
			// dlcomplete 0 and "no path".
			rc = -1;
		}
		else
		{
			// The app storage path is checked first and wins. The SD card path is only tried when
			// no file is found there. If neither holds a file, the app storage path is still the
			// one stored. Status and path are written only when every earlier step succeeded.
			File file_check = new File(app_path);
			
			if (file_check.exists())
			{
				media_status = DOWNLOADED;
			}
			else
			{
				// Check the SD Card
				if (Utils.isSDCardAVailable(context) == true)
				{
					// A null path from makeFilePath marks the call as failed, so neither status
					// nor path is written.
					String sd_path = Utils.makeFilePath(context, true, (int)ep_insert_id);
					
					// Trap Error
					if (sd_path == null)
					{
						rc = -1;
					}
					else
					{
						file_check = new File(sd_path);
						
						if (file_check.exists())
						{
							// The stored path follows the copy that was found, so later lookups
							// read the file from the SD card.
							app_path = sd_path;
							media_status = DOWNLOADED;
						}
						else
						{
							media_status = NOT_DOWNLOADED;
						}
					}
				}
				else
				{
					// Is is not downloaded and we don't have SD card
					media_status = NOT_DOWNLOADED;
				}
			}
		
			// If there no errors
			if (rc != -1)
			{
				// Set the episode download status
				setDownloadStatus(context, (int)ep_insert_id, media_status);
				
				// Set the path for the episode
				setEpisodePath((int)ep_insert_id, app_path);
			}
		}
		return(rc);
	}
	
	//********************************************************************
	// This method will return the episode table needed for using the
	// episode list 
	//********************************************************************
	static public Cursor getEpisodeCursor(int chan_id, String search_terms)
	{
	     //****************************************************************
	     // Get Sort information
	     //****************************************************************
	     int sort = ChannelData.getChannelSort(chan_id);
	     int order = ChannelData.getChannelOrder(chan_id);
	     int showFilter = ChannelData.getEpisodeFilter(chan_id);
	     
	     // Set default of sort = 0 if no valid sort setting
	     switch(sort)
	     {
	     	// -1 means no sort is saved for the channel. It is mapped to 0, which is date sort.
	     	case -1:
	     		sort = PodcastDatabaseHelper.CHANNEL_SORT_PUBDATE;	// set to default
	     	case PodcastDatabaseHelper.CHANNEL_SORT_PUBDATE:
		     	sort = PodcastDatabaseHelper.CHANNEL_SORT_PUBDATE;
		     	break;
	     	
	     	case PodcastDatabaseHelper.CHANNEL_SORT_EPISODE_TITLE:
	     		break;
	     }
	     
	     // Setup sort column
	     String DbSort;
	     switch(sort)
	     {
	     	case PodcastDatabaseHelper.CHANNEL_SORT_PUBDATE:	// Date
	     		DbSort = " ORDER BY episode_info.pubdate";
	     		break;
	     	case PodcastDatabaseHelper.CHANNEL_SORT_EPISODE_TITLE:	// Title
	     		DbSort = " ORDER BY episode_info.title";
	     		break;
	     	// Any sort value other than 0 or 1 falls back to date order.
	     	default:
	     		DbSort = " ORDER BY episode_info.pubdate";
	     		break;
	     }

	     // Set default of OPTIONS = desc* if no valid sort setting
	     String DbOrder;
	     switch(order)
	     {
	     	// 0 and -1 keep each column's natural order: newest date first, titles A to Z. Any
	     	// other value reverses it. For example, sort 1 with order 2 gives " ORDER BY
	     	// episode_info.title DESC".
	     	case -1:
	     	case 0:
	     		if (sort == PodcastDatabaseHelper.CHANNEL_SORT_EPISODE_TITLE) {
	     			DbOrder = "ASC";
	     		}
	     		else {
	     			DbOrder = "DESC";
	     		}
		     	break;
	     	
	     	default:
	     		if (sort == PodcastDatabaseHelper.CHANNEL_SORT_EPISODE_TITLE) {
	     			DbOrder = "DESC";
	     		}
	     		else {
	     			DbOrder = "ASC";
	     		}
	     		break;
	     }
	     
	     //****************************************************************
	     // Build filter if episodes are not to be viewed.
	     //****************************************************************
			StringBuilder filter;
			filter = new StringBuilder();
			String filter_where = filter.toString();
			
			// Each fragment starts with " AND " because it is appended after the chan_id condition
			// in the WHERE clause. Bit 0x02 hides listened-to episodes and bit 0x01 episodes not
			// downloaded. State 2 is PLAYBACK_COMPLETE and dlcomplete 1 is DOWNLOADED.
			if (showFilter > 0)
			{
				/* **** Made this an exclusive filter **** */
				/* Set to exclude listened to episodes */
				if  ((showFilter & PodcastDatabaseHelper.CHANNEL_FILTER_HIDE_LISTENEDTO) == PodcastDatabaseHelper.CHANNEL_FILTER_HIDE_LISTENEDTO)
				{
					filter.append(" AND episode_playback_state.state != 2 ");
				}
				
				/* Set to exclude NOT Downloaded episodes */
				if  ((showFilter & PodcastDatabaseHelper.CHANNEL_FILTER_SHOW_DOWNLOADED) == PodcastDatabaseHelper.CHANNEL_FILTER_SHOW_DOWNLOADED)
				{
					filter.append(" AND episode_info.dlcomplete =1 ");
				}
				
				/* Make where */
				filter_where = filter.toString();
			}
			
			//****************************************************************
			// Add Search if search content is needed
			//****************************************************************
			String search = "";
			String[] search_args = null;
			
			// Null or empty terms leave search_args null, which rawQuery accepts when the SQL has
			// no placeholders. For example, "news" binds "%news%" to both placeholders and matches
			// it anywhere in the description or title. SQLite's LIKE ignores case for ASCII
			// letters.
			if (search_terms != null && !search_terms.isEmpty())
			{
				// The search terms are passed as bound arguments
				search = " AND (episode_description.description like ? OR  episode_info.title like ?) ";
				search_args = new String[] { "%" + search_terms + "%", "%" + search_terms + "%" };
			}
     
			//****************************************************************
			// Build query String
			//****************************************************************
			final String EPISODES_LISTVIEW_QUERY = 
		        "SELECT " +
			    		"episode_info._id, " +
			    		"episode_info.pubdate, " +
			    		"episode_info.chan_id, " +
			    		"episode_info.title, " +
			    		"episode_description.description, " +
			    		"episode_description.ep_id, " +
			    		"episode_playback_state.ep_id, " +
			    		"episode_playback_state.state, " +
			    		"episode_info.dlcomplete " +
						" FROM episode_info "  +
		    			"INNER JOIN episode_description ON episode_info._id=episode_description.ep_id " +
			    		"INNER JOIN episode_playback_state ON episode_info._id=episode_playback_state.ep_id where episode_info.chan_id = " + chan_id + filter_where + search + DbSort + " " + DbOrder + ";";
			
		     //****************************************************************
		     // Get Database and execute
		     //****************************************************************
			DatabaseManager dm = DatabaseManager.getInstance();
	        SQLiteDatabase db = dm.openDatabase();
	        // The caller owns the returned cursor and has to close it. The columns are _id,
	        // pubdate, chan_id, title, description, two ep_id columns, state and dlcomplete.
	        return (db.rawQuery(EPISODES_LISTVIEW_QUERY, search_args));
	}
	
	//********************************************************************
	// Getter functions
	//********************************************************************
	/**
     * Get the episode's enclosure url
     * @param ep_id the episode id to retrieve the url for
     * @return the episode url
     * @throws none
     */
    public static String getEpisodeUrl (long ep_id) 
    {
    	// Stays null when no episode_info row has this id.
    	String ep_url = null;
    	
    	// Build the query
    	String EPISODE_URL_QUERY = "select * from episode_info "
    								+ " where _id = " + ep_id;
    			
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
        Cursor cursor = m_chan_info_db.rawQuery(EPISODE_URL_QUERY,null);
       
        if(cursor.moveToFirst())
		{
        	// Holds "no url" when the episode was added without an enclosure. isLocalEpisode tests
        	// for that text.
        	ep_url = cursor.getString(cursor.getColumnIndex("url"));
		}
		// Close the cursor.
		cursor.close();

    	// Return Url
    	return(ep_url);
    }

    /**
     * Get the episode's enclosure length 
     * @param ep_id the episode id to retrieve the length for
     * @return the episode length
     * @throws none
     */
    public static String getEpisodeLength (long ep_id) 
    {
    	String ep_length = null;
    	
    	// Build the query
    	String EPISODE_LENGTH_QUERY = "select * from episode_info "
    								+ " where _id = " + ep_id;
    			
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
        Cursor cursor = m_chan_info_db.rawQuery(EPISODE_LENGTH_QUERY,null);
       
        if(cursor.moveToFirst())
		{
        	ep_length = cursor.getString(cursor.getColumnIndex("length"));
		}
		// Close the cursor.
		cursor.close();

    	// Return Length
    	return(ep_length);
    }

    /**
     * Get the episode's enclosure type 
     * @param ep_id the episode id to retrieve the type for
     * @return the episode type
     * @throws none
     */
    public static String getEpisodeType (long ep_id) 
    {
    	String ep_type = null;
    	
    	// Build the query
    	String EPISODE_TYPE_QUERY = "select * from episode_info "
    								+ " where _id = " + ep_id;
    			
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
        Cursor cursor = m_chan_info_db.rawQuery(EPISODE_TYPE_QUERY,null);
       
        if(cursor.moveToFirst())
		{
        	ep_type = cursor.getString(cursor.getColumnIndex("type"));
		}
		// Close the cursor.
		cursor.close();

    	// Return type
    	return(ep_type);
    }

    /**
     * Get the file path for the provided episode_id.
     * @param ep_id is the episode_id value to find.
     * @param escape_space replace spaces in the path with %20
     * @return the episode path
     * @throws none
     */
    public static String getEpisodePath (long ep_id, boolean escape_space) 
    {
    	String episode_path = null;
    	
    	String EPISODE_PATH_QUERY = "select * from episode_info "
    								+ " where _id = " + ep_id;
    			
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
        Cursor cursor = m_chan_info_db.rawQuery(EPISODE_PATH_QUERY,null);
       
        if(cursor.moveToFirst())
		{
        	episode_path = cursor.getString(cursor.getColumnIndex("episode_path"));
        }
		// Close the cursor.
		cursor.close();
		
		// Spaces become %20, so "/a b.mp3" gives "/a%20b.mp3". Other characters are left as they
		// are. The null check covers an id with no row.
		if (escape_space == true)
		{
			if (episode_path != null)
			{
		    	// Replace spaces
		    	episode_path = episode_path.replaceAll(" ", "%20");
			}
		}

		// Return the episode path
        return (episode_path);
    }

	
    /**
     * Get the channel title for the episode given 
     * @param ep_id is the episode_id value to find.
     * @return the channel title associated with the episode_id
     * @throws none
     */
    public static String getEpisodeChannelTitle (long ep_id) 
    {
    	String chan_title = null;
    	long chan_id;
    	
    	// Build the query
    	chan_id = getEpisodeChannelId(ep_id);
    	// An unknown ep_id gives chan_id 0, which is then looked up as a channel id like any
    	// other.
    	String CHANNEL_TITLE_QUERY = "select * from channel_info "
									+ " where _id = " + chan_id;
    			
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
        Cursor cursor = m_chan_info_db.rawQuery(CHANNEL_TITLE_QUERY,null);
       
        if(cursor.moveToFirst())
		{
        	chan_title = cursor.getString(cursor.getColumnIndex("title"));
		}
		// Close the cursor.
		cursor.close();

    	// Return the channel title
        return (chan_title);
    }
    
    /**
     * Get the author for the episode
     * @param ep_id the episode id to retrieve the author for
     * @return the episode author 
     * @throws none
     */
    public static String getEpisodeAuthor (int ep_id) 
    {
    	String episode_author = null;
    	
    	// Build the query
    	String EPISODE_AUTHOR_QUERY = "select * from episode_info2 "
    								+ " where ep_id = " + ep_id;
    			
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
        Cursor cursor = m_chan_info_db.rawQuery(EPISODE_AUTHOR_QUERY,null);
       
        if(cursor.moveToFirst())
		{
        	episode_author = cursor.getString(cursor.getColumnIndex("author"));
      }
		// Close the cursor.
		cursor.close();

    	// Return Author
        return (episode_author);
    }
    
    /**
     * Get the episode title for the provided episode_id.
     * @param ep_id is the episode_id value to find.
     * @return the episode title
     * @throws none
     */
    public static String getEpisodeTitle (int ep_id) 
    {
    	String episode_title = null;
    	
    	String EPISODE_TITLE_QUERY = "select * from episode_info "
    								+ " where _id = " + ep_id;
    			
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
        Cursor cursor = m_chan_info_db.rawQuery(EPISODE_TITLE_QUERY,null);
       
        if(cursor.moveToFirst())
		{
        	episode_title = cursor.getString(cursor.getColumnIndex("title"));
		}
		// Close the cursor.
		cursor.close();

		// Return the episode title
        return (episode_title);
    }
    
    /**
     * Get the episode subtitle for the provided episode_id.
     * @param ep_id is the episode_id value to find.
     * @return the episode subtitle
     * @throws none
     */
    public static String getEpisodeSubtitle (int ep_id) 
    {
    	// Returns "" rather than null when the episode has no subtitle row. getEpisodeSummary and
    	// getEpisodeDescription return null in that case.
    	String ep_subtitle = "";
    	
    	String EPISODE_SUBTITLE_QUERY = "select description from episode_subtitle "
    								+ " where ep_id = " + ep_id;
    			
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
        Cursor cursor = m_chan_info_db.rawQuery(EPISODE_SUBTITLE_QUERY,null);
       
        if(cursor.moveToFirst())
		{
        	ep_subtitle = cursor.getString(cursor.getColumnIndex("description"));
		}
		// Close the cursor.
		cursor.close();

		// Return the episode subtitle
        return (ep_subtitle);
    }
    
    /**
     * Get the episode summary for the provided episode_id.
     * @param ep_id is the episode_id value to find.
     * @return the episode summary
     * @throws none
     */
    public static String getEpisodeSummary (int ep_id) 
    {
    	String ep_summary = null;
    	
    	String EPISODE_SUMMARY_QUERY = "select summary from episode_summary "
    								+ " where ep_id = " + ep_id;
    			
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
        Cursor cursor = m_chan_info_db.rawQuery(EPISODE_SUMMARY_QUERY,null);
       
        if(cursor.moveToFirst())
		{
        	ep_summary = cursor.getString(cursor.getColumnIndex("summary"));
		}
		// Close the cursor.
		cursor.close();

		// Return the episode summary
        return (ep_summary);
    }

    /**
     * Get the episode description for the provided episode_id.
     * @param ep_id is the episode_id value to find.
     * @return the episode description
     * @throws none
     */
    public static String getEpisodeDescription (int ep_id) 
    {
    	String episode_description = null;
    	
    	String EPISODE_DESCRIPTION_QUERY = "select description from episode_description "
    								+ " where ep_id = " + ep_id;
    			
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
        Cursor cursor = m_chan_info_db.rawQuery(EPISODE_DESCRIPTION_QUERY,null);
       
        if(cursor.moveToFirst())
		{
        	episode_description = cursor.getString(cursor.getColumnIndex("description"));
		}
		// Close the cursor.
		cursor.close();

		// Return the episode description
        return (episode_description);
    }

    /**
     * Get the episode pubDate for the provided episode_id.
     * @param ep_id is the episode_id value to find.
     * @return the pubDate in milliseconds since the epoch
     * @throws none
     */
    public static long getEpisodePubDate (int ep_id) 
    {
    	long episode_pubdate = 0;
    	
    	String EPISODE_PUBDATE_QUERY = "select pubdate from episode_info "
    								+ " where _id = " + ep_id;
    			
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
        Cursor cursor = m_chan_info_db.rawQuery(EPISODE_PUBDATE_QUERY,null);
       
        if(cursor.moveToFirst())
		{
        	episode_pubdate = cursor.getLong(cursor.getColumnIndex("pubdate"));
		}
		// Close the cursor.
		cursor.close();

		// Return the episode pubdate
        return (episode_pubdate);
    }

    /**
     * Get the episode duration for the provided episode_id.
     * @param ep_id is the episode_id value to find.
     * @return the episode duration
     * @throws none
     */
    public static String getEpisodeDuration (int ep_id) 
    {
    	String episode_duration = "";
    	
    	String EPISODE_DURATION_QUERY = "select duration from episode_info "
    								+ " where _id = " + ep_id;
    			
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
        Cursor cursor = m_chan_info_db.rawQuery(EPISODE_DURATION_QUERY,null);
       
        if(cursor.moveToFirst())
		{
        	episode_duration = cursor.getString(cursor.getColumnIndex("duration"));
		}
			
		// Close the cursor.
		cursor.close();

		// Return the episode duration
        return (episode_duration);
    }

    /**
	 * This method retrieves the episode category from the episodes database.
	 * @param ep_id The episode id to use in the search
	 * @return The category for the episode
	 */
    public static String getEpisodeCategory (int ep_id) 
    {
    	// The default here and in the other episode_info2 getters below is "", not null.
    	String episode_category = "";
    	
    	String EPISODE_CATEGORY_QUERY = "select category from episode_info2 "
    								+ " where ep_id = " + ep_id;
    			
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
        Cursor cursor = m_chan_info_db.rawQuery(EPISODE_CATEGORY_QUERY,null);
       
        if(cursor.moveToFirst())
		{
        	episode_category = cursor.getString(cursor.getColumnIndex("category"));
		}   
        
		// Close the cursor.
		cursor.close();

		// Return the episode category
        return(episode_category);
    }

    /**
	 * This method retrieves the episode explicit flag from the episodes database.
	 * @param ep_id The episode id to use in the search
	 * @return The explicit string
	 */
    public static String getEpisodeExplicit (int ep_id) 
    {
    	String episode_explicit = "";
    	
    	String EPISODE_EXPLICIT_QUERY = "select explicit from episode_info2 "
    								+ " where ep_id = " + ep_id;
    			
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
        Cursor cursor = m_chan_info_db.rawQuery(EPISODE_EXPLICIT_QUERY,null);
       
        if(cursor.moveToFirst())
		{
        	episode_explicit = cursor.getString(cursor.getColumnIndex("explicit"));
		}   
        
		// Close the cursor.
		cursor.close();

		// Return the episode explicit flag
        return(episode_explicit);
    }

    /**
	 * This method retrieves the episode creator from the episodes database.
	 * @param ep_id The episode id to use in the search
	 * @return The creator string
	 */
    public static String getEpisodeCreator (int ep_id) 
    {
    	String episode_creator = "";
    	
    	String EPISODE_CREATOR_QUERY = "select creator from episode_info2 "
    								+ " where ep_id = " + ep_id;
    			
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
        Cursor cursor = m_chan_info_db.rawQuery(EPISODE_CREATOR_QUERY,null);
       
        if(cursor.moveToFirst())
		{
        	episode_creator = cursor.getString(cursor.getColumnIndex("creator"));
		}   
        
		// Close the cursor.
		cursor.close();

		// Return the episode creator
        return(episode_creator);
    }

    /**
	 * This method retrieves the episode copyright from the episodes database.
	 * @param ep_id The episode id to use in the search
	 * @return The copyright string
	 */
    public static String getEpisodeCopyright (int ep_id) 
    {
    	String episode_copyright = "";
    	
    	String EPISODE_COPYRIGHT_QUERY = "select copyright from episode_info2 "
    								+ " where ep_id = " + ep_id;
    			
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
        Cursor cursor = m_chan_info_db.rawQuery(EPISODE_COPYRIGHT_QUERY,null);
       
        if(cursor.moveToFirst())
		{
        	episode_copyright = cursor.getString(cursor.getColumnIndex("copyright"));
		}   
        
		// Close the cursor.
		cursor.close();

		// Return the episode copyright string
        return(episode_copyright);
    }

    /**
	 * This method retrieves the episode keywords from the episodes database.
	 * @param ep_id The episode id to use in the search
	 * @return The keywords string
	 */
    public static String getEpisodeKeywords (int ep_id) 
    {
    	String episode_keywords = "";
    	
    	String EPISODE_KEYWORD_QUERY = "select keywords from episode_keywords "
    								+ " where ep_id = " + ep_id;
    			
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
        Cursor cursor = m_chan_info_db.rawQuery(EPISODE_KEYWORD_QUERY,null);
       
        if(cursor.moveToFirst())
		{
        	episode_keywords = cursor.getString(cursor.getColumnIndex("keywords"));
		}   
        
		// Close the cursor.
		cursor.close();

		// Return the episode keywords string
        return(episode_keywords);
    }

    /**
	 * This method retrieves the episode language from the episodes database.
	 * @param ep_id The episode id to use in the search
	 * @return The language string
	 */
    public static String getEpisodeLanguage (int ep_id) 
    {
    	String episode_lang = "";
    	
    	String EPISODE_LANGUAGE_QUERY = "select language from episode_info2 "
    								+ " where ep_id = " + ep_id;
    			
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
        Cursor cursor = m_chan_info_db.rawQuery(EPISODE_LANGUAGE_QUERY,null);
       
        if(cursor.moveToFirst())
		{
			episode_lang = cursor.getString(cursor.getColumnIndex("language"));
		}   
        
		// Close the cursor.
		cursor.close();

		// Return the episode language
        return(episode_lang);
    }

    /**
	 * This method retrieves the episode credits from the episodes database.
	 * @param ep_id The episode id to use in the search
	 * @return The credits string
	 */
    public static String getEpisodeCredits (int ep_id) 
    {
    	String episode_credits = "";
    	
    	String EPISODE_CREDIT_QUERY = "select credit from episode_info2 "
    								+ " where ep_id = " + ep_id;
    			
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
        Cursor cursor = m_chan_info_db.rawQuery(EPISODE_CREDIT_QUERY,null);
       
        if(cursor.moveToFirst())
		{
			episode_credits = cursor.getString(cursor.getColumnIndex("credit"));
		}   
        
		// Close the cursor.
		cursor.close();

		// Return the episode credits string
        return(episode_credits);
    }

    /**
	 * This method retrieves the episode rating from the episodes database.
	 * @param ep_id The episode id to use in the search
	 * @return The rating string
	 */
    public static String getEpisodeRating (int ep_id) 
    {
    	String episode_rating = "";
    	
    	String EPISODE_RATING_QUERY = "select rating from episode_info2 "
    								+ " where ep_id = " + ep_id;
    			
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
        Cursor cursor = m_chan_info_db.rawQuery(EPISODE_RATING_QUERY,null);
       
        if(cursor.moveToFirst())
		{
			episode_rating = cursor.getString(cursor.getColumnIndex("rating"));
		}   
        
		// Close the cursor.
		cursor.close();

		// Return the episode rating string
        return(episode_rating);
    }

    /**
	 * This method retrieves the episode playback progress from the episodes database.
	 * @param ep_id The episode id to use in the search
	 * @return The progress 
	 */
    public static int getEpisodePlaybackProgress (int ep_id) 
    {
    	String EPISODE_PROGRESS_QUERY;
    	int episode_progress = -1;
    	
    	// Ids below 1 return -1 without a query. A missing row also gives -1, while 0 means a row
    	// exists with no progress.
    	if (ep_id < 1)
    	{
    		episode_progress = -1;
    	}
    	else
    	{
	    	// Get the record
	    	EPISODE_PROGRESS_QUERY = "select * from episode_progress where ep_id = " + ep_id ;
	    	
	    	DatabaseManager db_man_chan = DatabaseManager.getInstance();
	        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
	        Cursor cursor = m_chan_info_db.rawQuery(EPISODE_PROGRESS_QUERY,null);
	       
	        if(cursor.moveToFirst())
			{
				episode_progress = cursor.getInt(cursor.getColumnIndex("play_progress"));
			}
	        else {
	        	Log.e(TAG, "getEpisodePlaybackProgress: Could not find record for ep_id=" + ep_id);
	        }
	        
			// Close the cursor.
			cursor.close();
    	}

        return(episode_progress);
    }
    
   /**
   * This method sets the episode playback progress in the episodes database.
    * @param ep_id The episode id to use in the update
    * @param progress The progress of the playback
    * @param total The total for the episode
    * @return The number of rows updated, or -1 if the arguments are invalid
    */
   public static long setEpisodePlaybackProgress(int ep_id, int progress, int total) 
   {
	   // -1 is returned without touching the table when ep_id is not positive or progress exceeds
	   // total. Progress 0 with total 0 passes, which deleteEpisode uses to clear the row.
	   long rc = -1;
	
	   // Check ep_id, total and progress limits
	   if (ep_id > 0 && progress <= total)
	   {
		   // Build the values.
		   ContentValues m_values = new ContentValues();
		   m_values.put("ep_id", ep_id);
		   m_values.put("play_progress", progress);
		   m_values.put("play_total", total);
		   
		   // Set the episodes database to hold the databases.
		   DatabaseManager db_man_chan = DatabaseManager.getInstance();
		   SQLiteDatabase m_episode_db = db_man_chan.openDatabase(); 
		   // The clause reads as, for example, "42=ep_id". The result is the number of rows
		   // changed, which is 0 when the episode has no progress row. No row is created.
		   rc = m_episode_db.update("episode_progress", m_values, ep_id + "=ep_id", null);
		}
	   
       return (rc);
   }

   /**
    * This method sets the episode download progress in the episodes database.
    * @param ep_id The episode id to use in the update
    * @param progress The progress of the download
    * @param total The total for the episode
    * @return The number of rows updated
    */
   public static long setEpisodeDownloadProgress(int ep_id, int progress, int total) 
   {
	   long rc;
	   float percent = ((float) progress/total) * 100;
	   
	   if (percent%5 != 0)
	   {
		   Log.i(TAG, "setEpisodeDownloadProgress: progress=" + percent + " (" + progress + ") episode=" + getEpisodeTitle(ep_id));
	   }
	   // Build the values.
	   ContentValues m_values = new ContentValues();
	   m_values.put("ep_id", ep_id);
	   m_values.put("download_progress", progress);
	   m_values.put("download_total", total);
	   
	   // Set the episodes database to hold the databases.
	   DatabaseManager db_man_chan = DatabaseManager.getInstance();
	   SQLiteDatabase m_episode_db = db_man_chan.openDatabase(); 
	   // Unlike setEpisodePlaybackProgress, progress and total are written here without range
	   // checks.
	   rc = m_episode_db.update("episode_progress", m_values, ep_id + "=ep_id", null);
	   
       return (rc);
   }
   
   
	/**
	 * This method retrieves the episode channel id from the episodes database.
	 * @param ep_id The episode id to use in the search
	 * @return The channel id 
	 */
	public static int getEpisodeChannelId (long ep_id) 
	{
    	// Returns 0 when no episode_info row has this id.
    	int chan_id = 0;
	
		// Build the query.
    	String EPISODE_CHAN_ID_QUERY = "select * from episode_info "
									+ " where _id = " + ep_id;
    			
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
        Cursor cursor = m_chan_info_db.rawQuery(EPISODE_CHAN_ID_QUERY,null);
       
        if(cursor.moveToFirst())
		{
			chan_id = cursor.getInt(cursor.getColumnIndex("chan_id"));
		}   
        
		// Close the cursor.
		cursor.close();

		// Return the channel id
        return (chan_id);
	}
	
	
	/**
	 * This method sets the download status of the episode and notifies the lists.
	 * @param ep_id The episode id to use in the update
	 * @return The row count of the update query cursor
	 */
	public static int setDownloadStatus(Context context, int ep_id, int download_state) 
	{
    	// Both list update messages are sent after every call, including the status repair done by
    	// episodeFileExists, so each write refreshes the download and episode lists.
    	int rc = 0;
	
		final String EPISODE_DOWNLOADSTATUS_QUERY = "update episode_info SET dlcomplete = " + download_state + " where _id = " + ep_id;
		Log.d("EpisodeData", "SetDownloadState for ep_id=" + ep_id + " to download_state=" + download_state);
        // Execute the query
        DatabaseManager db_man_chan = DatabaseManager.getInstance();
        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
        Cursor cursor = m_chan_info_db.rawQuery(EPISODE_DOWNLOADSTATUS_QUERY,null);
       
        rc = cursor.getCount();
        
        // Close the cursor
		cursor.close();
		
		// Update the download list
		Utils.sendUpdateDownloadListMessage(context);

		// Update the episode list
		Utils.sendUpdateEpisodeListMessage(context);
		
		return(rc);
	}
	
	
    /**
     * This method returns the download status of the episode file
     * @param ep_id the id of the episode (db table constant field value)
     */
    public static int getDownloadStatus(int ep_id) 
    {
		// 0, the NOT_DOWNLOADED value, is also what an id with no row returns.
		int rc = 0;

		// Get the record
    	String EPISODE_DOWNLOAD_STATUS_QUERY = "select dlcomplete from episode_info where _id = " + ep_id ;
    	
        // Execute the query
        DatabaseManager db_man_chan = DatabaseManager.getInstance();
        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
        Cursor cursor = m_chan_info_db.rawQuery(EPISODE_DOWNLOAD_STATUS_QUERY,null);
       
        if(cursor.moveToFirst())
		{
			rc = cursor.getInt(cursor.getColumnIndex("dlcomplete"));
		}
		
		// Close the cursor
		cursor.close();
        
        return(rc);
    }

    /**
     * This method initializes the playback state
     * @param ep_id The episode id of the playback state to create
     */
	public static int insertPlaybackState(int ep_id) 
	{
		// Build the value set
        ContentValues values = new ContentValues();
       	
        values.clear();
		values.put("ep_id", ep_id);
		values.put("state", PLAYBACK_NEW);
		
        // open a database
        DatabaseManager db_man_chan = DatabaseManager.getInstance();
        SQLiteDatabase m_episodes_db =  db_man_chan.openDatabase();
        
        // No check for an existing row is made here, so each call adds another row for the same
        // ep_id. setPlaybackState checks before calling. The new row id is narrowed to int, and -1
        // means the insert failed.
        long rc = m_episodes_db.insert("episode_playback_state", null, values);
        
        if (rc == -1)
        {
        	Log.e(TAG, "insertPlaybackState: error inserting playback state data");
        }
 
        return ((int)rc);
	}

	/**
	 * This method updates the playback state
	 * @param ep_id The episode id of the playback state to change
	 */
	public static int setPlaybackState(int ep_id, int state) 
	{
    	// A state row is inserted only when getPlaybackState reports none (-1). Otherwise the ||
    	// stops at the first test, so no second row is created. Returns the number of rows
    	// updated, or -1 if the row could not be created.
    	int rc = -1;
 
    	// First, make sure we have an entry for the state
	    if (getPlaybackState(ep_id) != -1 || insertPlaybackState(ep_id) != -1)
	    {
	    	// Build the value set
	        ContentValues values = new ContentValues();
	       	values.put("state", state);
	 
	        // open a database
	        DatabaseManager db_man_chan = DatabaseManager.getInstance();
	        SQLiteDatabase m_episodes_db =  db_man_chan.openDatabase();
	        
	        // update the database and return result
	        rc = m_episodes_db.update("episode_playback_state", values, ep_id + "=ep_id", null);
	    }

		return(rc);
	}
	
	/**
	 * This method retrieves the episode playback state from the episodes database.
	 * @param ep_id The ep id to use in the search
	 */
	public static int getPlaybackState (int ep_id) 
	{
    	int rc = 0;
    	
    	String EPISODE_PLAYBACK_QUERY = "select state from episode_playback_state "
    								+ " where ep_id = " + ep_id;
    			
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
        Cursor cursor = m_chan_info_db.rawQuery(EPISODE_PLAYBACK_QUERY,null);
       
       
        // If there is no state record, it does not exist. Report it.
        if(cursor.getCount() == 0)
		{
			// -1 separates a missing row from state 0, PLAYBACK_NEW, which a real row can hold.
			rc = -1;
		}
        else {
        	if(cursor.moveToFirst())
        	{
        		rc = cursor.getInt(cursor.getColumnIndex("state"));
        	}   
        }

        // Close the cursor.
        cursor.close();
				
		// Return the state of the episode
        return (rc);
	}
		
	/**
	 * This method creates the playback state table used to determine if episodes
	 * have been previously played.
	 * @param db The providers database to create the table in.
	 */
	public static void createPlaybackStateTable(SQLiteDatabase db) 
	{
		// IF NOT EXISTS leaves an existing table and its rows as they are on repeated calls.
		db.execSQL( "CREATE TABLE IF NOT EXISTS " + "episode_playback_state" +"(" +
				"_id integer primary key autoincrement, " +
				"ep_id integer, state text)");
    }

	/**
	 * This method stores the file path of the episode.
	 * @param ep_id The episode id to update
	 * @param episode_path The path to store
	 * @return The number of rows updated, or -1 if the path is null or empty
	 */
	public static int setEpisodePath(int ep_id, String episode_path) 
	{
		// Null or empty paths return -1 before any write, so this method never blanks a stored
		// path.
		int rc = -1;
		
		// Make sure the path is not null
		if (episode_path == null) {
			return(rc);
		}
		
		// Make sure the path has valid data
		if (episode_path.isEmpty() == true)	{
			return(rc);
		}
		
		ContentValues values = new ContentValues();
   	
		// Add the file to the database
		values.put("episode_path", episode_path);
		
		// open a database
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
		SQLiteDatabase m_episodes_db =  db_man_chan.openDatabase();
   		   	
		// update the database and return result
		rc = m_episodes_db.update("episode_info", values, ep_id + "=_id", null);
		
		//Check the code and print a message if error
        if (rc == -1)
        {
        	Log.e(TAG, "updateEpisodeProgress: error updating episode progress");
        }
        
		// return the result
		return(rc);
	}

	/**
	 * This method delete an entry from the episode table.
	 * @param ep_id The episode id to delete
	 */
	public static Boolean deleteEpisode (int ep_id) 
	{
		Boolean rc;
		
		// First delete from filesystem and clean up references
		if (deleteEpisodeFile(ep_id) != true)
		{
   	    	Log.e(TAG, "deleteEpisode: Could not delete episode from the filesystem");
		}
		
		// Set the progress to 0.
		setEpisodePlaybackProgress(ep_id, 0, 0);

		// image data
    	if (deleteEpisodeImage(ep_id) != true)
       	{
       		Log.e(TAG, "deleteEpisode: Could not delete episode image data");
       	}
		
		// info data
    	if (deleteEpisodeInfo(ep_id) != true)
       	{
       		Log.e(TAG, "deleteEpisode: Could not delete episode info data");
       	}
		
		// info2 data
    	if (deleteEpisodeInfo2(ep_id) != true)
       	{
       		Log.e(TAG, "deleteEpisode: Could not delete episode info2 data");
       	}
		
		// description data
    	if (deleteEpisodeDescription(ep_id) != true)
       	{
       		Log.e(TAG, "deleteEpisode: Could not delete episode description data");
       	}
		
		// summary data
    	if (deleteEpisodeSummary(ep_id) != true)
       	{
       		Log.e(TAG, "deleteEpisode: Could not delete episode Summary data");
       	}
			
		// subtitle data
    	if (deleteEpisodeSubtitle(ep_id) != true)
       	{
       		Log.e(TAG, "deleteEpisode: Could not delete episode Subtitle data");
       	}
			
		// notes data
    	if (deleteEpisodeNotes(ep_id) != true)
       	{
       		Log.e(TAG, "deleteEpisode: Could not delete episode notes data");
       	}
		
		// keywords data
    	if (deleteEpisodeKeywords(ep_id) != true)
       	{
       		Log.e(TAG, "deleteEpisode: Could not delete episode keywords data");
       	}
	
		// progress data
    	rc = deleteEpisodeProgress(ep_id);
    	// Only the progress deletion sets the result. Failures in the other tables above are
    	// logged and otherwise ignored. The playlist and download queue are touched only when this
    	// row was removed, and if either removal fails the result becomes false.
    	if (rc != true)
       	{
       		Log.e(TAG, "deleteEpisode: Could not delete episode progress data");
       	}
  	
		// If the progress data was deleted, remove from playlist and download list.
		if (rc == true)
		{
			// Remove the episode from the playlist
    		if (PlaylistData.removeFromPlaylist(ep_id) != true) {
   			Log.i(TAG, "Could not remove episode from playlist");
   			rc = false;
    		}	
    		
    		// Remove the episode from the download queue
    		if (DownloadData.removeEpisodeFromDownloadQueue(ep_id) != true) {
       			Log.i(TAG, "Could not remove episode from download list");
       			rc = false;
        	}
		}

		return(rc);
	}
		
	public static Boolean deleteEpisodeImage (int ep_id) 
	{
    	Boolean rc = true;
    	
    	Log.i(TAG, "deleteEpisodeImage ep_id=" + ep_id);
   
		// open a database
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
		SQLiteDatabase m_episodes_db =  db_man_chan.openDatabase();
    	
		// Execute the query and evaluate results.
		long Rowcount = m_episodes_db.delete("episode_image",  "ep_id = " +  ep_id , null);
		// false only means no row matched, which includes an episode whose row was already gone.
		// The other delete helpers below follow the same rule.
		if (Rowcount == 0)
		{
			rc = false;
		}
		Log.i(TAG, "deleteEpisodeImage Rowcount=" + Rowcount);

    	// Return result
		return(rc);
	}
		
	/**
	 * episode_info is keyed by _id. All the other episode tables are keyed by ep_id.
	 */
	public static Boolean deleteEpisodeInfo (int ep_id) 
	{
    	Boolean rc = true;
    	
    	Log.i(TAG, "deleteEpisodeInfo ep_id=" + ep_id);
   
		// open a database
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
		SQLiteDatabase m_episodes_db =  db_man_chan.openDatabase();
    	
		// Execute the query and evaluate results.
		long Rowcount = m_episodes_db.delete("episode_info",  "_id = " +  ep_id , null);
		Log.i(TAG, "deleteEpisodeInfo Rowcount=" + Rowcount);
		if (Rowcount == 0)
		{
			rc = false;
		}

    	// Return result
		return(rc);
	}
		
	public static Boolean deleteEpisodeInfo2 (int ep_id) 
	{
    	Boolean rc = true;
    	
    	Log.i(TAG, "deleteEpisodeInfo ep_id=" + ep_id);
   
		// open a database
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
		SQLiteDatabase m_episodes_db =  db_man_chan.openDatabase();
    	
		// Execute the query and evaluate results.
		long Rowcount = m_episodes_db.delete("episode_info2",  "ep_id = " +  ep_id , null);
		Log.i(TAG, "deleteEpisodeInfo Rowcount=" + Rowcount);
		if (Rowcount == 0)
		{
			rc = false;
		}

    	// Return result
		return(rc);
	}
		
	public static Boolean deleteEpisodeDescription (int ep_id) 
	{
    	// Unlike the other delete helpers, this one only reports failure on -1, so it returns true
    	// even when no row matched.
    	Boolean rc = true;
    	
    	Log.v(TAG, "deleteEpisodeDescription( ep_id=" + ep_id);
   
		// open a database
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
		SQLiteDatabase m_episodes_db =  db_man_chan.openDatabase();

		// Execute the query and evaluate results.
		if( m_episodes_db.delete("episode_description",  "ep_id = " +  ep_id , null) == -1)
		{
        	Log.e(TAG, "deleteEpisodeDescription could not delete for ep_id=" + ep_id);
        	rc = false;
		}
		
    	// Return result
		return(rc);
	}
		
	public static Boolean deleteEpisodeSummary (int ep_id) 
	{
    	Boolean rc = true;
    	
    	Log.i(TAG, "deleteEpisodeDescription( ep_id=" + ep_id);
   
		// open a database
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
		SQLiteDatabase m_episodes_db =  db_man_chan.openDatabase();
    	
		// Execute the query and evaluate results.
		long Rowcount = m_episodes_db.delete("episode_summary",  "ep_id = " +  ep_id , null);
		Log.i(TAG, "deleteEpisodeDescription( Rowcount=" + Rowcount);
		if (Rowcount == 0)
		{
			rc = false;
		}

    	// Return result
		return(rc);
	}
		
	public static Boolean deleteEpisodeSubtitle (int ep_id) 
	{
    	Boolean rc = true;
    	
    	Log.i(TAG, "deleteEpisodeDescription( ep_id=" + ep_id);
   
    	// open a database
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
		SQLiteDatabase m_episodes_db =  db_man_chan.openDatabase();
    	
		// Execute the query and evaluate results.
		long Rowcount = m_episodes_db.delete("episode_subtitle",  "ep_id = " +  ep_id , null);
		Log.i(TAG, "deleteEpisodeDescription( Rowcount=" + Rowcount);
		if (Rowcount == 0)
		{
			rc = false;
		}

    	// Return result
		return(rc);
	}
		
	public static Boolean deleteEpisodeNotes (int ep_id) 
	{
    	Boolean rc = true;
    	
    	Log.i(TAG, "deleteEpisodeNotes( ep_id=" + ep_id);
   
		// open a database
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
		SQLiteDatabase m_episodes_db =  db_man_chan.openDatabase();
    	
		// Execute the query and evaluate results.
		long Rowcount = m_episodes_db.delete("episode_notes",  "ep_id = " +  ep_id , null);
		Log.i(TAG, "deleteEpisodeNotes( Rowcount=" + Rowcount);
		if (Rowcount == 0)
		{
			rc = false;
		}

    	// Return result
		return(rc);
	}
		
	public static Boolean deleteEpisodeKeywords (int ep_id) 
	{
    	Boolean rc = true;
    	
    	Log.i(TAG, "deleteEpisodeKeywords( ep_id=" + ep_id);
   
		// open a database
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
		SQLiteDatabase m_episodes_db =  db_man_chan.openDatabase();
    	
		// Execute the query and evaluate results.
		long Rowcount = m_episodes_db.delete("episode_keywords",  "ep_id = " +  ep_id , null);
		Log.i(TAG, "deleteEpisodeKeywords( Rowcount=" + Rowcount);
		if (Rowcount == 0)
		{
			rc = false;
		}

    	// Return result
		return(rc);
	}
			
	public static Boolean deleteEpisodeProgress (int ep_id) 
	{
    	Boolean rc = true;
    	
    	Log.i(TAG, "deleteEpisodeProgress( ep_id=" + ep_id);
   
		// open a database
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
		SQLiteDatabase m_episodes_db =  db_man_chan.openDatabase();
    	
		// Execute the query and evaluate results.
		long Rowcount = m_episodes_db.delete("episode_progress",  "ep_id = " +  ep_id , null);
		Log.i(TAG, "deleteEpisodeProgress( Rowcount=" + Rowcount);
		if (Rowcount == 0)
		{
			rc = false;
		}

    	// Return result
		return(rc);
	}
	
	/**
	 * Returns 0 when the guid is unknown or the query throws. String.valueOf turns a null guid
	 * into the text "null", so a null guid only matches a row whose guid is that text.
	 */
	public static int getEpisodeId(String guid) 
	{
	  	int ep_id = 0;
    	Cursor cursor;

    	// Get the record; the guid is passed as a bound argument
    	String EPISODE_GUID_QUERY = "select ep_id from episode_info2 where guid = ?";
    	
    	try {    		
	        // Execute the query
	        DatabaseManager db_man_chan = DatabaseManager.getInstance();
	        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
	        cursor = m_chan_info_db.rawQuery(EPISODE_GUID_QUERY, new String[] { String.valueOf(guid) });
    	}
    	catch (SQLiteException SQLE) {
    		Log.e(TAG, SQLE.getMessage());
    		return (ep_id);
    	}
        
        if(cursor.moveToFirst())
		{
        	ep_id = cursor.getInt(cursor.getColumnIndex("ep_id"));
		}
		
		// Close the cursor
		cursor.close();
		
		// Return the episode id for the guid
        return(ep_id);
	}
	
	/**
	 * The first row of the pubdate-descending order is the newest episode. The result is 0 when
	 * the channel has no episodes or the query fails.
	 */
	public static int getLatestEpisode(int ch_id) 
	{
		int ep_id = 0;
		Cursor cursor;

    	// Get the record
    	String LATEST_EPISODE_QUERY = "SELECT * from episode_info where chan_id=" + ch_id + " ORDER BY episode_info.pubdate DESC";
    	
    	try {    		
	        // Execute the query
	        DatabaseManager db_man_chan = DatabaseManager.getInstance();
	        SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
	        cursor = m_chan_info_db.rawQuery(LATEST_EPISODE_QUERY,null);
    	}
    	catch (SQLiteException SQLE) {
    		Log.e(TAG, SQLE.getMessage());
    		return (ep_id);
    	}
        
		if (cursor.getCount() > 0)
		{
			if(cursor.moveToFirst())
			{
				ep_id = cursor.getInt(cursor.getColumnIndex("_id"));
			}
		}
		
		// Close the cursor
		cursor.close();
		
		// Return the latest episode id
        return(ep_id);
	}
	
	/**
	 * Returns false when there is no stored path or File.delete reports failure. The placeholder
	 * "no path" passes the null check and is handed to File.delete like any other path.
	 */
	public static boolean deleteEpisodeFile (int ep_id)
	{
		  	boolean rc = true;
		      
	      	// Get the path and delete the file
	      	String episode_path = EpisodeData.getEpisodePath(ep_id, false);

	      	if (episode_path != null)
	      	{
		      	// Delete the episode file
		      	final File tmp_file = new File(episode_path);
				
				boolean flag = false;
		    	try {
		    		flag = tmp_file.delete();
		    		
			    	if( !flag )
			    	{
			    		Log.e(TAG, "Could not delete episode");

			    		// Set the return code
			    		rc = false;
					}
					else
					{
						Log.i(TAG, "Deleted: " + episode_path);
						
						// A delete that reported success can still leave the file visible. That
						// case is only logged.
						if (tmp_file.exists())
						{
				    		Log.e(TAG, "But the file still exists. Rescan");
						}
					}
		    	} catch (Exception e) {
					e.printStackTrace();
		    	}
	      	}
		    else
		    {
	      		Log.i(TAG, "Could not delete, no path for ep_id=" + ep_id);
	    		rc = false;
		    }
		      	
		      	//Return the code
		      	return(rc);
	}
	
	public static boolean removeEpisode (int ep_id, final Context context)
	{
		boolean rc = true;

		// No episode to remove
		if (ep_id == 0)
		{
			// 0 is what getEpisodeId and getLatestEpisode return when nothing is found.
			return(false);
		}
      
      	// Get the path and delete the file
      	String episode_path = EpisodeData.getEpisodePath(ep_id, false);

      	if (episode_path != null)
      	{
	      	// Delete the episode file
	      	final File tmp_file;
	    	try {
	      		tmp_file = new File(episode_path);
	    	}
	    	catch (NullPointerException e){
	    		e.printStackTrace();
	    		return(false);
	    	}
			
	      	// episodeFileExists may mark the episode DOWNLOADED as a side effect. The
	      	// NOT_DOWNLOADED write below comes after it, so that is the value left in the table.
	      	if (EpisodeData.episodeFileExists(context, ep_id) > 0)
	      	{
		    	// The delete and media scan run on the thread pool, so this method returns before
		    	// the file is gone. The playlist removal and status reset below do not wait for
		    	// it.
		    	new AsyncTask<Void, Void, Void>(){
		    	    @Override
		    	    protected Void doInBackground(Void... params) 
		    	    {
			    		final String episode_path = tmp_file.getAbsolutePath();
	
				    	// The scan runs after the delete whether or not the delete succeeded, so
				    	// the media store re-reads the path and drops a file that is gone.
				    	if( !tmp_file.delete() )
				    	{
				    		Log.e(TAG, "Could not delete " + tmp_file.toString());
						}
	
				    	// Scan the file
				        MediaScannerConnection.scanFile(context, new String[] { episode_path}, null, null);

		    	    	return null;
		    	    }
		    	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	      	}

			// Remove the episode from the playlist
    		if (PlaylistData.removeFromPlaylist(ep_id) != true) 
    		{
   				Log.e(TAG, "Could not remove episode from playlist");
   				rc = false;
   			}
    		
    		//Set the download status to false
			if (EpisodeData.setDownloadStatus(context, ep_id, EpisodeData.NOT_DOWNLOADED) == -1) {
	   			Log.e(TAG, "Could not set download status for ep_id=" + ep_id);
			}	
      	}
      	else
      	{
      		rc = false;
      	}
      	
      	//Return the code
      	return(rc);
	}
	

	/***
	 * This method tests whether the episode file exists. If it exists but is
	 * not marked as downloaded, it is marked as downloaded.
	 * @param ep_id The episode id to check
	 * @return The location of the file, one of the EPISODE_EXISTS_* values
	 */
	public static int episodeFileExists (Context context, int ep_id)
	{
		// Returns EPISODE_EXISTS_NONE (0) when there is no row or no file, otherwise ON_SD (1) or
		// ON_PHONE (2). An existing file that is not marked DOWNLOADED is marked here, which also
		// sends the list update messages.
		int file_location = EPISODE_EXISTS_NONE;
  	
	 	// First, try to get the pre-existing path
		String path = EpisodeData.getEpisodePath(ep_id, false);
		
		if (path == null)
		{
           	Log.e(TAG, "Could not get path for ep_id=" + ep_id);
		}
		else 
		{
			Uri uri = Uri.parse(path);
			File file = new File(uri.toString());
			boolean file_exists = file.exists();
	    	
		   	if (file_exists == true)
		   	{
   	    		// If the file exists, mark it as downloaded
    			if (EpisodeData.getDownloadStatus(ep_id) != EpisodeData.DOWNLOADED)
    			{
	   	    		Log.e(TAG, "Files Exists but isn't Marked Downloaded");
	   	    		EpisodeData.setDownloadStatus(context, ep_id, EpisodeData.DOWNLOADED);
    			}
   		
		    	// Determine if it was a phone or SDCard
		    	if (file.toString().contains("emulated") == true)
		    	{
		    		// Paths containing "emulated", as Android's primary shared storage paths do,
		    		// count as phone storage. Any other existing path counts as SD card.
		    		file_location = EPISODE_EXISTS_ON_PHONE;
		    	}
		    	else
		    	{
		    		file_location = EPISODE_EXISTS_ON_SD;
		    	}
	    	}
		}
		
		return(file_location);
	}
	
	public static boolean isLocalEpisode (int ep_id)
	{
    	// Returns true only when the stored url is the "no url" default from addEpisodeToDatabase.
    	// An unknown id gives false.
    	String ep_url = getEpisodeUrl(ep_id);
    	
    	if (ep_url != null)
    	{
    		// If no URL, assume it's local
    		return(ep_url.equals("no url"));
    	}

		return(false);
	}
	
	public static void setEpisodesListenedTo (int chan_id)
	{
		// Every episode of the channel gets PLAYBACK_COMPLETE (2), and missing state rows are
		// created along the way. That is the state the episode list filter hides.
		String EPISODE_STATE_QUERY = "SELECT * from episode_info where chan_id=" + chan_id ;
			    	
		// Execute the query
		DatabaseManager db_man_chan = DatabaseManager.getInstance();
		SQLiteDatabase m_chan_info_db = db_man_chan.openDatabase();
		Cursor ep_cur = m_chan_info_db.rawQuery(EPISODE_STATE_QUERY,null);
       
		if(ep_cur.moveToFirst())
		{
			do
			{
				int ep_id = ep_cur.getInt(ep_cur.getColumnIndex("_id"));
				
		       	setPlaybackState(ep_id, PLAYBACK_COMPLETE);				
			}
			while(ep_cur.moveToNext());
		}
		 
		ep_cur.close();
	}
}
