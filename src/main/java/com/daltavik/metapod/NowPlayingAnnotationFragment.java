/*
 * Binds an annotation cursor to a two-line list once the view exists and closes it together with
 * the view. Each cursor open is balanced by a DatabaseManager close.
 */
package com.daltavik.metapod;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.SimpleCursorAdapter;

/**
 * Notes tab: lists the rows of AnnotationData.getAnnotationCursor() by title and subtitle.
 */
public class NowPlayingAnnotationFragment extends ListFragment {

    private Cursor cursor;

    public NowPlayingAnnotationFragment() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new cursor opens each time the view is created, for example on return from the back
        // stack.
        cursor = new AnnotationData().getAnnotationCursor();
        // SimpleCursorAdapter requires an _id column in the cursor. Flags 0 mean it neither
        // requeries nor observes changes.
        setListAdapter(new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, cursor,
                new String[]{"title", "subtitle"}, new int[]{android.R.id.text1, android.R.id.text2}, 0));
    }

    @Override
    public void onDestroyView() {
        // Pairs the open done by getAnnotationCursor.
        if (cursor != null) {
            cursor.close();
            // Nulled so that a second onDestroyView does not close the database again.
            cursor = null;
            DatabaseManager.getInstance().closeDatabase();
        }
        super.onDestroyView();
    }
}
