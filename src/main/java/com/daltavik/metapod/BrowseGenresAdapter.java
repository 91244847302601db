/*
 * Adapts a list of BrowseGenresModel items to list rows, inflating the platform's one-line item
 * layout and filling its text view with each item's title, reusing a recycled row when one is
 * passed in.
 */
package com.daltavik.metapod;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter showing each genre's title.
 */
class BrowseGenresAdapter extends ArrayAdapter<BrowseGenresModel> {

    public BrowseGenresAdapter(Context context, ArrayList<BrowseGenresModel> genres) {
        // Layout resource 0 is never used, because getView inflates its own row layout.
        super(context, 0, genres);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position).title);
        return convertView;
    }
}
