/*
 * Shows each genre row of a cursor in a spinner. The closed spinner and its drop-down list inflate
 * different platform layouts, and bindView fills both from the genre_name column.
 */
package com.daltavik.metapod;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * Spinner adapter over podcast_genres rows, showing genre_name.
 */
class GenreSpinnerAdapter extends CursorAdapter {

    public GenreSpinnerAdapter(Context context, Cursor cursor) {
        // Flags 0 turn off auto-requery and content observing, so the cursor is not watched for
        // changes.
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1))
                .setText(cursor.getString(cursor.getColumnIndexOrThrow("genre_name")));
    }
}
