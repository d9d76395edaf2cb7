package com.fenlatro.mobile.tripjournal.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.fenlatro.mobile.tripjournalfull.R;

import java.util.Calendar;

/**
 * A date picker above a time picker, starting at the current date and time. Whenever the date or
 * the time changes, IsFeatureTimeSetListener hears whether the picked moment lies in the future.
 */
public class DateTimePicker extends LinearLayout implements DatePicker.OnDateChangedListener,
		TimePicker.OnTimeChangedListener {

	private DatePicker datePicker;
	private TimePicker timePicker;
	private IsFeatureTimeSetListener featureTimeSetListener;

	public DateTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// attachToRoot true puts the pickers directly inside this layout.
		LayoutInflater.from(context).inflate(R.layout.date_time_picker, this, true);
		datePicker = (DatePicker) findViewById(R.id.date_time_picker_date);
		timePicker = (TimePicker) findViewById(R.id.date_time_picker_time);

		Calendar now = Calendar.getInstance();
		// init sets the date and the listener at once; Calendar months are 0-based like the
		// picker's.
		datePicker.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), this);
		timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(now.get(Calendar.MINUTE));
		// Set after the initial values, so setting them does not reach this listener.
		timePicker.setOnTimeChangedListener(this);
	}

	public void setIs24HourView(boolean is24HourView) {
		// Only the display changes; getDateTimeMillis still reads hours 0 to 23.
		timePicker.setIs24HourView(is24HourView);
	}

	/**
	 * Without a listener, date and time changes are simply not reported.
	 */
	public void setFeatureTimeIsSetListener(IsFeatureTimeSetListener listener) {
		this.featureTimeSetListener = listener;
	}

	/**
	 * The picked date and time, to the minute: seconds and milliseconds are zero.
	 */
	public long getDateTimeMillis() {
		Calendar picked = Calendar.getInstance();
		// clear zeroes the seconds and milliseconds, which setting five fields would otherwise
		// keep from the current time.
		picked.clear();
		picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		return picked.getTimeInMillis();
	}

	/**
	 * Goes back to the current date and time and tells the listener, which then hears false.
	 */
	public void reset() {
		Calendar now = Calendar.getInstance();
		datePicker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(now.get(Calendar.MINUTE));
		// The pickers report only values that really changed, so the listener is told here too.
		notifyFeatureTimeSet();
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		notifyFeatureTimeSet();
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		notifyFeatureTimeSet();
	}

	/**
	 * A moment in the current minute is not in the future, since seconds are dropped.
	 */
	private void notifyFeatureTimeSet() {
		if (featureTimeSetListener != null) {
			featureTimeSetListener.isFeatureTimeSet(getDateTimeMillis() > System.currentTimeMillis());
		}
	}

	public interface IsFeatureTimeSetListener {
		void isFeatureTimeSet(boolean isSet);
	}
}
