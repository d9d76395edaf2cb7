package com.fenlatro.mobile.tripjournal.persistence;

import android.database.Cursor;

import com.google.android.maps.GeoPoint;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Picture;

import java.util.List;

/**
 * Persistence handler for the disk backed objects.
 */
public interface MediaDao {

    /**
     * Add  a new media item
     * @param mediaItem
     * @return
     */
    public Picture saveMediaItem(Picture mediaItem, boolean shouldIncrementPictureCount);

    /**
     * Update the picture location information
     * 
     * @param mediaItem the picture object containing updated location info. Note:
     *        the column improvedLocation=1 won't be changed by this method.
     * @return an updated picture object containing the passed with location info.
     */
    public Picture updateMediaItemLocation(Picture mediaItem);
    
    
    /**
     * Returns a cursor containing the media items (images, video, audio)
     * associated with a trip. The media items would be ordered by their creation
     * time.
     * 
     * @param tripId the ID of the trip
     * @return a valid cursor or NULL if there aren't any pictures for this trip.
     */
    public Cursor getMediaItems(int tripId);
    
    /**
     * Returns the media item records and their blobs (minithumbs) for the given trip ID.
     * Therefore, this method will return list of items like: JPEG, AUDIO, VIDEO (not song).
     * 
     * @param tripId ID of the trip
     * 
     * @return a valid cursor containing only media items of the trip.
     *         Contains also "isDefault" flag (both for JPEG images and for MP4 - YouTube videos)
     *         Accompanied by the image blob.
     */
    public Cursor getTripMediaItems(int tripId);

    
    /**
     * Returns only pictures (i.e. JPEG images) having blobs.
     * @param tripId ID of the trip
     * @return cursor with all trip pictures having BLOBs or NULL if none exist.
     */
    public Cursor getTripPictures(int tripId);
    
    /**
     * Returns only videos for the specified trip.
     * Includes both local videos (i.e. stored in SD card) and YouTube videos.
     * @param tripId
     * @return
     */
    public Cursor getTripVideos(int tripId);
    
    
    /**
     * Returns only videos of a certain waypoint.
     * Includes both local videos (i.e. stored in SD card) and YouTube videos.
     * @param tripId ID of the trip
     * @param waypointId ID of the waypoint
     * @return
     */
    public Cursor getVideos(int tripId, int waypointId);
    
    /**
     * Returns a cursor containing the pictures associated with a given waypoint.
     * Pictures provide as much information as possible with the exception of the
     * thumbnail.
     * 
     * @param tripId the ID of the trip
     * 
     * @return the cursor or null if there aren't any pictures for this trip 
     * waypoint.
     * 
     */
    public Cursor getPictures(int tripId, int waypointId);
    
    /**
     * Returns a single picture of the given trip.
     * 
     * @param tripId the ID of the trip
     * @param pictureId the ID of the picture
     * @return the picture or NULL if it doesn't exist.
     */
    public Picture getPicture(int tripId, int pictureId);
    
    /**
     * Returns a cursor containing the media items (pictures and videos)
     * associated with a given waypoint.
     * Media items provide as much information as possible except for the picture.
     * 
     * @param tripId the ID of the trip
     * 
     * @return the cursor or null if there aren't any pictures/videos for this trip 
     * waypoint.
     * 
     */
    public Cursor getMediaItems(int tripId, int waypointId);
    
    /**
     * Fetches the spatial data for the last photo taken for the specified trip
     * by doing a proximity analysis. Then it creates a pseudo-photo object having the 
     * coordinates properly set.
     * 
     * @param tripId trip identifier
     * 
     * @return a cached {@link Picture} object or NULL if there aren't any pictures
     * having position for the specified trip, or the trip has no tracks.
     * 
     * The position analysis is strictly limited to pictures alone.
     */
    public Picture getLastPhotoTakenForTrip(int tripId);

    
    /**
     * Fetches the longitude and latitude of the first {@link Picture} having location
     * information for the specified trip.
     * @param tripId the ID of the trip from which to fetch
     * @return the first {@link Picture} having location information, or NULL if no
     * such picture can be found.
     */
    public Picture getFirstMediaItemHavingLocationInformation(int tripId);

    /**
     * Returns all media items (images and videos) thumbnails for the given trip ID.
     * Returns also their corresponding thumbnail image, but not the big image.
     * 
     * @param tripId ID of the trip
     * @return a valid cursor containing only media items thumbnails and not the big image.
     * There are two columns: {@link ContentProviderBase.ResourceMetadata#MINITHUMB}
     * and {@link ContentProviderBase.Video#VIDEO_THUMBNAIL}.
     */
    public Cursor getMediaItemsMinithumb(int tripId);
    
    /**
     * Retrieves the miniumbs of the pictures for the specified waypoint.
     *
     */
    public Cursor getMediaItemsMinithumbForWaypoint(int waypointId);
    
    /**
     * Returns a media item metadata (no bitmap data). If the media item
     * has a thumbnail (doesn't matter if it's an image or a video thumbnail) 
     * its length would be available in {@link MediaTable#THUMBNAIL_LEN} column.
     * 
     * @param mediaItemId ID of the media item to retrieve
     * @return a valid cursor containing the media items and their corresponding records.
     */
    public Cursor getMediaItem(int mediaItemId);

    /**
     * Returns the media item metadata and includes also the image/video data.
     * 
     * @param mediaItemId ID of the media item
     * @param whetherRetrieveName true, if the file name needs to be retrieved too
     * @return a valid object containing the media item details or NULL if inexistent.
     */
    public Picture getMediaItem(int mediaItemId, boolean whetherRetrieveName);
    
    
    /**
     * Returns only bitmap data of a given media item.
     * 
     * @param mediaItemId ID of the media item
     * @return byte array containing the media item bitmap data
     */
    public byte[] getMediaItemData(int mediaItemId);

    
    /**
     * Returns only pictures (i.e. JPEG images) and their blobs.
     * @param tripId ID of the trip
     * @return cursor with all trip pictures having BLOBs or NULL if none exist.
     */
    public Cursor getAllPicturesWithData(int tripId);
    
    /**
     * Returns all the media items (images, video, audio) that exist for a trip,
     * regardless of whether they are associated with waypoints or not. Notes and tracks are excluded.
     * @param tripId ID of the trip
     * @return cursor with all media items for this trip.
     */
    public Cursor getAllMediaItemsWithData(int tripId);
    
    
    /**
     * Deletes all media items of a certain trip. This operation will include removal
     * of files from the SD card as well.
     * @param tripId ID of the trip for which to delete media items.
     */
    public void deleteMediaItems(int tripId);

    /**
     * Update the name of the media items from a trip.
     * The update is initiated when a trip is renamed and all pictures
     * need to mirror the trip title (except for the fractional part).
     * Only the trip specified pictures shall be renamed.
     * 
     * Note: The method also updates the name for details elements.
     * Note: The pictures IDs aren't updated, but it turns out this isn't used anywhere anyway.
     * 
     * @param tripId id of the trip
     * @param tripTitle the trip title
     * @param newMediaItemName the new name for the media item. The name should be
     * truncated if necessary.
     */
    public void renameMediaItem(int tripId, String tripTitle, String newMediaItemName);

    /**
     * Delete the media item and its details. The method also removes
     * the thumbnail from the check table.
     * Warning: this operation won't delete the actual media files from disk.
     * 
     * @param mediaItemId
     */
    public void deleteMediaItem(int mediaItemId);


    /**
     * Retrieves the total number of images for the specified trip.
     * This number has the same meaning as {@code COUNT(*)}.
     * 
     * @param tripId ID of the trip whose pictures count is requested
     * 
     * @return the total number of pictures for this trip
     */
    public int getTotalNumberOfPictures(int tripId);
    
    /**
     * Retrieves the total number of media items for the specified trip.
     * This number has the same meaning as {@code COUNT(*)}.
     * A media item can be an image, video or an audio file.
     * 
     * @param tripId ID of the trip whose media items count is requested
     * 
     * @return the total number of media items for this trip
     */
    public int getTotalNumberOfMediaItems(int tripId); 
    
    /**
     * Returns only pictures (i.e. JPEG images) and their blobs.
     * @param waypointId for which to fetch pictures
     * @return cursor with all waypoint pictures having BLOBs or NULL if none exist.
     */
    public Cursor getDefaultWaypointPicturesWithData(int waypointId);
    
    /**
     * Returns only picture (i.e. JPEG images) records and does NOT fetch its associated
     * data if any. However "MINITHUMB" data (i.e. small reference thumbnail) may be returned.
     * @param waypointId for which to fetch pictures
     * @return the cursor or null if this waypoint doesn't contain pictures.
     */
    public Cursor getDefaultWaypointMediaItems(int waypointId);
    
    /**
     * Returns all media items (both local videos and YouTube videos) and
     * if they have data (i.e. for local videos only blobs may be contained
     * within the returned cursor.) Only entries marked as default for a certain
     * are considered.
     * @param waypointId for which to fetch media items
     * 
     * @return a valid cursor
     */
    public Cursor getDefaultWaypointMediaItemsWithData(int waypointId);
    
    /**
     * Returns the total count of images for the specified waypoint.
     * @param waypointId for which to fetch the number of images
     * @return the total number of images for this waypoint.
     */
    public int getDefaultWaypointTotalNumberOfPictures(int waypointId);
    
    /**
     * Returns the total count of pictures (local images and YouTube videos) for the 
     * specified waypoint.
     * It does not include pictures that aren't default.
     * @param waypointId for which to fetch the number of media items
     * @return the total number of media items for this waypoint.
     */
    public int getDefaultWaypointTotalNumberOfMediaItems(int waypointId);
    
    /**
     * Returns the default picture of the given waypoint.
     * If the waypoint doesn't have a default picture then it returns null.
     * A waypoint may have only one picture assigned as default. Videos are omitted.
     * @param tripId ID of the trip.
     * @param waypointId If of the waypoint
     * @param whetherWithBlob indicates whether to retrieve the picture bitmap too or not.
     * @return A cached picture object or NULL if there is no default picture
     *         for the given waypoint.
     */
    public Picture getDefaultWaypointMediaItem(int tripId, int waypointId, boolean whetherWithBlob);
    
    /**
     * Returns the default media item of the given trip.
     * @param tripId ID of the trip.
     * @return the default media item or NULL if there is none.
     */
    public Picture getDefaultMediaItem(int tripId);
    
    /**
     * Sets or clears the specified picture as the default picture for its waypoint.
     * Videos can't be set as default; they are supposed to overlap.
     * Audio files can't be set as default.
     * 
     * @param tripId ID of the picture's trip
     * @param pictureId ID of the picture to set as default
     * @param whetherIsDefault whether the picture should be the default one
     * 
     */
    public void setDefaultForWaypoint(int tripId, int pictureId, boolean whetherIsDefault);
    
    /**
     * Returns the picture of the given trip found at the specified position.
     * 
     * @param tripId ID of the trip
     * @param targetPictureTrackId target picture position -- that will also correspond to its track ID.
     * 
     * @return The picture at the specified target position or null if there is no such picture.
     */
    public Picture getPictureFromPosition(int tripId, int targetPictureTrackId);
    
    /**
     * Fetches the first and the last picture positions found in the media table.
     * 
     * @param tripId trip whose picture trackIDs to fetch. If the trip
     * has no pictures or only a certain subset is desired, then (0,0) shall be returned.
     * 
     * @return a list of containing two elements: first position and last position -
     * either trackIds or auto increment column IDs depending on situation.
     */
    public List<Integer> getFirstAndLastPicturePositions(int tripId);

    /**
     * Returns the media items' names of the passed in trip's id.
     * If the trip doesn't have media items an empty array shall be returned.
     * @param currentTripId
     * @return an array of String (never null).
     */
    String[] getMediaItemsNames(int currentTripId);
    
    
    /**
     * Returns the complete track (ie a list of points containing fixed or forced
     * location updates) of the last added media item for the passed in trip id.
     * All tracks of this media item shall be returned. If this media item has no associated
     * route then an empty object representing the media item details shall be returned.
     * 
     * @param currentTripId if of the trip
     * @return never null.
     */
    public LocationData getLastMediaItemTrack(int currentTripId);

    /**
     * Deletes the specified media items associated with a given waypoint.
     * 
     * @param waypointId ID of the waypoint
     */
    void deleteWaypointMediaItems(int waypointId);

    
    /**
     * Returns the trip's media items that fall inside the rectangle from upLeft to downRight,
     * given as GeoPoint corners.
     */
    Cursor getAllForCoordinates(int tripId, GeoPoint upLeft, GeoPoint downRight);

}
