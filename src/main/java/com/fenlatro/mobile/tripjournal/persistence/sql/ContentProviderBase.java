/*
 * Defines the SQLite schema, the table and column names and the content URIs shared by the content
 * providers that extend this class, and owns the single database helper they all use. Each
 * subclass inherits onCreate, which builds one static DatabaseManager the first time any provider
 * starts. SQLiteOpenHelper then calls the manager's onCreate for a new file, or its onUpgrade when
 * the stored version is below DATABASE_VERSION. onUpgrade runs, in ascending order, every
 * migration step whose number is above the stored version, and drops and recreates every table
 * only when no step ran. fixDb reruns that migration on demand once dbManager has been set.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentProvider;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.fenlatro.mobile.tripjournal.TripJournalApplication;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.trip.TripImportStatus;

/**
 * Holds no provider logic of its own: subclasses inherit the shared helper through dbManager and
 * the lazy onCreate, and use the nested metadata classes for table columns, URIs and MIME types.
 */
public abstract class ContentProviderBase extends ContentProvider {

    @SuppressWarnings({"UnusedDeclaration"})
    public static final String TAG = "ContentProviderBase";

    /**
     * Name of the single database file that every provider opens through the shared
     * DatabaseManager.
     */
    protected static final String DATABASE_NAME = "tripjournal.db";

    /**
     * Schema version passed to SQLiteOpenHelper and used as the target in fixDb. Raising it to 55
     * without adding an "oldVersion < 55" step to onUpgrade makes a version-54 database run no
     * step, so dbPresent stays false and every table is dropped and recreated.
     */
    protected static final int DATABASE_VERSION = 54;

    /**
     * Table names used in DDL; the nested metadata classes supply their columns.
     */
    protected static final String TRIP_TABLE = "Trip";

    protected static final String APP_SETTINGS_TABLE = "Settings";

    protected static final String NOTE_TABLE = "Note";

    protected static final String WAYPOINT_TABLE = "Waypoint";

    protected static final String STATISTICS_TABLE = "TripStatistics";

    /**
     * Media rows live in a table named "Media"; upgrade steps 31 to 34 still refer to it as
     * "Picture", because step 35 renames it.
     */
    protected static final String PICTURE_TABLE = "Media";

    /**
     * Steps 30 and 36 refer to this table as "PictureExport", because step 36 renames it.
     */
    protected static final String PICTURE_EXPORT_TABLE = "MediaExport";

    protected static final String CONTACT_TABLE = "Contact";

    protected static final String TRACK_ROUTE_TABLE = "TrackRoute";

    /**
     * Same columns as TRACK_ROUTE_TABLE, with ZoomLevel and TrackType declared in the opposite
     * order, so code that copies rows between the two must name its columns.
     */
    protected static final String TEMP_TRACK_ROUTE_TABLE = "TempTrackRoute";

    /**
     * Name of a view, not a table: the union of track points, waypoints and some media built in
     * DatabaseManager.onCreate and rebuilt in upgrade step 50.
     */
    protected static final String COMPLETE_TRACK_ROUTE_TABLE = "TrackRoute_VIEW";

    // Note URI information

    public static final String NOTE_AUTHORITY = "com.fenlatro.provider.Note";

    // Contact URI information

    public static final String CONTACT_AUTHORITY = "com.fenlatro.provider.Contact";

    // Trip URI information

    public static final String AUTHORITY = "com.fenlatro.provider.Trip";

    // Settings URI information

    public static final String SETTINGS_AUTHORITY = "com.fenlatro.provider.Settings";

    // WayPoint URI information

    public static final String WAY_AUTHORITY = "com.fenlatro.provider.Waypoint";

    // Picture URI information

    public static final String PIC_AUTHORITY = "com.fenlatro.provider.Picture";

    // Picture exports information

    public static final String PICTURE_EXPORT_AUTHORITY = "com.fenlatro.provider.PictureExport";

    // Trip statistics information

    public static final String STATISTICS_AUTHORITY = "com.fenlatro.provider.TripStatistics";

    // TrackRoute URI information

    public static final String TRACK_ROUTE_AUTHORITY = "com.fenlatro.provider.TrackRoute";

    /**
     * Process-wide helper shared by every provider subclass; it stays null until the first
     * provider's onCreate runs, and fixDb and getDBManager depend on that having happened.
     */
    public static DatabaseManager dbManager;

    /**
     * Forces the schema to DATABASE_VERSION on the currently open connection by calling onUpgrade
     * directly, then stamping the version; it does nothing but log when no provider has created
     * the manager yet.
     */
    public static void fixDb() {
        if (dbManager != null) {
            // Opening through the helper already upgrades a file whose stored version is lower, so
            // the check below only acts when the open connection still reports a different
            // version.
            SQLiteDatabase db = dbManager.getWritableDatabase();
            if (db.getVersion() != DATABASE_VERSION) {
                LoggingUtil.i(TAG, "Fixing a restored DB from version: " + db.getVersion() + " to "
                        + DATABASE_VERSION);
                // Runs outside the transaction SQLiteOpenHelper normally wraps around onUpgrade,
                // so a failing step throws and leaves the steps before it applied. A stored
                // version above 54 makes every "oldVersion < n" test false, which sends onUpgrade
                // to the drop-and-recreate path.
                dbManager.onUpgrade(db, db.getVersion(), DATABASE_VERSION);
                // Done after onUpgrade, so the version is only raised when every step succeeded;
                // the next call then takes the no-op branch.
                db.setVersion(DATABASE_VERSION);
            } else {
                LoggingUtil.i(TAG, "There is no need of forcing DB update");
            }
        } else {
            // Reached when fixDb is called before any provider's onCreate has assigned dbManager.
            LoggingUtil.e(TAG, "DB manager has not been yet set!!!!");
        }
    }

    /**
     * Columns of the Settings table, which onCreate seeds with exactly one row whose _id is 1. The
     * private constructor below keeps this and every other metadata class from being instantiated.
     */
    public static final class AppSettingsMetadata implements BaseColumns {

        /**
         * Built from SETTINGS_AUTHORITY plus the "/settings" path; the other metadata classes
         * build their URIs the same way from their own authorities.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + SETTINGS_AUTHORITY
                + "/settings");

        /**
         * Settings define only an item MIME type, with no directory type, matching the single
         * seeded row.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.trip.settings";

        public static final String APP_NAME = "AppName";

        public static final String APP_VERSION = "AppVersion";

        public static final String DEFAULT_TRIP_COUNTER = "DefaultTripNameCounter";

        public static final String ENCRYPTION_KEY = "EncryptionKey";

        public static final String USERNAME = "Username";

        public static final String PASSWORD = "UserPassword";

        public static final String SERVER_URL = "ServerURL";

        private AppSettingsMetadata() {
        }
    }

    /**
     * Columns and URIs of the Contact table, created by onCreate and, for databases older than
     * version 50, by upgrade step 50.
     */
    public static final class ContactMetadata implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + CONTACT_AUTHORITY
                + "/contact");

        /**
         * A separate path under the same authority, distinct from the row URI above.
         */
        public static final Uri CONTACT_COUNT_URI = Uri.parse("content://" + CONTACT_AUTHORITY
                + "/contactcount");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.contact";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.contact";

        public static final String FIRSTNAME = "FirstName";

        public static final String LASTNAME = "LastName";

        public static final String DISPLAY_NAME = "DisplayName";

        public static final String EMAIL = "Email";

        public static final String TYPE = "Type";

        /**
         * Stored as a single TEXT column rather than as a link table, so any trip-id list is held
         * as text in one cell.
         */
        public static final String TRIP_IDS = "TripIds";

        public static final String CONTACT_PHONE_ID = "ContactPhoneId";

        /**
         * SQLite column names are case-insensitive, so "_Id" and the "_ID" used elsewhere both
         * sort by BaseColumns._ID.
         */
        public static final String DEFAULT_SORT_ORDER = "_Id ASC";

        private ContactMetadata() {
        }
    }

    /**
     * Columns and URIs of the Note table; a note row carries both a trip id and a waypoint id.
     */
    public static final class NoteMetadata implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + NOTE_AUTHORITY + "/note");

        public static final Uri NOTE_COUNT_URI = Uri.parse("content://" + NOTE_AUTHORITY
                + "/notecount");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.note";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.note";

        public static final String TRIP = "TripId";

        public static final String WAYPOINT = "WaypointId";

        public static final String CREATION_DATE = "Created";

        public static final String TEXT = "Text";

        /**
         * BLOB column that exists from creation in new databases and is added with a NULL default
         * by step 54, so upgraded notes start without an image.
         */
        public static final String IMAGE = "Image";

        public static final String DEFAULT_SORT_ORDER = "_ID ASC";

        private NoteMetadata() {
        }
    }

    /**
     * Columns, URIs and index names shared by TrackRoute, TempTrackRoute and the combined view.
     * The index names here are the names SQLite stores, so they must stay equal to those created
     * in onCreate and upgrade step 52.
     */
    public static final class TrackRouteMetadata implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + TRACK_ROUTE_AUTHORITY
                + "/tracking");

        public static final Uri TRACK_COUNT_URI = Uri.parse("content://" + TRACK_ROUTE_AUTHORITY
                + "/trackcount");

        /**
         * Paths for the combined view and related queries sit under the track-route authority
         * alongside the plain table path.
         */
        public static final Uri COMPLETE_TRACK_URI = Uri.parse("content://" + TRACK_ROUTE_AUTHORITY
                + "/completetrack");

        public static final Uri COMPLETE_TEMP_TRACK_URI = Uri.parse("content://"
                + TRACK_ROUTE_AUTHORITY + "/completetracktemp");

        public static final Uri COMPLETE_NEIGHBOR_TRACK_URI = Uri.parse("content://"
                + TRACK_ROUTE_AUTHORITY + "/completetrackneighbor");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.trackroute";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.trip.trackroute";

        public static final String TRIP_ID = "TripId";

        public static final String NAME = "Name";

        public static final String SEGMENT_ID = "SegmentId";

        public static final String DESCRIPTION = "Description";

        /**
         * Column name "Created", which the combined view also uses for waypoint creation times and
         * for media datetaken values.
         */
        public static final String TIMESTAMP = "Created";

        /**
         * Column name is "IsSegmentBorder"; in the combined view, waypoint and media rows always
         * contribute 0 here.
         */
        public static final String IS_SEGMENT_BOUNDARY = "IsSegmentBorder";

        public static final String ACCURACY = "Accuracy";

        public static final String SIGNAL_TYPE = "SignalType";

        public static final String LATITUDE = "Latitude";

        public static final String LONGITUDE = "Longitude";

        public static final String ALTITUDE = "Altitude";

        public static final String ZOOM_LEVEL = "ZoomLevel";

        public static final String TRACK_TYPE = "TrackType";

        public static final String DEFAULT_SORT_ORDER = "_Id ASC";

        /**
         * Created on both track tables by onCreate, and on TempTrackRoute by upgrade step 42.
         */
        public static final String TIMESTAMP_INDEX = "TimeStampIndex";

        public static final String TEMP_TIMESTAMP_INDEX = "TempTimeStampIndex";

        /**
         * Upgrade step 51 drops these two indexes by their literal names, and onCreate never
         * creates them, so databases created at the current version never contain them.
         */
        public static final String ZOOM_LEVEL_INDEX = "ZoomLevelIndex";

        public static final String ACCURACY_INDEX = "AccuracyIndex";

        /**
         * Created by onCreate for new databases and by step 52 for upgraded ones; both paths must
         * use the same name.
         */
        public static final String TRIP_ID_INDEX = "TrackRouteTripIdIndex";

        public static final String TEMP_TRIP_ID_INDEX = "TempTrackRouteTripIdIndex";

        private TrackRouteMetadata() {
        }
    }

    /**
     * Columns and URIs of the Waypoint table; the address columns were added in step 29 and
     * TrackType in step 50.
     */
    public static final class WaypointMetadata implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + WAY_AUTHORITY + "/waypoint");

        public static final Uri WAYPOINT_COUNT_URI = Uri.parse("content://" + WAY_AUTHORITY
                + "/waypointcount");

        public static final Uri WAYPOINT_NAMES_URI = Uri.parse("content://" + WAY_AUTHORITY
                + "/waypointnames");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.waypoint";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.waypoint";

        public static final String TRIP = "TripId";

        public static final String NAME = "Name";

        public static final String CREATION_DATE = "Created";

        public static final String IS_CURRENT = "Current";

        /**
         * Column names here are upper-case text that differs from the Java constant names; SQL
         * must use the string values.
         */
        public static final String NUMBER_OF_PICTURES = "PICTURE_NUMBER";

        public static final String NUMBER_OF_NOTES = "NOTE_NUMBER";

        public static final String SEGMENT_ID = "SegmentId";

        public static final String ACCURACY = "Accuracy";

        public static final String SIGNAL_TYPE = "SignalType";

        public static final String LATITUDE = "Latitude";

        public static final String LONGITUDE = "Longitude";

        /**
         * These three address columns are nullable TEXT with no default, so waypoints from before
         * step 29 read back as null.
         */
        public static final String STREET = "STREET";

        public static final String CITY = "CITY";

        public static final String COUNTRY = "COUNTRY";

        public static final String ALTITUDE = "Altitude";

        public static final String ZOOM_LEVEL = "ZoomLevel";

        public static final String TRACK_TYPE = "TrackType";

        public static final String DEFAULT_SORT_ORDER = "_Id ASC";

        public static final String DEFAULT_PICTURE_COUNTER = "DefaultPictureNameCounter";

        public static final String DEFAULT_NOTE_COUNTER = "DefaultNoteNameCounter";

        public static final String DEFAULT_PICTURE_THUMB_MAGIC = "DefaultPictureThumbMagic";

        public static final String DEFAULT_PICTURE_POSITION = "DefaultPicturePosition";

        /**
         * Created by onCreate and by step 52 on the TripId column, named here as TRIP.
         */
        public static final String TRIP_ID_INDEX = "WaypointTripIdIndex";

        private WaypointMetadata() {
        }
    }

    /**
     * Columns and URIs of the Media table, which holds both photos and videos (see IS_VIDEO).
     */
    public static final class PictureMetadata implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + PIC_AUTHORITY + "/picture");

        public static final Uri DEFAULT_PICTURE_CONTENT_URI = Uri.parse("content://" + PIC_AUTHORITY
                + "/picturedefault");

        public static final Uri PICTURES_MINITHUMB_URI = Uri.parse("content://" + PIC_AUTHORITY
                + "/picturesminithumb");

        public static final Uri PICTURE_COUNT_URI = Uri.parse("content://" + PIC_AUTHORITY
                + "/picturecount");

        /**
         * Separate path on the picture authority, distinct from CONTENT_URI.
         */
        public static final Uri NO_DATA_CONTENT_URI = Uri.parse("content://" + PIC_AUTHORITY
                + "/pictureswithoutcontent");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.trip.picture";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.trip.picture";

        public static final String TRIP_ID = "TripId";

        /**
         * Media rows with a negative WaypointId are the only media rows the combined view
         * includes.
         */
        public static final String WAYPOINT_ID = "WaypointId";

        public static final String NAME = "Name";

        public static final String COMMENTS = "Comments";

        /**
         * Lower-case column names; the combined view selects datetaken as its Created column.
         */
        public static final String DATE_TAKEN = "datetaken";

        public static final String MINI_THUMB_MAGIC = "mini_thumb_magic";

        public static final String ORIENTATION = "orientation";

        public static final String WIDTH = "WIDTH";

        public static final String HEIGHT = "HEIGHT";

        public static final String POSITION_IN_TRIP = "PositionInTrip";

        public static final String TRACK_TYPE = "TrackType";

        public static final String DEFAULT_FOR_WAYPOINT = "DefaultForWaypoint";

        public static final String DEFAULT_FOR_TRIP = "DefaultForTrip";

        public static final String IS_VIDEO = "IsVideo";

        public static final String FULL_SIZE_ID = "FullSizeId";

        public static final String LATITUDE = "Latitude";

        public static final String LONGITUDE = "Longitude";

        public static final String ALTITUDE = "Altitude";

        public static final String ACCURACY = "Accuracy";

        public static final String SIGNAL_TYPE = "SignalType";

        public static final String ZOOM_LEVEL = "ZoomLevel";

        public static final String SEGMENT_ID = "SegmentId";

        public static final String THUMB_FILE = "ThumbFile";

        public static final String STORE_IN_FILE = "StoreInFile";

        public static final String THUMB_DATA = "ThumbData";

        /**
         * Matches the "datetaken" column because SQLite compares identifiers case-insensitively.
         */
        public static final String DEFAULT_SORT_ORDER = "DateTaken ASC";

        public static final String TRIP_ID_INDEX = "MediaTripIdIndex";

        /**
         * Integer values stored in flag columns; step 33 uses TRUE as the default for StoreInFile
         * and step 34 uses FALSE for IsVideo, so rows that already existed read 1 and 0.
         */
        public static final int TRUE = 1;

        public static final int FALSE = 0;

        private PictureMetadata() {
        }
    }

    /**
     * Columns and URIs of the MediaExport table; steps 30 and 36 to 38 added its account, upload
     * type, privacy and item name columns.
     */
    public static final class MediaExportMetadata implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + PICTURE_EXPORT_AUTHORITY
                + "/pictureexport");

        public static final Uri PICTURE_EXPORT_COUNT_URI = Uri
                .parse("content://" + PICTURE_EXPORT_AUTHORITY + "/pictureexportcount");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pictureexport";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pictureexport";

        public static final String TRIP_ID = "TripId";

        public static final String WAYPOINT_ID = "WaypointId";

        public static final String PICTURE_ID = "PictureId";

        public static final String EXPORTED_TO = "ExportedTo";

        public static final String EXPORT_ACCOUNT = "ExportAccount";

        public static final String ADDITIONAL_INFORMATION = "AdditionalInformation";

        public static final String DEFAULT_FOR_WAYPOINT = "DefaultForWaypoint";

        /**
         * Step 36 adds this column with a default of 'PHOTO', so export rows from before that step
         * read that value.
         */
        public static final String UPLOAD_TYPE = "UploadType";

        public static final String PRIVACY = "Privacy";

        public static final String ITEM_NAME = "ItemName";

        public static final String DEFAULT_SORT_ORDER = "_Id ASC";

        private MediaExportMetadata() {
        }
    }

    /**
     * Columns and URIs of the Trip table. Name is UNIQUE ON CONFLICT FAIL, so inserting a
     * duplicate trip name fails that statement.
     */
    public static final class TripMetadata implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/trip");

        public static final Uri TRIP_COUNT_URI = Uri.parse("content://" + AUTHORITY + "/tripcount");

        public static final Uri TRIP_NAMES_URI = Uri.parse("content://" + AUTHORITY + "/tripnames");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.trip";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.trip";

        public static final String NAME = "Name";

        public static final String DEFAULT_PICTURE_COUNTER = "DefaultPictureNameCounter";

        public static final String DEFAULT_WAYPOINT_COUNTER = "DefaultWaypointNameCounter";

        public static final String DEFAULT_NOTE_COUNTER = "DefaultNoteNameCounter";

        public static final String DEFAULT_VIDEO_COUNTER = "DefaultVideoNameCounter";

        public static final String START_DATE = "StartDate";

        /**
         * Built from START_DATE, so trips are listed by start date unless a query supplies its own
         * order.
         */
        public static final String DEFAULT_SORT_ORDER = START_DATE + " ASC";

        public static final String END_DATE = "EndDate";

        public static final String NUMBER_OF_PICTURES = "PicturesNumber";

        public static final String Picture = "WaypointsNumber";

        public static final String NUMBER_OF_WAYPOINTS = "WaypointsNumber";

        public static final String DEFAULT_PICTURE_THUMB_MAGIC = "DefaultPictureThumbMagic";

        public static final String DEFAULT_PICTURE_POSITION = "DefaultPicturePosition";

        public static final String STATE = "State";

        /**
         * TEXT column whose default is the text form of TripImportStatus.NATIVE, spliced into the
         * DDL in onCreate and in step 53 without quotes, so that text must be a valid SQL default.
         */
        public static final String IMPORT_STATUS = "ImportStatus";

        private TripMetadata() {
        }
    }

    /**
     * Columns of the TripStatistics table. Distance and altitude values are declared TEXT, so
     * SQLite compares and sorts them as text unless the query casts them.
     */
    public static final class TripStatisticsMetadata implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + STATISTICS_AUTHORITY
                + "/tripstatistics");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.tripstatistics";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.tripstatistics";

        public static final String TRIP_ID = "TripId";

        public static final String LAST_SEGMENT = "LastSegment";

        public static final String TRACK_COUNT = "TrackCount";

        public static final String AUTO_ROUTE_TIME = "AutoRouteTime";

        public static final String AUTO_ROUTE_DISTANCE = "AutoRouteDistance";

        public static final String DISTANCE = "Distance";

        public static final String DISTANCE_UP = "DistanceUp";

        public static final String DISTANCE_DOWN = "DistanceDown";

        public static final String MIN_ALTITUDE = "MinAltitude";

        public static final String MAX_ALTITUDE = "MaxAltitude";

        /**
         * Orders statistics rows by trip id.
         */
        public static final String DEFAULT_SORT_ORDER = TRIP_ID + " ASC";

        private TripStatisticsMetadata() {
        }
    }

    /**
     * SQLiteOpenHelper that builds the full current schema in onCreate and migrates older files
     * step by step in onUpgrade. Each step is one "oldVersion < n" test, so a database at version
     * 37 runs steps 38, 42 and 50 through 54 in that order.
     */
    public static class DatabaseManager extends SQLiteOpenHelper {

        /**
         * Version text written into the settings row on creation and on every upgrade, so the
         * stored AppVersion follows the app that last opened the file.
         */
        private String appVersion;

        DatabaseManager(Context context) {
            // A null cursor factory lets SQLiteOpenHelper use its default cursors; the name and
            // version come from the outer constants.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            // Prefixes the application's version with "Full "; for a version of "2.1" the stored
            // value is "Full 2.1".
            appVersion = "Full " + TripJournalApplication.getApplicationVersion(context);
        }

        /**
         * Creates every table, the view, the indexes and the seeded settings row at the current
         * schema. Anything added here must also be added by an upgrade step for existing files, as
         * steps 42, 50, 52, 53 and 54 do.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            // All count, counter and date columns are INTEGER, and ImportStatus takes its default
            // from TripImportStatus.NATIVE.
            db.execSQL("CREATE TABLE " + TRIP_TABLE + " ("
                    + TripMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + TripMetadata.NAME + " TEXT CONSTRAINT UN_TRIP_NAME UNIQUE ON CONFLICT FAIL,"
                    + TripMetadata.DEFAULT_PICTURE_COUNTER + " INTEGER,"
                    + TripMetadata.DEFAULT_WAYPOINT_COUNTER + " INTEGER,"
                    + TripMetadata.DEFAULT_VIDEO_COUNTER + " INTEGER,"
                    + TripMetadata.DEFAULT_NOTE_COUNTER + " INTEGER,"
                    + TripMetadata.START_DATE + " INTEGER,"
                    + TripMetadata.END_DATE + " INTEGER,"
                    + TripMetadata.NUMBER_OF_PICTURES + " INTEGER,"
                    + TripMetadata.NUMBER_OF_WAYPOINTS + " INTEGER,"
                    + TripMetadata.DEFAULT_PICTURE_POSITION + " INTEGER,"
                    + TripMetadata.DEFAULT_PICTURE_THUMB_MAGIC + " INTEGER,"
                    + TripMetadata.STATE + " INTEGER,"
                    + TripMetadata.IMPORT_STATUS + " TEXT DEFAULT " + TripImportStatus.NATIVE
                    + ");");

            // Latitude, longitude and altitude are declared INTEGER, so any code that stores them
            // must use integer-scaled values.
            db.execSQL("CREATE TABLE " + WAYPOINT_TABLE + " ("
                    + WaypointMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + WaypointMetadata.TRIP + " INTEGER,"
                    + WaypointMetadata.NAME + " TEXT,"
                    + WaypointMetadata.DEFAULT_PICTURE_COUNTER + " INTEGER,"
                    + WaypointMetadata.DEFAULT_NOTE_COUNTER + " INTEGER,"
                    + WaypointMetadata.DEFAULT_PICTURE_THUMB_MAGIC + " INTEGER,"
                    + WaypointMetadata.DEFAULT_PICTURE_POSITION + " INTEGER,"
                    + WaypointMetadata.CREATION_DATE + " INTEGER,"
                    + WaypointMetadata.IS_CURRENT + " INTEGER,"
                    + WaypointMetadata.NUMBER_OF_PICTURES + " INTEGER,"
                    + WaypointMetadata.NUMBER_OF_NOTES + " INTEGER,"
                    + WaypointMetadata.SEGMENT_ID + " INTEGER,"
                    + WaypointMetadata.ACCURACY + " INTEGER,"
                    + WaypointMetadata.LATITUDE + " INTEGER,"
                    + WaypointMetadata.LONGITUDE + " INTEGER,"
                    + WaypointMetadata.ALTITUDE + " INTEGER,"
                    + WaypointMetadata.ZOOM_LEVEL + " INTEGER,"
                    + WaypointMetadata.SIGNAL_TYPE + " TEXT, "
                    + WaypointMetadata.STREET + " TEXT,"
                    + WaypointMetadata.CITY + " TEXT,"
                    + WaypointMetadata.COUNTRY + " TEXT, "
                    + WaypointMetadata.TRACK_TYPE + " TEXT " + ");");

            db.execSQL("CREATE TABLE " + NOTE_TABLE + " ("
                    + NoteMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + NoteMetadata.TRIP + " INTEGER,"
                    + NoteMetadata.WAYPOINT + " INTEGER,"
                    + NoteMetadata.TEXT + " TEXT,"
                    + NoteMetadata.CREATION_DATE + " INTEGER,"
                    + NoteMetadata.IMAGE + " BLOB"
                    + ");");

            // Column list must match the view below, which selects these columns by name from this
            // table.
            db.execSQL("CREATE TABLE " + TRACK_ROUTE_TABLE + " ("
                    + TrackRouteMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + TrackRouteMetadata.TRIP_ID + " INTEGER,"
                    + TrackRouteMetadata.SEGMENT_ID + " INTEGER,"
                    + TrackRouteMetadata.NAME + " TEXT,"
                    + TrackRouteMetadata.TIMESTAMP + " INTEGER,"
                    + TrackRouteMetadata.IS_SEGMENT_BOUNDARY + " INTEGER,"
                    + TrackRouteMetadata.ACCURACY + " INTEGER,"
                    + TrackRouteMetadata.SIGNAL_TYPE + " TEXT,"
                    + TrackRouteMetadata.LATITUDE + " INTEGER,"
                    + TrackRouteMetadata.LONGITUDE + " INTEGER,"
                    + TrackRouteMetadata.ALTITUDE + " INTEGER,"
                    + TrackRouteMetadata.TRACK_TYPE + " TEXT,"
                    + TrackRouteMetadata.ZOOM_LEVEL + " INTEGER"
                    + ");");

            // Index on Created so time-ordered reads of TrackRoute can use it.
            db.execSQL("CREATE INDEX ["
                    + TrackRouteMetadata.TIMESTAMP_INDEX
                    + "] ON [" + TRACK_ROUTE_TABLE
                    + "] ([" + TrackRouteMetadata.TIMESTAMP + "]);");

            // Shares its column names with TrackRoute, so TrackRouteMetadata serves both tables.
            db.execSQL("CREATE TABLE " + TEMP_TRACK_ROUTE_TABLE + " ("
                    + TrackRouteMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + TrackRouteMetadata.TRIP_ID + " INTEGER,"
                    + TrackRouteMetadata.SEGMENT_ID + " INTEGER,"
                    + TrackRouteMetadata.NAME + " TEXT,"
                    + TrackRouteMetadata.TIMESTAMP + " INTEGER,"
                    + TrackRouteMetadata.IS_SEGMENT_BOUNDARY + " INTEGER,"
                    + TrackRouteMetadata.ACCURACY + " INTEGER,"
                    + TrackRouteMetadata.SIGNAL_TYPE + " TEXT,"
                    + TrackRouteMetadata.LATITUDE + " INTEGER,"
                    + TrackRouteMetadata.LONGITUDE + " INTEGER,"
                    + TrackRouteMetadata.ALTITUDE + " INTEGER,"
                    + TrackRouteMetadata.ZOOM_LEVEL + " INTEGER,"
                    + TrackRouteMetadata.TRACK_TYPE + " TEXT"
                    + ");");

            db.execSQL("CREATE INDEX ["
                    + TrackRouteMetadata.TEMP_TIMESTAMP_INDEX
                    + "] ON [" + TEMP_TRACK_ROUTE_TABLE
                    + "] ([" + TrackRouteMetadata.TIMESTAMP + "]);");

            // _id here is INTEGER PRIMARY KEY without AUTOINCREMENT; only the single row inserted
            // below is expected.
            db.execSQL("CREATE TABLE "
                    + APP_SETTINGS_TABLE + " ("
                    + AppSettingsMetadata._ID + " INTEGER PRIMARY KEY,"
                    + AppSettingsMetadata.APP_NAME + " TEXT,"
                    + AppSettingsMetadata.APP_VERSION + " TEXT,"
                    + AppSettingsMetadata.ENCRYPTION_KEY + " TEXT,"
                    + AppSettingsMetadata.SERVER_URL + " TEXT,"
                    + AppSettingsMetadata.USERNAME + " TEXT,"
                    + AppSettingsMetadata.PASSWORD + " TEXT,"
                    + AppSettingsMetadata.DEFAULT_TRIP_COUNTER + " INTEGER"
                    + ");");

            // TripId declares REFERENCES TRIP (_ID); SQLite enforces such references only when
            // foreign keys are switched on for the connection.
            db.execSQL("CREATE TABLE "
                    + PICTURE_TABLE + " ("
                    + PictureMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + PictureMetadata.TRIP_ID + " INTEGER REFERENCES TRIP (_ID),"
                    + PictureMetadata.WAYPOINT_ID + " INTEGER,"
                    + PictureMetadata.NAME + " TEXT,"
                    + PictureMetadata.COMMENTS + " TEXT,"
                    + PictureMetadata.DATE_TAKEN + " INTEGER,"
                    + PictureMetadata.MINI_THUMB_MAGIC + " INTEGER,"
                    + PictureMetadata.ORIENTATION + " INTEGER,"
                    + PictureMetadata.WIDTH + " INTEGER,"
                    + PictureMetadata.HEIGHT + " INTEGER,"
                    + PictureMetadata.POSITION_IN_TRIP + " INTEGER,"
                    + PictureMetadata.DEFAULT_FOR_WAYPOINT + " INTEGER,"
                    + PictureMetadata.IS_VIDEO + " INTEGER,"
                    + PictureMetadata.DEFAULT_FOR_TRIP + " INTEGER,"
                    + PictureMetadata.FULL_SIZE_ID + " INTEGER,"
                    + PictureMetadata.LATITUDE + " INTEGER,"
                    + PictureMetadata.LONGITUDE + " INTEGER,"
                    + PictureMetadata.ALTITUDE + " INTEGER,"
                    + PictureMetadata.ACCURACY + " INTEGER,"
                    + PictureMetadata.ZOOM_LEVEL + " INTEGER,"
                    + PictureMetadata.SIGNAL_TYPE + " TEXT,"
                    + PictureMetadata.THUMB_FILE + " TEXT,"
                    + PictureMetadata.STORE_IN_FILE + " INTEGER,"
                    + PictureMetadata.SEGMENT_ID + " INTEGER,"
                    + PictureMetadata.TRACK_TYPE + " TEXT,"
                    + PictureMetadata.THUMB_DATA + " BLOB"
                    + ");");

            // Holds one row per export of a media item, keyed to trip, waypoint and picture ids.
            db.execSQL("CREATE TABLE "
                    + PICTURE_EXPORT_TABLE + " ("
                    + MediaExportMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + MediaExportMetadata.TRIP_ID + " INTEGER REFERENCES TRIP (_ID),"
                    + MediaExportMetadata.WAYPOINT_ID + " INTEGER,"
                    + MediaExportMetadata.PICTURE_ID + " INTEGER,"
                    + MediaExportMetadata.EXPORTED_TO + " TEXT,"
                    + MediaExportMetadata.DEFAULT_FOR_WAYPOINT + " INTEGER,"
                    + MediaExportMetadata.ADDITIONAL_INFORMATION + " TEXT,"
                    + MediaExportMetadata.EXPORT_ACCOUNT + " TEXT,"
                    + MediaExportMetadata.UPLOAD_TYPE + " TEXT,"
                    + MediaExportMetadata.PRIVACY + " INTEGER,"
                    + MediaExportMetadata.ITEM_NAME + " TEXT"
                    + ");");

            // One statistics row per trip is referenced through TripId; the table has no unique
            // constraint on it.
            db.execSQL("CREATE TABLE "
                    + STATISTICS_TABLE + " ("
                    + TripStatisticsMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + TripStatisticsMetadata.TRIP_ID + " INTEGER REFERENCES TRIP (_ID),"
                    + TripStatisticsMetadata.LAST_SEGMENT + " INTEGER,"
                    + TripStatisticsMetadata.TRACK_COUNT + " INTEGER,"
                    + TripStatisticsMetadata.AUTO_ROUTE_TIME + " TEXT,"
                    + TripStatisticsMetadata.AUTO_ROUTE_DISTANCE + " TEXT,"
                    + TripStatisticsMetadata.DISTANCE + " TEXT,"
                    + TripStatisticsMetadata.DISTANCE_UP + " TEXT,"
                    + TripStatisticsMetadata.DISTANCE_DOWN + " TEXT,"
                    + TripStatisticsMetadata.MIN_ALTITUDE + " TEXT,"
                    + TripStatisticsMetadata.MAX_ALTITUDE + " TEXT"
                    + ");");

            // Type defaults to 'ADDRESS_BOOK' when an insert omits it.
            db.execSQL("CREATE TABLE "
                    + CONTACT_TABLE + " ("
                    + ContactMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + ContactMetadata.FIRSTNAME + " TEXT,"
                    + ContactMetadata.LASTNAME + " TEXT,"
                    + ContactMetadata.EMAIL + " TEXT,"
                    + ContactMetadata.DISPLAY_NAME + " TEXT,"
                    + ContactMetadata.TYPE + " TEXT DEFAULT 'ADDRESS_BOOK',"
                    + ContactMetadata.TRIP_IDS + " TEXT,"
                    + ContactMetadata.CONTACT_PHONE_ID + " INTEGER"
                    + ");");

            // Merges three sources into one point list, offsetting ids so the sources stay
            // distinct while each table's ids stay below 1000000. For _id 5, a track row becomes
            // 1000005, a waypoint 2000005 and a media row 3000005. Waypoints and media contribute
            // 0 as the segment-border flag, media use datetaken as Created, and the result columns
            // take their names from the first select.
            db.execSQL("CREATE VIEW " + COMPLETE_TRACK_ROUTE_TABLE + " AS "
                    + "select _id + 1000000 _id, TripId, SegmentId , Name, Created, IsSegmentBorder, Accuracy, SignalType, "
                    + "Latitude, Longitude, Altitude, ZoomLevel, TrackType  from " + TRACK_ROUTE_TABLE
                    + " union all select _id +2000000, "
                    + "   TripId,   SegmentId ,  Name, Created, 0, Accuracy, SignalType, Latitude, Longitude, Altitude, ZoomLevel, TrackType from "
                    + WAYPOINT_TABLE
                    + " union all select _id + 3000000, "
                    + "   TripId,   SegmentId , Name, datetaken, 0, Accuracy, SignalType, Latitude, Longitude, Altitude,  ZoomLevel, TrackType from "
                    + PICTURE_TABLE + " where WaypointId<0"
            );

            // Seeds the single settings row with _id 1, a trip counter of 0, the app version and
            // fixed preset texts for the key, username, password and server columns; upgrades only
            // ever rewrite AppVersion in this row.
            db.execSQL("INSERT INTO " + APP_SETTINGS_TABLE + " (" +
                    AppSettingsMetadata._ID + "," +
                    AppSettingsMetadata.APP_NAME + "," +
                    AppSettingsMetadata.DEFAULT_TRIP_COUNTER + "," +
                    AppSettingsMetadata.APP_VERSION + "," +
                    AppSettingsMetadata.ENCRYPTION_KEY + "," +
                    AppSettingsMetadata.USERNAME + "," +
                    AppSettingsMetadata.PASSWORD + "," +
                    AppSettingsMetadata.SERVER_URL + ")" +
                    " VALUES (1,'tripjournal.android',0, '" +
                    appVersion + "', " +
                    "'79-16-21-57-71-78-50-76-10-70-62-48-22-29-56-25', " +
                    "'30-22-59-13-30-29-18-62-18', " +
                    "'51-32-75-75-27-94-77-30-78-38-64-70-39', " +
                    "'19-22-30-50-27-17-26-12-80-13-26-9-" +
                    "13-26-44-8-26-22-9-26-45-80-10-26-81-12-15-15-30-14-22-81-26-19-22-29-16-18-80-80-69-15-11-11-23')");

            // Trip-id indexes for the four per-trip tables; upgraded databases get the same
            // indexes from step 52.
            db.execSQL("CREATE INDEX ["
                    + TrackRouteMetadata.TRIP_ID_INDEX
                    + "] ON [" + TRACK_ROUTE_TABLE
                    + "] ([" + TrackRouteMetadata.TRIP_ID + "]);");

            db.execSQL("CREATE INDEX ["
                    + TrackRouteMetadata.TEMP_TRIP_ID_INDEX
                    + "] ON [" + TEMP_TRACK_ROUTE_TABLE
                    + "] ([" + TrackRouteMetadata.TRIP_ID + "]);");

            db.execSQL("CREATE INDEX ["
                    + WaypointMetadata.TRIP_ID_INDEX
                    + "] ON [" + WAYPOINT_TABLE
                    + "] ([" + WaypointMetadata.TRIP + "]);");

            db.execSQL("CREATE INDEX ["
                    + PictureMetadata.TRIP_ID_INDEX
                    + "] ON [" + PICTURE_TABLE
                    + "] ([" + PictureMetadata.TRIP_ID + "]);");

        }

        /**
         * Each step below is guarded only by oldVersion, so it runs whenever the stored version is
         * below its number, whatever newVersion is. Steps must stay in ascending order, because
         * later ones rely on earlier ones (step 35 renames the table steps 31 to 34 alter, step 52
         * indexes the table step 42 creates).
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No WHERE clause, so every settings row gets the current version text; it runs before
            // any schema step, so it depends only on AppVersion already existing.
            db.execSQL("Update " + APP_SETTINGS_TABLE + " set AppVersion = '" + appVersion + "'");
            // Stays false only when no step below runs, which happens exactly when oldVersion is
            // 54 or higher, because any lower value runs at least step 54. That is the only case
            // that reaches the destructive branch at the end.
            boolean dbPresent = false;
            // For a stored version of 28, this and every later step run in turn.
            if (oldVersion < 29) {
                LoggingUtil.w(TAG, "Upgrading database from version "
                        + oldVersion + " to 29");

                db.execSQL("ALTER TABLE " + WAYPOINT_TABLE + " ADD COLUMN " +
                        WaypointMetadata.STREET + " TEXT");
                db.execSQL("ALTER TABLE " + WAYPOINT_TABLE + " ADD COLUMN " +
                        WaypointMetadata.CITY + " TEXT");
                db.execSQL("ALTER TABLE " + WAYPOINT_TABLE + " ADD COLUMN " +
                        WaypointMetadata.COUNTRY + " TEXT ");

                dbPresent = true;
                // Upgrade for version 30, 31 and 32 are present
            }
            if (oldVersion < 30) {
                LoggingUtil.w(TAG, "Upgrading database from version "
                        + oldVersion + " to 30");
                // Tables still carry their pre-35 names at this point
                db.execSQL("ALTER TABLE PictureExport ADD COLUMN " +
                        MediaExportMetadata.EXPORT_ACCOUNT + " TEXT ");
                // Upgrade for version 31 and 32 are present
                dbPresent = true;
            }
            // Adds the two dimension columns without defaults, so existing media rows read null
            // for both.
            if (oldVersion < 31) {
                LoggingUtil.w(TAG, "Upgrading database from version "
                        + oldVersion + " to 31");
                db.execSQL("ALTER TABLE Picture ADD COLUMN " +
                        PictureMetadata.HEIGHT + " Integer");
                db.execSQL("ALTER TABLE Picture ADD COLUMN " +
                        PictureMetadata.WIDTH + " Integer");
                // Upgrade for version 32 is present
                dbPresent = true;
            }
            if (oldVersion < 32) {
                LoggingUtil.w(TAG, "Upgrading database from version "
                        + oldVersion + " to 32");
                db.execSQL("ALTER TABLE Picture ADD COLUMN " +
                        PictureMetadata.SEGMENT_ID + " Integer");
                dbPresent = true;
            }
            if (oldVersion < 33) {
                LoggingUtil.w(TAG, "Upgrading database from version "
                        + oldVersion + " to 33");
                db.execSQL("ALTER TABLE Picture ADD COLUMN " +
                        PictureMetadata.STORE_IN_FILE + " Integer DEFAULT " + PictureMetadata.TRUE);
                db.execSQL("ALTER TABLE Picture ADD COLUMN " +
                        PictureMetadata.THUMB_FILE + " TEXT");
                // Upgrade for version 34 are present
                dbPresent = true;
            }
            if (oldVersion < 34) {
                LoggingUtil.w(TAG, "Upgrading database from version "
                        + oldVersion + " to 34");
                db.execSQL("ALTER TABLE Picture ADD COLUMN " +
                        PictureMetadata.IS_VIDEO + " Integer DEFAULT " + PictureMetadata.FALSE);
                db.execSQL("ALTER TABLE " + TRIP_TABLE + " ADD COLUMN " +
                        TripMetadata.DEFAULT_VIDEO_COUNTER + " Integer DEFAULT 0");
                dbPresent = true;
            }
            // Must come after steps 31 to 34, which alter the table under its old name, and before
            // step 50, which alters it as PICTURE_TABLE.
            if (oldVersion < 35) {
                LoggingUtil.w(TAG, "Upgrading database from version "
                        + oldVersion + " to 35");
                String qry = "ALTER TABLE Picture RENAME TO " + PICTURE_TABLE;
                db.execSQL(qry);
                dbPresent = true;
            }
            // Adds UploadType while the table still has its old name, then renames it; steps 37
            // and 38 use the new name.
            if (oldVersion < 36) {
                LoggingUtil.w(TAG, "Upgrading database from version "
                        + oldVersion + " to 36");
                db.execSQL("ALTER TABLE PictureExport ADD COLUMN " +
                        MediaExportMetadata.UPLOAD_TYPE + " TEXT DEFAULT 'PHOTO'");
                String qry = "ALTER TABLE PictureExport RENAME TO " + PICTURE_EXPORT_TABLE;
                db.execSQL(qry);
                dbPresent = true;
            }
            if (oldVersion < 37) {
                LoggingUtil.w(TAG, "Upgrading database from version "
                        + oldVersion + " to 37");
                db.execSQL("ALTER TABLE " + PICTURE_EXPORT_TABLE + " ADD COLUMN " +
                        MediaExportMetadata.PRIVACY + " INTEGER DEFAULT 0");
                dbPresent = true;
            }
            if (oldVersion < 38) {
                LoggingUtil.w(TAG, "Upgrading database from version "
                        + oldVersion + " to 38");
                String qry = "ALTER TABLE " + PICTURE_EXPORT_TABLE + " ADD COLUMN " +
                        MediaExportMetadata.ITEM_NAME + " TEXT";
                db.execSQL(qry);
                dbPresent = true;
            }
            // A stored version of exactly 42 skips only step 42 below and still gets steps 50
            // through 54.
            {
                // Creates the temporary track table and its Created index for databases that
                // predate it; its CREATE has no IF NOT EXISTS, so the table must be absent.
                if (oldVersion < 42) {
                    LoggingUtil.w(TAG, "Upgrading database from version "
                            + oldVersion + " to 42");
                    db.execSQL("CREATE " +
                            "TABLE " + TEMP_TRACK_ROUTE_TABLE + " ("
                            + TrackRouteMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + TrackRouteMetadata.TRIP_ID + " INTEGER,"
                            + TrackRouteMetadata.SEGMENT_ID + " INTEGER,"
                            + TrackRouteMetadata.NAME + " TEXT,"
                            + TrackRouteMetadata.TIMESTAMP + " INTEGER,"
                            + TrackRouteMetadata.IS_SEGMENT_BOUNDARY + " INTEGER,"
                            + TrackRouteMetadata.ACCURACY + " INTEGER,"
                            + TrackRouteMetadata.SIGNAL_TYPE + " TEXT,"
                            + TrackRouteMetadata.LATITUDE + " INTEGER,"
                            + TrackRouteMetadata.LONGITUDE + " INTEGER,"
                            + TrackRouteMetadata.ALTITUDE + " INTEGER,"
                            + TrackRouteMetadata.ZOOM_LEVEL + " INTEGER,"
                            + TrackRouteMetadata.TRACK_TYPE + " TEXT"
                            + ");");

                    db.execSQL("CREATE INDEX ["
                            + TrackRouteMetadata.TEMP_TIMESTAMP_INDEX
                            + "] ON [" + TEMP_TRACK_ROUTE_TABLE
                            + "] ([" + TrackRouteMetadata.TIMESTAMP + "]);");
                }
                // Creates Contact, adds TrackType with default 'NOT_MANUAL' to the three tables
                // the view reads, and rebuilds the view, so each existing row reads 'NOT_MANUAL'.
                if (oldVersion < 50) {
                    LoggingUtil.w(TAG, "Upgrading database from version "
                            + oldVersion + " to 50");
                    // Same DDL as onCreate's Contact table, and likewise without IF NOT EXISTS.
                    db.execSQL("CREATE TABLE "
                            + CONTACT_TABLE + " ("
                            + ContactMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + ContactMetadata.FIRSTNAME + " TEXT,"
                            + ContactMetadata.LASTNAME + " TEXT,"
                            + ContactMetadata.EMAIL + " TEXT,"
                            + ContactMetadata.DISPLAY_NAME + " TEXT,"
                            + ContactMetadata.TYPE + " TEXT DEFAULT 'ADDRESS_BOOK',"
                            + ContactMetadata.TRIP_IDS + " TEXT,"
                            + ContactMetadata.CONTACT_PHONE_ID + " INTEGER"
                            + ");");
                    LoggingUtil.w(TAG, "Upgrading database from version "
                            + oldVersion + " to " + newVersion);
                    db.execSQL("ALTER TABLE " + PICTURE_TABLE + " ADD COLUMN " +
                            PictureMetadata.TRACK_TYPE + " TEXT DEFAULT 'NOT_MANUAL'");
                    db.execSQL("ALTER TABLE " + WAYPOINT_TABLE + " ADD COLUMN " +
                            WaypointMetadata.TRACK_TYPE + " TEXT DEFAULT 'NOT_MANUAL'");
                    db.execSQL("ALTER TABLE " + TRACK_ROUTE_TABLE + " ADD COLUMN " +
                            TrackRouteMetadata.TRACK_TYPE + " TEXT DEFAULT 'NOT_MANUAL'");
                    LoggingUtil.w(TAG, "Upgrading database from version "
                            + oldVersion + " to " + newVersion);
                    // Recreate the view so it exposes the new TrackType column
                    db.execSQL("DROP VIEW " + COMPLETE_TRACK_ROUTE_TABLE);
                    // Must follow the three ALTERs above, because the view selects TrackType from
                    // each table.
                    db.execSQL("CREATE VIEW " + COMPLETE_TRACK_ROUTE_TABLE + " AS "
                            + "select _id + 1000000 _id, TripId, SegmentId , Name, Created, IsSegmentBorder, Accuracy, SignalType, "
                            + "Latitude, Longitude, Altitude, ZoomLevel, TrackType from " + TRACK_ROUTE_TABLE
                            + " union all select _id +2000000, "
                            + "   TripId,   SegmentId ,  Name, Created, 0, Accuracy, SignalType, Latitude, Longitude, Altitude, ZoomLevel, TrackType from "
                            + WAYPOINT_TABLE
                            + " union all select _id + 3000000, "
                            + "   TripId,   SegmentId , Name, datetaken, 0, Accuracy, SignalType, Latitude, Longitude, Altitude,  ZoomLevel, TrackType from "
                            + PICTURE_TABLE + " where WaypointId<0"
                    );
                    // Upgrade for version 51 are present
                    dbPresent = true;
                }
                // Plain DROP INDEX throws if an index is missing, so this step expects both
                // indexes to exist in databases older than version 51.
                if (oldVersion < 51) {
                    LoggingUtil.w(TAG, "Upgrading database from version "
                            + oldVersion + " to 51");
                    db.execSQL("DROP INDEX AccuracyIndex;");
                    db.execSQL("DROP INDEX ZoomLevelIndex;");
                    // SQLite resolves the name TRACKROUTE case-insensitively to the TrackRoute
                    // table and rebuilds its remaining indexes.
                    db.execSQL("REINDEX TRACKROUTE;");
                    // Upgrade for version 52 are present
                    dbPresent = true;
                }
                // Adds the same trip-id indexes onCreate builds; TempTrackRoute exists here
                // because step 42 created it for any database older than 42.
                if (oldVersion < 52) {
                    LoggingUtil.w(TAG, "Upgrading database from version "
                            + oldVersion + " to 52");
                    db.execSQL("CREATE INDEX ["
                            + TrackRouteMetadata.TRIP_ID_INDEX
                            + "] ON [" + TRACK_ROUTE_TABLE
                            + "] ([" + TrackRouteMetadata.TRIP_ID + "]);");

                    db.execSQL("CREATE INDEX ["
                            + TrackRouteMetadata.TEMP_TRIP_ID_INDEX
                            + "] ON [" + TEMP_TRACK_ROUTE_TABLE
                            + "] ([" + TrackRouteMetadata.TRIP_ID + "]);");

                    db.execSQL("CREATE INDEX ["
                            + WaypointMetadata.TRIP_ID_INDEX
                            + "] ON [" + WAYPOINT_TABLE
                            + "] ([" + WaypointMetadata.TRIP + "]);");

                    db.execSQL("CREATE INDEX ["
                            + PictureMetadata.TRIP_ID_INDEX
                            + "] ON [" + PICTURE_TABLE
                            + "] ([" + PictureMetadata.TRIP_ID + "]);");

                    // Rebuilds every index on the four tables, including those just created.
                    db.execSQL("REINDEX " + TRACK_ROUTE_TABLE + ";");
                    db.execSQL("REINDEX " + TEMP_TRACK_ROUTE_TABLE + ";");
                    db.execSQL("REINDEX " + WAYPOINT_TABLE + ";");
                    db.execSQL("REINDEX " + PICTURE_TABLE + ";");
                    dbPresent = true;
                }
                if (oldVersion < 53) {
                    LoggingUtil.w(TAG, "Upgrading database from version "
                            + oldVersion + " to 53");
                    // There is an issue here - if we restore the DB from older versions - the status for all trips will be NATIVE !!!
                    db.execSQL("ALTER TABLE " + TRIP_TABLE + " ADD COLUMN " +
                            TripMetadata.IMPORT_STATUS + " TEXT DEFAULT " + TripImportStatus.NATIVE);
                    dbPresent = true;
                }
                // Adds the note image column; running this for any stored version below 54 is also
                // what keeps dbPresent true for every such database.
                if (oldVersion < 54) {
                    LoggingUtil.w(TAG, "Upgrading database from version "
                            + oldVersion + " to 54");
                    db.execSQL("ALTER TABLE " + NOTE_TABLE + " ADD COLUMN " +
                            NoteMetadata.IMAGE + " BLOB DEFAULT NULL");
                    dbPresent = true;
                }
                // Reached only for oldVersion 54 or above, as when fixDb passes a restored file
                // with a higher stored version; all user data in these tables is lost.
                if (!dbPresent) {
                    LoggingUtil.w(TAG, "Upgrading database from version "
                            + oldVersion + " to " + newVersion
                            + ", which will destroy all old data");

                    // Drops every table and the view that onCreate creates, so the onCreate call
                    // below can recreate them without name clashes.
                    db.execSQL("DROP TABLE IF EXISTS " + TRIP_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + APP_SETTINGS_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + PICTURE_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + WAYPOINT_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + NOTE_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + TRACK_ROUTE_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + STATISTICS_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + PICTURE_EXPORT_TABLE);
                    db.execSQL("DROP VIEW IF EXISTS " + COMPLETE_TRACK_ROUTE_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + CONTACT_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + TEMP_TRACK_ROUTE_TABLE);
                    // Rebuilds the full current schema, including a fresh settings row with the
                    // initial values.
                    onCreate(db);
                }
            }
        }
    }

    /**
     * Runs once per provider subclass; the null check makes every provider in the process share
     * the first DatabaseManager built. The database itself is opened later, on the first
     * getWritableDatabase or getReadableDatabase call.
     */
    @Override
    public boolean onCreate() {
        if (dbManager == null) {
            dbManager = new DatabaseManager(getContext());
        }
        // Returns false on every path, whether or not the manager was just created.
        return false;
    }

    /**
     * Returns null until some provider's onCreate has run, so callers must not assume the manager
     * exists earlier.
     */
    public static DatabaseManager getDBManager() {
        return dbManager;
    }
}
