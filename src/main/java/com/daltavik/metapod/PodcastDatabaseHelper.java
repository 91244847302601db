/*
 * Defines the podcast SQLite schema as table and column name constants plus one CREATE TABLE
 * statement per table, and connects that schema to Android's SQLiteOpenHelper. The helper calls
 * onCreate when the database file has no schema yet; onCreate runs the table CREATE statements in
 * a single pass. The helper calls onUpgrade when the stored version is lower than
 * DATABASE_VERSION; onUpgrade applies only the steps for the versions the upgrade crosses. Every
 * CREATE statement here uses IF NOT EXISTS, so the same string can serve both first creation and
 * an upgrade without failing on a table that already exists. The name constants are public so
 * other classes can refer to tables and columns by these names.
 */
package com.daltavik.metapod;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Holds no instance state of its own beyond what SQLiteOpenHelper keeps. The database is opened
 * lazily by the base class the first time a readable or writable database is requested, and that
 * open is what triggers onCreate or onUpgrade.
 */
class PodcastDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Columns of download_data. Here _id is a plain integer, not a primary key, so SQLite assigns
     * it no value and the schema allows duplicates or nulls in it.
     */
    public static final String DOWNLOAD_DATA_TABLE_NAME = "download_data";
    public static final String DOWNLOAD_DATA_COLNAME_ID = "_id";
    public static final String DOWNLOAD_DATA_COLNAME_CURRENT_RATE = "cur_rate";
    public static final String DOWNLOAD_DATA_COLNAME_TOTAL_DATA = "total_data";
    public static final String DOWNLOAD_DATA_COLNAME_EPISODES_DOWNLOADED = "episode_downloaded";
    public static final String DOWNLOAD_DATA_COLNAME_NUM_UPDATES = "num_updates";
    /**
     * total_data is declared as unsigned bigint, but SQLite has no unsigned integers. The declared
     * type contains INT, so the column gets INTEGER affinity and values are stored as signed
     * 64-bit numbers. The statement runs in onCreate and during upgrades from version 4 or lower
     * to version 5 or later.
     */
    private static final String DOWNLOAD_DATA_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + DOWNLOAD_DATA_TABLE_NAME + "(" +
            		DOWNLOAD_DATA_COLNAME_ID + " integer, " +
            		DOWNLOAD_DATA_COLNAME_CURRENT_RATE + " integer, " +
            		DOWNLOAD_DATA_COLNAME_TOTAL_DATA + " unsigned bigint, " +
            		DOWNLOAD_DATA_COLNAME_EPISODES_DOWNLOADED + " integer, " +
            		DOWNLOAD_DATA_COLNAME_NUM_UPDATES + " integer);";

    /**
     * Per-channel settings. No column is marked UNIQUE, so the schema itself does not limit a
     * channel to a single settings row.
     */
    public static final String CHANNEL_SETTINGS2_TABLE_NAME = "channel_settings2";
    public static final String CHANNEL_SETTINGS2_COLNAME_ID = "_id";
    public static final String CHANNEL_SETTINGS2_COLNAME_CHAN_ID = "chan_id";
	public static final String CHANNEL_SETTINGS2_COLNAME_OVERRIDE_SYSTEM_EN = "override_enable";
	public static final String CHANNEL_SETTINGS2_COLNAME_AUTORM_EN = "autorm_enable";	
	public static final String CHANNEL_SETTINGS2_COLNAME_AUTODL_EN = "autodl_enable";
	public static final String CHANNEL_SETTINGS2_COLNAME_PRIORITY = "channel_priority";
	public static final String CHANNEL_SETTINGS2_COLNAME_PRUNE = "prune";
    /**
     * The bool type contains none of SQLite's affinity keywords, so these columns get NUMERIC
     * affinity. Because prune is already part of this statement, a database created from it must
     * never receive the ALTER TABLE that onUpgrade uses to add prune.
     */
    private static final String CHANNEL_SETTINGS2_TABLE_CREATE = 
            "CREATE TABLE IF NOT EXISTS " + CHANNEL_SETTINGS2_TABLE_NAME + "(" + 
                    CHANNEL_SETTINGS2_COLNAME_ID + " integer primary key autoincrement, " +
                    CHANNEL_SETTINGS2_COLNAME_CHAN_ID + " integer, " +
                    CHANNEL_SETTINGS2_COLNAME_OVERRIDE_SYSTEM_EN + " bool, " +
                    CHANNEL_SETTINGS2_COLNAME_AUTORM_EN + " bool, " +
                    CHANNEL_SETTINGS2_COLNAME_AUTODL_EN + " bool, " +
                    CHANNEL_SETTINGS2_COLNAME_PRIORITY + " integer, " +
                    CHANNEL_SETTINGS2_COLNAME_PRUNE + " integer);";   
	
    /**
     * channel_info is the table whose AUTOINCREMENT _id is never reused, even after rows are
     * deleted. Columns named chan_id in other tables are plain integers with no REFERENCES clause.
     * The schema therefore neither checks them against this table nor removes dependent rows when
     * a channel row is deleted.
     */
    public static final String CHANNEL_INFO_TABLE_NAME = "channel_info";
    public static final String CHANNEL_INFO_COLNAME_ENTRY_ID = "_id";
    public static final String CHANNEL_INFO_COLNAME_TITLE = "title";
    public static final String CHANNEL_INFO_COLNAME_LINK = "link";
    public static final String CHANNEL_INFO_COLNAME_URL = "feed_url";
    public static final String CHANNEL_INFO_COLNAME_LANGUAGE = "language";
    public static final String CHANNEL_INFO_COLNAME_COPYRIGHT = "copyright";
    public static final String CHANNEL_INFO_COLNAME_SUBTITLE = "subtitle";
    public static final String CHANNEL_INFO_COLNAME_AUTHOR = "author";
    public static final String CHANNEL_INFO_COLNAME_NAME = "name";
    public static final String CHANNEL_INFO_COLNAME_EMAIL = "email";
    public static final String CHANNEL_INFO_COLNAME_CATEGORY = "category";
    public static final String CHANNEL_INFO_COLNAME_LASTBUILD = "lastbuild";
    public static final String CHANNEL_INFO_COLNAME_EXPLICIT = "explicit";
    public static final String CHANNEL_INFO_COLNAME_LASTUPDATE = "last_update";
    public static final String CHANNEL_INFO_COLNAME_KEYWORDS = "keywords";
    public static final String CHANNEL_INFO_COLNAME_CHECKED = "checked";
    /**
     * Thirteen text columns are not null and have no default, so an insert that leaves any of them
     * out is rejected with a constraint error. Callers must supply at least an empty string for
     * each of them. Only last_update and checked may be null; they are declared int and get
     * INTEGER affinity.
     */
    private static final String CHANNEL_INFO_TABLE_CREATE = 
            "CREATE TABLE IF NOT EXISTS " + CHANNEL_INFO_TABLE_NAME + "(" + 
                    CHANNEL_INFO_COLNAME_ENTRY_ID + " integer primary key autoincrement, " +
                    CHANNEL_INFO_COLNAME_TITLE + " text not null, " +
                    CHANNEL_INFO_COLNAME_LINK + " text not null," +
                    CHANNEL_INFO_COLNAME_URL + " text not null," +
                    CHANNEL_INFO_COLNAME_LANGUAGE + " text not null," +
                    CHANNEL_INFO_COLNAME_COPYRIGHT + " text not null," +
                    CHANNEL_INFO_COLNAME_SUBTITLE + " text not null," +
                    CHANNEL_INFO_COLNAME_AUTHOR + " text not null," +
                    CHANNEL_INFO_COLNAME_NAME + " text not null," +
                    CHANNEL_INFO_COLNAME_EMAIL + " text not null," +
                    CHANNEL_INFO_COLNAME_CATEGORY + " text not null," +
                    CHANNEL_INFO_COLNAME_LASTBUILD + " text not null," +
                    CHANNEL_INFO_COLNAME_EXPLICIT + " text not null," +
                    CHANNEL_INFO_COLNAME_LASTUPDATE + " int," +
                    CHANNEL_INFO_COLNAME_KEYWORDS + " text not null," +                    
                    CHANNEL_INFO_COLNAME_CHECKED + " int);";
    
    /**
     * Every column except the ids is not null, so an image row needs a path, URL, title and link
     * before it can be inserted.
     */
    public static final String CHANNEL_IMAGE_TABLE_NAME = "channel_image";
    public static final String CHANNEL_IMAGE_COLNAME_ID = "_id";
    public static final String CHANNEL_IMAGE_COLNAME_CHAN_ID = "chan_id";
    public static final String CHANNEL_IMAGE_COLNAME_PATH = "path";
    public static final String CHANNEL_IMAGE_COLNAME_IMAGE_URL = "url";
    public static final String CHANNEL_IMAGE_COLNAME_IMAGE_TITLE = "title";
    public static final String CHANNEL_IMAGE_COLNAME_IMAGE_LINK = "link";
    private static final String CHANNEL_IMAGE_TABLE_CREATE = 
            "CREATE TABLE IF NOT EXISTS " + CHANNEL_IMAGE_TABLE_NAME + "(" +
                    CHANNEL_IMAGE_COLNAME_ID + " integer primary key autoincrement, " + 
                    CHANNEL_IMAGE_COLNAME_CHAN_ID + " integer, " +
                    CHANNEL_IMAGE_COLNAME_PATH + " text not null,"  +
                    CHANNEL_IMAGE_COLNAME_IMAGE_URL + " text not null,"  +
                    CHANNEL_IMAGE_COLNAME_IMAGE_TITLE + " text not null,"  +
                    CHANNEL_IMAGE_COLNAME_IMAGE_LINK + " text not null"  +
                    ");";
    
    /**
     * Queue of episodes to download, keyed by ep_id. The complete column is declared boolean,
     * which gives it NUMERIC affinity. The doubled space after CREATE here is ignored by the SQL
     * parser.
     */
    public static final String DOWNLOAD_QUEUE_TABLE_NAME = "download_queue";
    public static final String DOWNLOAD_QUEUE_COLNAME_ID = "_id";
    public static final String DOWNLOAD_QUEUE_COLNAME_EP_ID = "ep_id";
    public static final String DOWNLOAD_QUEUE_COLNAME_COMPLETE = "complete";
    private static final String DOWNLOAD_QUEUE_TABLE_CREATE =
    		"CREATE  TABLE IF NOT EXISTS " + DOWNLOAD_QUEUE_TABLE_NAME + "(" +
    				DOWNLOAD_QUEUE_COLNAME_ID + " integer primary key autoincrement, " +
    				DOWNLOAD_QUEUE_COLNAME_EP_ID + " integer, " +
    				DOWNLOAD_QUEUE_COLNAME_COMPLETE + " boolean);";

    /**
     * No column is UNIQUE, so several description rows may share one chan_id. Readers that expect
     * a single row must choose among them themselves.
     */
    public static final String CHANNEL_DESCRIPTION_TABLE_NAME = "chan_description";
    public static final String CHANNEL_DESCRIPTION_COLNAME_DESC_ID = "_id";
    public static final String CHANNEL_DESCRIPTION_COLNAME_CHAN_ID = "chan_id";
    public static final String CHANNEL_DESCRIPTION_COLNAME_DESCRIPTION = "description";
    private static final String CHANNEL_DESCRIPTION_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + CHANNEL_DESCRIPTION_TABLE_NAME +
    		 "(" + CHANNEL_DESCRIPTION_COLNAME_DESC_ID + " integer primary key autoincrement, " +
    		       CHANNEL_DESCRIPTION_COLNAME_CHAN_ID + " integer, " +
    		       CHANNEL_DESCRIPTION_COLNAME_DESCRIPTION + " text)";
    
    /**
     * The statement for this table is held in CHANNEL_MD5_TABLE_CREATE, and that is the constant
     * onCreate executes. The cksum value is stored as text.
     */
    public static final String CHANNEL_CKSUM_TABLE_NAME = "feed_checksum_table";
    public static final String CHANNEL_CKSUM_COLNAME_ID = "_id";
    public static final String CHANNEL_CKSUM_COLNAME_CHAN_ID = "chan_id";
    public static final String CHANNEL_CKSUM_COLNAME_CKSUM = "cksum";
    private static final String CHANNEL_MD5_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + CHANNEL_CKSUM_TABLE_NAME +
            "(" + CHANNEL_CKSUM_COLNAME_ID + " integer primary key autoincrement, " +
                  CHANNEL_CKSUM_COLNAME_CHAN_ID + " integer, " +
                  CHANNEL_CKSUM_COLNAME_CKSUM + " text)";
    
    /**
     * Stores a username and password per chan_id as nullable text columns. The table is created in
     * onCreate and during upgrades that start below version 3.
     */
    public static final String CHANNEL_AUTH_TABLE_NAME = "auth_table";
    public static final String CHANNEL_AUTH_COLNAME_ID = "_id";
    public static final String CHANNEL_AUTH_COLNAME_CHAN_ID = "chan_id";
    public static final String CHANNEL_AUTH_COLNAME_USERNAME = "username";
    public static final String CHANNEL_AUTH_COLNAME_PASSWORD = "password";
    private static final String CHANNEL_AUTH_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + CHANNEL_AUTH_TABLE_NAME +
            "(" + CHANNEL_AUTH_COLNAME_ID + " integer primary key autoincrement, " +
                  CHANNEL_AUTH_COLNAME_CHAN_ID + " integer, " +
                  CHANNEL_AUTH_COLNAME_USERNAME + " text, " +
                  CHANNEL_AUTH_COLNAME_PASSWORD + " text)";

    /**
     * The constant named CHANNEL_SUMMARY_COLNAME_DESCRIPTION holds the column name summary.
     * Queries built from it therefore read the summary column, not a column called description.
     */
    public static final String CHANNEL_SUMMARY_TABLE_NAME = "chan_summary";
    public static final String CHANNEL_SUMMARY_COLNAME_SUM_ID = "_id";
    public static final String CHANNEL_SUMMARY_COLNAME_CHAN_ID = "chan_id";
    public static final String CHANNEL_SUMMARY_COLNAME_DESCRIPTION = "summary";
    private static final String CHANNEL_SUMMARY_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + CHANNEL_SUMMARY_TABLE_NAME +
             "(" + CHANNEL_SUMMARY_COLNAME_SUM_ID + " integer primary key autoincrement, " +
                   CHANNEL_SUMMARY_COLNAME_CHAN_ID + " integer, " +
                   CHANNEL_SUMMARY_COLNAME_DESCRIPTION + " text)";
    
    /**
     * Named groups for playlist rows. The group_name column may be null, and nothing in the schema
     * prevents two groups from having the same name.
     */
    public static final String PLAYLIST_GROUP_TABLE_NAME = "playlist_group";
    public static final String PLAYLIST_GROUP_COLNAME_ID = "_id";
    public static final String PLAYLIST_GROUP_COLNAME_NAME = "group_name";
    private static final String PLAYLIST_GROUP_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + PLAYLIST_GROUP_TABLE_NAME + 
            "(" + PLAYLIST_GROUP_COLNAME_ID + " integer primary key autoincrement, " +
            	  PLAYLIST_GROUP_COLNAME_NAME + " text );";
    
    /**
     * Each row ties an ep_id to a group_id through plain integer columns. The schema allows the
     * same episode to appear more than once, either within one group or across several groups.
     */
    public static final String PLAYLIST_TABLE_NAME = "playlist";
    public static final String PLAYLIST_COLNAME_ID = "_id";
    public static final String PLAYLIST_COLNAME_GROUP_ID = "group_id";
    public static final String PLAYLIST_COLNAME_EP_ID = "ep_id";
    public static final String PLAYLIST_COLNAME_CHECKED = "checked";
    private static final String PLAYLIST_TABLE_CREATE =
            "CREATE  TABLE IF NOT EXISTS " + PLAYLIST_TABLE_NAME + "(" +
            		PLAYLIST_COLNAME_ID + " integer primary key autoincrement, " +
            		PLAYLIST_COLNAME_GROUP_ID + " integer, " +
            		PLAYLIST_COLNAME_EP_ID + " integer, " + 
            		PLAYLIST_COLNAME_CHECKED + " boolean);";
    
    /**
     * Holds ep_id values under an autoincrement _id. The schema itself does not restrict this
     * table to a single row.
     */
    public static final String CURRENT_PODCAST_TABLE_NAME = "current_podcast";
    public static final String CURRENT_PODCAST_COLNAME_ID = "_id";
    public static final String CURRENT_PODCAST_COLNAME_EP_ID = "ep_id";
    private static final String CURRENT_PODCAST_TABLE_CREATE = 
            "CREATE TABLE IF NOT EXISTS " + CURRENT_PODCAST_TABLE_NAME + "(" +
            		CURRENT_PODCAST_COLNAME_ID + " integer primary key autoincrement, " +
            		CURRENT_PODCAST_COLNAME_EP_ID + " integer);" ;

    
    /**
     * Unlike most of the CREATE strings in this class, this one is public, so code outside the
     * class can also execute it. The state column is a plain integer.
     */
    public static final String UPDATE_TABLE_NAME = "update_list";
    public static final String UPDATE_COLNAME_ID = "_id";
    public static final String UPDATE_COLNAME_STATE = "state";
    public static final String UPDATE_COLNAME_CHAN_ID = "chan_id";
    public static final String UPDATE_TABLE_CREATE =
            "CREATE  TABLE IF NOT EXISTS " + UPDATE_TABLE_NAME + "(" +
                    UPDATE_COLNAME_ID + " integer primary key autoincrement, " +
                    UPDATE_COLNAME_STATE + " integer, " +
                    UPDATE_COLNAME_CHAN_ID + " integer);";

    /**
     * Image metadata per ep_id. All three text columns are nullable, unlike the channel_image
     * table, which requires them.
     */
    public static final String EPISODE_IMAGE_TABLE_NAME = "episode_image";
    public static final String EPISODE_IMAGE_COLNAME_IMG_ID = "_id";
    public static final String EPISODE_IMAGE_COLNAME_EP_ID  = "ep_id";
    public static final String EPISODE_IMAGE_COLNAME_IMG_URL  = "url";
    public static final String EPISODE_IMAGE_COLNAME_IMG_TITLE  = "title";
    public static final String EPISODE_IMAGE_COLNAME_IMG_LINK = "link";
    private static final String EPISODE_IMAGE_TABLE_CREATE = 
    		"CREATE TABLE IF NOT EXISTS " + EPISODE_IMAGE_TABLE_NAME + "(" +
    				EPISODE_IMAGE_COLNAME_IMG_ID + " integer primary key autoincrement, " +
    				EPISODE_IMAGE_COLNAME_EP_ID + " integer, " +
    				EPISODE_IMAGE_COLNAME_IMG_URL + " text, " +
    				EPISODE_IMAGE_COLNAME_IMG_TITLE + " text, " +
    				EPISODE_IMAGE_COLNAME_IMG_LINK + " text)";
    
    /**
     * Twelve text columns are not null, so an insert must supply every one of them, even if only
     * as an empty string. The ep_id column itself may be null.
     */
    public static final String EPISODE_INFO2_TABLE_NAME = "episode_info2";
    public static final String EPISODE_INFO2_COLNAME_ID = "_id";
    public static final String EPISODE_INFO2_COLNAME_EP_ID = "ep_id";
    public static final String EPISODE_INFO2_COLNAME_LINK = "link";
    public static final String EPISODE_INFO2_COLNAME_GUID = "guid";
    public static final String EPISODE_INFO2_COLNAME_CATEGORY = "category";
    public static final String EPISODE_INFO2_COLNAME_EXPLICIT = "explicit";
    public static final String EPISODE_INFO2_COLNAME_CREATOR = "creator";
    public static final String EPISODE_INFO2_COLNAME_CONTENT = "content";
    public static final String EPISODE_INFO2_COLNAME_AUTHOR = "author";
    public static final String EPISODE_INFO2_COLNAME_ORIGLINK = "origlink";
    public static final String EPISODE_INFO2_COLNAME_COPYRIGHT = "copyright";
    public static final String EPISODE_INFO2_COLNAME_LANGUAGE = "language";
    public static final String EPISODE_INFO2_COLNAME_CREDIT = "credit";
    public static final String EPISODE_INFO2_COLNAME_RATING = "rating";
    public static final String EPISODE_INFO2_TABLE_CREATE =
    		"CREATE TABLE IF NOT EXISTS " + EPISODE_INFO2_TABLE_NAME + "(" +
    				EPISODE_INFO2_COLNAME_ID + " integer primary key autoincrement, " +
    				EPISODE_INFO2_COLNAME_EP_ID + " integer, " +
    				EPISODE_INFO2_COLNAME_LINK + " text not null, " + 
    				EPISODE_INFO2_COLNAME_GUID + " text not null, " +
    				EPISODE_INFO2_COLNAME_CATEGORY + " text not null, " + 
    				EPISODE_INFO2_COLNAME_EXPLICIT + " text not null, " +
    				EPISODE_INFO2_COLNAME_CREATOR + " text not null, " +
    				EPISODE_INFO2_COLNAME_CONTENT + " text not null, " +
    				EPISODE_INFO2_COLNAME_AUTHOR + " text not null, " +
    				EPISODE_INFO2_COLNAME_ORIGLINK + " text not null, " +
    				EPISODE_INFO2_COLNAME_COPYRIGHT + " text not null, " +
    				EPISODE_INFO2_COLNAME_LANGUAGE + " text not null, " +
    				EPISODE_INFO2_COLNAME_CREDIT + " text not null, " +
    				EPISODE_INFO2_COLNAME_RATING + " text not null )";
    		
    /**
     * In this table the episode key constant EPISODE_INFO_COLNAME_EP_ID holds the name _id. Other
     * tables store an episode's identity in their own ep_id column instead.
     */
    public static final String EPISODE_INFO_TABLE_NAME = "episode_info";
    public static final String EPISODE_INFO_COLNAME_EP_ID = "_id";
    public static final String EPISODE_INFO_COLNAME_CHAN_ID = "chan_id";
    public static final String EPISODE_INFO_COLNAME_TITLE = "title";
    public static final String EPISODE_INFO_COLNAME_TYPE = "type";
    public static final String EPISODE_INFO_COLNAME_PUBDATE = "pubdate";
    public static final String EPISODE_INFO_COLNAME_DURATION = "duration";
    public static final String EPISODE_INFO_COLNAME_URL  = "url";
    public static final String EPISODE_INFO_COLNAME_LENGTH  = "length";
    public static final String EPISODE_INFO_COLNAME_EPISODE_PATH = "episode_path";
    public static final String EPISODE_INFO_COLNAME_DLCOMPLETE = "dlcomplete";
    /**
     * The type column is declared after length, not in the order of the name constants. Code that
     * reads columns by position rather than by name sees the order of this statement. The five
     * text columns and pubdate are not null; length and dlcomplete may be null.
     */
    public static final String EPISODE_INFO_TABLE_CREATE = 
            "CREATE TABLE IF NOT EXISTS " + EPISODE_INFO_TABLE_NAME + "(" +
                    EPISODE_INFO_COLNAME_EP_ID + " integer primary key autoincrement, " +
                    EPISODE_INFO_COLNAME_CHAN_ID + " integer, " +
                    EPISODE_INFO_COLNAME_TITLE + " text not null, " +
                    EPISODE_INFO_COLNAME_PUBDATE + " integer not null, " +
                    EPISODE_INFO_COLNAME_DURATION + " text not null, " +
                    EPISODE_INFO_COLNAME_URL + " text not null, " +
                    EPISODE_INFO_COLNAME_LENGTH + " integer, " +
                    EPISODE_INFO_COLNAME_TYPE + " text not null, " +
                    EPISODE_INFO_COLNAME_EPISODE_PATH + " text not null, " +
                    EPISODE_INFO_COLNAME_DLCOMPLETE + " integer);";
    
    /**
     * Same layout as chan_description but keyed by ep_id. Multiple rows per episode are allowed.
     */
    public static final String EPISODE_DESCRIPTION_TABLE_NAME = "episode_description";
    public static final String EPISODE_DESCRIPTION_COLNAME_DESC_ID = "_id";
    public static final String EPISODE_DESCRIPTION_COLNAME_EP_ID = "ep_id";
    public static final String EPISODE_DESCRIPTION_COLNAME_DESCRIPTION = "description";
    private static final String EPISODE_DESCRIPTION_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + EPISODE_DESCRIPTION_TABLE_NAME +
            		 "(" + EPISODE_DESCRIPTION_COLNAME_DESC_ID + " integer primary key autoincrement, " +
            		       EPISODE_DESCRIPTION_COLNAME_EP_ID + " integer, " +
            		       EPISODE_DESCRIPTION_COLNAME_DESCRIPTION + " text)";
    
    /**
     * One nullable summary text column per row, keyed by ep_id with no uniqueness constraint.
     */
    public static final String EPISODE_SUMMARY_TABLE_NAME = "episode_summary";
    public static final String EPISODE_SUMMARY_COLNAME_SUM_ID = "_id";
    public static final String EPISODE_SUMMARY_COLNAME_EP_ID = "ep_id";
    public static final String EPISODE_SUMMARY_COLNAME_SUMMARY = "summary";
    private static final String EPISODE_SUMMARY_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + EPISODE_SUMMARY_TABLE_NAME +
    		"(" + EPISODE_SUMMARY_COLNAME_SUM_ID + " integer primary key autoincrement, " +
    		EPISODE_SUMMARY_COLNAME_EP_ID + " integer, " +
    		EPISODE_SUMMARY_COLNAME_SUMMARY + " text)";

    
    /**
     * The subtitle text is stored in a column named description. The constant
     * EPISODE_SUBTITLE_COLNAME_DESCRIPTION holds that name.
     */
    public static final String EPISODE_SUBTITLE_TABLE_NAME = "episode_subtitle";
    public static final String EPISODE_SUBTITLE_COLNAME_SUBTITLE_ID = "_id";
    public static final String EPISODE_SUBTITLE_COLNAME_EP_ID = "ep_id";
    public static final String EPISODE_SUBTITLE_COLNAME_DESCRIPTION = "description";
    private static final String EPISODE_SUBTITLE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + EPISODE_SUBTITLE_TABLE_NAME +
            		 "(" + EPISODE_SUBTITLE_COLNAME_SUBTITLE_ID + " integer primary key autoincrement, " +
            		       EPISODE_SUBTITLE_COLNAME_EP_ID + " integer, " +
            		       EPISODE_SUBTITLE_COLNAME_DESCRIPTION + " text)";
        
    /**
     * Keywords for an episode are stored as a single text value per row.
     */
    public static final String EPISODE_KEYWORDS_TABLE_NAME = "episode_keywords";
    public static final String EPISODE_KEYWORDS_COLNAME_KEYWORD_ID = "_id";
    public static final String EPISODE_KEYWORDS_COLNAME_EP_ID = "ep_id";
    public static final String EPISODE_KEYWORDS_COLNAME_KEYWORDS = "keywords";
    private static final String EPISODE_KEYWORDS_TABLE_CREATE = 
            "CREATE TABLE IF NOT EXISTS " + EPISODE_KEYWORDS_TABLE_NAME + "(" +
                    EPISODE_KEYWORDS_COLNAME_KEYWORD_ID + " integer primary key autoincrement, " +
                    EPISODE_KEYWORDS_COLNAME_EP_ID + " integer, " +
                    EPISODE_KEYWORDS_COLNAME_KEYWORDS + " text);";
    
    /**
     * Each note carries an integer position next to its text. Because ep_id is not unique, one
     * episode can hold any number of notes.
     */
    public static final String EPISODE_NOTES_TABLE_NAME = "episode_notes";
    public static final String EPISODE_NOTES_COLNAME_NOTE_ID = "_id";
    public static final String EPISODE_NOTES_COLNAME_EP_ID = "ep_id";
    public static final String EPISODE_NOTES_COLNAME_POSITION = "position";
    public static final String EPISODE_NOTES_COLNAME_NOTE = "note";
    private static final String EPISODE_NOTES_TABLE_CREATE = 
            "CREATE TABLE IF NOT EXISTS " + EPISODE_NOTES_TABLE_NAME + "(" +
                    EPISODE_NOTES_COLNAME_NOTE_ID + " integer primary key autoincrement, " +
                    EPISODE_NOTES_COLNAME_EP_ID + " integer, " + 
                    EPISODE_NOTES_COLNAME_POSITION + " integer, " +
                    EPISODE_NOTES_COLNAME_NOTE + " text);";
    
    /**
     * The name constant for the state column is EPISODE_PLABACK_STATE_STATE, and it must be used
     * as spelled. The state itself is stored as text, not as a number.
     */
    public static final String EPISODE_PLAYBACK_STATE_TABLE_NAME  = "episode_playback_state";
    public static final String EPISODE_PLAYBACK_STATE_ID = "_id";       
    public static final String EPISODE_PLABACK_STATE_STATE = "state";
    public static final String EPISODE_PLAYBACK_STATE_EP_ID = "ep_id";       
    /**
     * This statement is public and is executed by onCreate. The version 2 upgrade step hands its
     * work to EpisodeData instead of running this string.
     */
    public static final String EPISODE_PLAYBACK_STATE_TABLE_CREATE = 
            "CREATE TABLE IF NOT EXISTS " + EPISODE_PLAYBACK_STATE_TABLE_NAME + "(" +
                    EPISODE_PLAYBACK_STATE_ID + " integer primary key autoincrement, " +
                    EPISODE_PLAYBACK_STATE_EP_ID + " integer, " +
                    EPISODE_PLABACK_STATE_STATE + " text)";

    /**
     * Three progress/total pairs, for download, playback and streaming, are kept in one row per
     * ep_id. All of them have INTEGER affinity and are stored as signed 64-bit values.
     */
    public static final String EPISODE_PROGRESS_TABLE_NAME = "episode_progress";
    public static final String EPISODE_PROGRESS_ID = "_id";
    public static final String EPISODE_PROGRESS_EP_ID = "ep_id";
    public static final String EPISODE_PROGRESS_DOWNLOAD_PROGRESS_VALUE = "download_progress";
    public static final String EPISODE_PROGRESS_DOWNLOAD_TOTAL_VALUE = "download_total";
    public static final String EPISODE_PROGRESS_PLAYBACK_PROGRESS_VALUE = "play_progress";
    public static final String EPISODE_PROGRESS_PLAYBACK_TOTAL_VALUE = "play_total";
    public static final String EPISODE_PROGRESS_STREAM_PROGRESS_VALUE = "stream_progress";
    public static final String EPISODE_PROGRESS_STREAM_TOTAL_VALUE = "stream_total";
    private static final String EPISODE_PROGRESS_TABLE_CREATE =
    		"CREATE TABLE IF NOT EXISTS " + EPISODE_PROGRESS_TABLE_NAME + "(" +
    				EPISODE_PROGRESS_ID + " integer primary key autoincrement, " +
    				EPISODE_PROGRESS_EP_ID + " integer, " +
    				EPISODE_PROGRESS_DOWNLOAD_PROGRESS_VALUE + " integer, " + 
    				EPISODE_PROGRESS_DOWNLOAD_TOTAL_VALUE + " integer, " +
    				EPISODE_PROGRESS_PLAYBACK_PROGRESS_VALUE + " integer, " +
    				EPISODE_PROGRESS_PLAYBACK_TOTAL_VALUE + " integer, " +
    				EPISODE_PROGRESS_STREAM_PROGRESS_VALUE + " integer, " +
    				EPISODE_PROGRESS_STREAM_TOTAL_VALUE + " integer);";

    public static final String STAT_TABLE_NAME = "statistics";
    public static final String STAT_COLNAME_ID = "_id";
    public static final String STAT_COLNAME_LAUNCH = "num_launch";
    private static final String STAT_TABLE_CREATE =
    		"CREATE TABLE IF NOT EXISTS " + STAT_TABLE_NAME + "(" +
    				STAT_COLNAME_ID + " integer primary key autoincrement, " +
    				STAT_COLNAME_LAUNCH + " integer, )" ;
    
    /**
     * Genre rows pair an integer itunes_id with a name and a toplist URL. The statement is public
     * and is run by onCreate.
     */
    public static final String GENRE_TABLE_NAME = "podcast_genres";
    public static final String GENRE_COLNAME_ID = "_id";
    public static final String GENRE_COLNAME_ITUNES_ID = "itunes_id";
    public static final String GENRE_COLNAME_NAME = "genre_name";
    public static final String GENRE_COLNAME_URL = "genre_toplist_url";
    public static final String GENRE_TABLE_CREATE = 
    		"CREATE TABLE IF NOT EXISTS " + GENRE_TABLE_NAME + "(" + 
    				GENRE_COLNAME_ID + " integer primary key autoincrement, " +
    				GENRE_COLNAME_ITUNES_ID + " integer, " +
    				GENRE_COLNAME_NAME + " text, " +
    				GENRE_COLNAME_URL + " text)";
    
    /**
     * These constants are the values for the integer sort_by column of channel_sort: 0 sorts by
     * publication date and 1 sorts by episode title.
     */
    public static final int CHANNEL_SORT_PUBDATE = 0;
    public static final int CHANNEL_SORT_EPISODE_TITLE = 1;
    
    /**
     * These constants are the values for sort_order: 0 is ascending and 1 is descending.
     */
    public static final int CHANNEL_SORT_ORDER_ASC = 0;
    public static final int CHANNEL_SORT_ORDER_DESC = 1;
    
    public static final String CHANNEL_SORT_TABLE_NAME = "channel_sort";
    public static final String CHANNEL_SORT_COLNAME_ID = "_id";
    public static final String CHANNEL_SORT_COLNAME_CHAN_ID = "chan_id";
    public static final String CHANNEL_SORT_COLNAME_SORT_BY = "sort_by";
    public static final String CHANNEL_SORT_COLNAME_SORT_ORDER = "sort_order";
    /**
     * Holds one sort setting per chan_id row. The table is created by onCreate and by every
     * upgrade to version 7 or later.
     */
    private static final String CHANNEL_SORT_TABLE_CREATE =
    		"CREATE TABLE IF NOT EXISTS " + CHANNEL_SORT_TABLE_NAME + "(" +
    				CHANNEL_SORT_COLNAME_ID + " integer primary key autoincrement, " +
    				CHANNEL_SORT_COLNAME_CHAN_ID + " integer, " + 
    				CHANNEL_SORT_COLNAME_SORT_BY + " integer, " +
    				CHANNEL_SORT_COLNAME_SORT_ORDER + " integer)";
    
    /**
     * These values are 1 and 2, which are distinct bits. An OR of both gives 3 without colliding
     * with either single value.
     */
    public static final int CHANNEL_FILTER_SHOW_DOWNLOADED = 1;
    public static final int CHANNEL_FILTER_HIDE_LISTENEDTO = 2;
    
    public static final String CHANNEL_FILTER_TABLE_NAME = "channel_filter";
    public static final String CHANNEL_FILTER_COLNAME_ID = "_id";
    public static final String CHANNEL_FILTER_COLNAME_CHAN_ID = "chan_id";
    public static final String CHANNEL_FILTER_COLNAME_FILTER = "filter";
    /**
     * The filter column is a single integer per row. Like the sort table, it is created by
     * onCreate and on every upgrade to version 7 or later.
     */
    private static final String CHANNEL_FILTER_TABLE_CREATE = 
    		"CREATE TABLE IF NOT EXISTS " + CHANNEL_FILTER_TABLE_NAME + "(" + 
    				CHANNEL_FILTER_COLNAME_ID + " integer primary key autoincrement, " +
    				CHANNEL_FILTER_COLNAME_CHAN_ID + " integer, " + 
    				CHANNEL_FILTER_COLNAME_FILTER + " integer)";
    
    /**
     * SQLiteOpenHelper opens or creates a file with this name in the app's database directory.
     */
    public static final String DATABASE_NAME  = "podcast.db";
    /**
     * SQLiteOpenHelper compares this value with the version stored in the file. A higher value
     * here triggers onUpgrade. A lower value triggers the base class onDowngrade, which by default
     * throws. Raising this number requires a matching step in onUpgrade.
     */
    public static final int DATABASE_VERSION = 7;
    private static final String TAG = "PodcastDatabaseHelper";
  
    /**
     * The factory argument is null, so the platform's default cursor factory is used. No database
     * is opened until one is first requested.
     */
    public PodcastDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        try {
        	// If the passed database is not open, this logs an error and calls openDatabase on the
        	// DatabaseManager singleton. Execution then goes on to the CREATE statements on this
        	// same database object either way.
        	if(!database.isOpen())
        	{
        		Log.e(TAG, "Error: database is not open");
        		DatabaseManager dbManager = DatabaseManager.getInstance();
        		dbManager.openDatabase();
        	}
            // No statement here references another table, so their order does not affect the
            // result. Every statement uses IF NOT EXISTS, so tables already present are left
            // untouched.
            database.execSQL(CHANNEL_INFO_TABLE_CREATE);
            database.execSQL(CHANNEL_IMAGE_TABLE_CREATE);
            database.execSQL(CHANNEL_DESCRIPTION_TABLE_CREATE);
            database.execSQL(CHANNEL_MD5_TABLE_CREATE);
            database.execSQL(CHANNEL_AUTH_TABLE_CREATE);
            database.execSQL(CHANNEL_SUMMARY_TABLE_CREATE);
            database.execSQL(CHANNEL_SETTINGS2_TABLE_CREATE);
            
            database.execSQL(EPISODE_PROGRESS_TABLE_CREATE);
            database.execSQL(EPISODE_INFO_TABLE_CREATE);
            database.execSQL(EPISODE_INFO2_TABLE_CREATE);
            database.execSQL(EPISODE_DESCRIPTION_TABLE_CREATE);
            database.execSQL(EPISODE_SUMMARY_TABLE_CREATE);
            database.execSQL(EPISODE_SUBTITLE_TABLE_CREATE);
            database.execSQL(EPISODE_KEYWORDS_TABLE_CREATE);
            database.execSQL(EPISODE_NOTES_TABLE_CREATE);
            database.execSQL(EPISODE_PLAYBACK_STATE_TABLE_CREATE);
            database.execSQL(EPISODE_IMAGE_TABLE_CREATE);
            
            database.execSQL(DOWNLOAD_QUEUE_TABLE_CREATE);
            database.execSQL(DOWNLOAD_DATA_TABLE_CREATE);
            database.execSQL(PLAYLIST_TABLE_CREATE);
            database.execSQL(PLAYLIST_GROUP_TABLE_CREATE);
            database.execSQL(CURRENT_PODCAST_TABLE_CREATE);
            database.execSQL(UPDATE_TABLE_CREATE);
            database.execSQL(CHANNEL_SORT_TABLE_CREATE);
            database.execSQL(CHANNEL_FILTER_TABLE_CREATE);
            database.execSQL(GENRE_TABLE_CREATE);
        }
        catch (SQLException e) {
            // Catching the exception means the open helper's transaction still commits with the
            // new version recorded. Tables whose statements come after the failing one are not
            // created on this run, and onCreate is not called again for this file.
            Log.e(TAG, "Could not create database:" + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every step below only creates tables or adds a column; no table is dropped. An exception
        // thrown here is not caught, so the base class rolls the transaction back and keeps the
        // old version, and the upgrade is retried on the next open.
        Log.w(PodcastDatabaseHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");

        // Each step runs when the upgrade crosses its version, so 1 to 7 runs all of them.
        if (oldVersion < 2 && newVersion >= 2)
        {
            // The version 2 step is delegated to EpisodeData with the same database handle.
            EpisodeData.createPlaybackStateTable(db);
        }
        if (oldVersion < 3 && newVersion >= 3)
        {
            // Because this uses IF NOT EXISTS, a database that already has auth_table passes
            // through this step unchanged.
            db.execSQL(CHANNEL_AUTH_TABLE_CREATE);
        }
        if (oldVersion < 4 && newVersion >= 4)
        {
            //create the new channel settings 2 table after requiring an 
        	//upgrade to the old database
            db.execSQL(CHANNEL_SETTINGS2_TABLE_CREATE);
        }
        // The test oldVersion <= 4 is the same as oldVersion < 5. For example, an upgrade from 4
        // to 7 skips the three steps above, creates download_data here, then adds prune and
        // creates the version 7 tables.
        if (oldVersion <= 4 && newVersion >= 5)
        {
        	db.execSQL(DOWNLOAD_DATA_TABLE_CREATE);
        }
        // SQLite's ALTER TABLE ADD COLUMN fails if the column already exists, so this must run
        // exactly once. Upgrades starting at 6 or later skip it, and so do those starting below
        // 4, whose table was just made with prune. Fresh installs never reach it, because
        // CHANNEL_SETTINGS2_TABLE_CREATE already has prune and onCreate is not followed by
        // onUpgrade.
        if (newVersion >= 6 && oldVersion >= 4 && oldVersion < 6)
        {
        	// The DEFAULT 0 gives every existing settings row a prune value of 0, while rows
        	// inserted later take whatever value the insert supplies. For example, an upgrade from
        	// 5 to 7 runs this step and the version 7 step only.
        	db.execSQL("ALTER TABLE " + CHANNEL_SETTINGS2_TABLE_NAME + " ADD COLUMN " + CHANNEL_SETTINGS2_COLNAME_PRUNE + " INTEGER DEFAULT 0");
        }
        // This step has no lower bound on oldVersion, so it runs on every upgrade ending at 7 or
        // above. IF NOT EXISTS makes the repeats harmless: an upgrade from 1 and one from 6 both
        // just end up with both tables.
        if (newVersion >= 7)
        {
        	//create the channel sort table
        	db.execSQL(CHANNEL_SORT_TABLE_CREATE);
        	//create the channel filter table
        	db.execSQL(CHANNEL_FILTER_TABLE_CREATE);
        }
    }
}
