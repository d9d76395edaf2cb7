/*
 * Fills the trip statistics screen in finishViewUpdate: it reads the trip id from the intent,
 * loads the trip and its statistics row through the DAO factory, and writes each figure into its
 * TextView. Distance, altitude and route time values that are null are shown as the not-available
 * string. The layout, backgrounds and title bar come from the overridden getters.
 */
package com.fenlatro.mobile.tripjournal.trip;

import android.os.Bundle;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.MeasurementsUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournalfull.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the statistics the app keeps for a trip: its dates and duration, the distances travelled,
 * the altitude range, the time and distance of the tracked route and the number of tracks.
 */
public class TripStatisticsActivity extends BaseActivity {

	private static final String TAG = "TripStatisticsActivity";

	@Override
	protected void finishViewUpdate(Bundle savedInstanceState) {
		// -100 marks a missing extra; the screen then keeps its layout defaults and an error is
		// logged.
		int tripId = getIntent().getIntExtra(TRIP_ID, -100);
		if (tripId == -100) {
			LoggingUtil.e(TAG, "No trip ID has been set to intent. An empty screen is going to be displayed!!");
			return;
		}
		// The id is expected to name a stored trip; only the statistics row may be absent.
		Trip trip = PersistenceClient.getDaoFactory().getTripDao().getTrip(tripId);
		TripStatistics statistics = PersistenceClient.getDaoFactory().getStatisticsDao().getTripStatistics(tripId);
		// A trip without a statistics row shows every figure as not available.
		if (statistics == null) {
			statistics = new TripStatistics();
		}

		setText(R.id.ts_trip_name_value, trip.getName());

		// The pattern is read from a string resource and used for both the start and the end date.
		DateFormat dateFormatter = new SimpleDateFormat(getText(R.string.TripStatistics_date_format).toString());
		setText(R.id.ts_start_date_value, dateFormatter.format(trip.getStartDate()));
		// An open trip has no end date yet; its duration runs until now.
		Date endDate = trip.getEndDate();
		if (endDate == null) {
			setText(R.id.ts_end_date_value, getString(R.string.TripStatistics_in_progress));
			endDate = new Date();
		} else {
			setText(R.id.ts_end_date_value, dateFormatter.format(endDate));
		}
		// This is the number of milliseconds between start and end; for example, a trip started at
		// 09:00 and still open at 11:30 gives 9,000,000 ms for getTimeIntervalString.
		long duration = endDate.getTime() - trip.getStartDate().getTime();
		setText(R.id.ts_duration_value, MeasurementsUtil.getTimeIntervalString(duration, this).toString());

		setText(R.id.ts_distance_value, formatDistance(statistics.getDistance()));
		setText(R.id.ts_distance_up_value, formatDistance(statistics.getDistanceUp()));
		setText(R.id.ts_distance_down_value, formatDistance(statistics.getDistanceDown()));
		setText(R.id.ts_min_altitude_value, formatAltitude(statistics.getMinAltitude()));
		setText(R.id.ts_max_altitude_value, formatAltitude(statistics.getMaxAltitude()));
		setText(R.id.ts_route_distance_value, formatDistance(statistics.getAutoRouteDistance()));

		// The tracked route time is kept in milliseconds.
		Long routeTime = statistics.getAutoRouteTime();
		if (routeTime == null) {
			setText(R.id.ts_route_time_value, getString(R.string.TripStatistics_not_available));
		} else {
			setText(R.id.ts_route_time_value, MeasurementsUtil.getTimeIntervalString(routeTime, this).toString());
		}

		// The track count is shown as a plain number with no unit.
		setText(R.id.ts_track_count_value, String.valueOf(statistics.getTrackCount()));
	}

	private void setText(int viewId, String text) {
		((TextView) findView(viewId)).setText(text);
	}

	private String formatDistance(Double meters) {
		if (meters == null) {
			return getString(R.string.TripStatistics_not_available);
		}
		// getDistanceString returns the number and its unit as two array entries, which are joined
		// with a space.
		String[] distanceString = MeasurementsUtil.getDistanceString(meters, this);
		return distanceString[0] + " " + distanceString[1];
	}

	private String formatAltitude(Float meters) {
		if (meters == null) {
			return getString(R.string.TripStatistics_not_available);
		}
		// Altitudes arrive as a Float and are formatted like distances, value first and unit
		// second.
		String[] altitudeString = MeasurementsUtil.getAltitudeString(meters, this);
		return altitudeString[0] + " " + altitudeString[1];
	}

	@Override
	protected int[] getBackgrounds() {
		// Left and right page backgrounds, in that order.
		return new int[] { R.drawable.book_background_left, R.drawable.book_background_right };
	}

	@Override
	protected int getContentViewId() {
		return R.layout.trip_statistics;
	}

	@Override
	protected int getLayoutId() {
		return R.id.trip_statistics_layout;
	}

	@Override
	protected NavigationDecorator getNavigationDecorator() {
		return new NavigationDecorator(getString(R.string.TripStatistics_title), null);
	}
}
