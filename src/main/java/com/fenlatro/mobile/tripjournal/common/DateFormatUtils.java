/*
 * Formats a date as a local date-time plus a sign, hours and minutes offset for export, and parses
 * date-time strings that end in a time zone. The offset is taken in minutes from the default time
 * zone at the given date, so daylight saving in force on that date is included.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatUtils {

	/**
	 * Parse format uses 24-hour HH and a long time-zone pattern, like the 24-hour export format.
	 */
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:sszzzzzzz";
	/**
	 * Has no zone part; the export method appends the offset text itself.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	private static final int MILLISECONDS_IN_MINUTE = 60 * 1000;

	public static String formatFacebookExportDateTime(Context context, Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		int timeZoneOffset = getTimeZoneOffset(context, date);
		String toReturn = sdf.format(date) + composeOffsetString(timeZoneOffset);
		return toReturn;
	}

	private static int getTimeZoneOffset(Context context, Date date) {

		android.content.res.Configuration userConfig = new Configuration();
		// The system locale only picks the calendar; Calendar.getInstance(locale) still uses the
		// default time zone.
		Settings.System.getConfiguration(context.getContentResolver(), userConfig);

		Calendar cal;
		if (userConfig.locale != null) {
			cal = Calendar.getInstance(userConfig.locale);
		} else {
			cal = Calendar.getInstance(Locale.ENGLISH);
		}
		// For a zone two hours ahead of UTC on that date, getOffset gives 7,200,000 ms, which is
		// returned as 120.
		final TimeZone tz = cal.getTimeZone();
		/*
		 * Calculate the time zone based on the
		 * date we want to get the time zone for.
		 */
		return (tz.getOffset(date.getTime()) / MILLISECONDS_IN_MINUTE);
	}


	/**
	 * An offset of 330 gives "+05:30" and -480 gives "-08:00"; an offset of zero gets the minus
	 * sign, since only positive offsets take "+".
	 */
	private static String composeOffsetString(int offset) {
		String signSegment;
		if (offset > 0) {
			signSegment = "+";
		} else {
			signSegment = "-";
		}
		int hours = Math.abs(offset / 60);
		int minutes = Math.abs(offset % 60);

		return signSegment +
				(hours < 10 ? "0" + hours : hours) +
				":" +
				(minutes > 0 ? minutes : "00");
	}

	public static Date convertStringToDate(String stringDate)
			throws ParseException {
		// A new formatter is built for each call because SimpleDateFormat instances are not
		// thread-safe; input that does not match throws ParseException.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
		return sdf.parse(stringDate);
	}
}
