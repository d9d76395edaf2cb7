/*
 * Shows all media items of the trip given by the TRIP_ID extra in a gallery, backed by a cursor
 * from the media DAO. finishViewUpdate only reads the id and finds the gallery. onResume builds
 * the cursor, adapter and view pool the first time, and on later resumes only requeries the open
 * cursor.
 */
package com.fenlatro.mobile.tripjournal.photo;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.Gallery;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournalfull.R;

/**
 * Specific implementation for {@code PhotoDetailsGalleryActivity} that shows
 * the media items of a trip.
 */
public class TripPhotoDetailsGalleryActivity extends PhotoDetailsGalleryActivity {

    private static final String TAG = "WaypointPhotoDetailsGalleryActivity";

    private Cursor photos;
    int tripId;
    ViewPool viewPool;

    @Override
    protected void finishViewUpdate(Bundle savedInstanceState) {
        // -100 marks a missing extra; it is only logged, and the query still runs with it, giving
        // the empty screen the log describes.
        tripId = getIntent().getIntExtra("TRIP_ID", -100);
        if (tripId == -100) {
            LoggingUtil.e(TAG, "No trip ID has been set to intent. An empty screen is going to be displayed!!");
        }
        gallery = (Gallery) findViewById(R.id.photo_details_main_gallery);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A cursor that is still open is requeried, which keeps the adapter and the current
        // selection.
        if (photos != null && !photos.isClosed()) {
            photos.requery();
        } else {
            photos = PersistenceClient.getDaoFactory().getMediaDao().
                    getMediaItems(tripId);
            startManagingCursor(photos);
            viewPool = new ViewPool(getApplicationContext());
            GalleryCursorAdapter galleryCursorAdapter = new GalleryCursorAdapter(photos, viewPool);
            gallery.setAdapter(galleryCursorAdapter);
            int photoIndex = getIntent().getIntExtra("PHOTO_INDEX", -100);
            // The requested position is applied only if it is in range, for example index 5 with 3
            // rows is ignored and the gallery keeps its default.
            if (photoIndex >= 0 && photoIndex < photos.getCount()) {
                gallery.setSelection(photoIndex);
            }
        }
    }

    @Override
    public Cursor getPhotos() {
        return photos;
    }

    @Override
    public void releaseResources() {
    }
}
