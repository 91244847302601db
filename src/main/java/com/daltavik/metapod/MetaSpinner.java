/*
 * Both setSelection overloads record whether the position is unchanged before delegating. When it
 * is, they call the listener themselves, because Spinner only fires onItemSelected when the
 * selection changes.
 */
package com.daltavik.metapod;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that also reports a selection when the already selected position is picked again.
 */
public class MetaSpinner extends Spinner {

    public MetaSpinner(Context context) {
        super(context);
    }

    public MetaSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        // This must be compared before the super call, which updates the selected position.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected) {
            notifyReselected(position);
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected) {
            notifyReselected(position);
        }
    }

    private void notifyReselected(int position) {
        OnItemSelectedListener listener = getOnItemSelectedListener();
        if (listener != null) {
            // Passes the current view and row id, as the regular selection callback does.
            listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
