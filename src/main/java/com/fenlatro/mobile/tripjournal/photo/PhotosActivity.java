/*
 * Shows a trip's photos and videos as a grid of thumbnails and lets the user manage each item from
 * a long-press menu. Subclasses supply the trip ID, the cursor of media rows and what a thumbnail
 * tap does. finishViewUpdate binds the grid, onResume builds or requeries the cursor and opens the
 * trip's mini-thumb file, and ImageAdapter turns each cursor row into a framed, captioned
 * thumbnail. Decoded bitmaps are shared through mCache, and the thumb file exists only between
 * onResume and the next pause, a window the paused flag tracks so that getView skips binding
 * outside it. Deletions and default-photo changes rebuild the grid when their Handler is called
 * back.
 */
package com.fenlatro.mobile.tripjournal.photo;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.OrientationDecorator;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.photo.image.gallery.TripMiniThumbFile;
import com.fenlatro.mobile.tripjournalfull.R;

import java.util.WeakHashMap;

public abstract class PhotosActivity extends BaseActivity {
    private final String TAG = "PhotosActivity";
    protected CustomGridView gallery;
    /**
     * The key is the row's PositionInTrip value, not the adapter position. Because this is a
     * WeakHashMap, an entry can vanish once nothing else holds its key, so a miss is normal and
     * falls back to reading the thumb file.
     */
    protected WeakHashMap<Integer/*pictureIndex*/, Bitmap> mCache = new WeakHashMap<Integer/*pictureIndex*/, Bitmap>();
    /**
     * Opened for the current trip in onResume and dropped in onPause, onStop and onDestroy;
     * updatePicture reads from it, so binding must happen only while it is set.
     */
    private TripMiniThumbFile mnThumbFile;
    /*Contextmenu options*/
    protected static final int CONTEXTMENU_RENAME_PHOTO_ITEM = 0;
    /**
     * Each ID is used both as the menu item ID and as its sort order in addContextMenu, and
     * onContextItemSelected switches on the same values.
     */
    protected static final int CONTEXTMENU_DELETE_PHOTO_ITEM = 1;
    protected static final int CONTEXTMENU_ATTACH_COMMENT_ITEM = 2;
    protected static final int CONTEXTMENU_EDIT_COMMENT_ITEM = 3;
    protected static final int CONTEXTMENU_DELETE_COMMENT_ITEM = 4;
    protected static final int CONTEXTMENU_LOCATE_ON_MAP_ITEM = 5;
    protected static final int CONTEXTMENU_SET_AS_DEFAULT_PHOTO_ITEM = 6;
    public static String CALLING_FROM_CONTEXT_MENU = "context_menu";

    /**
     * While true, getView returns its convertView without binding, because mnThumbFile is null
     * after a pause.
     */
    private boolean paused = false;

    @Override
    public OrientationDecorator getOrientationDecorator() {
    	return super.getOrientationDecorator();
    }

    @Override
    protected int[] getBackgrounds() {
        return new int[] { R.drawable.book_background_left, R.drawable.book_background_right };
    }

    @Override
    protected int getContentViewId() {
        return R.layout.trip_photos;
    }

    @Override
    protected int getLayoutId() {
        return R.id.trip_photos_layout;
    }

    @Override
    protected void onPause() {
        super.onPause();
        LoggingUtil.d(TAG, "onPause");
        if (gallery != null) {
            // Saved so onResume can scroll back to the same first row.
            lastItemPos = gallery.getFirstVisiblePosition();
        }
        if (picCursor != null) {
            // Only deactivated, so onResume can requery it; onStop closes and nulls it instead,
            // which makes onResume build a new cursor through populateGridView.
            picCursor.deactivate();
        }
        if (mnThumbFile != null) {
            mnThumbFile.deactivate();
            mnThumbFile = null;
        }
        paused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        LoggingUtil.d(TAG, "onStop");
        if(picCursor != null) {
            picCursor.close();
            picCursor = null;
        }

        if (mnThumbFile != null) {
            mnThumbFile.deactivate();
            mnThumbFile = null;
        }
        clearPhotoCache();
        paused = true;
    }

    /**
     * Counts the non-null bitmaps only for the log line, then empties the cache and requests a
     * collection so the decoded thumbnails can be reclaimed.
     */
    private void clearPhotoCache() {
        LoggingUtil.d(TAG, "Start clean-up photo cache");
        int count = 0;
        if (mCache != null) {
            for (Bitmap p : mCache.values()) {
                if (p != null) {
                    count++;
                }
            }
        }
        LoggingUtil.d(TAG, count + " photos have been released.");
        mCache.clear();
        System.gc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoggingUtil.d(TAG, "onDestroy");
        if(picCursor != null) {
            picCursor.close();
            picCursor = null;
        }

        if (mnThumbFile != null) {
            mnThumbFile.deactivate();
            mnThumbFile = null;
        }
        clearPhotoCache();
        if (gallery != null) {
            gallery.destroyDrawingCache();
            gallery = null;
        }
        // After this, the cache is gone for good, so nothing may bind views once the activity is
        // destroyed.
        mCache = null;
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null cursor means a first start or a return from onStop. Otherwise the deactivated
        // cursor from onPause is refreshed in place, and the adapter keeps using it.
        if (picCursor == null) {
            populateGridView();
        } else {
            picCursor.requery();
        }
        // An empty trip has nothing to show, so the screen closes itself.
        if (picCursor.getCount() == 0) {
            finish();
        }
        mnThumbFile = new TripMiniThumbFile(getTripId());
        // Restores the first position visible at the last pause, but only while it is still in range,
        // for example after photos were deleted.
        if (lastItemPos < picCursor.getCount()) {
            gallery.setSelection(lastItemPos);
        }

        gallery.setVerticalFadingEdgeEnabled(false);
        // Thumbnails are decoded again after a resume rather than reused from before the pause.
        mCache.clear();
        paused = false;
    }

    /**
     * Closes any previous cursor, asks the subclass for a fresh one and installs a new adapter
     * over it; the context-menu handlers call this after a photo is deleted or made the default.
     */
    private void populateGridView() {
        if (picCursor != null) {
            picCursor.close();
        }
        picCursor = getPictures();
        gallery.setAdapter(new ImageAdapter(this, picCursor));

        if (picCursor.getCount() == 0) {
            finish();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        LoggingUtil.d(TAG, "onPostResume");
    }

    private Cursor picCursor;
    private int lastItemPos;

    @Override
    protected void finishViewUpdate(Bundle savedInstanceState) {
        gallery = (CustomGridView) this.findViewById(R.id.trip_gallery);
        // The grid position is passed unchanged to the subclass, which must map it to its own
        // cursor order.
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onPhotoThumbClick(getTripId(), position);
            }
        });
    }

    /**
     * Subclasses call this to enable long-press menus. Each menu is built from the stored media
     * record of the pressed item: rename and delete are always offered, attach-comment appears
     * only without a comment, and edit plus delete-comment appear only with one. For example, a
     * photo with a location and waypointId 0 gets the locate item, while a non-default photo with
     * waypointId 7 gets set-as-default instead.
     */
    protected void addContextMenu(GridView photoGrid) {
        photoGrid.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // The adapter item is the row's _id, which is the key for the media DAO lookup.
                int photoId = (Integer) gallery.getAdapter().getItem(info.position);
                Picture p = PersistenceClient.getDaoFactory().getMediaDao().getMediaItem(photoId, false);

                menu.setHeaderTitle(p.isVideo() ? R.string.VideoAdmin_title : R.string.PhotoAdmin_title);

                menu.add(
                        0,
                        CONTEXTMENU_RENAME_PHOTO_ITEM,
                        0,
                        getString(p.isVideo() ? R.string.ContextMenu_Rename_video : R.string.ContextMenu_Rename_photo));
                menu.add(
                        0,
                        CONTEXTMENU_DELETE_PHOTO_ITEM,
                        1,
                        getString(p.isVideo() ? R.string.ContextMenu_Delete_video : R.string.ContextMenu_Delete_photo));
                if (p.getComment() == null) {
                    menu.add(0, CONTEXTMENU_ATTACH_COMMENT_ITEM, 2, getString(R.string.ContextMenu_Attach_comment));
                } else {
                    menu.add(0, CONTEXTMENU_EDIT_COMMENT_ITEM, 3, getString(R.string.ContextMenu_Edit_comment));
                    menu.add(0, CONTEXTMENU_DELETE_COMMENT_ITEM, 4, getString(R.string.ContextMenu_Delete_comment));
                }
                if (p.getLocation() != null && p.getWaypointId() <= 0) {
                    menu.add(0, CONTEXTMENU_LOCATE_ON_MAP_ITEM, 5, getString(R.string.ContextMenu_Locate_on_map));
                }
                if (!p.isDefaultForWaypoint() && p.getWaypointId() > 0 && !p.isVideo()) {
                    menu.add(
                            0,
                            CONTEXTMENU_SET_AS_DEFAULT_PHOTO_ITEM,
                            6,
                            getString(R.string.ContextMenu_Set_as_default_photo));
                }
            }
        });

    }

    /**
     * Reloads the pressed item's record to pick video or photo wording. Edit and attach both open
     * the same attach-comment screen. It returns false for any item ID it does not know, so other
     * handlers can try it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int photoId = (Integer) gallery.getAdapter().getItem(menuInfo.position);
        boolean handled = false;
        Picture p = PersistenceClient.getDaoFactory().getMediaDao().getMediaItem(photoId, false);

        Intent intent;
        switch (item.getItemId()) {
        case CONTEXTMENU_RENAME_PHOTO_ITEM:
            intent = PhotoAdmin.startRenamePhoto(getApplicationContext(), getTripId(), photoId, true);
            startActivity(intent);
            handled = true;
            break;
        case CONTEXTMENU_EDIT_COMMENT_ITEM:
            intent = PhotoAdmin.startAttachComment(getApplicationContext(), getTripId(), photoId);
            startActivity(intent);
            handled = true;
            break;
        case CONTEXTMENU_ATTACH_COMMENT_ITEM:
            intent = PhotoAdmin.startAttachComment(getApplicationContext(), getTripId(), photoId);
            startActivity(intent);
            handled = true;
            break;
        case CONTEXTMENU_DELETE_COMMENT_ITEM:
            PhotoAdmin.startDeleteComment(
                    this,
                    getString(R.string.Warning_title),
                    getString(p.isVideo() ? R.string.PhotoAdmin_delete_comment_dialog_message_video
                            : R.string.PhotoAdmin_delete_comment_dialog_message),
                    getString(R.string.Warning_yes_button_label),
                    getString(R.string.Warning_no_button_label),
                    photoId);
            handled = true;
            break;
        case CONTEXTMENU_LOCATE_ON_MAP_ITEM:
            intent = PhotoAdmin.startLocateOnMap(this, photoId, activityIndex);
            startActivity(intent);
            handled = true;
            break;
        case CONTEXTMENU_DELETE_PHOTO_ITEM:
            // Created inside this UI callback, so handleMessage runs on the main thread. Once the
            // delete has been confirmed and done, it rebuilds the grid from a new cursor.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    populateGridView();
                }
            };
            PhotoAdmin.startDeletePhoto(
                    handler,
                    this,
                    photoId,
                    getString(R.string.Warning_title),
                    getString(p.isVideo() ? R.string.PhotoAdmin_delete_video_dialog_message
                            : R.string.PhotoAdmin_delete_photo_dialog_message),
                    getString(R.string.Warning_yes_button_label),
                    getString(R.string.Warning_no_button_label));
            handled = true;
            break;
        case CONTEXTMENU_SET_AS_DEFAULT_PHOTO_ITEM:
            Handler h = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    populateGridView();
                }
            };
            PhotoAdmin.setAsDefaultPhoto(h, this, photoId, activityIndex);
            handled = true;
            break;
        default:
            break;
        }

        return handled;
    }

    @Override
    protected NavigationDecorator getNavigationDecorator() {
        return null;
    }

    /**
     * position is the grid position from the click listener, not a database ID.
     */
    protected abstract void onPhotoThumbClick(int tripId, int position);

    protected abstract int getTripId();

    /**
     * The cursor must provide the columns read by ImageAdapter: _id, mini_thumb_magic,
     * PositionInTrip, IsVideo, DefaultForWaypoint, WaypointId and Name.
     */
    protected abstract Cursor getPictures();

    protected abstract String getScreenTitle();

    /**
     * Binds rows of the activity's picture cursor; populateGridView passes picCursor itself, so
     * adapterCursor and picCursor are the same object.
     */
    class ImageAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        private Cursor adapterCursor;

        public ImageAdapter(Context ctx, Cursor cursor) {
            cursor.moveToFirst();
            this.adapterCursor = cursor;
            mInflater = LayoutInflater.from(ctx);
        }

        // method to give the number of icons
        @Override
        public int getCount() {
            return adapterCursor.getCount();
        }

        // method to give the picture ID for each item
        @Override
        public Object getItem(int p) {
            int pictureId;
            // Returns null when p is outside the cursor; otherwise the boxed _id of that row.
            boolean res = picCursor.moveToPosition(p);
            if (res) {
                pictureId = picCursor.getInt(picCursor.getColumnIndex("_id"));
            } else {
                return null;
            }
            return Integer.valueOf(pictureId);
        }

        // method to give the ID for each item
        @Override
        public long getItemId(int p) {
            // Positions double as IDs; the real picture ID comes from getItem.
            return p;
        }

        /**
         * Moves the shared cursor to pos and reads every field from that row, so no other cursor
         * move may happen until it returns. Null IsVideo or DefaultForWaypoint counts as false,
         * and a null WaypointId becomes -1. Example: IsVideo null, WaypointId 12,
         * DefaultForWaypoint 1 gives isVideo false, a waypoint-bound text colour and the
         * default-photo frame.
         */
        private void updatePicture(int pos, ThumbViewHolder holder) {
            Cursor src = adapterCursor;
            src.moveToPosition(pos);
            long magic = src.getLong(src.getColumnIndex("mini_thumb_magic"));
            int key = src.getInt(src.getColumnIndex("PositionInTrip"));
            boolean isVideo = false;
            if (!adapterCursor.isNull(adapterCursor.getColumnIndex("IsVideo"))) {
                isVideo = adapterCursor.getInt(adapterCursor.getColumnIndex("IsVideo")) == 1;
            }

            boolean isDefault = false;
            if (!adapterCursor.isNull(adapterCursor.getColumnIndex("DefaultForWaypoint"))) {
                isDefault = adapterCursor.getInt(adapterCursor.getColumnIndex("DefaultForWaypoint")) == 1;
            }

            int waypointId = -1;
            if (!adapterCursor.isNull(adapterCursor.getColumnIndex("WaypointId"))) {
                waypointId = src.getInt(src.getColumnIndex("WaypointId"));
            }
            // -1 and -100 share one text colour; every other waypoint ID gets the second colour.
            if (waypointId == -1 || waypointId == -100) {
                holder.text.setTextColor(0xFF64231C);
            } else {
                holder.text.setTextColor(0xFF265272);
            }
            Bitmap bmp = mCache.get(Integer.valueOf(key));
            if (bmp != null) {
                holder.thumb.setImageBitmap(bmp);
            } else {
                // The thumb file is read by PositionInTrip and the row's magic value; null data
                // leaves the thumbnail blank and caches nothing.
                byte[] data = mnThumbFile.getMiniThumbFromFile(key, null, magic);
                if (data != null) {
                    try {
                        bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                        mCache.put(Integer.valueOf(key), bmp);
                        holder.thumb.setImageBitmap(bmp);
                    } catch (OutOfMemoryError e) {
                        LoggingUtil.e(TAG, "OOM encountered. Let's try to recover.");
                        CleanupUtils.releaseMemory();
                        holder.thumb.setImageBitmap(null);
                        mCache.clear();
                    }
                } else {
                    holder.thumb.setImageBitmap(null);
                }
            }
            String picName = src.getString(src.getColumnIndex("Name"));
            holder.text.setText(picName);
            // The video frame wins whatever the waypoint; only waypoint-bound default photos get
            // the distinct default frame.
            if (isVideo) {
                holder.frame.setBackgroundResource(R.drawable.vpts_frame_waypt_video_normal);
            } else if (waypointId > 0) {
                if (isDefault) {
                    holder.frame.setBackgroundResource(R.drawable.vpts_frame_waypt_photo_default_normal);
                } else {
                    holder.frame.setBackgroundResource(R.drawable.vpts_frame_waypt_photo_normal);
                }
            } else {
                holder.frame.setBackgroundResource(R.drawable.vpts_frame_waypt_photo_normal);
            }
        }

        // method to call to get the view for each
        // icon - this is where most of the stuff takes place.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views reuse the holder stored in their tag, so findViewById runs only once
            // per inflated cell. pictureId stays 0 if the cursor cannot reach the position.
            ThumbViewHolder holder;
            int pictureId = 0;
            if (!paused) {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.photo_thumbs_item, parent, false);
                    holder = new ThumbViewHolder();
                    holder.text = (TextView) convertView.findViewById(R.id.photo_name);
                    holder.thumb = (ImageView) convertView.findViewById(R.id.photo_thumb_img);
                    holder.frame = (ImageView) convertView.findViewById(R.id.photo_thumb_frame);
                    convertView.setTag(holder);
                } else {
                    holder = (ThumbViewHolder) convertView.getTag();
                }
                if (picCursor.moveToPosition(position)) {
                    pictureId = picCursor.getInt(picCursor.getColumnIndex("_id"));
                }
                holder.setPictureId(pictureId);
                updatePicture(position, holder);
            }
            return convertView;
        }
    }

    /**
     * Keeps a grid cell's child views and the picture ID last bound to it.
     */
    static class ThumbViewHolder {
        int pictureId;
        TextView text;
        ImageView thumb;
        ImageView frame;

        public int getPictureId() {
            return pictureId;
        }

        public void setPictureId(int pictureId) {
            this.pictureId = pictureId;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs the encoded path of a returned URI; no result changes the grid.
        if (data != null && data.getData() != null) {
            LoggingUtil.i(TAG, data.getData().getEncodedPath());
        }
    }

}
