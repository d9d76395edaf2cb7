/*
 * Lets the user review and change a manual waypoint's name, timestamp and photo, then hands the
 * edited values back to the caller. Incoming values are read from the launching intent into
 * fields. Each change is made in a separate activity started for a result, and onActivityResult
 * writes the returned value into the matching field and refreshes its view. The OK button returns
 * all four fields as extras, while Cancel returns no data. Changing the photo is enabled only when
 * the caller marks itself as an existing-trip screen.
 */
package com.fenlatro.mobile.tripjournal.newmap;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.PhotoUtils;
import com.fenlatro.mobile.tripjournal.photo.image.Util;
import com.fenlatro.mobile.tripjournalfull.R;

public class EditManualWaypointActivity extends Activity {

    // ---------------------------------------------------------	Enums
    public enum IntentSource {
        NEW_TRIP_SCREEN, EXISTING_TRIP_SCREEN
    };

    // ---------------------------------------------------------	Static members
    private static final String TAG = EditManualWaypointActivity.class.getSimpleName();
    /**
     * Passed as both the width and the height requested from PhotoUtils.getJpegBytes for the
     * thumbnail.
     */
    private static final int DEFAULT_TRIP_SIDE = 107;
    private static final int RENAME_WAYPOINT_REQUEST_CODE = 12;

    private static final int CHANGE_PHOTO_REQUEST_CODE = 13;

    /**
     * Sentinel for no timestamp: readIntent stores it when the extra is absent, and both
     * updateWaypointTimestamp and onActivityResult skip any value equal to it.
     */
    private static final long DEFAULT_TIMESTAMP = -100;

    private static final int EDIT_TIMESTAMP_REQUEST_CODE = 11;
    /**
     * Key under which the caller must put an IntentSource value; getIntentSource throws without
     * it.
     */
    public static final String INTENT_SOURCE = "IntentSource";

    /**
     * These keys serve both for the incoming extras and for the result extras set by the OK
     * button, so a caller reads results back with the same constants.
     */
    public static final String WAYPOINT_NAME = "EditedWaypointName";
    /**
     * Same string as EditManualWaypointTimestampActivity.EDIT_MANUAL_WAYPOINT_TIMESTAMP, which is
     * why this key works both when starting that editor and when reading its result.
     */
    public static final String WAYPOINT_TIMESTAMP = "WaypointTimestamp";
    public static final String WAYPOINT_PHOTO_FULLSIZE_ID = "WaypointPhoto";
    public static final String WAYPOINT_PHOTO_ORIENTATION = "WaypointPhotoOrientation";

    /**
     * Marks no photo: updateImageFrame leaves the frame alone while the id equals this value.
     */
    public static final int DEFAULT_FULLSIZE_ID = -1;


    // ---------------------------------------------------------	Class members
    private TextView waypointNameTextview;
    private TextView waypointDateTextView;
    private ImageView photoFrame;

    private String waypointName;
    private long waypointTimestamp;
    /**
     * Media store row id of the chosen image, used to build its content URI.
     */
    private int waypointImageFullSizeId = DEFAULT_FULLSIZE_ID;
    private int tripId;
    /**
     * Orientation value read from the media store together with the image id, returned unchanged
     * with the result.
     */
    private int waypointImageOrientation = 0;


    // ---------------------------------------------------------	Activity lifecycle overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_manual_waypoint);

        // Fields must be filled before the update calls below render them.
        readIntent();

        // initButtons assigns the two text views and initPhotoFrame assigns photoFrame; both must
        // run before the update methods, which dereference those views.
        initButtons();

        initPhotoFrame();

        updateWaypointName();
        updateWaypointTimestamp();
        updateImageFrame();
    }

    // ---------------------------------------------------------	Initialization
    private void initButtons() {

        Button editTimestampBtn = (Button) findViewById(R.id.emw_change_timestamp_button);
        editTimestampBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent startEditTimestamp = IntentFactory.getInstance().createIntent(
                                                    EditManualWaypointActivity.this, IntentFactory.EDIT_MANUAL_WAYPOINT_TIMESTAMP_ACTIVITY);

                // The editor opens on the current timestamp, which is the sentinel when none was
                // supplied.
                startEditTimestamp.putExtra(WAYPOINT_TIMESTAMP, waypointTimestamp);
                startActivityForResult(startEditTimestamp, EDIT_TIMESTAMP_REQUEST_CODE);
            }
        });

        Button renameWaypointBtn = (Button) findViewById(R.id.emw_rename_button);
        renameWaypointBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent renameWaypointIntent = IntentFactory.getInstance().createIntent(EditManualWaypointActivity.this, IntentFactory.RENAME_WAYPOINT);
                // The rename screen gets its starting name and the trip id under its own keys; its
                // answer comes back as waypoint_name in onActivityResult.
                renameWaypointIntent.putExtra("default_waypoint_name",
                        getIntent().getStringExtra(
                                EditManualWaypointActivity.WAYPOINT_NAME));
                renameWaypointIntent.putExtra("TRIP_ID",
                        tripId);
                startActivityForResult(renameWaypointIntent,
                        RENAME_WAYPOINT_REQUEST_CODE);
            }
        });

        waypointNameTextview = (TextView) findViewById(R.id.emw_Screen_title_textView);
        waypointDateTextView = (TextView) findViewById(R.id.emw_Screen_sub_title_textView);

        Button okButton = (Button) findViewById(R.id.emw_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Returns the current field values, including any changes made in the sub-screens;
                // the caller reads them with the public key constants.
                Intent data = new Intent();
                data.putExtra(WAYPOINT_NAME, waypointName);
                data.putExtra(WAYPOINT_TIMESTAMP, waypointTimestamp);
                data.putExtra(WAYPOINT_PHOTO_FULLSIZE_ID, waypointImageFullSizeId);
                data.putExtra(WAYPOINT_PHOTO_ORIENTATION, waypointImageOrientation);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.emw_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void readIntent() {
        waypointName = getIntent().getStringExtra(WAYPOINT_NAME);
        waypointTimestamp = getIntent().getLongExtra(WAYPOINT_TIMESTAMP, DEFAULT_TIMESTAMP);
        waypointImageFullSizeId = getIntent().getIntExtra(WAYPOINT_PHOTO_FULLSIZE_ID, DEFAULT_FULLSIZE_ID);
        waypointImageOrientation  = getIntent().getIntExtra(WAYPOINT_PHOTO_ORIENTATION, 0);
        // Trip id defaults to 0 when absent and is only forwarded to the rename screen.
        tripId = getIntent().getIntExtra("TRIP_ID", 0);
    }

    private void initPhotoFrame() {
        photoFrame = (ImageView) findViewById(R.id.photo_thumb_img);

        ImageView tapIndicator = (ImageView) findViewById(R.id.emw_tap_to_change_indicator);

        // getIntentSource throws IllegalStateException when the source extra is missing, so every
        // caller must supply it.
        switch (getIntentSource()) {

        case NEW_TRIP_SCREEN:
            // New-trip screens hide the tap hint and disable the frame, so the photo cannot be
            // changed there.
            tapIndicator.setVisibility(View.INVISIBLE);
            photoFrame.setEnabled(false);
            break;

        case EXISTING_TRIP_SCREEN:
            tapIndicator.setVisibility(View.VISIBLE);
            photoFrame.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    addPhotoFromGallery();
                }
            });
            break;

        default:
            break;
        }
    }

    private IntentSource getIntentSource() {
        // getExtras() must be non-null and the stored value must be an IntentSource, otherwise the
        // lookup or cast fails before the null check is reached.
        IntentSource result = (IntentSource) getIntent().getExtras().get(INTENT_SOURCE);

        if (result == null) {
            throw new IllegalStateException("Invalid intent. Please provide the intent source.");
        }
        return result;
    }

    // ---------------------------------------------------------	Methods
    private void updateWaypointTimestamp() {
        // Leaves the subtitle untouched when no timestamp was given; otherwise formats it with the
        // pattern from the Date_format string resource.
        if (waypointTimestamp != DEFAULT_TIMESTAMP) {
            waypointDateTextView.setText(DateFormat.format(getResources().getString(R.string.Date_format), waypointTimestamp));
        }
    }

    private void updateWaypointName() {
        // A null name keeps whatever title text the layout provides.
        if (waypointName != null) {
            waypointNameTextview.setText(waypointName);
        }
    }

    private void updateImageFrame() {
        if (waypointImageFullSizeId != DEFAULT_FULLSIZE_ID) {
            // Builds the media store URI by appending the id; for id 42 this is the external
            // images content URI followed by /42.
            final Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ""+ waypointImageFullSizeId);

            byte[] jpg = PhotoUtils.getJpegBytes(this, imageUri, DEFAULT_TRIP_SIDE, DEFAULT_TRIP_SIDE, 95, false);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 decodes the returned bytes at full resolution, with no further
            // downscaling.
            options.inSampleSize = 1;
            final Bitmap bitmap;
            if (jpg != null) {
                bitmap = BitmapFactory.decodeByteArray(jpg, 0, jpg.length, options);
                photoFrame.setImageBitmap(bitmap);
            } else {
                // When no bytes come back the frame is cleared rather than left showing an older
                // photo.
                photoFrame.setImageBitmap(null);
            }
        }
    }


    private void addPhotoFromGallery() {
        // The gallery chooser is started only from inside the listener handed to
        // PhotoUtils.checkMediaService, so it opens when that listener is invoked.
        PhotoUtils.checkMediaService(this, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Any app handling ACTION_GET_CONTENT for images can answer; its URI is resolved
                // in onActivityResult under CHANGE_PHOTO_REQUEST_CODE.
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), CHANGE_PHOTO_REQUEST_CODE);
            }
        });
    }

    // ---------------------------------------------------------	Activity results
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        // The result code is checked first, so a cancelled sub-screen changes nothing, whatever
        // the request was.
        switch (resultCode) {
        case RESULT_OK:

            if (requestCode == EDIT_TIMESTAMP_REQUEST_CODE) {
                long sentTimestamp = data.getLongExtra(WAYPOINT_TIMESTAMP, DEFAULT_TIMESTAMP);
                // A reply without a timestamp carries the sentinel and is ignored, keeping the
                // previous value.
                if (sentTimestamp != DEFAULT_TIMESTAMP) {
                    waypointTimestamp = sentTimestamp;
                    updateWaypointTimestamp();
                }
            }

            if (requestCode == RENAME_WAYPOINT_REQUEST_CODE) {
                waypointName = data.getStringExtra("waypoint_name");
                waypointNameTextview.setText(waypointName);
            }

            if (requestCode == CHANGE_PHOTO_REQUEST_CODE) {
                try {
                    // Create a cursor
                    final Uri mediaUri = data.getData();
                    // Each column is read by its position within proj, which is also the cursor's
                    // column order; for example _ID is at position 1 and ORIENTATION at position
                    // 2.
                    String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.ORIENTATION };
                    Cursor cursor = getContentResolver().query(mediaUri, proj, null, null, null);

                    try {
                        // Go to the selected image
                        cursor.moveToFirst();

                        // Get the image id
                        final int dateWaypointImageFullSizeId = cursor.getInt(Util.indexOf(proj, MediaStore.Images.Media._ID));
                        waypointImageFullSizeId = dateWaypointImageFullSizeId;

                        // Get the orientation
                        waypointImageOrientation = cursor.getInt(Util.indexOf(proj, MediaStore.Images.ImageColumns.ORIENTATION));

                        // Set the frame
                        updateImageFrame();
                    } finally {
                        // Runs even when a read throws, so the cursor is handed to cleanup on
                        // every path.
                        CleanupUtils.cleanupCursor(cursor);
                    }
                } catch (Exception e) {
                    // Any failure during the lookup is logged and not rethrown, so the screen
                    // stays open with whatever fields were already set.
                    LoggingUtil.e(TAG, e.getMessage(), e);
                }
            }
            break;
        case RESULT_CANCELED:
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
