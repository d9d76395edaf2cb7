package com.fenlatro.mobile.tripjournal.newmap.datetimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;

/**
 * The framework DatePicker, whose change listener receives this picker; months are 0-based.
 */
public class CustomDatePicker extends DatePicker {

    public CustomDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDateChangedListener(final OnDateChangedListener listener) {
        // init keeps the shown date and only replaces the framework listener; unlike
        // DatePicker.setOnDateChangedListener it exists on every API level the app runs on.
        init(getYear(), getMonth(), getDayOfMonth(), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Passes this picker, not the framework's view argument, to the caller's listener.
                listener.onDateChanged(CustomDatePicker.this, year, monthOfYear, dayOfMonth);
            }
        });
    }

    /**
     * Like DatePicker's listener but typed to this class, so callers need no cast; monthOfYear
     * runs 0 to 11.
     */
    public interface OnDateChangedListener {
        void onDateChanged(CustomDatePicker view, int year, int monthOfYear, int dayOfMonth);
    }
}
