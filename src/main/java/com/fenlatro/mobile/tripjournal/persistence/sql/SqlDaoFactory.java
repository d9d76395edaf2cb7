/*
 * Builds one instance of each SQL-backed DAO over a shared ContentResolver, wraps each in a
 * logging proxy from LoggingUtil, and hands out only the wrapped versions. The DAOs refer to each
 * other in cycles, for example trip and waypoint, or note and waypoint. For that reason they are
 * created without dependencies and then wired through setters once every proxy exists. Each
 * concrete DAO receives the proxies of its peers, so calls between DAOs go through the wrappers as
 * well. The factory can also write the rows of the main tables into one timestamped text file.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Binder;

import com.fenlatro.mobile.tripjournal.TripJournalApplication;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.persistence.ApplicationSettingsDao;
import com.fenlatro.mobile.tripjournal.persistence.DaoFactory;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournal.persistence.NoteDao;
import com.fenlatro.mobile.tripjournal.persistence.StatisticsDao;
import com.fenlatro.mobile.tripjournal.persistence.TrackDao;
import com.fenlatro.mobile.tripjournal.persistence.TripDao;
import com.fenlatro.mobile.tripjournal.persistence.WaypointDao;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * All the DB accessing DAOS use a ContentProvider for the actual access. They
 * are wrapped by Java dynamic Proxies in order to provide logging.
 */
public class SqlDaoFactory extends Binder implements DaoFactory {

    /**
     * The content Resolver.
     */
    private ContentResolver contentResolver;

    /**
     * These fields hold the proxies, not the concrete DAOs, and the getters below return them.
     */
    private MediaDao pictureDao;
    private TripDao tripDao;
    private TrackDao trackDao;
    private NoteDao noteDao;
    private WaypointDao waypointDao;
    private StatisticsDao statisticsDao;
    private ApplicationSettingsDao applicationSettingsDao;

    /**
     * Constructor is passing the contentResolver which lets the DAOs
     * communicate with the corresponding 'content' providers.
     *
     * @param contentResolver the resolver
     */
    public SqlDaoFactory(ContentResolver contentResolver) {

        // Kept only for dumpTable; each DAO is given its own reference to the same resolver.
        this.contentResolver = contentResolver;

        // The constructors take only the resolver, so the cyclic references can be set after every
        // object exists.
        final SqlNoteDao sqlNoteDao = new SqlNoteDao(contentResolver);
        final SqlTripDao sqlTripDao = new SqlTripDao(contentResolver);
        final SqlTrackDao sqlTrackDao = new SqlTrackDao(contentResolver);
        final SqlWaypointDao sqlWaypointDao = new SqlWaypointDao(contentResolver);
        final SqlStatisticsDao sqlStatisticsDao = new SqlStatisticsDao(contentResolver);
        final SqlMediaDao sqlPictureDao = new SqlMediaDao(contentResolver);
        final SqlApplicationSettingsDao sqlApplicationSettingsDao = new SqlApplicationSettingsDao(contentResolver);

        // -------- Create the dynamic proxies -----------------------

        noteDao = LoggingUtil.getLoggingProxy(NoteDao.class, sqlNoteDao);
        tripDao = LoggingUtil.getLoggingProxy(TripDao.class, sqlTripDao);
        trackDao = LoggingUtil.getLoggingProxy(TrackDao.class, sqlTrackDao);
        waypointDao = LoggingUtil.getLoggingProxy(WaypointDao.class, sqlWaypointDao);
        statisticsDao = LoggingUtil.getLoggingProxy(StatisticsDao.class, sqlStatisticsDao);
        pictureDao = LoggingUtil.getLoggingProxy(MediaDao.class, sqlPictureDao);
        // Every proxy must be created before the wiring below, because the setters are handed
        // these proxies. The setters then act on the same concrete objects that were passed to
        // getLoggingProxy.
        applicationSettingsDao = LoggingUtil.getLoggingProxy(ApplicationSettingsDao.class,
                sqlApplicationSettingsDao);

        // ----- Setup the dependencies between the DAOs ------------

        // the Trip Dao is using all the others through the wrappers
        sqlTripDao.setNoteDao(noteDao);
        // The trip DAO receives all six other DAOs. It is the only DAO that is given the settings
        // DAO.
        sqlTripDao.setPictureDao(pictureDao);
        sqlTripDao.setStatisticsDao(statisticsDao);
        sqlTripDao.setWaypointDao(waypointDao);
        sqlTripDao.setTrackDao(trackDao);
        sqlTripDao.setApplicationSettingsDao(applicationSettingsDao);

        // setup for the Track DAO
        sqlTrackDao.setStatisticsDao(statisticsDao);
        sqlTrackDao.setWaypointDao(waypointDao);

        // setup for the Waypoint DAO
        sqlWaypointDao.setTripDao(tripDao);
        // The waypoint and trip DAOs reference each other, each through the other's proxy.
        sqlWaypointDao.setStatisticsDao(statisticsDao);
        sqlWaypointDao.setNoteDao(noteDao);
        sqlWaypointDao.setPictureDao(pictureDao);

        // setup for the statsitics dao
        sqlStatisticsDao.setTrackDao(trackDao);

        // pictureDao
        sqlPictureDao.setTripDao(tripDao);
        // The media DAO also points back to the trip and waypoint DAOs, which themselves hold the
        // media proxy.
        sqlPictureDao.setWaypointDao(waypointDao);

        // setup for note
        sqlNoteDao.setTripDao(tripDao);
        sqlNoteDao.setWaypointDao(waypointDao);
    }

    /**
     * Dumps a table's contents.
     */
    private void dumpTable(final Uri contentUri, final StringBuilder buffer) {
        // A header line precedes each table, so the sections of the combined dump can be told
        // apart.
        buffer.append("Dumping table ").append(contentUri).append('\n');

        Cursor c = null;
        try {
            // A null projection and null selection return every column of every row.
            c = contentResolver.query(contentUri, null, null, null, null);
            DatabaseUtils.dumpCursor(c, buffer);
        } finally {
            // Closing in finally releases the cursor even if dumping the rows throws.
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Dumps all the tables.
     */
    @Override
    public void dumpDatabase() {
        StringBuilder buffer = new StringBuilder(256);

        // dump all the tables
        dumpTable(ContentProviderBase.TripMetadata.CONTENT_URI, buffer);
        // The eight tables are appended in this order into one shared buffer, which is written out
        // once at the end.
        dumpTable(ContentProviderBase.TripStatisticsMetadata.CONTENT_URI, buffer);
        dumpTable(ContentProviderBase.TrackRouteMetadata.CONTENT_URI, buffer);
        dumpTable(ContentProviderBase.NoteMetadata.CONTENT_URI, buffer);
        dumpTable(ContentProviderBase.PictureMetadata.CONTENT_URI, buffer);
        dumpTable(ContentProviderBase.WaypointMetadata.CONTENT_URI, buffer);
        dumpTable(ContentProviderBase.MediaExportMetadata.CONTENT_URI, buffer);
        dumpTable(ContentProviderBase.ContactMetadata.CONTENT_URI, buffer);

        final File dir = new File(TripJournalApplication.APPLICATION_FOLDER + "/dbdump");
        // The return value of mkdirs is ignored. If the folder cannot be created, the FileWriter
        // below throws an IOException, which is caught.
        dir.mkdirs();
        // The name uses the current time in milliseconds, so each call writes a new file instead
        // of overwriting an earlier dump.
        final File dumpFile = new File(dir, "dbdump_" + System.currentTimeMillis() + ".txt");
        try {
            final PrintWriter writer = new PrintWriter(new FileWriter(dumpFile));
            writer.write(buffer.toString());
            writer.close();
        } catch (IOException e) {
            // Write failures are only logged, and dumpDatabase returns normally.
            LoggingUtil.e("SqlDaoFactory", e.getMessage(), e);
        }
    }

    /**
     * Each getter returns the logging proxy built in the constructor, never the concrete SQL DAO.
     */
    @Override
    public MediaDao getMediaDao() {
        return pictureDao;
    }

    @Override
    public TrackDao getTrackDao() {
        return trackDao;
    }

    @Override
    public TripDao getTripDao() {
        return tripDao;
    }

    @Override
    public WaypointDao getWaypointDao() {
        return waypointDao;
    }

    @Override
    public StatisticsDao getStatisticsDao() {
        return statisticsDao;
    }

    @Override
    public NoteDao getNoteDao() {
        return noteDao;
    }

    @Override
    public ApplicationSettingsDao getApplicationSettingsDao() {
        return applicationSettingsDao;
    }
}
