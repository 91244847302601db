package com.daltavik.metapod;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * Dialog preference with a 24-hour time picker. A change is reported to the change listener as
 * whole seconds since midnight.
 */
public class TimePreference extends DialogPreference {

    private int hour = 0;
    private int minute = 0;
    private TimePicker picker;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the time shown in the picker, in seconds since midnight.
     */
    public void setTime(long seconds) {
        hour = (int) (seconds / 3600 % 24);
        minute = (int) (seconds % 3600 / 60);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        picker.setIs24HourView(true);
        return picker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            picker.clearFocus();
            long seconds = picker.getCurrentHour() * 3600L + picker.getCurrentMinute() * 60L;
            // The listener stores the value and calls setTime with what it kept.
            callChangeListener(seconds);
        }
    }
}
