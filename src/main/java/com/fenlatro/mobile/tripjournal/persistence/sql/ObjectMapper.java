/*
 * Turns the current row of an Android database cursor into Trip, TripStatistics, Waypoint, Track,
 * Picture and Note model objects, with one static method per type that looks up each column by
 * name with getColumnIndex. The caller positions the cursor first, and the methods read only that
 * row without moving it. The mappers share some conventions. A stored date of 0 becomes a null
 * date, an Accuracy of -1 means no location is attached, and enum columns are matched by constant
 * name. Columns guarded by isNull are applied only when they hold a value, so a NULL skips the
 * setter.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Note;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.trip.TripImportStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Utility for mapping a database cursor to an object.
 */
public class ObjectMapper {

	private static final String TAG = "ObjectMapper";
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Reads a Trip from a database cursor
	 * @param c the current database cursor position
	 * @return the object
	 */
	public static Trip mapTrip(Cursor c) {
		Trip t = new Trip();
		t.setId(c.getInt(c.getColumnIndex("_id")));
		t.setName(c.getString(c.getColumnIndex("Name")));

		t.setDefaultPictureCounter(c.getInt(c.getColumnIndex("DefaultPictureNameCounter")));
		t.setDefaultVideoCounter(c.getInt(c.getColumnIndex("DefaultVideoNameCounter")));

		// Dates are stored as epoch milliseconds and 0 means no date, so 0 gives null while
		// 86400000 gives a Date one day after the epoch.
		long startDate = c.getLong(c.getColumnIndex("StartDate"));
		if (startDate != 0) {
			t.setStartDate(new Date(startDate));
		} else {
			t.setStartDate(null);
		}

		long endDate = c.getLong(c.getColumnIndex("EndDate"));
		if (endDate != 0) {
			t.setEndDate(new Date(endDate));
		} else{
			t.setEndDate(null);
		}

		// State and the counters below are set only when the column holds a value, so a NULL skips
		// the setter instead of calling getInt on a NULL cell.
		if (!c.isNull(c.getColumnIndex("State"))) {
			t.setState(c.getInt(c.getColumnIndex("State")));
		}

		if (!c.isNull(c.getColumnIndex("DefaultPictureThumbMagic"))) {
			t.setDefaultPictureThumbMagic(c.getInt(c.getColumnIndex("DefaultPictureThumbMagic")));
		}

		if (!c.isNull(c.getColumnIndex("DefaultWaypointNameCounter"))) {
			t.setDefaultWaypointCounter(c.getInt(c.getColumnIndex("DefaultWaypointNameCounter")));
		}

		if (!c.isNull(c.getColumnIndex("DefaultNoteNameCounter"))) {
			t.setDefaultNoteCounter(c.getInt(c.getColumnIndex("DefaultNoteNameCounter")));
		}

		// These counts are read without a null check, so the query must supply both columns;
		// getColumnIndex returns -1 when a column is absent from the cursor.
		t.setNumberOfPictures(c.getInt(c.getColumnIndex("PicturesNumber")));
		t.setNumberOfWaypoints(c.getInt(c.getColumnIndex("WaypointsNumber")));
		
		if (!c.isNull(c.getColumnIndex("DefaultPicturePosition"))) {
			t.setDefaultPicturePosition(c.getInt(c.getColumnIndex("DefaultPicturePosition")));
		}

        if (!c.isNull(c.getColumnIndex("ImportStatus"))) {
            // The stored text must equal a TripImportStatus constant name exactly, otherwise
            // valueOf throws IllegalArgumentException.
            String value = c.getString(c.getColumnIndex("ImportStatus"));
            t.setImportStatus(TripImportStatus.valueOf(value));
        }

		return t;
	}

	/**
	 * LastSegment and TrackCount are fetched as strings and parsed with the wrapper constructors,
	 * so they must hold numeric text or a NumberFormatException is thrown. The remaining figures
	 * are parsed only when non-null and otherwise keep what the new TripStatistics holds.
	 */
	public static TripStatistics mapTripStatistics(Cursor c) {
		TripStatistics stats = new TripStatistics();
		stats.setId(c.getInt(c.getColumnIndex("_id")));
		stats.setTripId(c.getInt(c.getColumnIndex("TripId")));

		stats.setLastSegment(new Integer(c.getString(c.getColumnIndex("LastSegment"))).intValue());
		stats.setTrackCount(new Integer(c.getString(c.getColumnIndex("TrackCount"))).intValue());

		if(!c.isNull(c.getColumnIndex("AutoRouteTime")))
			stats.setAutoRouteTime(new Long(c.getString(c.getColumnIndex("AutoRouteTime"))).longValue());

		if(!c.isNull(c.getColumnIndex("AutoRouteDistance")))
			stats.setAutoRouteDistance(new Double(c.getString(c.getColumnIndex("AutoRouteDistance"))).doubleValue());

		if(!c.isNull(c.getColumnIndex("Distance")))
			stats.setDistance(new Double(c.getString(c.getColumnIndex("Distance"))).doubleValue());

		if(!c.isNull(c.getColumnIndex("DistanceDown")))
			stats.setDistanceDown(new Double(c.getString(c.getColumnIndex("DistanceDown"))).doubleValue());

		if(!c.isNull(c.getColumnIndex("DistanceUp")))
			stats.setDistanceUp(new Double(c.getString(c.getColumnIndex("DistanceUp"))).doubleValue());

		if(!c.isNull(c.getColumnIndex("MinAltitude")))
			stats.setMinAltitude(new Float(c.getString(c.getColumnIndex("MinAltitude"))).floatValue());

		if(!c.isNull(c.getColumnIndex("MaxAltitude")))
			stats.setMaxAltitude(new Float(c.getString(c.getColumnIndex("MaxAltitude"))).floatValue());

		return stats;
	}

	/**
	 * Reads a Waypoint from a database cursor
	 * @param c the current database cursor position
	 * @return the object
	 */
	public static Waypoint mapWaypoint(Cursor c) {
		// The trip id goes into the constructor, and every other field is applied through setters
		// afterwards.
		Waypoint wp = new Waypoint(c.getInt(c.getColumnIndex("TripId")));
		wp.setId(c.getInt(c.getColumnIndex("_id")));
		wp.setName(c.getString(c.getColumnIndex("Name")));

		wp.setDefaultPictureCounter(c.getInt(c.getColumnIndex("DefaultPictureNameCounter")));
		wp.setDefaultNoteCounter(c.getInt(c.getColumnIndex("DefaultNoteNameCounter")));
		wp.setZoomLevel(c.getInt(c.getColumnIndex("ZoomLevel")));
		// TrackType is stored as the enum constant name; text that matches no constant makes
		// valueOf throw IllegalArgumentException.
		wp.setTrackType(Track.TrackType.valueOf(c.getString(c.getColumnIndex("TrackType"))));

		long created = c.getLong(c.getColumnIndex("Created"));
		if (created != 0) {
			wp.setCreated(new Date(created));
		} else{
			wp.setCreated(null);
		}


		// Only the value 1 marks the waypoint as current. Any other number, such as 0 or 2, gives
		// false, and NULL leaves the flag untouched.
		if (!c.isNull(c.getColumnIndex("Current"))) {
			int crt = c.getInt(c.getColumnIndex("Current"));
			wp.setCurrent(crt == 1);
		}

		wp.setNumberOfPictures(c.getInt(c.getColumnIndex("PICTURE_NUMBER")));
		wp.setNumberOfNotes(c.getInt(c.getColumnIndex("NOTE_NUMBER")));

		//Location data
		int intVal = c.getInt(c.getColumnIndex("Accuracy"));
		// An Accuracy of -1 marks a row without a fix, so no LocationData is created and all
		// location columns are skipped. For Accuracy 20, a LocationData is created, attached to
		// the waypoint, and then filled with 20, latitude, longitude and altitude.
		if (intVal != -1) {
			LocationData loc = new LocationData();
			wp.setLocation(loc, true);
			loc.setAccuracy(intVal);
			// Latitude and longitude are read as ints, while altitude uses getLong.
			intVal = c.getInt(c.getColumnIndex("Latitude"));
			loc.setGeoLatitude(intVal);
			intVal = c.getInt(c.getColumnIndex("Longitude"));
			loc.setGeoLongitude(intVal);
			loc.setGeoAltitude(c.getLong(c.getColumnIndex("Altitude")));

			// Only waypoints read the CITY, STREET and COUNTRY address columns; mapTrack and
			// mapPicture do not.
			loc.setCity(c.getString(c.getColumnIndex("CITY")));
			loc.setStreet(c.getString(c.getColumnIndex("STREET")));
			loc.setCountry(c.getString(c.getColumnIndex("COUNTRY")));

			String val = c.getString(c.getColumnIndex("SignalType"));
			// SignalType is set only when present, so a NULL keeps whatever the new LocationData
			// holds.
			if (val != null) {
				loc.setSignalType(val);
			}
		}

		if (!c.isNull(c.getColumnIndex("DefaultPictureThumbMagic"))) {
			wp.setDefaultPictureThumbMagic(c.getInt(c.getColumnIndex("DefaultPictureThumbMagic")));
		}

		wp.setSegmentId(c.getInt(c.getColumnIndex("SegmentId")));
		
		if (!c.isNull(c.getColumnIndex("DefaultPicturePosition"))) {
			wp.setDefaultPicturePosition(c.getInt(c.getColumnIndex("DefaultPicturePosition")));
		}
		

		return wp;
	}

	/**
	 * Reads a Track from a database cursor
	 * @param c the current database cursor position
	 * @return the object
	 */
	public static Track mapTrack(Cursor c) {
		// Follows the same steps as mapWaypoint for TrackType, Created and location, without the
		// address columns, counters or default-picture settings. IsSegmentBorder is passed on as
		// the raw int.
		Track t = new Track();
		t.setId(c.getInt(c.getColumnIndex("_id")));
		t.setTripId(c.getInt(c.getColumnIndex("TripId")));
		t.setSegmentId(c.getInt(c.getColumnIndex("SegmentId")));
		t.setName(c.getString(c.getColumnIndex("Name")));
		t.setZoomLevel(c.getInt(c.getColumnIndex("ZoomLevel")));
		t.setIsSegmentBoundary(c.getInt(c.getColumnIndex("IsSegmentBorder")));
		t.setTrackType(Track.TrackType.valueOf(c.getString(c.getColumnIndex("TrackType"))));

		long created = c.getLong(c.getColumnIndex("Created"));
		if (created != 0) {
			t.setCreated(new Date(created));
		} else{
			t.setCreated(null);
		}

		//Location data
		int intVal = c.getInt(c.getColumnIndex("Accuracy"));
		if (intVal != -1) {
			LocationData loc = new LocationData();
			t.setLocation(loc, true);
			loc.setAccuracy(intVal);
			intVal = c.getInt(c.getColumnIndex("Latitude"));
			loc.setGeoLatitude(intVal);
			intVal = c.getInt(c.getColumnIndex("Longitude"));
			loc.setGeoLongitude(intVal);
			loc.setGeoAltitude(c.getLong(c.getColumnIndex("Altitude")));

			String val = c.getString(c.getColumnIndex("SignalType"));
			if (val != null) {
				loc.setSignalType(val);
			}
		}


		return t;
	}

	/**
	 * Reads a picture from a database cursor
	 * @param c the current database cursor position
	 * @param content true if the content (image data) should be loaded
	 * @return the object
	 */
	public static Picture mapPicture(Cursor c, boolean content) {

		Picture p = new Picture();
		p.setId(c.getInt(c.getColumnIndex("_id")));
		p.setName(c.getString(c.getColumnIndex("Name")));
		p.setZoomLevel(c.getInt(c.getColumnIndex("ZoomLevel")));

		// The creation date of a picture comes from the lower-case datetaken column, again with 0
		// meaning no date.
		long date = c.getLong(c.getColumnIndex("datetaken"));
		if (date != 0) {
			p.setCreated(new Date(date));
		} else{
			p.setCreated(null);
		}

		p.setComment(c.getString(c.getColumnIndex("Comments")));
		p.setTripId(c.getInt(c.getColumnIndex("TripId")));
		// The blob is read only when requested and when the cursor actually has a ThumbData
		// column. PictureContentProvider returns ThumbData only for a single-picture query, so
		// list cursors are still mapped without error.
		if (content && c.getColumnIndex("ThumbData") >= 0) {
			p.setData(c.getBlob(c.getColumnIndex("ThumbData")));
		}
		p.setMiniThumbMagic(c.getInt(c.getColumnIndex("mini_thumb_magic")));
		p.setOrientation(c.getInt(c.getColumnIndex("orientation")));
		p.setWidth(c.getInt(c.getColumnIndex("WIDTH")));
		p.setHeight(c.getInt(c.getColumnIndex("HEIGHT")));
		p.setSegmentId(c.getInt(c.getColumnIndex("SegmentId")));
		p.setTrackType(Track.TrackType.valueOf(c.getString(c.getColumnIndex("TrackType"))));

		if (!c.isNull(c.getColumnIndex("FullSizeId"))) {
			p.setFullSizeId(c.getInt(c.getColumnIndex("FullSizeId")));
		}

		if (!c.isNull(c.getColumnIndex("PositionInTrip"))) {
			p.setPosition(c.getInt(c.getColumnIndex("PositionInTrip")));
		}

		if (!c.isNull(c.getColumnIndex("WaypointId"))) {
			p.setWaypointId(c.getInt(c.getColumnIndex("WaypointId")));
		}

		// Each optional flag becomes true only for the value 1, and a NULL leaves the flag as the
		// new Picture holds it.
		if (!c.isNull(c.getColumnIndex("DefaultForWaypoint"))) {
			p.setDefaultForWaypoint(c.getInt(c.getColumnIndex("DefaultForWaypoint")) == 1);
		}

		if (!c.isNull(c.getColumnIndex("DefaultForTrip"))) {
			p.setDefaultForTrip(c.getInt(c.getColumnIndex("DefaultForTrip")) == 1);
		}

		if (!c.isNull(c.getColumnIndex("IsVideo"))) {
			p.setVideo(c.getInt(c.getColumnIndex("IsVideo")) == 1);
		}

		if (!c.isNull(c.getColumnIndex("StoreInFile"))) {
			p.setStoreThumbInFile(c.getInt(c.getColumnIndex("StoreInFile")) == 1);
		}

		// ThumbFile is copied as is and may be null.
		p.setThumbFile(c.getString(c.getColumnIndex("ThumbFile")));

		//Location data
		int intVal = c.getInt(c.getColumnIndex("Accuracy"));
		if (intVal != -1) {
			LocationData loc = new LocationData();
			p.setLocation(loc, true);
			loc.setAccuracy(intVal);
			intVal = c.getInt(c.getColumnIndex("Latitude"));
			loc.setGeoLatitude(intVal);
			intVal = c.getInt(c.getColumnIndex("Longitude"));
			loc.setGeoLongitude(intVal);
			loc.setGeoAltitude(c.getLong(c.getColumnIndex("Altitude")));

			String val = c.getString(c.getColumnIndex("SignalType"));
			if (val != null) {
				loc.setSignalType(val);
			}
		}

		return p;
	}

	/**
	 * Reads a note from a database cursor
	 * @param c the current database cursor position
	 * @return the object
	 */
	public static Note mapNote(Cursor c) {

		Note n = new Note();
		n.setId(c.getInt(c.getColumnIndex("_id")));

		long date = c.getLong(c.getColumnIndex("Created"));
		if (date != 0) {
			n.setCreated(new Date(date));
		} else{
			n.setCreated(null);
		}

		n.setTripId(c.getInt(c.getColumnIndex("TripId")));
		// WaypointId is read without a null check, unlike in mapPicture, and the Image blob is
		// always loaded.
		n.setWaypointId(c.getInt(c.getColumnIndex("WaypointId")));
		n.setText(c.getString(c.getColumnIndex("Text")));
		n.setImage(c.getBlob(c.getColumnIndex("Image")));

		return n;
	}

	/**
	 * Parses ids separated by "|" into integers. For "3||7|", split yields "3", "" and "7" because
	 * trailing empty parts are dropped, and the empty part is skipped, giving [3, 7]. An empty
	 * string gives an empty list, and a non-numeric part makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private static List<Integer> createIdsList(String ids) {
		List<Integer> idsList;

		if (ids.equals("")) {
			idsList = new ArrayList<Integer>();
		} else {
			String[] tags = ids.split("\\|");
			idsList = new ArrayList<Integer>();
			if (tags.length > 0) {
				for (String tag : tags) {
					if (!tag.equals("")) {
						idsList.add(Integer.valueOf(tag));
					}
				}
			}
		}

		return idsList;
	}


}
