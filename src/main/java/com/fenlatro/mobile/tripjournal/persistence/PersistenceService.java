/*
 * Android service that builds one SqlDaoFactory over the app's content resolver when it is created
 * and returns that same object from every onBind, so each binding client reaches the DAOs through
 * the returned binder; the other lifecycle callbacks only log and defer to the base class.
 */
package com.fenlatro.mobile.tripjournal.persistence;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.persistence.sql.SqlDaoFactory;

public class PersistenceService extends Service {
	
	private static final String TAG = "PersistenceService";
	
	/**
	 * Holds the whole DAO factory, not only a trip DAO; onCreate sets it before any onBind call
	 * can return it.
	 */
	private SqlDaoFactory tripDao;

	@Override
	public void onCreate() {
		super.onCreate();
	    tripDao = new SqlDaoFactory(getContentResolver());
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		//give the service back to the caller so it can call us
		LoggingUtil.i(TAG, "bind trip dao");
		return tripDao;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		LoggingUtil.i(TAG, "unbind trip dao");
		return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LoggingUtil.i(TAG, "persistence service destroyed");
	}
	
	@Override
	public void onLowMemory() {
		LoggingUtil.i(TAG, "persistence service onLowMemory");

		super.onLowMemory();
	}

}
