package com.fenlatro.mobile.tripjournal.photo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteService;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteServiceImpl;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.StatisticsDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a MediaLocationProvider for a Trip. The location provider
 * will save the media items for which a location wasn't yet found. Once it finds a suitable
 * location (be it from LocationManager or from the trip) it will add it to the media items
 * and update them into the database.
 */
public class TripMediaLocationProvider implements MediaLocationProvider {
    private static final String TAG = TripMediaLocationProvider.class.getSimpleName();
    /**
     * Minimum distance in meters and time in milliseconds between LocationManager updates.
     */
    private static final int UPDATE_DISTANCE = 5;
    private static final int UPDATE_TIME = 1000;
    private LocationManager locationManager;
    private LocationListener photoLocationListener;
    private StatisticsDao.TrackListener trackLocationListener;

    /**
     * Both stay null until a first fix arrives; getLastKnownLocation returns null until then.
     */
    private Location firstLocation = null;
    private Location lastLocation = null;

    private List<Picture> picturesWithNoLocation = new ArrayList<Picture>();


    public TripMediaLocationProvider(Context context) {
        locationManager = (LocationManager) context.
                getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * We don't know for this media item if there will or won't be a location. Just save it into
     * an internal list to set location or to update location later.
     *
     * @param picture The media item for which a location wasn't found
     */
    public synchronized void handleMediaWithoutLocation(Picture picture) {
        picturesWithNoLocation.add(picture);
    }

    /**
     * A location was found. Set the location for all pictures with no location
     * and make database updates.
     *
     * @param initialLocation The location to set on the media items
     */
    private synchronized void handlePicturesWithNoLocation(Location initialLocation) {
        LoggingUtil.d(TAG, "Handling pictures with no location");
        LoggingUtil.d(TAG, "List size is: " + picturesWithNoLocation.size());
        MediaDao pDao = PersistenceClient.getDaoFactory().getMediaDao();
        if (initialLocation != null) {
            for (Picture picture : picturesWithNoLocation) {
                picture.setLocation(new LocationData(initialLocation), true);
                pDao.updateMediaItemLocation(picture);
            }
            // Cleared only after every item is updated, so each waiting item is written once.
            picturesWithNoLocation.clear();
        }
    }

    public void setUp() {
        // Without recording, both GPS and network providers feed one listener; while recording,
        // fixes come from the track service and stored track points.
        if (!isTrackingOn()) {
            photoLocationListener = new LocationListener() {
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }

                public void onLocationChanged(final Location location) {
                    // The fix time is replaced with the receive time, so older cached fixes count
                    // as current.
                    location.setTime(System.currentTimeMillis());
                    // Only the first fix is applied to waiting media; later fixes just update
                    // lastLocation.
                    if (firstLocation == null) {
                        firstLocation = location;
                        handlePicturesWithNoLocation(firstLocation);
                    }
                    lastLocation = location;
                }
            };

            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    UPDATE_TIME,
                    UPDATE_DISTANCE, photoLocationListener);

            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    UPDATE_TIME,
                    UPDATE_DISTANCE, photoLocationListener);
        } else {
            TrackRouteService trackRouteService = TrackRouteClient.getTrackRouteService();
            trackRouteService.getCurrentLocation(new TrackRouteService.LocationCallback() {
                public void onDataUnavailable() {
                    // we have to wait for a successful update
                }

                public void onDataReceived(Location data) {
                    if (data != null) {
                        // only use locations younger than 10 hours
                        if (Math.abs(data.getTime() - System.currentTimeMillis()) <
                                36000000L) {
                            boolean validity = new TrackRouteServiceImpl.AccuracyFilter().isValid(data);
                            if (validity) {
                                LoggingUtil.d(TAG, "Use last location!");
                                // Pending media are handled here with the early last location
                                // from the service.
                                firstLocation = data;
                                lastLocation = data;
                                handlePicturesWithNoLocation(firstLocation);
                            }
                        } else {
                            LoggingUtil.d(TAG, "Old location has been received!");
                        }
                    }
                }
            }, 0L);

            trackLocationListener = new StatisticsDao.TrackListener() {
                public void onDataUnavailable() {
                }

                public void onDataReceived(Track data) {
                    if (firstLocation == null) {
                        firstLocation = data.getLocation().toLocation();
                        handlePicturesWithNoLocation(firstLocation);
                    }
                    lastLocation = data.getLocation().toLocation();
                }
            };
            PersistenceClient.getDaoFactory().getStatisticsDao().addTrackListener(trackLocationListener);
        }
    }

    /**
     * Each listener is removed and nulled so calling cleanUp twice is harmless.
     */
    public void cleanUp() {
        if (photoLocationListener != null) {
            locationManager.removeUpdates(photoLocationListener);
            photoLocationListener = null;
        }

        if (trackLocationListener != null) {
            PersistenceClient.getDaoFactory().getStatisticsDao().removeTrackListener(trackLocationListener);
            trackLocationListener = null;
        }
    }

    public Location getLastKnownLocation() {
        return lastLocation;
    }

    private boolean isTrackingOn() {
        TrackRouteService trackRouteService = TrackRouteClient.getTrackRouteService();
        return trackRouteService.isRecording();
    }
}
