/*
 * Shows a single photo, chosen by the PHOTO_ID intent extra, in the photo details gallery with the
 * menu turned off. On resume, a cursor holding that one media item is queried, bound to a gallery
 * adapter through a new view pool, and selected at position 0. Later resumes with an open cursor
 * only requery it.
 */
package com.fenlatro.mobile.tripjournal.photo;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.Gallery;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournalfull.R;

public class OnePictureFullscreenActivity extends PhotoDetailsGalleryActivity {
    private static final String TAG = "OnePictureFullscreenActivity";
    private Cursor photos;
    int photoId;
    PhotoDetailsGalleryActivity.ViewPool viewPool;

    @Override
    public Cursor getPhotos() {
        return photos;
    }

    @Override
    public void releaseResources() {
        viewPool = null;
    }

    @Override
    protected boolean showMenu() {
        return false;
    }

    @Override
    protected void finishViewUpdate(Bundle savedInstanceState) {

        photoId = getIntent().getIntExtra("PHOTO_ID", -100);

        // A missing extra is only logged. The default -100 is still used as the id for the query
        // in onResume.
        if (photoId == -100) {
            LoggingUtil.e(TAG, "No photo id has been sent.");
        }

        gallery = (Gallery) findViewById(R.id.photo_details_main_gallery);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A cursor closed while paused is queried again, along with a new pool and adapter.
        if (photos == null || photos.isClosed()) {
            photos = PersistenceClient.getDaoFactory().getMediaDao().getMediaItem(photoId);
            startManagingCursor(photos);
            viewPool = new PhotoDetailsGalleryActivity.ViewPool(getApplicationContext());
            GalleryCursorAdapter galleryCursorAdapter = new PhotoDetailsGalleryActivity.GalleryCursorAdapter(photos,
                    viewPool);
            gallery.setAdapter(galleryCursorAdapter);
            gallery.setSelection(0);
        } else {
            photos.requery();
        }

    }

}
