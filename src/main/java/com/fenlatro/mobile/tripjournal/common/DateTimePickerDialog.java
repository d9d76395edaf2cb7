/*
 * A dialog that hosts a DateTimePicker widget and reports the chosen moment to an
 * OnDateTimeSetListener as milliseconds. The layout is inflated once in the constructor and
 * attached in onCreate, where the OK, cancel and reset buttons are wired. OK passes the picker's
 * value to the listener and closes the dialog. The picker's feature-time callback decides whether
 * OK can be pressed.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.fenlatro.mobile.tripjournal.widgets.DateTimePicker;
import com.fenlatro.mobile.tripjournalfull.R;

public class DateTimePickerDialog extends Dialog implements
		DateTimePicker.IsFeatureTimeSetListener {

	private Button ok;
	private DateTimePicker dateTimePicker;
	private boolean is24h;
	private OnDateTimeSetListener listener;
	private RelativeLayout dateTimeDialogView;

	public DateTimePickerDialog(Context context,boolean is24h,OnDateTimeSetListener listener) {
		super(context);
		this.listener = listener;
		this.is24h = is24h;
		// Inflated with no parent, so the view joins the window only when onCreate passes it to
		// setContentView.
		dateTimeDialogView = (RelativeLayout) getLayoutInflater().inflate(R.layout.date_time_dialog,null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because the platform rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(dateTimeDialogView);
		dateTimePicker = (DateTimePicker) dateTimeDialogView.findViewById(R.id.dateTimePicker);
		dateTimePicker.setIs24HourView(is24h);
		dateTimePicker.setFeatureTimeIsSetListener(this);
		ok = (Button) findViewById(R.id.setDateTime);
		ok.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dateTimePicker.clearFocus();
				// The listener is stored by the constructor without a null check, so it must be
				// non-null by the time OK is pressed.
				listener.onDateTimeSet(dateTimePicker.getDateTimeMillis());
				dismiss();
			}
		});
		Button cancel = (Button) dateTimeDialogView.findViewById(R.id.cancelDialog);
		cancel.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dialog.cancel dismisses the dialog without calling the listener, so no value is
				// reported on this path.
				cancel();
			}
		});
		Button reset = (Button) dateTimeDialogView.findViewById(R.id.resetDateTime);
		reset.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dateTimePicker.reset();
			}
		});
	}

	@Override
	public void isFeatureTimeSet(boolean isSet) {
		// OK is enabled only while the picker reports false; for example, isFeatureTimeSet(true)
		// greys it out and isFeatureTimeSet(false) enables it again.
		ok.setEnabled(!isSet);
	}

	public interface OnDateTimeSetListener {
		void onDateTimeSet(long millis);
	}

}
