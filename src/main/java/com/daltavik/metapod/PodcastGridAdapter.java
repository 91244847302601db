/*
 * Binds channel cursor rows into channel_grid_item cells, and each cell loads the medium variant
 * of the channel image through Universal Image Loader. The metapod drawable is shown for the "no
 * path" sentinel, and a cell is dimmed when its channel's checked column is 1. toggleSelection
 * writes a channel's checked flag through ChannelData.
 */
package com.daltavik.metapod;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

class PodcastGridAdapter extends CursorAdapter
{
	private final String TAG = "PodcastGridAdapter";
	public PodcastGridAdapter(Context cont, Cursor cursor)
	{
		super(cont, cursor, 0);
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) 
	{
		return LayoutInflater.from(context).inflate(R.layout.channel_grid_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		String path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
		int checked = cursor.getInt(cursor.getColumnIndexOrThrow("checked"));

		// use middle version for images
		String ext = Utils.suffixOf(path);
		// With suffix png, /x/a.png becomes /x/a_med.png.
		path = path.replace("." + ext, "_med." + ext);

		Drawable img = context.getResources().getDrawable(R.drawable.metapod);

		ImageView imageView = (ImageView) view.findViewById(R.id.check_image_view);
		// The check overlay is hidden for every row, so only alpha marks a checked channel.
		imageView.setVisibility(View.INVISIBLE);
		SquareImageView image = (SquareImageView) view.findViewById(R.id.grid_item_image);

		// dim checked channels
		if (checked == 1)
			image.setAlpha(100);
		else
			image.setAlpha(255);

		try {
			if (path.equals("no path"))
			{
				image.setImageDrawable(img);
			}
			else
			{
				ImageLoader imageLoader = ImageLoader.getInstance();
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisc(true)
						.resetViewBeforeLoading(true)
						.build();
				imageLoader.displayImage("file://" + path, image, options);
			}
		}
		catch (NullPointerException e)
		{
			Log.e(TAG,"Null pointer exception");
		}
	}
	
	public void toggleSelection(GridView gridview, int id, boolean checked)
	{
		Log.i(TAG,"toggleSelection pos=" + id);
		// Only the stored flag changes here; bindView reads it back from the cursor's checked
		// column to set the dimming.
		ChannelData.setChannelChecked(id,checked);
	}
}
