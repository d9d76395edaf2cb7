package com.fenlatro.mobile.tripjournal.persistence;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.persistence.sql.SqlDaoFactory;

/**
 * 
 * This is a singleton wrapper around the DaoFactory. It allows for a simpler 
 * access to data from context residing into different components.  
 * 
 */
public class PersistenceClient 
{
	/**
	 * Log tag
	 */
	private static final String TAG = "PersistenceClient";
	
	/**
	 * Context 
	 */
	private static Context context;
	
	/**
	 * Data access object used to fetch and save data.
	 */
	private static DaoFactory daoFactory;

	
	/**
	 * Sets the global context to be used for data retrieval.
	 * @param context
	 */
	public static void connect(Context context)
	{
		// Only the first call with a non-null context builds the factory; later calls do nothing,
		// even with a different context.
		if (daoFactory == null && context != null)
		{
			// The factory holds only the content resolver. The context is kept separately so the
			// factory can be rebuilt later.
			daoFactory = new SqlDaoFactory(context.getContentResolver());
			// The context is saved only after the factory exists, so a saved context always means
			// connect succeeded once.
			PersistenceClient.context = context;
		}
	}
	
	/**
	 * Prevents this class to be instantiated.
	 */
	private PersistenceClient() {
	}
	
	
	/**
	 * Returns the dao factory.
	 * @return
	 */
	public static DaoFactory getDaoFactory()
	{
		// Rebuilds the factory from the saved context if it was cleared after a successful
		// connect.
		if (PersistenceClient.daoFactory == null && PersistenceClient.context != null)
		{
			LoggingUtil.e(TAG, "DaoFactory is NULL, let's try to recover.");
			//the factory is gone, reconnect using the saved context
			connect(PersistenceClient.context);
		}
		
		// Still null here means connect was never called with a non-null context.
		if (PersistenceClient.daoFactory == null)
		{
			LoggingUtil.e(TAG, "DaoFactory is not yet initialized!!!!");
			// Fails loudly instead of returning null, so callers can use the result without a null
			// check.
			throw new NullPointerException("DaoFactory is not yet initialized!!!!");
		}
		
		// Every caller gets the same shared factory instance.
		return PersistenceClient.daoFactory;
	}
}
