/*
 * Turns raw measurements (meters, km/h, milliseconds, degrees) into display text, picking metric
 * or imperial units from the general settings, read through a new GeneralSettingsMapper on each
 * call. The altitude, accuracy, distance and speed methods return a two-element array of value
 * text and unit label, give "N/A" with an empty unit for null input, and build a fresh "#,##0.#"
 * DecimalFormat per call. The time methods split milliseconds into days, hours, minutes and
 * seconds and join them with localized unit strings. The two formatFacebook methods share one
 * static English-locale formatter, and each resets its maximum fraction digits before formatting.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.content.Context;
import android.location.Location;

import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.settings.mapper.GeneralSettingsMapper;
import com.fenlatro.mobile.tripjournalfull.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class MeasurementsUtil {

	/**
	 * Conversion factors for the imperial branches: meters times METER_IN_FT gives feet, feet at
	 * or above MILE_IN_FT switch the label to miles, and meters at or above KM_IN_M switch to
	 * kilometers.
	 */
	public static final float METER_IN_FT = 3.28084f;
	public static final int MILE_IN_FT = 5280;
	public static final int KM_IN_M = 1000;
	public static final float KM_IN_MILES = 0.6213712f; // 1 km in .6213712 mi

	/**
	 * Shared formatter for the formatFacebook methods: the English locale makes the decimal
	 * separator a period, and it keeps at least one integer and one fraction digit with no
	 * grouping, so 12 becomes "12.0" and 1234.56 with one maximum fraction digit becomes "1234.6".
	 */
	private static NumberFormat numberFormat = DecimalFormat
			.getInstance(Locale.ENGLISH);
	static {
		numberFormat.setMinimumFractionDigits(1);
		numberFormat.setMinimumIntegerDigits(1);
		numberFormat.setGroupingUsed(false);
	}

	public static boolean isMetric(Context ctx) {
		return new GeneralSettingsMapper(ctx).isMetricUnitSystem();
	}

	public static Integer metersToFeet(Integer meters) {
		if (meters == null)
			return null;
		// The cast truncates toward zero: 100 m gives 328.084, returned as 328.
		return (int) (meters * METER_IN_FT);
	}

	public static int pixelsToDip(int dip, Context ctx) {
		final float scale = ctx.getResources().getDisplayMetrics().density;
		// Multiplies by the screen density and adds 0.5 so the cast rounds to nearest: 11 at
		// density 1.5 gives 16.5 + 0.5 = 17.
		return (int) (dip * scale + 0.5f);
	}

	public static int dipToPixels(int pix, Context ctx) {
		final float scale = ctx.getResources().getDisplayMetrics().density;
		// Subtracts 0.5, divides by density and truncates: 20 at density 2.0 gives 19.5 / 2 =
		// 9.75, returned as 9.
		return (int) ((1.0f * (pix - 0.5f)) / scale);
	}

	public static String[] getAltitudeString(Float meters, Context ctx) {
		String[] result;
		if (meters == null) {
			result = new String[] { "N/A", "" };
		} else {
			NumberFormat format = new DecimalFormat("#,##0.#");
			if (isMetric(ctx)) {
				// The altitude is truncated to whole meters before formatting, so 1234.7 gives
				// "1,234" with "m"; in feet, 1234 becomes 4048 and shows as "4,048".
				result = new String[] { format.format((int) (float) meters), "m" };
			} else {
				result = new String[] {
						format.format(metersToFeet((int) (float) meters)),
						"feet" };
			}
		}
		return result;
	}

	public static String getLocationAltitude(LocationData ld) {
		// Only fixes whose provider is "gps" get a number, with one fraction digit from
		// formatFacebookXmlDecimal; other providers get "NA", not the "N/A" used elsewhere.
		boolean isGpsProvider = "gps".equals(
				ld.toLocation().getProvider());
		String value = "";
		float alt = ld.getAltitude();
		if (isGpsProvider) {
			value = formatFacebookXmlDecimal((double) alt);
		} else {
			// TODO: good value for unknown altitude?
			value = "NA";
		}
		return value;
	}

	public static String[] getAccuracyStringLong(Integer meters, Context ctx) {
		return internalGetAccuracyString(meters, ctx, true);
	}

	public static String[] getAccuracyString(Integer meters, Context ctx) {
		return internalGetAccuracyString(meters, ctx, false);
	}

	private static String[] internalGetAccuracyString(Integer meters, Context ctx,
			boolean longUnits) {
		String[] result;
		if (meters == null) {
			result = new String[] { "N/A", "" };
		} else {
			NumberFormat format = new DecimalFormat("#,##0.#");
			if (isMetric(ctx)) {
				// Below 1000 m the whole meters are shown; from 1000 up the value becomes km with
				// at most one fraction digit, so 1500 gives "1.5" "km".
				if (meters < KM_IN_M) {
					result = new String[] { format.format(meters), "m" };

				} else {
					float km = (float) ((float) meters + 0.0) / ((float) KM_IN_M);
					result = new String[] { format.format(km), "km" };
				}
			} else {
				// Feet are truncated first and the mile threshold tests the truncated value: 1650
				// m gives 5413 ft, then 5413 / 5280 = 1.025, shown as "1" with "mile" in long form
				// (below 1.1) or "mi"; 2000 m gives 6561 ft, 1.24, shown as "1.2" "miles".
				int feet = (metersToFeet(meters));
				if (feet < MILE_IN_FT) {
					String ftString = longUnits ? (feet == 1 ? "foot" : "feet") : "ft";
					result = new String[] { format.format(feet), ftString };
				} else {
					float mile = ((float) feet + 0.0f) / ((float) MILE_IN_FT);
					String miString = longUnits ? (mile < 1.1 ? "mile" : "miles")
							: "mi";
					result = new String[] { format.format(mile), miString };
				}
			}
		}
		return result;
	}

	public static String[] getDistanceString(Double meters, Context ctx) {
		String[] result;
		if (meters == null) {
			result = new String[] { "N/A", "" };
		} else {
			NumberFormat format = new DecimalFormat("#,##0.#");
			if (isMetric(ctx)) {
				if (meters < KM_IN_M) {
					// intValue truncates, so 999.9 m shows as "999"; unlike the accuracy strings,
					// the imperial labels here are always the long "feet" and "miles".
					result = new String[] { format.format(meters.intValue()), "m" };
				} else {
					double km = (meters + 0.0) / ((double) KM_IN_M);
					// DecimalFormat rounds half-even by default, so 1250 m gives 1.25 km, shown as
					// "1.2".
					result = new String[] { format.format(km), "km" };
				}
			} else {
				Double feet = (meters * METER_IN_FT);
				if (feet < MILE_IN_FT) {
					result = new String[] { format.format(feet.intValue()), "feet" };
				} else {
					double mile = ((double) feet + 0.0) / ((double) MILE_IN_FT);
					result = new String[] { format.format(mile), "miles" };
				}
			}
		}
		return result;
	}

	public static String[] getSpeedString(Float speedInKmPerHour, Context ctx) {
		String[] result;
		if (speedInKmPerHour == null) {
			result = new String[] { "N/A", "" };
		} else {
			NumberFormat format = new DecimalFormat("#,##0.#");
			if (isMetric(ctx)) {
				// Speeds below 1 get two decimals through String.format, so 0.456 shows as "0.46";
				// larger speeds get at most one, so 12.34 shows as "12.3".
				if (speedInKmPerHour < 1) {
					result = new String[] { String.format("%1.2f", speedInKmPerHour),
							"km/h" };
				} else {
					// The value is already in km/h, and the imperial branch multiplies it by the
					// km-to-mile factor for an "mph" label.
					result = new String[] { format.format(speedInKmPerHour),
							"km/h" };
				}
			} else {
				// 100 km/h gives 62.13712, shown as "62.1" mph; 1.5 km/h gives 0.932, which is
				// below 1 and shows as "0.93".
				Float speedInMph = speedInKmPerHour * KM_IN_MILES;
				if (speedInMph < 1) {
					result = new String[] {
							String.format("%1.2f", speedInMph), "mph" };
				} else {
					result = new String[] { format.format(speedInMph),
							"mph" };
				}
			}
		}
		return result;
	}

	public static long[] getTimeInterval(long timeInMillis, Context ctx) {
		long[] result = new long[4];
		// Each unit takes the quotient, and the remainder feeds the next unit: 90061000 ms gives 1
		// day, then 3661000 gives 1 hour, 61000 gives 1 minute and 1000 gives 1 second; leftover
		// milliseconds are dropped.
		result[0] = timeInMillis / 86400000;
		timeInMillis = timeInMillis % 86400000;
		result[1] = timeInMillis / 3600000;
		timeInMillis = timeInMillis % 3600000;
		result[2] = timeInMillis / 60000; // minutes
		timeInMillis = timeInMillis % 60000;

		result[3] = timeInMillis / 1000;
		return result;
	}

	public static StringBuilder getTimeIntervalString(long timeInMillis, Context ctx) {
		long time[] = getTimeInterval(timeInMillis, ctx);
		long d = time[0];
		long h = time[1];
		long m = time[2];
		long s = time[3];
		StringBuilder elapsedBuilder = new StringBuilder();
		// Leading zero units are skipped, but once a larger unit is shown every smaller unit
		// follows even when zero, so 3600000 ms gives 1 hour, 0 minutes and 0 seconds; seconds are
		// always appended, and the day label is singular only for exactly one day.
		if (d > 0) {
			elapsedBuilder.append(d);
			if (d > 1) {
				elapsedBuilder.append(ctx.getResources().getString(
						R.string.TripStatistics_days));
			} else {
				elapsedBuilder.append(ctx.getResources().getString(
						R.string.TripStatistics_day));
			}
			elapsedBuilder.append(" ");
		}
		if (d > 0 || h > 0) {
			elapsedBuilder.append(h);
			elapsedBuilder.append(ctx.getResources().getString(
					R.string.TripStatistics_hours));
			elapsedBuilder.append(" ");
		}
		if (d > 0 || h > 0 || m > 0) {
			elapsedBuilder.append(m);
			elapsedBuilder.append(ctx.getResources().getString(
					R.string.TripStatistics_minutes));
			elapsedBuilder.append(" ");
		}
		elapsedBuilder.append(s);
		elapsedBuilder.append(ctx.getResources().getString(
				R.string.TripStatistics_seconds));
		return elapsedBuilder;
	}

	public static StringBuilder getTimeIntervalStringForTrackRouteOn(long timeInMillis,
			Context ctx) {
		long time[] = getTimeInterval(timeInMillis, ctx);
		long d = time[0];
		long h = time[1];
		long m = time[2];
		long s = time[3];
		StringBuilder elapsedBuilder = new StringBuilder();
		// Shows at most the two largest units and leaves out the second when it is zero: 90061000
		// ms gives only the day and hour parts, 3600000 gives just the hour part, and seconds
		// appear only below one hour; results of an hour or more end with a space.
		if (d > 0) {
			elapsedBuilder.append(d);
			if (d > 1) {
				elapsedBuilder.append(ctx.getResources().getString(
						R.string.TripStatistics_days));
			} else {
				elapsedBuilder.append(ctx.getResources().getString(
						R.string.TripStatistics_day));
			}
			elapsedBuilder.append(" ");
			if (h > 0) {
				elapsedBuilder.append(h);
				elapsedBuilder.append(ctx.getResources().getString(
						R.string.TripStatistics_hours));
				elapsedBuilder.append(" ");
			}
		} else if (h > 0) {
			elapsedBuilder.append(h);
			elapsedBuilder.append(ctx.getResources().getString(
					R.string.TripStatistics_hours));
			elapsedBuilder.append(" ");
			if (m > 0) {
				elapsedBuilder.append(m);
				elapsedBuilder.append(ctx.getResources().getString(
						R.string.TripStatistics_minutes));
				elapsedBuilder.append(" ");
			}
		} else {
			if (m > 0) {
				elapsedBuilder.append(m);
				elapsedBuilder.append(ctx.getResources().getString(
						R.string.TripStatistics_minutes));
				elapsedBuilder.append(" ");
			}
			elapsedBuilder.append(s);
			elapsedBuilder.append(ctx.getResources().getString(
					R.string.TripStatistics_seconds));
		}
		return elapsedBuilder;
	}

	public static String getLatitudeString(float lat, Context ctx) {
		String result;
		// The sign is removed before Location.convert and is carried only by the suffix; exactly 0
		// takes the else branch and gets the southern label.
		float tmp = lat >= 0 ? lat : -1 * lat;
		String strDegree = Location.convert(tmp, Location.FORMAT_DEGREES);
		if (lat > 0) {
			result = strDegree + ctx.getString(R.string.MapView_location_latitude_n, "");
		} else {
			result = strDegree + ctx.getString(R.string.MapView_location_latitude_s, "");
		}
		return result;
	}

	public static String getLongitudeString(float longitude, Context ctx) {
		String result;
		// Same scheme as latitude: 0 gets the western label.
		float tmp = longitude >= 0 ? longitude : -1 * longitude;
		String strDegree = Location.convert(tmp, Location.FORMAT_DEGREES);
		if (longitude > 0) {
			result = strDegree + ctx.getString(R.string.MapView_location_longitude_e, "");
		} else {
			result = strDegree + ctx.getString(R.string.MapView_location_longitude_w, "");
		}
		return result;
	}

	public static String formatFacebookXmlDecimal(Double dbl) {
		String result;
		if (dbl == null) {
			result = "N/A";
		} else {
			// Each formatter method sets its own maximum on the shared formatter right before
			// formatting, because the other method changes it.
			numberFormat.setMaximumFractionDigits(1);
			result = numberFormat.format(dbl);
		}
		return result;
	}

	public static String formatFacebookXmlCoordinate(Float coordinate) {
		String result;
		if (coordinate == null) {
			result = "N/A";
		} else {
			double dbl = (double) coordinate;
			// Coordinates keep up to six fraction digits and at least one, so 12 gives "12.0".
			numberFormat.setMaximumFractionDigits(6);
			result = numberFormat.format(dbl);
		}
		return result;
	}
}
