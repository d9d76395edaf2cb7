/*
 * A process-wide uncaught-exception handler that logs the throwable and then passes it on to
 * whichever default handler was installed before register ran.
 */
package com.fenlatro.mobile.tripjournal.common;

public class ErrorHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "ErrorHandler";
    
    private static ErrorHandler INSTANCE = new ErrorHandler();
    
    
    private Thread.UncaughtExceptionHandler previousHandler;
    
    /**
     * Each call builds a new instance, since INSTANCE starts non-null, and captures the current
     * default, so calling twice chains the second handler in front of the first.
     */
    public static void register() {
	  LoggingUtil.d(TAG,"Registering the error handler.");
	  if (INSTANCE != null)
	      INSTANCE = new ErrorHandler();
	  INSTANCE.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	  Thread.setDefaultUncaughtExceptionHandler(INSTANCE);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
	  LoggingUtil.d(TAG,"UncaughtException occured.");

	  LoggingUtil.logApplicationError(ex);
	  
	  previousHandler.uncaughtException(thread, ex);
    }

}
