/*
 * Wraps the framework TimePicker so that its change listener is handed this CustomTimePicker
 * rather than a plain TimePicker, and listeners need no cast to reach it.
 */
package com.fenlatro.mobile.tripjournal.newmap.datetimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

/**
 * The framework TimePicker, whose change listener receives this picker; hours are 0-23 in both
 * 12- and 24-hour display.
 */
public class CustomTimePicker extends TimePicker {

    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTimeChangedListener(final OnTimeChangedListener listener) {
        // Only one listener is kept: each call wraps the new one and replaces whatever framework
        // listener was set before.
        super.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                listener.onTimeChanged(CustomTimePicker.this, hourOfDay, minute);
            }
        });
    }

    public interface OnTimeChangedListener {
        void onTimeChanged(CustomTimePicker view, int hourOfDay, int minute);
    }
}
