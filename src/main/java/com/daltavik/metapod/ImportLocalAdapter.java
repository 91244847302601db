/*
 * Lists local episodes as checkable rows. Ticking a checkbox sets that Episode's selected flag, so
 * the list items themselves carry the user's choices. The click listener is attached only once,
 * when a row is first inflated.
 */
package com.daltavik.metapod;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;

/**
 * Rows of local episodes, each a checkbox bound to the episode's selected flag.
 */
class ImportLocalAdapter extends ArrayAdapter<Episode> {

    private final Activity activity;
    private final int layout;

    public ImportLocalAdapter(Activity activity, int layout, ArrayList<Episode> episodes) {
        super(activity, layout, episodes);
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(layout, parent, false);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.episode_checkbox);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    ((Episode) cb.getTag()).setSelected(cb.isChecked());
                }
            });
        }
        Episode episode = getItem(position);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.episode_checkbox);
        // Re-tagging on every bind keeps the listener pointing at the episode now shown.
        checkBox.setTag(episode);
        checkBox.setText(episode.getEpisodeName());
        // setChecked does not fire the click listener, so binding never changes an episode's flag.
        checkBox.setChecked(episode.isSelected());
        return convertView;
    }
}
