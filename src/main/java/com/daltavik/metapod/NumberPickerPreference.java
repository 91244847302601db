/*
 * Keeps an int preference edited in a dialog. onCreateDialogView builds the picker,
 * onBindDialogView then loads the saved value into it, and onDialogClosed saves the chosen value
 * when OK is pressed.
 */
package com.daltavik.metapod;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

/**
 * Dialog preference with a number picker (0 to 100); a change is reported as an int.
 */
public class NumberPickerPreference extends DialogPreference {

    private static final int MIN_VALUE = 0;
    private static final int MAX_VALUE = 100;
    private NumberPicker picker;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new NumberPicker(getContext());
        picker.setMinValue(MIN_VALUE);
        picker.setMaxValue(MAX_VALUE);
        // The wheel stops at 0 and 100 instead of wrapping around.
        picker.setWrapSelectorWheel(false);
        return picker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Falls back to 0 when nothing is saved. A saved value outside 0..100 is clamped by the
        // picker.
        picker.setValue(getPersistedInt(MIN_VALUE));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Clearing focus commits any number typed into the picker's text field before getValue
            // reads it.
            picker.clearFocus();
            int value = picker.getValue();
            // A listener that returns false vetoes the change, and nothing is saved.
            if (callChangeListener(value)) {
                persistInt(value);
            }
        }
    }
}
