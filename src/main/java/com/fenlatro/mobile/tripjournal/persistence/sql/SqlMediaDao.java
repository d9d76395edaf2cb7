/*
 * Reads and writes trip media rows, both pictures and videos, through a content resolver, and
 * keeps the owning trip and waypoint in step with them. Query methods build a selection on the
 * media columns and return either a raw provider cursor or a PictureDataLazyCursor wrapper, or map
 * a single row to a Picture via ObjectMapper. Saves and deletes also adjust the trip and waypoint
 * picture counts and default-picture markers, and patch two minithumb stores: the per-trip
 * TripMiniThumbFile and the shared TripDefaultPhotosMinithumbFile. A zero thumb magic on a trip or
 * waypoint is the marker for "no default yet", and the save and delete paths test and restore it.
 * setTripDao and setWaypointDao must be called before any save or delete, because those paths read
 * and write parents through both DAOs.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.maps.GeoPoint;
import com.fenlatro.mobile.tripjournal.TripJournalApplication;
import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.PhotoUtils;
import com.fenlatro.mobile.tripjournal.common.PropertiesUtil;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournal.persistence.TripDao;
import com.fenlatro.mobile.tripjournal.persistence.WaypointDao;
import com.fenlatro.mobile.tripjournal.persistence.sql.ContentProviderBase.PictureMetadata;
import com.fenlatro.mobile.tripjournal.photo.image.gallery.TripDefaultPhotosMinithumbFile;
import com.fenlatro.mobile.tripjournal.photo.image.gallery.TripMiniThumbFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Implementation of the MediaDao interface on top of the content provider.
 * 
 */
public class SqlMediaDao extends BaseSqlDao implements MediaDao {

    /**
     * Log tag used by every LoggingUtil call in this class.
     */
    private static String TAG = "SqlPictureDao";

    /**
     * Parent DAOs are injected by setter rather than through the constructor, and stay null until
     * set; the save and delete paths call them without a null check.
     */
    private TripDao tripDao;
    private WaypointDao waypointDao;


    public void setTripDao(TripDao tripDao) {
        this.tripDao = tripDao;
    }

    public void setWaypointDao(WaypointDao waypointDao) {
        this.waypointDao = waypointDao;
    }



    /**
     * The resolver is handed to BaseSqlDao, which supplies the inherited contentResolver field
     * that every query below uses.
     */
    public SqlMediaDao(ContentResolver resolver) {
        super(resolver);
    }

    @Override
    public Cursor getMediaItem(int photoId) {
        // Lazy-blob cursor over the single row whose _id matches; the caller must close it.
        return getMediaItems("_id=?", new String[] { String.valueOf(photoId) });
    }

    @Override
    public Cursor getMediaItems(int tripId) {
        return getMediaItems("TripId=?", new String[] { String.valueOf(tripId) });
    }

    @Override
    public Cursor getTripMediaItems(int tripId) {
        // A negative WaypointId marks items that belong to the trip itself rather than to a
        // waypoint.
        return getMediaItems("TripId=? AND WaypointId<0", new String[] { String.valueOf(tripId) });
    }

    @Override
    public Cursor getTripPictures(int tripId) {
        return getMediaItems("TripId=? AND WaypointId<0  AND IsVideo=0", new String[] { String.valueOf(tripId) });
    }

    @Override
    public Cursor getTripVideos(int tripId) {
        return getMediaItems("TripId=? AND WaypointId<0  AND IsVideo=1", new String[] { String.valueOf(tripId) });
    }

    @Override
    public Cursor getAllMediaItemsWithData(int tripId) {
        // Same selection as getMediaItems(int); both return the lazy-blob cursor, so blob data is
        // reachable through it.
        return getMediaItems("TripId=?", new String[] { String.valueOf(tripId) });
    }

    @Override
    public Cursor getAllPicturesWithData(int tripId) {
        return getMediaItems("TripId=? AND IsVideo=0", new String[] { String.valueOf(tripId) });
    }

    @Override
    public Cursor getMediaItems(int tripId, int waypointId) {
        return getMediaItems("TripId=? AND WaypointId=?", new String[] { String.valueOf(tripId),
                String.valueOf(waypointId) });
    }

    @Override
    public Cursor getPictures(int tripId, int waypointId) {
        return getMediaItems("TripId=? AND WaypointId=? AND IsVideo=0", new String[] { String.valueOf(tripId),
                String.valueOf(waypointId) });
    }

    @Override
    public Cursor getDefaultWaypointMediaItems(int tripId) {
        // Uses the no-data URI and returns the provider cursor unwrapped, unlike the WithData
        // variant just below.
        return getMediaItemsNoThumbnail("TripId=? AND DefaultForWaypoint=1", new String[] { String.valueOf(tripId) });
    }

    @Override
    public Cursor getDefaultWaypointMediaItemsWithData(int tripId) {
        return getMediaItems("TripId=? AND DefaultForWaypoint=1", new String[] { String.valueOf(tripId) });
    }

    @Override
    public Cursor getDefaultWaypointPicturesWithData(int tripId) {
        return getMediaItems("TripId=? AND DefaultForWaypoint=1 AND IsVideo=0",
                new String[] { String.valueOf(tripId) });
    }

    @Override
    public int getTotalNumberOfMediaItems(int tripId) {
        // Counts through the PICTURE_COUNT_URI endpoint rather than by walking rows.
        return getNumberOfMediaItems("TripId=?", new String[] { String.valueOf(tripId) });
    }

    @Override
    public int getTotalNumberOfPictures(int tripId) {
        return getNumberOfMediaItems("TripId=?  AND IsVideo=0", new String[] { String.valueOf(tripId) });
    }

    @Override
    public int getDefaultWaypointTotalNumberOfMediaItems(int tripId) {
        return getNumberOfMediaItems("TripId=? AND DefaultForWaypoint=1", new String[] { String.valueOf(tripId) });
    }

    @Override
    public int getDefaultWaypointTotalNumberOfPictures(int tripId) {
        return getNumberOfMediaItems("TripId=? AND DefaultForWaypoint=1  AND IsVideo=0",
                new String[] { String.valueOf(tripId) });
    }

    /**
     * Returns the location of the most recently taken item that has one, with its timestamp
     * replaced by the item's creation time; null when the trip has no located item.
     */
    @Override
    public LocationData getLastMediaItemTrack(int tripId) {
        Picture lastPicture = null;
        LocationData locationData = null;
        Cursor c = null;

        try {
            // Accuracy -1 is what fillLocationValues stores when a picture has no location, so
            // this skips unlocated items; "LIMIT 1" rides on the sort-order argument.
            c = contentResolver.query(PictureMetadata.CONTENT_URI, null, "TripId=? AND Accuracy!=-1", new String[] { String
                    .valueOf(tripId) }, "datetaken DESC LIMIT 1");
            if (c.moveToFirst()) {
                lastPicture = ObjectMapper.mapPicture(c, false);
            }
        } finally {
            releaseCursor(c);
        }

        if (lastPicture != null) {
            locationData = lastPicture.getLocation();
        }
        if (locationData != null) {
            // The timestamp is changed only on the returned object; nothing is written back to the
            // row.
            locationData.setTimestamp(lastPicture.getCreated().getTime());
        }
        return locationData;
    }

    @Override
    public Picture getDefaultWaypointMediaItem(int tripId, int waypointId, boolean solvePictureData) {
        Uri uri = PictureMetadata.CONTENT_URI;
        Cursor c = null;
        Picture result = null;

        try {
            c = contentResolver.query(PictureMetadata.CONTENT_URI, (String[]) null, "TripId=? AND WaypointId = ? AND DefaultForWaypoint=?",
                    (new String[] { String.valueOf(tripId), String.valueOf(waypointId), String.valueOf(1) }),
                    (String) null);

            LazyLoadingBlobCursor llc = new PictureDataLazyCursor(c, contentResolver);
            llc.setUri(uri);
            llc.setIdColumnIndex(c.getColumnIndex("_id"));
            if (llc.moveToNext()) {
                result = ObjectMapper.mapPicture(llc, solvePictureData);
            }
        } finally {
            // The wrapped provider cursor is released here; the lazy wrapper itself is not closed
            // separately.
            releaseCursor(c);
        }
        return result;
    }

    @Override
    public byte[] getMediaItemData(int pictureId) {
        Uri uri = PictureMetadata.CONTENT_URI;
        Cursor c = null;
        byte[] result = null;

        try {
            c = this.contentResolver.query(PictureMetadata.CONTENT_URI, (String[]) null, "_id=?", (new String[] { String.valueOf(pictureId) }),
                    (String) null);

            LazyLoadingBlobCursor llc = new PictureDataLazyCursor(c, contentResolver);
            llc.setUri(uri);
            llc.setIdColumnIndex(c.getColumnIndex("_id"));
            // The column check guards against projections that lack the blob column, where
            // getColumnIndex returns -1.
            if (llc.moveToNext() && llc.getColumnIndex("ThumbData") >= 0) {
                result = llc.getBlob(llc.getColumnIndex("ThumbData"));
            }
        } finally {
            releaseCursor(c);
        }
        return result;
    }

    @Override
    public Picture getDefaultMediaItem(int tripId) {
        Uri uri = PictureMetadata.CONTENT_URI;
        Cursor c = null;
        Picture result = null;

        try {
            c = contentResolver.query(PictureMetadata.CONTENT_URI, (String[]) null, "TripId=? AND DefaultForTrip=?",
                    (new String[] { String.valueOf(tripId), String.valueOf(1) }), (String) null);
            LazyLoadingBlobCursor llc = new PictureDataLazyCursor(c, contentResolver);
            llc.setUri(uri);
            llc.setIdColumnIndex(c.getColumnIndex("_id"));
            if (llc.moveToNext()) {
                result = ObjectMapper.mapPicture(llc, true);
            }
        } finally {
            releaseCursor(c);
        }
        return result;
    }

    @Override
    public Cursor getMediaItemsMinithumb(int tripId) {
        Cursor c = contentResolver.query(PictureMetadata.PICTURES_MINITHUMB_URI, (String[]) null, "TripId=?", (new String[] { String
                .valueOf(tripId) }), (String) null);
        return c;
    }

    @Override
    public Cursor getMediaItemsMinithumbForWaypoint(int waypointId) {
        Cursor c = contentResolver.query(PictureMetadata.PICTURES_MINITHUMB_URI, (String[]) null, "WaypointId=?", (new String[] { String
                .valueOf(waypointId) }), (String) null);
        return c;
    }

    @Override
    public void deleteMediaItems(int tripId) {
        Cursor c = null;
        try {
            c = getMediaItems(tripId);

            while (c.moveToNext()) {
                int pictureId = c.getInt(c.getColumnIndex("_id"));
                deleteMediaItem(pictureId);
            }
        } finally {
            c.close();
        }
    }


    @Override
    public void deleteWaypointMediaItems(int waypointId) {
        Waypoint waypoint = waypointDao.getWaypoint(waypointId);
        Trip trip = tripDao.getTrip(waypoint.getTripId());

        Cursor c = null;
        // Both minithumb files are opened before the try so the finally block can always
        // deactivate them.
        TripMiniThumbFile file = new TripMiniThumbFile(trip.getId());
        TripDefaultPhotosMinithumbFile tripFile = new TripDefaultPhotosMinithumbFile();

        try {
            // The no-data URI is enough here because only position and thumb magic are needed from
            // each row.
            c = contentResolver.query(PictureMetadata.NO_DATA_CONTENT_URI, (String[]) null, "waypointId = ?",
                    new String[] { String.valueOf(waypointId) }, "_id asc");

            boolean changeTripDefaultPicture = false;
            while (c.moveToNext()) {
                Picture picture = ObjectMapper.mapPicture(c, false);

                // Reset pic minithumb in minithumb file at position in trip
                file.saveMiniThumbToFile(new byte[0], picture.getPosition(), picture.getMiniThumbMagic());

                // Comparing thumb magic is how a row is recognised as the trip's default picture.
                if (picture.getMiniThumbMagic() == trip.getDefaultPictureThumbMagic()) {
                    changeTripDefaultPicture = true;
                }
            }

            // Delete the media items
            contentResolver.delete(PictureMetadata.CONTENT_URI, "waypointId=?", new String[] { String.valueOf(waypointId) });

            // The rows are already deleted at this point, so the oldest-picture query sees only
            // what remains of the trip.
            if (changeTripDefaultPicture) {
                Picture picture = getOldestPictureForTrip(trip.getId());
                if (picture == null) {
                    // Zero magic and position restore the "no default" state that
                    // checkMediaMinithumb tests before choosing a new default.
                    trip.setDefaultPictureThumbMagic(0);
                    trip.setDefaultPicturePosition(0);

                    tripFile.saveMiniThumbToFile(new byte[0], trip.getDefaultPicturePosition(), trip.getDefaultPictureThumbMagic());

                } else {
                    // The new default's minithumb is read from the per-trip file and copied into
                    // the shared defaults file, keeping the trip's existing default position and
                    // taking the new picture's magic.
                    byte[] data = file.getMiniThumbFromFile(picture.getPosition(), null, picture.getMiniThumbMagic());
                    tripFile.saveMiniThumbToFile(data, trip.getDefaultPicturePosition(), picture.getMiniThumbMagic());
                    trip.setDefaultPictureThumbMagic(picture.getMiniThumbMagic());

                    setDefaultForTrip(picture.getId(), trip.getId(), true);
                }
            }

            // The cursor is still open, so getCount gives the number of rows read, videos
            // included; for example, a trip count of 10 with 3 waypoint rows becomes 7.
            trip.setNumberOfPictures(trip.getNumberOfPictures() - c.getCount());
            tripDao.saveTrip(trip);

        } catch (IOException e) {
            // Minithumb file IO failures surface as PersistenceException, after the finally block
            // releases the cursor and files.
            throw new PersistenceException(e.getMessage(), e);
        } finally {
            releaseCursor(c);
            file.deactivate();
            tripFile.deactivate();
        }
    }

    /**
     * Returns the first non-video row of the waypoint by _id, skipping only a first row equal to
     * deletedPicId; for ids 4, 7 and 9, deleting 4 gives 7 and deleting 7 gives 4.
     */
    private Picture getOtherDefaultPicture(int waypointId, int deletedPicId) {
        Cursor c = null;
        Picture picture = null;
        try {
            c = contentResolver.query(PictureMetadata.CONTENT_URI, (String[]) null, "waypointId = ? AND IsVideo=0",
                    new String[] { String.valueOf(waypointId) }, "_id asc");

            if (c.moveToNext()) {
                if (c.getInt(c.getColumnIndex("_id")) != deletedPicId) {
                    picture = ObjectMapper.mapPicture(c, false);
                } else { // the first one is the deleted picture, take the next one
                    if (c.moveToNext()) {
                        picture = ObjectMapper.mapPicture(c, false);
                    }
                }
            }
        } finally {
            releaseCursor(c);
        }
        return picture;
    }

    /**
     * Oldest non-video row of the trip by _id, or null when none remain.
     */
    private Picture getOldestPictureForTrip(int tripId) {
        Cursor c = null;
        Picture picture = null;
        try {
            c = contentResolver.query(PictureMetadata.CONTENT_URI, (String[]) null, "TripId=? AND IsVideo=0",
                    new String[] { String.valueOf(tripId) }, "_id asc");

            if (c.moveToNext()) {
                picture = ObjectMapper.mapPicture(c, false);
            }
        } finally {
            releaseCursor(c);
        }
        return picture;
    }

    /**
     * Like getOldestPictureForTrip, but the _id<>? clause keeps one row out; deleteMediaItem needs
     * this because its own row is still in the table.
     */
    private Picture getOldestOtherPictureForTrip(int tripId, int excludedPictureId) {
        Cursor c = null;
        Picture picture = null;
        try {
            c = contentResolver.query(PictureMetadata.CONTENT_URI, (String[]) null, "TripId=? AND IsVideo=0 AND _id<>?",
                    new String[] { String.valueOf(tripId), String.valueOf(excludedPictureId) }, "_id asc");

            // Get the oldest other picture
            if (c.moveToNext()) {
                picture = ObjectMapper.mapPicture(c, false);
            }
        } finally {
            releaseCursor(c);
        }
        return picture;
    }

    @Override
    public void deleteMediaItem(int pictureId) {
        Picture p = getMediaItem(pictureId, false);
        Trip t = tripDao.getTrip(p.getTripId());
        Waypoint w = null;
        // A waypoint is loaded only for ids above zero, and the waypoint blocks further down check
        // the same condition before using w.
        if (p.getWaypointId() > 0) {
            w = waypointDao.getWaypoint(p.getWaypointId());
        }

        TripMiniThumbFile file = null;
        TripDefaultPhotosMinithumbFile f = null;
        try {
            file = new TripMiniThumbFile(t.getId());
            // Writing an empty array at the item's position clears its slot in the per-trip
            // minithumb file.
            file.saveMiniThumbToFile(new byte[0], p.getPosition(), p.getMiniThumbMagic());

            if (p.getMiniThumbMagic() == t.getDefaultPictureThumbMagic()) {
                // The shared defaults file is opened only when the deleted item is the trip
                // default.
                f = new TripDefaultPhotosMinithumbFile();

                // The picture being deleted is still in the table, because the row delete is the
                // last step of this method. This query therefore excludes its id and takes the
                // oldest remaining non-video row of the trip as the new trip default.
                Picture picture = getOldestOtherPictureForTrip(t.getId(), p.getId());
                if (picture == null) {
                    t.setDefaultPictureThumbMagic(0);
                    t.setDefaultPicturePosition(0);

                    // After the reset the trip position is 0, so the empty entry goes to slot 0 of
                    // the shared file.
                    f.saveMiniThumbToFile(new byte[0], t.getDefaultPicturePosition(), p.getMiniThumbMagic());
                } else {
                    byte[] data = file.getMiniThumbFromFile(picture.getPosition(), null, picture.getMiniThumbMagic());
                    // The trip keeps its default position in the shared file; only the bytes and
                    // magic stored there change to those of the replacement picture.
                    f.saveMiniThumbToFile(data, t.getDefaultPicturePosition(), picture.getMiniThumbMagic());
                    t.setDefaultPictureThumbMagic(picture.getMiniThumbMagic());
                    setDefaultForTrip(picture.getId(), t.getId(), true);
                }

            }
        } catch (IOException e) {
            throw new PersistenceException(e.getMessage(), e);
        } finally {
            // Either file may still be null if construction or the magic check did not get that
            // far.
            if (f != null) {
                f.deactivate();
            }

            if (file != null) {
                file.deactivate();
            }
        }

        if (p.getWaypointId() > 0 && p.isDefaultForWaypoint()) {
            // The replacement waypoint default is the first remaining non-video row of the
            // waypoint; with none left, position and magic go back to zero.
            Picture picture = getOtherDefaultPicture(w.getId(), p.getId());
            if (picture == null) {
                w.setDefaultPicturePosition(0);
                w.setDefaultPictureThumbMagic(0);
            } else {
                w.setDefaultPicturePosition(picture.getPosition());
                w.setDefaultPictureThumbMagic(picture.getMiniThumbMagic());
                // The update targets the row by picture id alone; the second argument does not
                // enter the update.
                setDefaultForWaypoint(picture.getId(), t.getId(), true);
                // Resaving with saveContent false rewrites name, comment and segment and may raise
                // the trip's name counter, but writes no minithumb.
                saveMediaItem(picture, false);
            }
        }

        if (p.getWaypointId() > 0) {
            // The counters are decremented for videos as well as pictures, mirroring the
            // increments in saveMediaItem.
            w.decNumberOfPictures();
            waypointDao.saveWaypoint(w);
        }

        t.decNumberOfPictures();
        tripDao.saveTrip(t);

        // The TripId clause also requires the row to belong to the loaded trip.
        contentResolver.delete(PictureMetadata.CONTENT_URI, "_id=? AND TripId=?", new String[] { String.valueOf(pictureId), String
                .valueOf(t.getId()) });
    }

    @Override
    public Picture getMediaItem(int pictureId, boolean solvePictureData) {
        Cursor c = null;
        try {
            if (!solvePictureData) {
                c = contentResolver.query(PictureMetadata.CONTENT_URI, (String[]) null, "_id=?",
                        (new String[] { String.valueOf(pictureId) }), (String) null);
            } else {
                Uri pic = ContentUris.withAppendedId(PictureMetadata.CONTENT_URI, pictureId);
                c = contentResolver.query(pic, null, null, null, null);
            }

            if (!c.moveToNext()) {
                return null;
            }

            return ObjectMapper.mapPicture(c, solvePictureData);
        } finally {
            releaseCursor(c);
        }
    }

    @Override
    public String[] getMediaItemsNames(int tripId) {
        Cursor c = null;
        try {
            c = contentResolver.query(PictureMetadata.CONTENT_URI, new String[] { "Name" }, "TripId=?",
                    (new String[] { String.valueOf(tripId) }), (String) null);

            String[] result = new String[c.getCount()];

            if (c.moveToFirst()) {
                do {
                    result[c.getPosition()] = c.getString(0);
                } while (c.moveToNext());
            }
            return result;
        } finally {
            releaseCursor(c);
        }
    }

    @Override
    public void renameMediaItem(int pictureId, String oldName, String newName) {
        ContentValues values = new ContentValues();
        values.put("Name", newName);

        Uri picUri = ContentUris.withAppendedId(PictureMetadata.CONTENT_URI, pictureId);
        contentResolver.update(picUri, values, null, null);
    }

    @Override
    public Picture saveMediaItem(Picture pic, boolean saveContent) {
        // Keep the parent entities in order to amend the numbers
        Trip trip = tripDao.getTrip(pic.getTripId());
        Waypoint waypoint = null;
        // Unlike deleteMediaItem, a waypoint id of zero is treated as a real waypoint here.
        if (pic.getWaypointId() >= 0) {
            waypoint = waypointDao.getWaypoint(pic.getWaypointId());
        }

        ContentValues values = new ContentValues();
        values.put("Name", pic.getName());

        boolean dirtyTrip = false;
        boolean dirtyWaypoint = false;

        values.put("Comments", pic.getComment());
        values.put("SegmentId", pic.getSegmentId());

        // For a new picture this URI is only the insert target; insert replaces it with the URI of
        // the created row.
        Uri picUri = ContentUris.withAppendedId(PictureMetadata.CONTENT_URI, pic.getId());
        int pos;
        if (pic.getId() > 0) {
            // it is not a new picture
            if (pic.getData() != null) {
                // On update, bytes present in the picture are stored whatever saveContent says.
                storeMediaItemBytes(pic, values);
            }
            pos = pic.getPosition();
            contentResolver.update(picUri, values, null, null);
        } else {
            // it is a new picture
            values.put("TripId", pic.getTripId());
            values.put("WaypointId", pic.getWaypointId());
            values.put("FullSizeId", pic.getFullSizeId());
            values.put("datetaken", pic.getCreated().getTime());
            values.put("SegmentId", pic.getSegmentId());
            values.put("orientation", pic.getOrientation());
            values.put("HEIGHT", pic.getHeight());
            values.put("WIDTH", pic.getWidth());
            values.put("SegmentId", pic.getSegmentId());
            values.put("TrackType", pic.getTrackType().toString());
            fillLocationValues(pic, values);

            if (pic.getData() != null) {
                if (saveContent) {
                    storeMediaItemBytes(pic, values);
                }
            }

            values.put("mini_thumb_magic", pic.getMiniThumbMagic());

            trip.incNumberOfPictures();
            if (waypoint != null) {
                waypoint.incNumberOfPictures();
            }

            // The slot comes from the per-trip minithumb file; on failure it is -1, and
            // saveMediaItemMinithumb then writes nothing.
            pos = getPositionInMinithumbFile(pic.getTripId());
            pic.setPosition(pos);

            values.put("PositionInTrip", pic.getPosition());
            if (waypoint != null) {
                // The first item saved to a waypoint with no default becomes its default.
                values.put("DefaultForWaypoint", (waypoint.getDefaultPictureThumbMagic() == 0) ? 1 : 0);
            }
            // Only a non-video item can become the trip default, and only while the trip has no
            // default magic.
            values.put("DefaultForTrip", (trip.getDefaultPictureThumbMagic() == 0) && !pic.isVideo() ? 1 : 0);
            values.put("IsVideo", pic.isVideo() ? 1 : 0);

            picUri = contentResolver.insert(picUri, values);

            LoggingUtil.d(TAG, "save picture " + pic.getName() + " in position " + pic.getPosition());
            dirtyTrip = true;
            dirtyWaypoint = true;
        }

        // Store the address in picture
        int picId = Integer.parseInt(picUri.getLastPathSegment());
        pic.setId(picId);

        // The check is placed before the OR so that it runs even when the trip is already dirty.
        dirtyTrip = checkMediaItemDefaultNameCounterInTrip(pic, trip) || dirtyTrip;

        if (saveContent) {
            // The minithumb and a possible first trip default are produced only when content is
            // being saved.
            dirtyTrip = checkMediaMinithumb(pic, trip, pic.getData(), pos) || dirtyTrip;
        }

        if (dirtyTrip) {
            tripDao.saveTrip(trip);
        }
        // After any save, a waypoint still without a default takes this picture's position and
        // magic.
        if (waypoint != null && waypoint.getDefaultPictureThumbMagic() == 0) {
            waypoint.setDefaultPicturePosition(pic.getPosition());
            waypoint.setDefaultPictureThumbMagic(pic.getMiniThumbMagic());
            dirtyWaypoint = true;
        }
        if (dirtyWaypoint && waypoint != null) {
            waypointDao.saveWaypoint(waypoint);
        }
        return pic;
    }

    /** Sets the media item blob or store it in a file depending on the configuration. */
    private void storeMediaItemBytes(Picture pic, ContentValues values) {
        // The StoreInFile column records where the bytes went: 1 means ThumbFile holds a file
        // path, 0 means ThumbData holds the bytes.
        byte[] pictureData = pic.getData();
        if (pictureData != null) {
            if (PropertiesUtil.savePhotoInFile()) {
                LoggingUtil.d(TAG, "Store picture in file: " + pic.getName() + ", size: " + pictureData.length);
                values.put("StoreInFile", 1);
                values.put("ThumbFile", saveThumbInFile(pictureData));

            } else {
                LoggingUtil.d(TAG, "Store picture in blob: " + pic.getName() + ", size: " + pictureData.length);
                values.put("ThumbData", pictureData);
                values.put("StoreInFile", 0);
            }
        }
    }

    /**
     * Saves the photo thumb in a file and returns the file path.
     */
    private String saveThumbInFile(byte[] bytes) {
        // Returns the absolute path of a uniquely named pic_*.jpg file in the thumbs folder, or an
        // empty string when bytes is null or writing fails; failures are logged, not thrown.
        String result = "";
        if (bytes != null) {
            try {
                File outputFile = File.createTempFile("pic_", ".jpg", new File(TripJournalApplication.PHOTO_THUMBS_FOLDER));
                IOUtils.copyLarge(new ByteArrayInputStream(bytes), new FileOutputStream(outputFile));
                result = outputFile.getAbsolutePath();
            } catch (Exception e) {
                LoggingUtil.e(TAG, "Could not save the photo thumb in file.", e);
            }
        }
        return result;
    }



    private void fillLocationValues(Picture p, ContentValues values) {
        // Without a location only Accuracy is written, as -1, which the location queries use to
        // exclude the row.
        if (p.getLocation() != null) {
            values.put("Accuracy", p.getLocation().getAccuracy());
            values.put("Latitude", p.getLocation().getGeoLatitude());
            values.put("Longitude", p.getLocation().getGeoLongitude());
            values.put("Altitude", p.getLocation().getGeoAltitude());
            values.put("SignalType", p.getLocation().getSignalType());
        } else {
            values.put("Accuracy", -1);
        }
    }

    /**
     * Every lazy cursor is given the content URI and the _id column index so it can fetch blob
     * data per row; the caller closes the returned cursor.
     */
    private Cursor getMediaItems(String selection, String[] selectionArgs) {

        Uri uri = PictureMetadata.CONTENT_URI;
        Cursor c = contentResolver.query(PictureMetadata.CONTENT_URI, (String[]) null, selection, selectionArgs, null);
        LazyLoadingBlobCursor llc = new PictureDataLazyCursor(c, contentResolver);
        llc.setUri(uri);
        llc.setIdColumnIndex(c.getColumnIndex("_id"));
        return llc;
    }

    private Cursor getMediaItemsNoThumbnail(String selection, String[] selectionArgs) {
        // The no-data URI returns metadata only, with no lazy wrapper.
        Cursor c = contentResolver.query(PictureMetadata.NO_DATA_CONTENT_URI, (String[]) null, selection, selectionArgs, null);
        return c;
    }

    /**
     * The finally block deactivates the file even after a successful return; any exception is
     * logged and turned into -1.
     */
    private int getPositionInMinithumbFile(int tripId) {
        TripMiniThumbFile file = new TripMiniThumbFile(tripId);
        try {
            return file.reclaimPosition();
        } catch (Exception e) {
            LoggingUtil.e(TAG, "failed to read minithumb for trip " + tripId, e);
        } finally {
            file.deactivate();
        }
        return -1;

    }

    /**
     * Same pattern as getPositionInMinithumbFile, applied to the shared defaults file.
     */
    private int getPositionInTripMinithumbFile() {
        TripDefaultPhotosMinithumbFile file = new TripDefaultPhotosMinithumbFile();
        try {
            return file.reclaimPosition();
        } catch (Exception e) {
            LoggingUtil.e(TAG, "failed to read minithumb for trip picture default file.");
        } finally {
            file.deactivate();
        }
        return -1;

    }

    /**
     * Positions of zero or below, including the -1 failure value, write nothing and return null;
     * otherwise returns the scaled minithumb bytes, or null if scaling or writing fails.
     */
    private byte[] saveMediaItemMinithumb(Picture pic, byte[] fullPicture, int pos) {
        byte[] thumbBytes = null;
        if (pos > 0) {
            TripMiniThumbFile file = new TripMiniThumbFile(pic.getTripId());
            try {
                // Preparing the minithumb data
                thumbBytes = PhotoUtils.getMinitThumbBytes(fullPicture, 100, 100, 90);
                file.saveMiniThumbToFile(thumbBytes, pos, pic.getMiniThumbMagic());

            } catch (Exception e) {
                LoggingUtil.e(TAG, "failed to save the minithumb for picture " + pic.getName(), e);
            } finally {
                file.deactivate();
            }
        }
        return thumbBytes;
    }

    private void saveDefaultMediaItemMinithumb(byte[] data, int position, int thumbMagic, String picName) {
        TripDefaultPhotosMinithumbFile defFile = new TripDefaultPhotosMinithumbFile();
        // The file API takes long position and magic, so the ints are widened before the call.
        long positionValue = position;
        long thumbMagicValue = thumbMagic;

        try {
            defFile.saveMiniThumbToFile(data, positionValue, thumbMagicValue);
        } catch (Exception e) {
            LoggingUtil.e(TAG, "failed to save the default minithumb for picture " + picName, e);
        } finally {
            defFile.deactivate();
        }
    }

    /**
     * Raises the trip's picture or video name counter to the number in a default-style name; with
     * a counter of 5, "Photo 7" sets 7 and returns true, while "Photo 3" leaves 5 and returns
     * false.
     */
    private boolean checkMediaItemDefaultNameCounterInTrip(Picture pic, Trip trip) {
        // Recheck the trip name counter
        int counter = counterFromDefaultMediaItemName(pic.getName(), pic.isVideo());
        if (counter > 0) { // it might be a default picture or video name
            if (pic.isVideo()) {
                if (trip.getDefaultVideoCounter() < counter) {
                    trip.setDefaultVideoCounter(counter);
                    return true;
                }
            } else {
                if (trip.getDefaultPictureCounter() < counter) {
                    trip.setDefaultPictureCounter(counter);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The prefix may sit anywhere in the name and the remainder must parse as an int: "Photo 12"
     * gives 12, "Beach Photo 4" gives 4, "Photo x" gives -1, and a name without the prefix gives
     * -1.
     */
    private static int counterFromDefaultMediaItemName(String picName, boolean isVideo) {
        int idx = picName.indexOf(isVideo ? "Video " : "Photo ");
        if (idx > -1) {
            String numberText = picName.substring(idx + (isVideo ? "Video ".length() : "Photo ".length()));
            try {
                return Integer.parseInt(numberText.trim());
            } catch (Exception e) {
            }
        }
        return -1;
    }

    private boolean checkMediaMinithumb(Picture pic, Trip trip, byte[] fullPciture, int pos) {
        if (fullPciture != null) {
            byte[] data = saveMediaItemMinithumb(pic, fullPciture, pos);
            // Only the first picture with a minithumb claims a new slot in the shared defaults
            // file and becomes the trip default; returning true tells saveMediaItem to save the
            // trip.
            if (trip.getDefaultPictureThumbMagic() == 0 && data != null) { // this is the first picture for this trip
                trip.setDefaultPicturePosition(getPositionInTripMinithumbFile());
                saveDefaultMediaItemMinithumb(data, trip.getDefaultPicturePosition(), pic.getMiniThumbMagic(), pic.getName());
                trip.setDefaultPictureThumbMagic(pic.getMiniThumbMagic());
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the single count column from the count endpoint; returns 0 when the provider yields no
     * row.
     */
    private int getNumberOfMediaItems(String selection, String[] selectionArgs) {
        Cursor c = null;

        try {
            c = contentResolver.query(PictureMetadata.PICTURE_COUNT_URI, new String[] { "count" }, selection, selectionArgs, null);

            if (!c.moveToNext()) {
                return 0;
            }
            return c.getInt(0);
        } finally {
            releaseCursor(c);
        }
    }

    @Override
    public void setDefaultForWaypoint(int pictureId, int waypointId, boolean isDefault) {
        Uri picUri = ContentUris.withAppendedId(PictureMetadata.CONTENT_URI, pictureId);
        ContentValues values = new ContentValues();
        values.put("DefaultForWaypoint", isDefault ? 1 : 0);
        contentResolver.update(picUri, values, null, null);
    }

    /**
     * As with setDefaultForWaypoint, only pictureId selects the row.
     */
    private void setDefaultForTrip(int pictureId, int tripId, boolean isDefault) {
        Uri picUri = ContentUris.withAppendedId(PictureMetadata.CONTENT_URI, pictureId);
        ContentValues values = new ContentValues();
        values.put("DefaultForTrip", isDefault ? 1 : 0);
        contentResolver.update(picUri, values, null, null);
    }

    /**
     * Metadata-only cursor for one waypoint; the caller must close it.
     */
    public Cursor getWaypointMediaItemsNoData(int waypointId) {
        Cursor c = contentResolver.query(PictureMetadata.NO_DATA_CONTENT_URI, null, "WaypointId=?",
                (new String[] { String.valueOf(waypointId) }), null);
        return c;
    }

    @Override
    public Picture updateMediaItemLocation(Picture pic) {
        ContentValues values = new ContentValues();
        fillLocationValues(pic, values);

        Uri picUri = ContentUris.withAppendedId(PictureMetadata.CONTENT_URI, pic.getId());
        if (pic.getId() <= 0) {
            pic = saveMediaItem(pic, false);
        } else {
            contentResolver.update(picUri, values, null, null);
        }
        return pic;
    }


    /** Gets all what stays in a given range. */
    @Override
    public Cursor getAllForCoordinates(int tripId, GeoPoint upperLeft, GeoPoint lowerRight) {
        int latitudeCache = (upperLeft.getLatitudeE6() - lowerRight.getLatitudeE6());
        int longitudeCache = (lowerRight.getLongitudeE6() - upperLeft.getLongitudeE6());

        Cursor c = contentResolver.query(PictureMetadata.CONTENT_URI, (String[]) null,
                "TripId=? AND Latitude<=? AND Latitude>=? AND Longitude>=? AND Longitude<=?",
                new String[] { String.valueOf(tripId),
                        String.valueOf(upperLeft.getLatitudeE6() + latitudeCache),
                        String.valueOf(lowerRight.getLatitudeE6() - latitudeCache),
                        String.valueOf(upperLeft.getLongitudeE6() - longitudeCache),
                        String.valueOf(lowerRight.getLongitudeE6() + longitudeCache) }, "datetaken ASC");

        return c;
    }

    @Override
    public Picture getFirstMediaItemHavingLocationInformation(int tripId) {
        Picture media = null;

        Cursor c = null;
        try {
            c = contentResolver.query(PictureMetadata.CONTENT_URI, null,
                    "TripId=? and _id = (select min(m._id) from Media m where m.tripId=? and m.accuracy!=-1)", new String[] {
                            String.valueOf(tripId), String.valueOf(tripId) }, "DateTaken ASC");

            if (c.moveToFirst()) {
                media = ObjectMapper.mapPicture(c, false);
            }
        } finally {
            releaseCursor(c);
        }

        return media;
    }

    @Override
    public Picture getLastPhotoTakenForTrip(int tripId) {
        Picture picture = null;

        Cursor c = null;
        try {
            c = contentResolver.query(PictureMetadata.CONTENT_URI, null, "TripId=? AND IsVideo=0", new String[] { String
                    .valueOf(tripId) }, "DateTaken DESC LIMIT 1");

            if (c.moveToFirst()) {
                picture = ObjectMapper.mapPicture(c, false);
            }
        } finally {
            releaseCursor(c);
        }

        return picture;
    }

    @Override
    public List<Integer> getFirstAndLastPicturePositions(int tripId) {
        List<Integer> positions = new ArrayList<Integer>();
        Cursor c = null;
        try {
            c = contentResolver.query(PictureMetadata.NO_DATA_CONTENT_URI, null, "TripId=? AND IsVideo=0", new String[] { String
                    .valueOf(tripId) }, "PositionInTrip ASC");

            if (c.moveToFirst()) {
                do {
                    Picture p = ObjectMapper.mapPicture(c, false);
                    positions.add(p.getPosition());
                } while (c.moveToNext());
            }
        } finally {
            releaseCursor(c);
        }
        return positions;
    }

    @Override
    public Picture getPictureFromPosition(int tripId, int position) {
        Cursor c = null;
        Picture picture = null;
        try {
            c = contentResolver.query(PictureMetadata.NO_DATA_CONTENT_URI, null, "TripId=? AND IsVideo=0 AND PositionInTrip=?",
                    new String[] { String.valueOf(tripId), String.valueOf(position) }, "_id ASC");

            if (c.moveToFirst()) {
                picture = ObjectMapper.mapPicture(c, false);
            }
        } finally {
            CleanupUtils.cleanupCursor(c);
        }
        return picture;
    }

    @Override
    public Picture getPicture(int tripId, int pictureId) {
        Cursor c = null;
        Picture picture = null;
        try {
            c = contentResolver.query(PictureMetadata.NO_DATA_CONTENT_URI, null, "TripId=? AND IsVideo=0 AND _id=?", new String[] {
                    String.valueOf(tripId), String.valueOf(pictureId) }, null);

            if (c.moveToFirst()) {
                picture = ObjectMapper.mapPicture(c, true);
            }
        } finally {
            CleanupUtils.cleanupCursor(c);
        }
        return picture;
    }

    @Override
    public Cursor getVideos(int tripId, int waypointId) {
        return getMediaItems("TripId=? AND WaypointId=? AND IsVideo=1", new String[] { String.valueOf(tripId),
                String.valueOf(waypointId) });
    }


}
