/*
 * Shows a live compass, the current trip's running statistics and its latest recorded track, and
 * keeps them up to date while the screen is visible. Data comes from several sources, and each
 * update is posted through one Handler before views are changed. An orientation sensor feeds a
 * chain of one-second rotation animations. A one-second Timer refreshes the elapsed time. A minute
 * time-tick receiver reloads the statistics. A track listener slides each newly recorded track
 * into view, and a signal listener swaps the tracking-status images. onResume registers these
 * sources and onPause/onStop remove them, so each resume re-creates them.
 */
package com.fenlatro.mobile.tripjournal.trip;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.MeasurementsUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.gps.SignalListener;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.newmap.ViewMapActivity;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.StatisticsDao;
import com.fenlatro.mobile.tripjournal.persistence.TripDao;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournalfull.R;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own AnimationListener so that the end of each compass rotation starts the next one
 * in onAnimationEnd.
 */
public class CompassActivity extends BaseActivity implements Animation.AnimationListener {

    /**
     * Unicode degree sign placed after the rounded azimuth in setDegrees.
     */
    private final static String DEGREE_CHAR = "\u00B0";

    private SensorManager sensorManager;

    private TextView lockScreenDegrees;
    private ImageView compassIndicators;
    private TextView totalDistanceText;
    private TextView trackRouteText;

    private Timer elapsedTimeTimer;

    /**
     * Latest values from the orientation sensor, or null until the first event arrives. Every
     * reader checks for null before using index 0, the azimuth in degrees.
     */
    private float[] mSensors = null;
    /**
     * Angle the compass image was last rotated to. It is the negated azimuth, possibly shifted by
     * plus or minus 360 so that each animation takes the short way round.
     */
    private float currentDirection = 0; 	   // degree
    private float currentTargetDirection = 0; // degree
    private Location location = null;
    private Location locationTarget = null;

    private Trip trip;
    private StatisticsDao statisticsDao;
    private TripStatistics statistics;

    private Button locateOnMap;
    private Button cancelButton;
    private TextView cancelText;
    private TextView trackText;
    private Track lastTrack;
    private TextView accuracyTextView;
    private ImageView signalType;
    private StatisticsDao.TrackListener trackListener;
    private BroadcastReceiver timeReceiver;
    private RelativeLayout trackEntryLayout;
    private RelativeLayout trackEntryNewLayout;
    private SignalListener signalListener;
    private ImageView trackingStatusImage;
    /**
     * Set from the statistics' track count in displayLastTrack and incremented once for each track
     * the listener receives.
     */
    private int trackCountValue = 0;
    private TextView accuracyTextViewNew;
    private ImageView signalTypeNew;
    /**
     * Label of the most recently received track. The new-row animation's start callback compares
     * it with the text already on screen.
     */
    private String trackId;
    private TextView trackTextNew;
    private Animation animationTrackText;
    private Animation animationTrackTextNew;
    /**
     * Label and track that the new-row animation last put on screen. The old row's end callback
     * copies both into the old row.
     */
    private String oldTrackId;
    private Track oldTrack;
    private ImageView signalLabel;
    /**
     * Created in finishViewUpdate and bound to the looper of the thread that created it.
     * postRunnable needs it to be non-null, so finishViewUpdate must run before any update is
     * posted.
     */
    private Handler handler;
    private Runnable showtimesRunnable;

    float downX = 0;
    float downY = 0;
    float moveX = 0;
    float moveY = 0;

    float angleEnd  = 0;
    float angleInDegress = 0;
    float rotationAngle = 0;

    /**
     * Looks up the views, loads the current trip and wires the three buttons. The trip is loaded
     * only here, and onResume and every display method read trip.getId(), so they depend on this
     * having run first.
     */
    @Override
    protected void finishViewUpdate(Bundle savedInstanceState) {

        handler = new Handler();

        TripDao dao = PersistenceClient.getDaoFactory().getTripDao();
        trip = dao.getCurrentTrip();

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        compassIndicators = (ImageView) findViewById(R.id.compass_indicators);

        lockScreenDegrees = (TextView) findViewById(R.id.lock_screen_degrees);

        // register the triggering listener
        locateOnMap = (Button) findViewById(R.id.locate_on_map_button);
        cancelButton = (Button) findViewById(R.id.cancel_icon);
        cancelText = (TextView) findViewById(R.id.cancel_text);

        signalLabel = (ImageView) findViewById(R.id.lock_screen_signal_label_imageView);

        trackEntryNewLayout = (RelativeLayout) findViewById(R.id.lock_screen_track_entry_new_layout);

        trackEntryLayout = (RelativeLayout) findViewById(R.id.lock_screen_track_entry_layout);

        accuracyTextViewNew = (TextView) findViewById(R.id.lock_screen_accuracy_text_new);
        signalTypeNew = (ImageView) findViewById(R.id.lock_screen_signal_type_icon_new);

        accuracyTextView = (TextView) findViewById(R.id.lock_screen_accuracy_text);

        signalType = (ImageView) findViewById(R.id.lock_screen_signal_type_icon);

        // go to the map
        locateOnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the map screen for this trip. It passes this activity's activityIndex plus
                // one and marks ViewMapActivity.TRIP_SCREEN as the intent source.
                Intent i = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.VIEW_MAP);

                i.putExtra("TRIP_ID", trip.getId());
                i.putExtra("CURRENT_ACTVITY_INDEX", activityIndex + 1);
                i.putExtra("IntentSource", ViewMapActivity.TRIP_SCREEN);
                startActivity(i);
            }
        });
        // The cancel icon and its text label both just close this screen.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Returns an empty separator when the number part is already the not-available text, so no
     * stray space is added. Otherwise it returns one space, so that {"12.3", "km"} becomes "12.3
     * km".
     */
    private String determineSeparator(String text) {
        if (getResources().getText(R.string.TripStatistics_not_available).equals(text)) {
            return "";
        }
        else {
            return " ";
        }
    }

    /**
     * Null backgrounds and a null navigation decorator are handed back to BaseActivity; the layout
     * ids below tell it what to inflate.
     */
    @Override
    protected int[] getBackgrounds() {
        return null;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.compass;
    }

    @Override
    protected int getLayoutId() {
        return R.id.compass_layout;
    }

    @Override
    protected NavigationDecorator getNavigationDecorator() {
        return null;
    }

    /**
     * Reads the distance from the current statistics right away, then sets the text on the
     * handler's thread. A null distance shows the not-available text.
     */
    private void displayTotalDistance() {

        final Double totalDistance = statistics.getDistance();

        postRunnable(new Runnable() {
            @Override
            public void run() {

                totalDistanceText = (TextView) findViewById(R.id.LockScreen_distance_value);
                if (totalDistance == null){
                    totalDistanceText.setText(getResources().getText(R.string.TripStatistics_not_available));
                }
                else {
                    String[] distanceString = MeasurementsUtil.getDistanceString(totalDistance, CompassActivity.this);
                    totalDistanceText.setText(distanceString[0] + determineSeparator(distanceString[0]) + distanceString[1]);
                }

            }
        });
    }

    /**
     * Reads statistics inside the posted runnable, so it uses whatever the field holds when the
     * runnable runs, not when it was posted. A null minimum or maximum shows the not-available
     * text for that value only.
     */
    private void displayMinAndMaxAltitude() {

        postRunnable(new Runnable() {
            @Override
            public void run() {

                TextView minAltitude = (TextView) findViewById(R.id.LockScreen_min_altitude_value);
                TextView maxAltitude = (TextView) findViewById(R.id.LockScreen_max_altitude_value);

                if (statistics.getMinAltitude() == null){
                    minAltitude.setText(getResources().getText(R.string.TripStatistics_not_available));
                }
                else {
                    String[] altitudeString = MeasurementsUtil.getAltitudeString(statistics.getMinAltitude(), CompassActivity.this);
                    minAltitude.setText(altitudeString[0] + " " + altitudeString[1]);
                }

                if (statistics.getMaxAltitude() == null){
                    maxAltitude.setText(getResources().getText(R.string.TripStatistics_not_available));
                }
                else {
                    String[] altitudeString = MeasurementsUtil.getAltitudeString(statistics.getMaxAltitude(), CompassActivity.this);
                    maxAltitude.setText(altitudeString[0] + " " + altitudeString[1]);
                }
            }
        });
    }

    /**
     * Time since the trip started is split by MeasurementsUtil into days, hours, minutes and
     * seconds. A unit is written only when it, or any larger unit, is non-zero; seconds are always
     * written. For a result of {0, 1, 2, 5}, the day views are left untouched, hours and minutes
     * are set, and seconds show 5. Views for skipped units keep whatever text they already had.
     */
    private void showElapsedTime() {

        final long elapsed = System.currentTimeMillis() - trip.getStartDate().getTime();
        final long[] time = MeasurementsUtil.getTimeInterval(elapsed, this);
        long days = time[0];
        if (days > 0) {
            TextView daysValue = TextView.class.cast(findView(R.id.LockScreen_duration_days_value));
            daysValue.setText(String.valueOf(days));
            TextView daysLabel = TextView.class.cast(findView(R.id.LockScreen_duration_days_label));
            // The plural label is used for more than one day, and the singular for exactly one.
            if(days > 1){
                daysLabel.setText(String.valueOf(getResources().getString(R.string.TripStatistics_days)));
            }
            else daysLabel.setText(String.valueOf(getResources().getString(R.string.TripStatistics_day)));
        }
        long hours = time[1];
        if (days > 0 || hours > 0) {
            TextView hoursValue = TextView.class.cast(findView(R.id.LockScreen_duration_hours_value));
            hoursValue.setText(String.valueOf(hours));
            TextView hoursLabel = TextView.class.cast(findView(R.id.LockScreen_duration_hours_label));
            hoursLabel.setText(String.valueOf(getResources().getString(R.string.TripStatistics_hours)));
        }
        long minutes = time[2];
        if (days > 0 || hours > 0 || minutes > 0) {
            TextView minutesValue = TextView.class.cast(findView(R.id.LockScreen_duration_minutes_value));
            minutesValue.setText(String.valueOf(minutes));
            TextView minutesLabel = TextView.class.cast(findView(R.id.LockScreen_duration_minutes_label));
            minutesLabel.setText(String.valueOf(getResources().getString(R.string.TripStatistics_minutes)));
        }
        long seconds = time[3];
        TextView secondsValue = TextView.class.cast(findView(R.id.LockScreen_duration_seconds_value));
        secondsValue.setText(String.valueOf(seconds));
        TextView secondsLabel = TextView.class.cast(findView(R.id.LockScreen_duration_seconds_label));
        secondsLabel.setText(String.valueOf(getResources().getString(R.string.TripStatistics_seconds)));

    }

    /**
     * ACTION_TIME_TICK is broadcast by the system once a minute. Each tick reloads the statistics
     * and refreshes speed, distance, altitudes and the map button. A new receiver is made on each
     * call, and onPause unregisters it and nulls it, so one resume registers one receiver.
     */
    private void initTimeReceiver() {

        timeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                showtimesRunnable = new Runnable() {
                    @Override
                    public void run() {

                        // The statistics are reloaded first because the display methods below all
                        // read this field.
                        statistics = statisticsDao.getTripStatistics(trip.getId());
                        displayAverageSpeed();
                        displayTotalDistance();
                        displayMinAndMaxAltitude();
                        displayLocateOnMapButton();

                    }
                };

                postRunnable(showtimesRunnable);
            }
        };

        IntentFilter timeFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        registerReceiver(timeReceiver, timeFilter);

    }

    /**
     * A signal listener is created and added to the tracking service only when none exists. onStop
     * removes it and nulls it, so it is registered again after a stop; after a plain pause and
     * resume, the existing one is kept.
     */
    private void initTracking(){

        trackRouteText = TextView.class.cast(findView(R.id.TrackRoute_text));
        trackingStatusImage = ImageView.class.cast(findViewById(R.id.TrackingStatus_image));
        if (signalListener == null){
            signalListener = new SignalListener() {
                @Override
                public void onSignalQualityChanged(final int quality) {

                    postRunnable(new Runnable() {
                        @Override
                        public void run() {

                            String trackingText = getResources().getString(R.string.LockScreen_tracking_on);
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)trackRouteText.getLayoutParams();
                            ViewGroup.MarginLayoutParams paramsSignalImage = (ViewGroup.MarginLayoutParams)trackingStatusImage.getLayoutParams();
                            // Quality -2 shows tracking off and -1 shows no signal, and both clear
                            // the label image. Values 0 to 3 clear the text, show the acquiring,
                            // bad, average or good image with a matching label, and move the image
                            // up 40 with a width of 80. Any other value keeps the "tracking on"
                            // text and leaves the images as they were.
                            switch (quality) {
                                case -2:
                                    trackingText = getResources().getString(R.string.LockScreen_tracking_off);
                                    trackingStatusImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.ls_track_route_off));
                                    signalLabel.setBackgroundDrawable(null);
                                    break;
                                case -1:
                                    trackingText = getResources().getString(R.string.LockScreen_tracking_no_signal);
                                    params.leftMargin = 200;
                                    trackingStatusImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.ls_no_signal_icon));
                                    signalLabel.setBackgroundDrawable(null);
                                    break;
                                case 0:
                                    trackingText = "";
                                    paramsSignalImage.topMargin = -40;
                                    paramsSignalImage.width = 80;
                                    trackingStatusImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.lock_screen_acquiring_signal));
                                    signalLabel.setBackgroundDrawable(getResources().getDrawable(R.drawable.lock_screen_acquiring_signal_text));
                                    break;
                                case 1:
                                    trackingText = "";
                                    paramsSignalImage.topMargin = -40;
                                    paramsSignalImage.width = 80;
                                    trackingStatusImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.lock_screen_bad_signal));
                                    signalLabel.setBackgroundDrawable(getResources().getDrawable(R.drawable.lock_screen_bad_signal_text));
                                    break;
                                case 2:
                                    trackingText = "";
                                    paramsSignalImage.topMargin = -40;
                                    paramsSignalImage.width = 80;
                                    trackingStatusImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.lock_screen_average_signal));
                                    signalLabel.setBackgroundDrawable(getResources().getDrawable(R.drawable.lock_screen_average_signal_text));
                                    break;
                                case 3:
                                    trackingText = "";
                                    paramsSignalImage.topMargin = -40;
                                    paramsSignalImage.width = 80;
                                    trackingStatusImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.lock_screen_good_signal));
                                    signalLabel.setBackgroundDrawable(getResources().getDrawable(R.drawable.lock_screen_good_signal_text));
                                    break;
                            }
                            trackRouteText.setText(trackingText);
                            // Applies the margin and width edits made to the status image's params
                            // in the switch.
                            trackingStatusImage.setLayoutParams(paramsSignalImage);

                        }
                    });

                }
            };
            // The callback does its view work through postRunnable, so views are not changed on
            // the thread that reports the quality.
            TrackRouteClient.getTrackRouteService().addSignalListener(signalListener);
        }

    }

    /**
     * Elapsed time is computed on a new worker thread, and the text update is posted back through
     * the handler. The trip's end date is used if it is set; otherwise the current time is used.
     */
    private void displayAverageSpeed() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                Date endDate = trip.getEndDate();
                if (endDate == null) {
                    endDate = new Date();
                }
                final long elapsed = endDate.getTime() - trip.getStartDate().getTime();

                postRunnable(new Runnable() {
                    @Override
                    public void run() {

                        Double autoRouteDistance = statistics.getAutoRouteDistance();
                        Long autoRouteTime = statistics.getAutoRouteTime();
                        TextView speedValue = TextView.class.cast(findViewById(R.id.LockScreen_speed_value));
                        String speedString;
                        // Shows the not-available text when either auto-route value is missing, or
                        // when auto-route time is under 5 percent of elapsed time in long
                        // arithmetic. For example, 4,000 against 100,000 gives 400,000 / 100,000 =
                        // 4, so it is not shown, while 5,000 gives 5 and the speed is shown.
                        if (autoRouteDistance == null || autoRouteTime == null || autoRouteTime * 100 / elapsed < 5) {
                            speedString = getResources().getText(R.string.TripStatistics_not_available).toString();
                        }
                        else {
                            // The speed passed in is 3600 times the auto-route distance divided by
                            // the auto-route time, as a float. getSpeedString returns the number
                            // and the unit separately.
                            String[] speedStrings = MeasurementsUtil.getSpeedString((float) (3600.0 * autoRouteDistance / autoRouteTime.longValue()), CompassActivity.this);
                            speedString = speedStrings[0] + determineSeparator(speedStrings[0]) + speedStrings[1];
                        }
                        speedValue.setText(speedString);
                    }
                });

            }
        }).start();

    }

    /**
     * Registers a track listener with the statistics DAO; onStop removes it. Each received track
     * is handled on the handler's thread, because the runnable changes views and shared fields.
     */
    @Override
    protected void onStart() {
        super.onStart();

        trackListener = new StatisticsDao.TrackListener() {
            @Override
            public void onDataReceived(final Track data) {

                Runnable updateTrackRunnable = new Runnable() {
                    @Override
                    public void run() {

                        // The statistics are refreshed first so that an unnamed track gets a label
                        // built from the new track count.
                        statistics = statisticsDao.getTripStatistics(trip.getId());

                        // Cancels any slide still in progress, so that both rows go back to their
                        // laid-out positions before a new slide starts.
                        trackEntryLayout.clearAnimation();
                        trackEntryNewLayout.clearAnimation();

                        trackCountValue++;

                        trackId = addTrack(data, statistics.getTrackCount(), false);

                        // Animates only when the new label differs from the text already in the
                        // new row. A track whose label matches it leaves the rows as they are,
                        // although lastTrack is still updated.
                        if (!trackId.equals(trackTextNew.getText().toString())) {
                            initAnimations(data);
                            trackEntryLayout.startAnimation(animationTrackText);
                        }

                        lastTrack = data;
                    }
                };

                postRunnable(updateTrackRunnable);

            }

            @Override
            public void onDataUnavailable() {
            }
        };

        PersistenceClient.getDaoFactory().getStatisticsDao().addTrackListener(trackListener);
    }

    /**
     * Builds a track's label: its name if it has one, otherwise "#" plus tracksCount, so an
     * unnamed track with a count of 7 becomes "#7". An unnamed track also hides the waypoint flag
     * and sets a left margin of 8 on both rows. With runnableInitialization true, it also fills
     * the old row's text, signal icon and accuracy and records lastTrack; with false, it only
     * returns the label.
     */
    private String addTrack(final Track data, final int tracksCount, boolean runnableInitialization) {

        LocationData location = data.getLocation();

        ImageView waypointFlag = ImageView.class.cast(findViewById(R.id.lock_screen_waypoint_icon));
        trackText = TextView.class.cast(findViewById(R.id.lock_screen_track_route_entry));
        trackTextNew = TextView.class.cast(findViewById(R.id.lock_screen_track_route_entry_new));

        ViewGroup.MarginLayoutParams trackTextMarginLayoutParams = (ViewGroup.MarginLayoutParams)trackText.getLayoutParams();
        ViewGroup.MarginLayoutParams trackTextNewMarginLayoutParams = (ViewGroup.MarginLayoutParams)trackTextNew.getLayoutParams();

        if (data.getName() == null) {
            waypointFlag.setVisibility(View.INVISIBLE);
           trackTextMarginLayoutParams.leftMargin = 8;
            trackTextNewMarginLayoutParams.leftMargin = 8;
        }

        trackText.setLayoutParams(trackTextMarginLayoutParams);
        trackTextNew.setLayoutParams(trackTextNewMarginLayoutParams);

        String trackId;
        if (data.getName() == null){
            trackId = "#" + tracksCount ;
        }
        else{
            trackId = data.getName();
        }
        if (runnableInitialization) {
            trackText.setText(trackId);
            trackText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            setSignalIcon(location, signalType);
            setAccuracy(location, accuracyTextView);

            lastTrack = data;
        }
        return trackId;
    }

    /**
     * Builds two downward slides: the old row moves 19.5 over 500 ms and the new row moves 19 over
     * 800 ms, and both stay at their end positions. The old row's start callback launches the new
     * row's slide, so the two move together. The animations are rebuilt for every track so that
     * their callbacks capture that track.
     */
    private void initAnimations(final Track track) {

        animationTrackText = new TranslateAnimation(0, 0, 0, 19.5f);
        animationTrackText.setFillEnabled(true);
        animationTrackText.setFillAfter(true);
        animationTrackText.setDuration(500);
        animationTrackText.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                trackEntryNewLayout.startAnimation(animationTrackTextNew);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the old row's slide ends, that row takes oldTrackId and oldTrack's signal
                // icon and accuracy, which the new row's start callback set from the track just
                // received.
                trackText.setText(oldTrackId);

                LocationData location = oldTrack.getLocation();
                setSignalIcon(location, signalType);
                setAccuracy(location, accuracyTextView);

            }
        });

        animationTrackTextNew = new TranslateAnimation(0,0,0,19);
        animationTrackTextNew.setFillEnabled(true);
        animationTrackTextNew.setFillAfter(true);
        animationTrackTextNew.setDuration(800);
        animationTrackTextNew.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // onStart only calls initAnimations when trackId differs from the new row's text.
                // So this branch sets oldTrack when the new-row slide starts, which is launched
                // from the old row's start callback, ahead of that row's 500 ms end callback that
                // reads it.
                if (!trackTextNew.getText().toString().equals(trackId)) {
                    oldTrackId = trackId;
                    oldTrack = track;

                    LocationData location = track.getLocation();
                    trackTextNew.setText(trackId);

                    setSignalIcon(location, signalTypeNew);
                    setAccuracy(location, accuracyTextViewNew);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {


            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    /**
     * Removes the track and signal listeners and the sensor listener. Nulling the two listener
     * fields lets onStart and initTracking register fresh ones on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (trackListener != null) {
            PersistenceClient.getDaoFactory().getStatisticsDao().removeTrackListener(trackListener);
            trackListener = null;
        }
        if (signalListener != null && TrackRouteClient.getTrackRouteService() != null && signalListener != null) {
            TrackRouteClient.getTrackRouteService().removeSignalListener(signalListener);
            signalListener = null;
        }
        sensorManager.unregisterListener(sensorListener);
    }

    /**
     * The order matters: statisticsDao and statistics must be loaded before displayLastTrack and
     * the display methods, which all read the statistics field. The sensor is registered before
     * the compass animation chain begins reading its values.
     */
    @Override
    protected void onResume() {
        super.onResume();
        statisticsDao = PersistenceClient.getDaoFactory().getStatisticsDao();
        statistics = statisticsDao.getTripStatistics(trip.getId());

        registerListener();
        startCompassAnimation();

        initTracking();
        displayLocateOnMapButton();
        displayLastTrack();
        initTimeReceiver();
        displayAverageSpeed();
        displayTotalDistance();
        displayMinAndMaxAltitude();

        if (trip != null) {
            // The Timer runs its task on its own thread, starting at once and repeating every 1000
            // ms. The task posts showElapsedTime to the handler so that views change on the
            // handler's thread. onPause cancels the timer, and the next resume creates a new one.
            elapsedTimeTimer = new Timer();
            elapsedTimeTimer.
                scheduleAtFixedRate(new TimerTask() {
                                        @Override
                                        public void run() {
                                            postRunnable(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showElapsedTime();
                                                }
                                            });
                                        }
                                    },
                                    0,
                                    1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the per-second timer and the minute receiver. Both are recreated by onResume, so
        // repeated pause and resume cycles do not stack them.
        if (elapsedTimeTimer != null) {
            elapsedTimeTimer.cancel();
            elapsedTimeTimer = null;
        }

        if (timeReceiver != null) {
            unregisterReceiver(timeReceiver);
            timeReceiver = null;
        }
    }

    /**
     * Moves to the last row of the trip's complete-route cursor to get the newest track. An empty
     * cursor leaves lastTrack as it was. startManagingCursor hands the cursor's lifecycle to the
     * activity.
     */
    private void displayLastTrack() {

        Cursor c = PersistenceClient.getDaoFactory().getTrackDao().getCompleteRouteTrack(trip.getId());
        startManagingCursor(c);
        if (c.moveToLast()) {
            lastTrack = ObjectMapper.mapTrack(c);
        }

        trackCountValue = statistics.getTrackCount();

        // Fills the old row straight away, without animation, using the count just read from the
        // statistics.
        if (lastTrack != null){
            addTrack(lastTrack, trackCountValue, true);
        }
    }

    /**
     * Registers with the first orientation sensor at the normal rate. If there is none, mSensors
     * stays null, the compass stays at 0 and no degree text is set.
     */
    private void registerListener() {
        List<Sensor> sensList = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        if (sensList.size() > 0) {
            sensorManager.registerListener(sensorListener, sensList.get(0), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Starts a 0-degree, one-second rotation around pixel point (13, 75) of the image. Its end
     * calls onAnimationEnd, which then keeps starting the next rotation.
     */
    private void startCompassAnimation() {
        RotateAnimation ra = new RotateAnimation(0, 0, 13, 75);
        ra.setDuration(1000);
        compassIndicators.startAnimation(ra);
        ra.setAnimationListener(this);
    }

    /**
     * Disables the map button and shows the no-coordinates label when the trip has no track, no
     * waypoint with a location and no media item with a location. If any one of them exists, the
     * button is enabled.
     */
    private void displayLocateOnMapButton() {
        if (PersistenceClient.getDaoFactory().getTrackDao().getFirstTrack(trip.getId()) == null
                && PersistenceClient.getDaoFactory().getWaypointDao().getFirstWaypointHavingLocationInformation(trip.getId()) == null
                && PersistenceClient.getDaoFactory().getMediaDao().getFirstMediaItemHavingLocationInformation(trip.getId()) == null) {
            locateOnMap.setEnabled(false);
            locateOnMap.setText(getResources().getString(R.string.MapButton_no_location_coordinates));
        }
        else {
            locateOnMap.setEnabled(true);
            locateOnMap.setText(getResources().getString(R.string.MapButton_locate_on_map));
        }
    }

    /**
     * All view updates from the timer, worker threads and listeners are funnelled through this
     * method onto the handler's thread.
     */
    private void postRunnable(Runnable runnable) {
        handler.post(runnable);
    }

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            // Only stores the latest values. The compass reads them once per finished rotation
            // instead of animating on every sensor event.
            mSensors = event.values;
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int mAccuracy) {

        }
    };

    /**
     * Runs when each one-second rotation ends. It turns the compass image from currentDirection to
     * the negated azimuth, or to 0 if there is no reading yet, and registers itself again. This
     * keeps the needle updating about once per second and refreshes the degree text each time.
     */
    @Override
    public void onAnimationEnd(Animation animation) {

        float newDirection = 0;

        if (mSensors != null){
            newDirection = -mSensors[0];
        }

        // Keeps each step under 180 degrees. For example, with current -10 (azimuth 10) and a new
        // azimuth of 350, new is -350; current minus new is 340, which is over 180, so new becomes
        // 10 and the needle turns 20 degrees instead of 340.
        if ((newDirection - currentDirection) > 180){
            newDirection -= 360;
        }
        else if ((currentDirection - newDirection) > 180){
            newDirection += 360;
        }

        if(mSensors != null && locationTarget != null && location != null){
            float newTargetDir = -(mSensors[0]) + (location.bearingTo(locationTarget));

            if ((newTargetDir - currentTargetDirection) > 180){
                newTargetDir -= 360;
            }
            else if ((currentTargetDirection - newTargetDir) > 180){
                newTargetDir += 360;
            }

            RotateAnimation raA = new RotateAnimation(
                    currentTargetDirection,
                    newTargetDir,
                    10,
                    80);

            currentTargetDirection = newTargetDir;
            raA.setDuration(1000);
            raA.setFillAfter(true);
        }

        // Same pivot as startCompassAnimation. fillAfter keeps the image at the new angle after
        // this rotation ends.
        RotateAnimation ra = new RotateAnimation(
                currentDirection,
                newDirection,
                13,
                75);

        // set the compass direction.
        currentDirection = newDirection;
        ra.setDuration(1000);
        ra.setFillAfter(true);
        compassIndicators.startAnimation(ra);
        ra.setAnimationListener(this);

        setDegrees();
    }

    /**
     * Rounds the azimuth and maps it into eight 45-degree sectors, each centred on its point. For
     * example, 30 becomes NE, 200 becomes S and 340 becomes N.
     */
    private void setDegrees(){


        if (mSensors != null){
            int degress = Math.round(mSensors[0]);
            String cardinalPoint = "";

            if ((degress >= 0 && degress <= 22) || (degress >= 338 && degress <= 359)){
                cardinalPoint = CardinalPoints.N.toString();
            }
            else if (degress >= 23 && degress <= 67){
                cardinalPoint = CardinalPoints.NE.toString();
            }
            else if (degress >= 68 && degress <= 112){
                cardinalPoint = CardinalPoints.E.toString();
            }
            else if (degress >= 113 && degress <= 157){
                cardinalPoint = CardinalPoints.SE.toString();
            }
            else if (degress >= 158 && degress <= 202){
                cardinalPoint = CardinalPoints.S.toString();
            }
            else if (degress >= 203 && degress <= 247){
                cardinalPoint = CardinalPoints.SW.toString();
            }
            else if (degress >= 248 && degress <= 292){
                cardinalPoint = CardinalPoints.W.toString();
            }
            else if (degress >= 293 && degress <= 337){
                cardinalPoint = CardinalPoints.NW.toString();
            }

            lockScreenDegrees.setText(degress + " " + DEGREE_CHAR + " " + cardinalPoint);

            // A reading of 359.5 or more rounds to 360, which matches none of the ranges above and
            // so leaves the point empty; the text is then replaced with 359 and N.
            if (degress == 360){
                lockScreenDegrees.setText("359 " + DEGREE_CHAR + " " + CardinalPoints.N);
            }
        }

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Returns null, so no dialog is built for any id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return null;
    }

    /**
     * A "gps" location gets the GPS icon with top margin 0, and a "network" location gets the
     * triangulation icon with top margin -2; both use 24 by 26. Any other signal type sets a null
     * drawable and leaves the size unchanged. A null location gets the no-signal icon at 14 by 15.
     */
    private void setSignalIcon(LocationData location, ImageView signalTypeNew) {
        Drawable signalDrawable = null;

        ViewGroup.LayoutParams layoutParams = signalTypeNew.getLayoutParams();

        ViewGroup.MarginLayoutParams signalTypeMarginLayoutParams = (ViewGroup.MarginLayoutParams) signalTypeNew.getLayoutParams();

        if(location != null){
            if("gps".equals(location.getSignalType())){
                signalDrawable = getResources().getDrawable(R.drawable.lock_screen_gps_signal_icon);
                signalTypeMarginLayoutParams.topMargin = 0;
                layoutParams.width = 24;
                layoutParams.height = 26;
            }
            else if("network".equals(location.getSignalType())){
                signalDrawable = getResources().getDrawable(R.drawable.lock_screen_triangulation_signal_icon);
                signalTypeMarginLayoutParams.topMargin = -2;
                layoutParams.width = 24;
                layoutParams.height = 26;
            }
        }
        else{
            signalDrawable = getResources().getDrawable(R.drawable.nts_no_signal_icon);
            layoutParams.width = 14;
            layoutParams.height = 15;
        }
        signalTypeNew.setLayoutParams(layoutParams);
        signalTypeNew.setLayoutParams(signalTypeMarginLayoutParams);
        signalTypeNew.setImageDrawable(signalDrawable);
    }

    /**
     * Shows the accuracy number and unit from getAccuracyString, separated by a space, or the
     * not-available text when the location is null. The text is always right-aligned and
     * vertically centred.
     */
    private void setAccuracy(LocationData location, TextView textView) {
        String accuracyString = getResources().getText(R.string.TripStatistics_not_available).toString();

        if(location != null){
            String[] accuracyStrings = MeasurementsUtil.getAccuracyString(location.getAccuracy(), CompassActivity.this);
            accuracyString = accuracyStrings[0] + " " + accuracyStrings[1];
        }

        textView.setText(accuracyString);
        textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    }

}
