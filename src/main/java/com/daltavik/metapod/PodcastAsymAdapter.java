/*
 * Wraps a private CursorAdapter that turns each channel row into a SquareImageView showing the
 * medium variant of the channel image. The metapod drawable is used when the path holds the
 * sentinel "no path".
 */
package com.daltavik.metapod;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;

import java.util.List;

class PodcastAsymAdapter
{
	private final static String TAG = "PodcastAsymAdapter";

	public View getActualView(int position, View convertView, ViewGroup parent)
	{
		return null;
	}

	public PodcastAsymAdapter(Context context, AsymmetricGridView listView, List<PodcastAsymGridItem> items)
	{
	}

	private class JAdapter extends CursorAdapter
	{

		public JAdapter(Context context, Cursor c, boolean autoRequery)
		{
			super(context,c,false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			String path = cursor.getString(cursor.getColumnIndexOrThrow("path"));

			// use middle version for images
			String ext = Utils.suffixOf(path);
			// With suffix jpg, /x/cover.jpg becomes /x/cover_med.jpg, the medium-size file.
			path = path.replace("." + ext, "_med." + ext);

			Log.v(TAG,"Image path=" + path);
			// Starts from the bundled drawable so that a "no path" row still shows an image, while
			// other rows have their file decoded straight from storage on the binding thread.
			Drawable img = context.getResources().getDrawable(R.drawable.metapod, context.getTheme());
			try
			{
				if (!path.equals("no path"))
				{
					img = Drawable.createFromPath(path);
				}
			}
			catch (NullPointerException e)
			{
				Log.e(TAG,"Null pointer exception");
			}
			// newView makes each row a SquareImageView.
			SquareImageView image = (SquareImageView) view;
			image.setImageDrawable(img);
		}

		@Override
		public void onContentChanged()
		{
			super.onContentChanged();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			return new SquareImageView(context, null);
		}
	}
}
