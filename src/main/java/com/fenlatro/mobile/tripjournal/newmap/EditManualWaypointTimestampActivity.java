/*
 * Lets the user pick a date and minute for a waypoint and returns it as epoch milliseconds,
 * refusing times later than now. Both pickers report each change to updateButtonsStates, which
 * disables OK and shows a warning while the selection is in the future. A timestamp passed by the
 * caller preselects the pickers; otherwise they keep their own starting values.
 */
package com.fenlatro.mobile.tripjournal.newmap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.newmap.datetimepicker.CustomDatePicker;
import com.fenlatro.mobile.tripjournal.newmap.datetimepicker.CustomTimePicker;
import com.fenlatro.mobile.tripjournalfull.R;

import java.util.Calendar;

public class EditManualWaypointTimestampActivity extends Activity {

    // ---------------------------------------------------------	Constants
    public static final int ONE_THOUSAND = 1000;
    /**
     * Same literal as EditManualWaypointActivity.WAYPOINT_TIMESTAMP, used for both the incoming
     * and the returned extra.
     */
    public static final String EDIT_MANUAL_WAYPOINT_TIMESTAMP = "WaypointTimestamp";
    /**
     * Sentinel meaning no timestamp was sent; it equals the value the calling screen uses for the
     * same purpose.
     */
    private static final long DEFAULT_TIMESTAMP = -100;

    CustomDatePicker datePicker;
    CustomTimePicker timePicker;
    Button setTimeButton;
    Button cancelButton;
    TextView warningMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_manual_waypoint_timestamp);

        initDateTimePickers();
        // Buttons and the warning view are looked up here, so this must precede
        // updateButtonsStates, which uses them.
        initButtons();
        updateButtonsStates();

        // set default time
        long sentTimestamp = getIntent().getLongExtra(EDIT_MANUAL_WAYPOINT_TIMESTAMP, DEFAULT_TIMESTAMP);
        // Without a timestamp the pickers stay at their own defaults and the 12-hour setting in
        // setSelectedTime is not applied.
        if (sentTimestamp != DEFAULT_TIMESTAMP) {
            setSelectedTime(sentTimestamp);
        }
    }

    private void initButtons() {
        setTimeButton = (Button) findViewById(R.id.emwt_ok_button);
        cancelButton = (Button) findViewById(R.id.emwt_cancel_button);
        warningMessage = (TextView) findViewById(R.id.emwt_warning_message);

        setTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent data = new Intent();
                // The value is rebuilt from the pickers at click time, so it has minute precision
                // with seconds set to zero.
                data.putExtra(EDIT_MANUAL_WAYPOINT_TIMESTAMP, getSelectedTime().getTimeInMillis());
                setResult(RESULT_OK, data);
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void initDateTimePickers() {
        datePicker = (CustomDatePicker) findViewById(R.id.emwt_datepicker);
        timePicker = (CustomTimePicker) findViewById(R.id.emwt_timepicker);

        datePicker.setOnDateChangedListener(new CustomDatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(CustomDatePicker view, int year, int monthOfYear, int dayOfMonth) {
                updateButtonsStates();
            }
        });

        timePicker.setOnTimeChangedListener(new CustomTimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(CustomTimePicker view, int hourOfDay, int minute) {
                updateButtonsStates();
            }
        });
    }

    private boolean isTimeAfterCurrentTime() {
        Calendar current = Calendar.getInstance();
        // True only when the selection is strictly later than now; picking a minute after the
        // current one gives true and disables OK.
        return current.before(getSelectedTime());
    }

    private Calendar getSelectedTime() {
        final int year = datePicker.getYear();
        final int month = datePicker.getMonth();
        final int day = datePicker.getDayOfMonth();

        final int hour = timePicker.getCurrentHour();
        final int minute = timePicker.getCurrentMinute();

        Calendar selected = Calendar.getInstance();
        // Month is zero-based as in Calendar and seconds are zeroed, but milliseconds keep the
        // value from getInstance because set does not touch that field.
        selected.set(year, month, day, hour, minute, 0);
        return selected;
    }

    private void setSelectedTime(long timestamp) {
        Calendar c = Calendar.getInstance();
        // The timestamp is split into fields in the default time zone, the same zone
        // getSelectedTime uses to rebuild it.
        c.setTimeInMillis(timestamp);

        datePicker.updateDate(
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));

        // Only the display switches to 12-hour form; the hour below is still given as 0 to 23.
        timePicker.setIs24HourView(false);

        timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
    }

    private void updateButtonsStates() {
        final boolean isSelectedTimeAfterCurrentTime = isTimeAfterCurrentTime();
        setTimeButton.setEnabled(!isSelectedTimeAfterCurrentTime);
        warningMessage.setVisibility(isSelectedTimeAfterCurrentTime ? View.VISIBLE : View.INVISIBLE);
    }

}
