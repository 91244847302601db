/*
 * Binds each channel row of a cursor into an inflated channel_item layout: newView inflates the
 * row once, and bindView fills its title, subtitle and image from the title, subtitle and path
 * columns. The image is a small variant of the stored file, or the metapod drawable when the path
 * column holds the sentinel "no path".
 */
package com.daltavik.metapod;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

// Podcast channel list adapter
class PodcastAdapter extends CursorAdapter
{
	private final String TAG = "PodcastAdapter";

	public PodcastAdapter(Context cont, Cursor cursor)
	{
		// Flags 0 turns off auto-requery, so new data arrives only when a new cursor is swapped in
		// from outside.
		super(cont, cursor, 0);
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) 
	{
		Log.v(TAG,"newView");
		return LayoutInflater.from(context).inflate(R.layout.channel_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		TextView channelTitleTextView = (TextView) view.findViewById(R.id.channel_title);
		TextView channelSubtitleTextView = (TextView) view.findViewById(R.id.channel_subtitle);
		ImageView channelImageView = (ImageView) view.findViewById(R.id.channel_image);
		// getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks a column, so a
		// query without these columns fails at once.
		String channel_title_string = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		String channel_subtitle_string = cursor.getString(cursor.getColumnIndexOrThrow("subtitle"));		
		String path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
		
		// use small version of image for this view
		String ext = Utils.suffixOf(path);
		// With suffix png, /x/cover.png becomes /x/cover_sm.png, because every occurrence of the
		// dotted suffix is replaced.
		path = path.replace("." + ext, "_sm." + ext);

		channelTitleTextView.setText(channel_title_string);
		channelSubtitleTextView.setText(channel_subtitle_string);

		Log.i(TAG,"Image path=" + path);
		Drawable img;
		try
		{
			if (path.equals("no path"))
			{
				Log.e(TAG,"no path for podcast channel image!!!");
				// The getDrawable overload that takes a theme exists only from API 21.
				if (Build.VERSION.SDK_INT >= 21)
				{
					img = context.getResources().getDrawable(R.drawable.metapod, context.getTheme());
				}
				else
				{
					img = context.getResources().getDrawable(R.drawable.metapod);
				}
				
				channelImageView.setImageDrawable(img);
			}
			else
			{
				Uri uri = Uri.parse(path);
				channelImageView.setImageURI(uri);
			}
		}
		catch (NullPointerException e)
		{
			Log.e(TAG,"Null pointer exception");
		}
	}
}
