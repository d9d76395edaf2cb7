/*
 * Splash screen that, 1.5 seconds after each resume, requests camera, fine location, coarse
 * location and external storage write permissions, with one result reported per permission. It
 * opens the main screen once all four are granted. A pending request is cancelled when the
 * activity pauses, and any denial closes the activity. On API 23 and above, a rationale toast is
 * shown for a permission when the system says one should be shown.
 */
package com.fenlatro.mobile.tripjournal;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournalfull.R;
import com.tbruyelle.rxpermissions.Permission;
import com.tbruyelle.rxpermissions.RxPermissions;

import rx.functions.Action1;

public class SplashScreenActivity extends Activity
{

	/**
	 * Must equal the number of permissions passed to requestEach, or the main screen is never
	 * reached or is reached early.
	 */
	private static final int NEEDED_PERMISSIONS_NO = 4;

	private Handler permissionDelayHandler = new Handler();

	private Runnable permissionRequestRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			askForPermissions();
		}
	};

	/**
	 * Counts granted results reported by requestEach; reaching NEEDED_PERMISSIONS_NO triggers the
	 * move to the main screen.
	 */
	private int numberOfRequestedPermissions;

	@Override
	protected void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.splash_screen );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		permissionDelayHandler.postDelayed( permissionRequestRunnable, 1500 );
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Removing the callback keeps a request posted in onResume from firing after the activity
		// has left the foreground.
		permissionDelayHandler.removeCallbacks( permissionRequestRunnable );
	}

	private void askForPermissions()
	{
		RxPermissions.getInstance( this )
				.requestEach( Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE )
				.subscribe( new Action1<Permission>()
				{
					@Override
					public void call( final Permission permission )
					{
						if( Build.VERSION.SDK_INT >= 23 && shouldShowRequestPermissionRationale( permission.name ) )
						{
							switch( permission.name )
							{
								case Manifest.permission.CAMERA:
									Toast.makeText( SplashScreenActivity.this, getString( R.string.camera_permission_rationale ), Toast.LENGTH_LONG ).show();
									break;
								case Manifest.permission.ACCESS_FINE_LOCATION:
								case Manifest.permission.ACCESS_COARSE_LOCATION:
									Toast.makeText( SplashScreenActivity.this, getString( R.string.location_permission_rationale ), Toast.LENGTH_LONG ).show();
									break;
								case Manifest.permission.WRITE_EXTERNAL_STORAGE:
									Toast.makeText( SplashScreenActivity.this, getString( R.string.storage_permission_rationale ), Toast.LENGTH_LONG ).show();
									break;
							}
						}

						// One denied permission ends the splash screen without opening the main
						// screen, even if others were already granted.
						if( !permission.granted )
						{
							//a required permission was denied; can't continue
							finish();
						} else
						{
							++numberOfRequestedPermissions;

							if( numberOfRequestedPermissions == NEEDED_PERMISSIONS_NO )
							{
								gotoMainScreen();
							}
						}
					}
				} );
	}

	private void gotoMainScreen()
	{
		Intent intent = IntentFactory.getInstance().createIntent( this, IntentFactory.MAIN_SCREEN );
		startActivity( intent );
		// Finishing removes the splash screen from the back stack, so going back from the main
		// screen does not return here.
		finish();
	}
}
