/*
 * Stores trips through the ContentResolver, deletes a trip's dependent data through the other
 * daos, and hands out default names of the form "Trip NNN". A name's number starts from
 * DefaultTripCounter in the application settings and moves past any number already used by an
 * archived trip's name. After a new trip is inserted, checkTripDefaultNameCounter advances the
 * counter and writes it to settings row 1. Each dao setter must be called before any method that
 * uses that dao, such as deleteTrip, saveTrip, makeNewTrip or getNextAvailableTripName.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.model.ApplicationSettings;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.ApplicationSettingsDao;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournal.persistence.NoteDao;
import com.fenlatro.mobile.tripjournal.persistence.StatisticsDao;
import com.fenlatro.mobile.tripjournal.persistence.TrackDao;
import com.fenlatro.mobile.tripjournal.persistence.TripDao;
import com.fenlatro.mobile.tripjournal.persistence.WaypointDao;
import com.fenlatro.mobile.tripjournal.trip.TripImportStatus;

import java.text.DecimalFormat;

/**
 * Manages persistence of trips to android internal sqlite database.
 */
public class SqlTripDao extends BaseSqlDao implements TripDao {
	
	private static final String TAG = "SqlTripDao";
	
	/**
	 * WaypointDao used for persistence of waypoints
	 * */
	private WaypointDao waypointDao;
	
	private NoteDao noteDao;
	
	private StatisticsDao statisticsDao;
	
	private MediaDao pictureDao;
	
	private TrackDao trackDao;	
	
	private ApplicationSettingsDao applicationSettingsDao;

	
	public SqlTripDao(ContentResolver resolver) {
		super(resolver);
	}
	
	/**
	 * Sets WaypointDao
	 * @param waypointDao WaypointDao instance, object for db persistence of waypoints
	 * */	
	public void setWaypointDao(WaypointDao waypointDao) {
		this.waypointDao = waypointDao;
	}
	
	/**
	 * Sets NoteDao
	 * @param noteDao NoteDao instance, object for db persistence of notes
	 * */	
	public void setNoteDao(NoteDao noteDao) {
		this.noteDao = noteDao;
	}
	
	public void setStatisticsDao(StatisticsDao statisticsDao) {
		this.statisticsDao = statisticsDao;
	}
	
	public void setPictureDao(MediaDao pictureDao) {
		this.pictureDao = pictureDao;
	}
	
	public void setTrackDao(TrackDao trackDao) {
		this.trackDao = trackDao;
	}
	
	/**
	 * Sets application setting dao
	 * @param applicationSettingsDao ApplicationSettingsDao instance, object for db persistence of application settings
	 * */	
	public void setApplicationSettingsDao(
			ApplicationSettingsDao applicationSettingsDao) {
		this.applicationSettingsDao = applicationSettingsDao;
	}

	/**
	 * Deletes given trip from db
	 * @param id Trip id to delete
	 * */
	public void deleteTrip(int id) {				
		Trip trip = getTrip(id);
		
		// An open trip stops route tracking first, so tracking does not go on for the trip being
		// removed.
		if (trip.isOpen()) {
			TrackRouteClient.getTrackRouteService().stopTracking();
		}
		
		// delete all dependent data		
		waypointDao.deleteWaypoints(id); 
		noteDao.deleteTripNotes(id);
		statisticsDao.deleteTripStatistics(id);
		pictureDao.deleteMediaItems(id);
		trackDao.deleteAllTracks(id);		
		
		// delete trip itself and picture image as well		
		Uri tripUri = ContentUris.withAppendedId(ContentProviderBase.TripMetadata.CONTENT_URI, id);		
		contentResolver.delete(tripUri, null, null);
				
		// delete cropped picture
		removePictureMinithumbFile(id);
	}

	/**
	 * Retrieves given trip from db
	 * @param id Trip id to retrieve
	 * */
	public Trip getTrip(int id) {
		Trip t = null;
		Cursor c = null;
		try {		
			Uri tripUri = ContentUris.withAppendedId(ContentProviderBase.TripMetadata.CONTENT_URI, id);
			c = contentResolver.query(tripUri, null, null, null, null);
						
			if (c.moveToNext()) {
				t = ObjectMapper.mapTrip(c);
			}
		} finally {
			releaseCursor(c);
		}

		return t;
	}

	/**
	 * Returns number of all trips
	 * */
	public int getTripCount() {
		Cursor c = null;
		try {
			// The count URI returns the number in the first column; an empty cursor gives 0.
			c = contentResolver.query(ContentProviderBase.TripMetadata.TRIP_COUNT_URI, null, null, null, null);
			if (c.moveToFirst()) {
				return c.getInt(0);
			}
		} finally {
			releaseCursor(c);
		}

		return 0;
	}
	
	public String[] getPictureNames(int tripId) {
		String[] tripNames;		

		Cursor c = null;
		try {
			c = contentResolver.query(ContentProviderBase.PictureMetadata.CONTENT_URI, new String[] { "Name" }, 
					"TripId=?", new String[] { String.valueOf(tripId) }, null);
			// The array is sized to the row count and filled by cursor position, so its order
			// follows the provider's row order.
			tripNames = new String[c.getCount()];
	
			if (c.moveToFirst()) {
				do {					
					tripNames[c.getPosition()] = c.getString(0);
				} while (c.moveToNext());
			}
		} finally {
			releaseCursor(c);
		}
		return tripNames;
	}
	
	/**
	 * Retrieves current opened trip
	 * @return Currently opened trip
	 * */
	public Trip getCurrentTrip() {
		return loadCurrentTrip();
	}	
	
	private Trip loadCurrentTrip() {
		Cursor c = null;
		try {
			// State=1 marks the open trip; only the first matching row is returned, or null if
			// none.
			c = contentResolver.query(ContentProviderBase.TripMetadata.CONTENT_URI, null, 
					"State=1", null, null);
			
			if (c.moveToNext()) {
				Trip t = ObjectMapper.mapTrip(c);
				return t;
			}
		} finally {
			releaseCursor(c);
		}
		
		return null;
	}
	
	/**
	 * Create new trip, retrieves next available trip names
	 * */
	public Trip makeNewTrip() {
		Trip t = new Trip();
		// Starts one past the stored counter. Example: the counter is 4 and "Trip 005" is
		// archived, so 5 is skipped and the name is "Trip 006". The counter is not saved here.
		int nextIndexAvailable = applicationSettingsDao.getApplicationSettings().getDefaultTripCounter() + 1;
		
		while(!isTripIndexAvailable(nextIndexAvailable)) {
			nextIndexAvailable++;
		}
		
		// The "000" pattern pads to at least three digits: 7 gives "007", and 1234 stays "1234".
		String name = String.format("Trip %s", new DecimalFormat("000").format(nextIndexAvailable));
		t.setName(name);
		return t;
	}
	
	/**
	 * Requeries and scans every archived trip on each call. Only archived trips (State 0 with
	 * IMPORTED or NATIVE import status) make an index unavailable, so the open trip's name is not
	 * checked.
	 */
	private boolean isTripIndexAvailable(int index) {
		boolean available = true;
		
		// get available trip counter 
		DecimalFormat atLeastThreeDigitsFormat = new DecimalFormat("000");
		Cursor tripCursor = null;
		try {
			tripCursor = getArchivedTrips();
			for(tripCursor.moveToFirst(); !tripCursor.isAfterLast(); tripCursor.moveToNext()) {
				String tripName = tripCursor.getString(tripCursor.getColumnIndex("Name"));
				if (String.format("Trip %s", atLeastThreeDigitsFormat.format(index)).equals(tripName)) {
					available = false;
				}
			}		
		} finally {
			releaseCursor(tripCursor);
		}		
		return available;
	}
	
	/**
	 * Retrieve next available trip names to current selected
	 * */
	public String getNextAvailableTripName() {
		// get current 
		int nextIndexAvailable = applicationSettingsDao.getApplicationSettings().getDefaultTripCounter();
		
		while(!isTripIndexAvailable(nextIndexAvailable)) {
			nextIndexAvailable++;
		}

		DecimalFormat atLeastThreeDigitsFormat = new DecimalFormat("000");
		return String.format("Trip %s", atLeastThreeDigitsFormat.format(nextIndexAvailable));
	}
	
	/**
	 * Retrieves all archived trips
	 * @return Trips ids and names
	 * */
	public Cursor getArchivedTrips() {
		return loadArchivedTrips();
	}	
	
	/**
	 * Returns an open cursor; the caller must release it, as isTripIndexAvailable does.
	 */
	private Cursor loadArchivedTrips() {
		return contentResolver.query(ContentProviderBase.TripMetadata.CONTENT_URI, null, 
										   "State=? AND (ImportStatus=? OR ImportStatus=?)", 
						new String[] { String.valueOf(0), String.valueOf(TripImportStatus.IMPORTED), String.valueOf(TripImportStatus.NATIVE) }, null);		
	}
	
	/**
	 * Retrieves names of all trips
	 * */
	public String[] getTripNames() {
		String[] tripNames;
		
		Cursor c = null;
		try {
			c = contentResolver.query(ContentProviderBase.TripMetadata.TRIP_NAMES_URI, null, null, null, null);
			tripNames = new String[c.getCount()];
	
			if (c.moveToFirst()) {
				do {					
					tripNames[c.getPosition()] = c.getString(0);
				} while (c.moveToNext());
			}
		} finally {
			releaseCursor(c);
		}
		return tripNames;
	}

	/**
	 * Saves given Trip to db
	 * @param trip Trip to save
	 * */
	public Trip saveTrip(Trip trip) {
		boolean updating = false;
		ContentValues values = new ContentValues();
		values.put("Name", trip.getName());
		
		if (trip.getEndDate() != null) {
			values.put("EndDate", trip.getEndDate().getTime());
		} else {
			// A missing end date is stored as an empty string, not null.
			values.put("EndDate", "");
		}
		
		values.put("StartDate", trip.getStartDate().getTime());				
		values.put("State", trip.getState());
		values.put("DefaultPictureNameCounter", trip.getDefaultPictureCounter());
		values.put("DefaultVideoNameCounter", trip.getDefaultVideoCounter());
		values.put("DefaultWaypointNameCounter", trip.getDefaultWaypointCounter());
		values.put("DefaultNoteNameCounter", trip.getDefaultNoteCounter());
		values.put("PicturesNumber", trip.getNumberOfPictures());
		values.put("DefaultPictureThumbMagic", trip.getDefaultPictureThumbMagic());	
		values.put("DefaultPicturePosition", trip.getDefaultPicturePosition());
		values.put("WaypointsNumber", trip.getNumberOfWaypoints());
		values.put("ImportStatus", trip.getImportStatus().toString());
		
		Uri tripUri = ContentUris.withAppendedId(ContentProviderBase.TripMetadata.CONTENT_URI, trip.getId());
		// A positive id updates the existing row; any other id inserts a new one.
		if (trip.getId() > 0) {
			contentResolver.update(tripUri, values, null, null);
			updating = true;
		} else { 
			// put start date on creating
			values.put("StartDate", trip.getStartDate().getTime());
			tripUri = contentResolver.insert(tripUri, values);
			// The id is read from the URI the insert returns, so the minithumb removal uses the
			// new trip's id.
			int tripId = Integer.parseInt(tripUri.getLastPathSegment());
			
			// delete cropped picture
			removePictureMinithumbFile(tripId);
		}
		
		int tripId = Integer.parseInt(tripUri.getLastPathSegment());
		trip.setId(tripId);
		
		// Only inserts advance the default name counter; updates leave it as it is.
		if (!updating) {
			// manage default name for next trip			
			checkTripDefaultNameCounter(trip);
		}		
		return trip;
	}
	
	/**
	 * Moves the counter one past its stored value and past any index used by an archived trip. It
	 * writes the result straight to settings row 1; a failure is only logged, so the trip save
	 * still succeeds.
	 */
	private void checkTripDefaultNameCounter(Trip trip) {
		ApplicationSettings settings = applicationSettingsDao.getApplicationSettings();
		int tripCounter = settings.getDefaultTripCounter() + 1;
		
		while (!isTripIndexAvailable(tripCounter)) {
			tripCounter++;
		}
		
		settings.setDefaultTripCounter(tripCounter);
		
		ContentValues values = new ContentValues();
		Uri settingsUri = ContentUris.withAppendedId(ContentProviderBase.AppSettingsMetadata.CONTENT_URI, 1);	
		values.put("DefaultTripNameCounter", tripCounter);
		
		try {
			contentResolver.update(settingsUri, values, null, null);
		} catch (Exception e) {
			LoggingUtil.e(TAG, "Error updating the trip counter in database", e);
		}
	}
	
	public void deleteAllTrips() {
		// Removes every trip row only; unlike deleteTrip it neither stops tracking nor deletes
		// dependent data.
		contentResolver.delete(ContentProviderBase.TripMetadata.CONTENT_URI, null, null);
	}
	
	/**
	 * Returns number of archived trips only
	 * @return number of archived trips
	 * */
	public int getArchivedTripCount() {
		Cursor c = null;
		try {
			// Uses the same archived filter as loadArchivedTrips, with the provider doing the
			// counting; an empty cursor gives 0.
			c = contentResolver.query(ContentProviderBase.TripMetadata.TRIP_COUNT_URI, null, 
					"State=? AND (ImportStatus=? OR ImportStatus=?)", 
					new String[] { String.valueOf(0), String.valueOf(TripImportStatus.IMPORTED), String.valueOf(TripImportStatus.NATIVE) }, null);
			if (c.moveToFirst()) {
				return c.getInt(0);
			}
		} finally {
			releaseCursor(c);
		}

		return 0;
	}
}
