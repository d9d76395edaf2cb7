/*
 * Shows a waypoint's media in a gallery and opens it at a picture chosen by intent extras.
 * onResume relies on the waypoint and gallery that finishViewUpdate sets. On its first run it
 * builds the media cursor and adapter and picks the starting item; later runs only requery.
 * releaseResources closes the cursor and clears it so the next onResume rebuilds everything.
 */
package com.fenlatro.mobile.tripjournal.photo;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.Gallery;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournalfull.R;

public class WaypointPhotoDetailsGalleryActivity extends PhotoDetailsGalleryActivity {

    private static final String TAG = "WaypointPhotoDetailsGalleryActivity";

    private Cursor photos;
    
    Waypoint waypoint;
    
    PhotoDetailsGalleryActivity.ViewPool viewPool;
    

    @Override
    protected void finishViewUpdate(Bundle savedInstanceState) {
        int waypointId = getIntent().getIntExtra("WAYPOINT_ID", -100);
        // -100 marks a missing extra; it is only logged, and the waypoint lookup still runs with
        // that ID.
        if(waypointId == -100){
            LoggingUtil.e(TAG, "No waypoint ID has been set to intent. An empty screen is going to be displayed!!");
        }
        waypoint = PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(waypointId);
        gallery = (Gallery) findViewById(R.id.photo_details_main_gallery);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if(photos == null){
            photos = PersistenceClient.getDaoFactory().getMediaDao().
                getMediaItems(waypoint.getTripId(), waypoint.getId());
            viewPool = new ViewPool(getApplicationContext());
            GalleryCursorAdapter galleryCursorAdapter = new GalleryCursorAdapter(photos, viewPool);
            gallery.setAdapter(galleryCursorAdapter);
            // PHOTO_ID takes precedence over PHOTO_INDEX. Positions count rows from the start of
            // the cursor; for example, a match in the third row selects index 2.
            int photoId = getIntent().getIntExtra("PHOTO_ID", -1);
            if (photoId != -1) {
                int i = 0;
                boolean found = false;
                while(photos.moveToNext()){
                    Picture pict = ObjectMapper.mapPicture(photos, false);
                    if(pict.getId() == photoId){
                        gallery.setSelection(i);
                        found = true;
                        break;
                    }
                    i++;
                }
                if (!found) {// can't find picture if picture id is set but
                             // picture id is not found
                    gallery.setSelection(0);
                }
                // The scan has moved the shared cursor, so it is requeried before returning.
                photos.requery();
                return;
            }
            int photoIndex = getIntent().getIntExtra("PHOTO_INDEX", -100);
            // The index is applied only when it lies between 0 and count-1; otherwise the gallery
            // keeps its default selection.
            if (photoIndex >= 0 && photoIndex < photos.getCount()) {
                gallery.setSelection(photoIndex);
            }
        }else{
        	photos.requery();        	
        }
    }

    @Override
    public Cursor getPhotos() {
        return photos;
    }

    @Override
    public void releaseResources() {
        if (photos != null) {
            photos.close();
            // Clearing the field makes the next onResume query again and rebuild the adapter and
            // selection.
            photos = null;
        }
    }
}
