/*
 * Lets the user enter a demo code and checks it on the device without contacting a server: the
 * trimmed entry must equal the five-digit string that RPN_CALCULATOR derives from the telephony
 * device id. The OK button runs the check on a worker thread behind a progress dialog, and the
 * result is posted back through a Handler created on the UI thread. A match finishes with
 * RESULT_OK and an int extra RESPONSE of 0. A mismatch keeps the activity open and shows an error,
 * and Cancel finishes with RESULT_CANCELED.
 */
package com.fenlatro.mobile.tripjournal.menu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournalfull.R;

import java.io.UnsupportedEncodingException;

/**
 * Checks the demo code locally.
 */
public class CheckDemoCodeActivity extends Activity 
{
    
  //Encrypted RPN formula that derives the expected demo code from the device id.
    private static final RPNCalculator RPN_CALCULATOR = new RPNCalculator("84-95-28-95-84-95-85-95-85-95-90-95-76-95-28-95-82-95-74-95-75-95-85-95-28-95-72-77-72-95-84-95-85-95-78-79-72-95-6-26-20-95-85-95-76-77-77-95-22");
  

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.demo_code);
		Button okButton = (Button) findViewById(R.id.DemoOkButton);
		Button cancelButton = (Button) findViewById(R.id.DemoCancelButton);

		okButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				// Clears the previous error before each attempt.
				TextView error = (TextView)findViewById(R.id.DemoError);
				error.setText("");
				
				EditText value = (EditText) findViewById(R.id.DemoCodeEdit);
				String code = value.getText().toString();
				
				// Created here on the UI thread, so runnables posted from the worker thread run
				// where the dialog and views may be touched.
				Handler h = new Handler();
				performAuthorization(h, code);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				CheckDemoCodeActivity.this.setResult(Activity.RESULT_CANCELED);
				CheckDemoCodeActivity.this.finish();
			}
		});

	}
	
	
	private void performAuthorization(final Handler handler, final String code)
	{
		final ProgressDialog pd = ProgressDialog.show(this, "Checking code", "Please wait while the demo code is validated ....");
		
		Runnable checkCode = new Runnable()
		{
			@SuppressWarnings("synthetic-access")
			public void run()
			{
				TelephonyManager telephonyManager = (TelephonyManager) CheckDemoCodeActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
				String deviceId = telephonyManager.getDeviceId(); //Requires READ_PHONE_STATE
				
				boolean valid = false;
				try {
					// An UnsupportedEncodingException from convert leaves valid false, so it is
					// reported the same way as a wrong code.
					valid = code.trim().equals(RPN_CALCULATOR.convert(deviceId));
				} catch (UnsupportedEncodingException e) {
					//NOP
				}
				if(valid)
				{
					handler.post(new Runnable()
					{
						@SuppressWarnings("synthetic-access")
						public void run()
						{
							pd.dismiss();
							Intent data = new Intent();
							data.putExtra("RESPONSE", 0);
							CheckDemoCodeActivity.this.setResult(Activity.RESULT_OK, data);
							CheckDemoCodeActivity.this.finish();
						}});
					
				}
				else
				{
					handler.post(new Runnable()
					{
						@SuppressWarnings("synthetic-access")
						public void run()
						{
							pd.dismiss();
							TextView error = (TextView)findViewById(R.id.DemoError);
							error.setText(R.string.Mobihand_invalid_code);
						}});
				}
			}
		};
		
		new Thread(checkCode).start();
	}
	
	/**
	 * Only logs the change; calling super keeps the framework's own handling.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		LoggingUtil.d("DemoCodes", "Config has been changed.");
	}
}
