/*
 * Sends diagnostics to logcat and appends them to a text file under the application folder. The
 * debug switch from PropertiesUtil gates d, v and the error-logging proxy, while i, w and e always
 * log. Both file-writing methods use getErrorFile, which builds the file name once per class load.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.fenlatro.mobile.tripjournal.TripJournalApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoggingUtil {

	private static final String TAG = "LoggingUtil";

	/**
	 * Set on the first file write and reused after that, so the month in the name is the one
	 * current at that first write.
	 */
	private static String errorFileName;

	private static final String ERRORS_DIR = TripJournalApplication.APPLICATION_FOLDER + "/Errors";

	/**
	 * Appends a separator, a timestamp, a second separator and the full stack trace; any failure
	 * while writing goes to logcat instead of being thrown.
	 */
	public static void logApplicationError(Throwable e) {
		try {
			File f = getErrorFile();
			PrintWriter printWriter = new PrintWriter(new FileWriter(f, true));
			printWriter
					.write("=====================================================================================\n");
			SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd: HH:mm:ss");
			printWriter.write(sd.format(new Date()));
			printWriter
					.write("=====================================================================================\n");
			e.printStackTrace(printWriter);
			printWriter.close();
		} catch (Exception ex) {
			Log.e(TAG, "Unexpected error while logging exception " + e.getMessage(), ex);
		}
	}

	public static void logApplicationMessage(String message) {
		try {
			File f = getErrorFile();
			PrintWriter printWriter = new PrintWriter(new FileWriter(f, true));
			printWriter.write(message);
			printWriter.write("\n");
			printWriter.close();
		} catch (Exception ex) {
			Log.e(TAG, "Unexpected error while logging message " + message, ex);
		}
	}

	private static File getErrorFile() {
		File dir = new File(ERRORS_DIR);
		if (!dir.exists()) {
			// The result is not checked; if the directory cannot be created, the failure shows up
			// when the writer opens, and both callers catch it.
			dir.mkdirs();
		}
		if (errorFileName == null) {
			errorFileName = "Error_" + new SimpleDateFormat("yyyy_MM").format(new Date());
			errorFileName += ".txt";
		}

		return new File(dir, errorFileName);
	}

	/**
	 * With debug on, returns a dynamic proxy that implements only the interface type, so type must
	 * be an interface. Every call is forwarded to target, and any exception is logged to the error
	 * file and rethrown. With debug off, target itself is returned.
	 */
	public static <I, C extends I> I getLoggingProxy(Class<I> type, final C target) {

		if (PropertiesUtil.isDebugEnabled()) {
			return (I) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					try {
						return method.invoke(target, args);
					} catch (Throwable t) {
						// Reflection wraps the target's own exception, so it is unwrapped before
						// logging and rethrowing. A checked exception that the interface method
						// does not declare reaches the caller as UndeclaredThrowableException.
						if (t instanceof InvocationTargetException) {
							t = ((InvocationTargetException) t).getTargetException();
						}
						LoggingUtil.logApplicationError(t);
						throw t;
					}
				}
			});
		} else {
			return target;
		}
	}

	public static void d(String tag, String msg) {
		if (PropertiesUtil.isDebugEnabled()) {
			Log.d(tag, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (PropertiesUtil.isDebugEnabled()) {
			Log.d(tag, msg);
		}
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (PropertiesUtil.isDebugEnabled()) {
			Log.d(tag, msg, tr);
		}
	}

	/**
	 * Info, warning and error levels bypass the debug switch.
	 */
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void logMemoryUsage(Context context) {
		long heapSize = Runtime.getRuntime().totalMemory();
		long maxMemory = Runtime.getRuntime().maxMemory();
		d(TAG, "Max memory: " + maxMemory + ", heap Size:" + heapSize);
		if (heapSize / maxMemory >= 0) {
			Toast.makeText(context, "Application is running out of memory. Please restart.", Toast.LENGTH_LONG);
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
