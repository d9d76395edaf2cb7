/*
 * Shows the pictures and videos from a cursor as full-screen pages in a Gallery, and slides a
 * shared comment panel in and out over them. Subclasses supply the cursor through getPhotos and
 * their own cleanup through releaseResources. For each page, GalleryCursorAdapter refreshes the
 * cursor, moves to the row and maps it to a Picture. It then fills a pooled ViewWrapper: it
 * decodes the full-size image, shows a play button for videos, and tags the comment icons with the
 * comment text. The comment panel, its text field and its hide button are single activity-level
 * views looked up lazily and shared by every page. Lifecycle hooks deactivate the cursor on pause,
 * call releaseResources on stop and on destroy, and release memory on resume and after the view
 * update.
 */
package com.fenlatro.mobile.tripjournal.photo;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.OrientationDecorator;
import com.fenlatro.mobile.tripjournal.common.PhotoUtils;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournalfull.R;

import java.io.File;

public abstract class PhotoDetailsGalleryActivity extends BaseActivity {

    private static final String TAG = "PhotoDetailsGalleryActivity";
    private EditText photoComment;
    private Button hideComment;
    private RelativeLayout commentLayout;
    private ImageView commentBackground;
    private Animation commentAnimation;
    private static final int COMMENT_ANIMATION_DURATION=700;
    /**
     * The panel is offset 320 pixels upward (negative Y) from its resting place and moves over 700
     * ms: down into place on show, up and out on hide.
     */
    private static final int FROM_Y_DELTA=-320;

    Gallery gallery;

    protected boolean displayFullScreen() {
        return true;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.photo_details_gallery;
    }

    protected int[] getBackgrounds() {
        return new int[] {};
    }

    public NavigationDecorator getNavigationDecorator() {
        return null;
    }

    public OrientationDecorator getOrientationDecorator() {
        return null;
    }

    protected int getLayoutId() {
        return R.id.photo_details_gallery_layout;
    }

    @Override
    protected  void onPause() {
        super.onPause();
        // getPhotos is called again for the deactivate, so a subclass should return the same
        // cursor on each call; a null cursor is simply skipped.
        if (getPhotos() != null) {
            getPhotos().deactivate();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // releaseResources also runs in onDestroy, so one teardown can invoke it twice;
        // implementations must cope with a second call.
        releaseResources();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    protected void finishViewUpdate(Bundle savedInstanceState) {
        CleanupUtils.releaseMemory();
    }


    /**
     * Adapts the cursor to Gallery pages. Positions map directly to cursor rows, and views come
     * from a fixed ViewPool, not from inflation per call.
     */
    class GalleryCursorAdapter extends BaseAdapter {

        private Cursor cursor;
        private ViewPool viewPool;

        public GalleryCursorAdapter(Cursor cursor, ViewPool viewPool) {
            this.cursor = cursor;
            this.viewPool = viewPool;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            // The pool decides which wrapper serves this position; the convertView passed in is
            // only used to read its tag, and the pooled wrapper's view is what gets returned.
            ViewWrapper wrapper = viewPool.getViewWrapper(position);
            // Child views are looked up only when the wrapper is first bound, or when the recycled
            // view's wrapper held a different position. The tag is set only here, so later calls
            // read the wrapper from it.
            if (convertView == null) {
                findAdapterViews(wrapper);
                wrapper.playMovie = (ImageButton) wrapper.view.findViewById(R.id.full_screen_play_btn);
                wrapper.view.setTag(wrapper);
            } else {
                ViewWrapper convertWrapper = (ViewWrapper) convertView.getTag();
                if (wrapper.pos != convertWrapper.pos) {
                    findAdapterViews(wrapper);
                    wrapper.playMovie = (ImageButton) wrapper.view.findViewById(R.id.full_screen_play_btn);
                }
            }

            // The cursor is refreshed on every call before moving to the row, so each page
            // reflects the current rows at that moment.
            cursor.requery();
            if (cursor.moveToPosition(position)) {

                final Picture pict = ObjectMapper.mapPicture(cursor, true);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The sample size of 1 decodes at full resolution, and ARGB_8888 costs 4 bytes per
                // pixel. For example, a 2048x1536 photo takes 2048*1536*4 = 12,582,912 bytes,
                // hence the OutOfMemoryError handling below.
                options.inSampleSize = 1;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                Bitmap bitmapOrg = null;
                // The previous bitmap in this ImageView is recycled before decoding so that two
                // full-size images are not held at once for the same page.
                CleanupUtils.recycleImageView(wrapper.photo, true);
                try {
                    File photoFile = PhotoUtils.getPhotoFile(PhotoDetailsGalleryActivity.this, pict.getFullSizeId());
                    if (photoFile != null) {
                        bitmapOrg = BitmapFactory.decodeFile(photoFile.getAbsolutePath(),options);
                    }
                } catch (OutOfMemoryError e) {
                    LoggingUtil.e(TAG, "OOM occured");
                    CleanupUtils.releaseMemory();
                }

                // The video frame overlay is shown only for video rows, and the same picture
                // decode above is used as the video's still.
                if (pict.isVideo()) {
                    wrapper.videoFrame.setVisibility(View.VISIBLE);
                } else {
                    wrapper.videoFrame.setVisibility(View.GONE);
                }

                if (bitmapOrg != null) {
                    wrapper.photo.setImageBitmap(bitmapOrg);
                    wrapper.photo.setBackgroundColor(-1910860);
                } else {
                    LoggingUtil.w(TAG, "Could not retrieve the picture data for: " + pict.getId());
                    wrapper.photo.setImageBitmap(null);
                }

                // Photos and videos use separate title views; exactly one is visible per page,
                // depending on isVideo.
                wrapper.photoName.setVisibility(pict.isVideo() ? View.INVISIBLE : View.VISIBLE);
                wrapper.videoName.setVisibility(pict.isVideo() ? View.VISIBLE : View.INVISIBLE);

                if (pict.isVideo()) {
                    wrapper.videoName.setText(pict.getName());
                    boolean videoFileExists = false;
                    try {
                        // getVideoPath may throw. Any exception leaves videoFileExists false, so
                        // the play button is shown disabled with the invalid-video image.
                        File videoFile = new File(PhotoUtils.getVideoPath(getContentResolver(),
                                pict.getFullSizeId()));
                        videoFileExists = videoFile.exists();
                    } catch (Exception e) {
                        LoggingUtil.e(TAG, "Video file does not exist: ", e);
                    }
                    wrapper.playMovie.setVisibility(View.VISIBLE);
                    wrapper.playMovie.bringToFront();
                    wrapper.photo.setBackgroundColor(-1910860);

                    if (videoFileExists) {
                        wrapper.playMovie.setBackgroundResource(R.drawable.play_button);
                        wrapper.playMovie.setEnabled(true);
                        // The listener captures this row's Picture, so tapping starts the
                        // play-video activity with that row's full-size id as "VideoId".
                        wrapper.playMovie.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent playVideoIntent = IntentFactory.getInstance()
                                        .createIntent(getApplicationContext()
                                                , IntentFactory.PLAY_VIDEO_ACTIVITY);
                                playVideoIntent.putExtra("VideoId", pict.getFullSizeId());
                                startActivity(playVideoIntent);
                            }
                        });
                    } else {
                        wrapper.playMovie.setEnabled(false);
                        wrapper.playMovie.setBackgroundResource(R.drawable.video_invalid_video);
                    }
                } else {
                    wrapper.photoName.setText(pict.getName());
                    // Hide play button for photos
                    wrapper.playMovie.setVisibility(View.INVISIBLE);
                    setPhotoNameTextColor(wrapper, pict);
                }

                // Icons are chosen on getComment() != null, but the listeners below are only
                // attached when the comment is non-empty. An empty-string comment therefore shows
                // an icon without this call giving it a click listener.
                setCommentIcon(wrapper, pict);

                if (!TextUtils.isEmpty(pict.getComment())) {
                    wrapper.photoCommentIcon1.setTag(pict.getComment());
                    wrapper.photoCommentIcon2.setTag(pict.getComment());
                    setClickListener(wrapper.photoCommentIcon1, wrapper);
                    setClickListener(wrapper.photoCommentIcon2, wrapper);
                }

                // Binding any page hides the shared comment panel, so a comment opened on one page
                // does not stay over the next.
                getCommentLayout().setVisibility(View.INVISIBLE);
                setHideCommentListener();

            }

            return wrapper.view;
        }


        /**
         * Caches the child views of the wrapper's inflated page so that getView can fill them
         * without further lookups.
         */
        private void findAdapterViews(ViewWrapper wrapper) {
            wrapper.videoFrame = (ImageView) wrapper.view.findViewById(R.id.full_screen_frame_video);
            wrapper.photo = (ImageView) wrapper.view.findViewById(R.id.full_screen_image);
            wrapper.photoName = (TextView) wrapper.view.findViewById(R.id.full_screen_picture_title);
            wrapper.videoName = (TextView) wrapper.view.findViewById(R.id.full_screen_video_title);
            wrapper.photoCommentIcon1 = (ImageButton) wrapper.view.findViewById(R.id.full_screen_note_icon_1);
            wrapper.photoCommentIcon2 = (ImageButton) wrapper.view.findViewById(R.id.full_screen_note_icon_2);
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        public int getCount() {
            // The count comes straight from the cursor, without the requery used in getView and
            // getItem.
            return cursor.getCount();
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        public Object getItem(int position) {
            Picture picture = null;
            if (cursor != null) {
                // getItem follows the same requery-then-move path as getView and returns null when
                // the cursor is null or the position has no row.
                cursor.requery();
                if (cursor.moveToPosition(position)) {
                    picture = ObjectMapper.mapPicture(cursor, true);
                }
            }
            return picture;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        public long getItemId(int position) {
            // The position doubles as the item id; row ids from the cursor are not used.
            return position;
        }

    }

    /**
     * Holds one inflated page and its child views. pos is the gallery position the page currently
     * serves, with -1 meaning unassigned.
     */
    static class ViewWrapper {
        ImageView photo;
        ImageView videoFrame;
        TextView photoName;
        TextView videoName;
        View view;
        ImageButton photoCommentIcon1;
        ImageButton photoCommentIcon2;
        ImageButton playMovie;
        int pos;
    }

    /**
     * Four page views are inflated up front and reused for every position, so the Gallery never
     * holds more than four full-screen pages.
     */
    static class ViewPool {
        int size = 4;
        ViewWrapper[] views;

        ViewPool(Context ctx) {
            views = new ViewWrapper[size];
            LayoutInflater inflater = LayoutInflater.from(ctx);
            for (int i=0; i<size; i++) {
                views[i] = new ViewWrapper();
                views[i].pos = -1;
                views[i].view = inflater.inflate(R.layout.photo_details_full_screen, null);
            }
        }

        /**
         * Returns a wrapper whose view is not shown (reassigned to the given position),
         * or the wrapper already holding that position; null if none is available.
         */
        ViewWrapper getViewWrapper(int pos) {
            // The checks run in array order, and an unshown wrapper is taken before any match on
            // position. For example, with views[0] shown at pos 4 and views[1] hidden, a request
            // for pos 5 reassigns views[1] to 5.
            for (ViewWrapper wrapper : views) {
                if (!wrapper.view.isShown()) {
                    wrapper.pos = pos;
                    // Reassigning a wrapper recycles its old image first, because its previous
                    // bitmap belongs to another position.
                    CleanupUtils.recycleImageView(wrapper.photo, true);
                    return wrapper;
                }
                if (wrapper.pos == pos) {
                    return wrapper;
                }
            }
            return null;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    protected boolean showMenu() {
        return true;
    }


    /**
     * Get the list of photos. Abstract so subclasses can provide the source of the photos.
     */
    public abstract Cursor getPhotos();

    /**
     * Called from both onStop and onDestroy; subclasses release what backs getPhotos here.
     */
    public abstract void releaseResources();


    /**
     * Looked up on first use and cached. A background color of 0 is fully transparent, so only the
     * panel's own background image shows behind the text.
     */
    private EditText getPhotoComment(){
        if (photoComment ==null) {
            photoComment = (EditText) findViewById(R.id.photo_comment_text);
            photoComment.setBackgroundColor(0);
        }
        return photoComment;
    }

    private Button getHideComment(){
        if (hideComment ==null) {
            hideComment = (Button) findViewById(R.id.hide_comment_button);
            hideComment.setBackgroundColor(0);
        }
        return hideComment;
    }

    /**
     * The panel's visibility is the shared state that the icon click listeners read to decide
     * between showing and hiding.
     */
    private RelativeLayout getCommentLayout(){
        if (commentLayout ==null) {
            commentLayout = (RelativeLayout) findViewById(R.id.comment_layout);
        }
        return commentLayout;
    }

    private ImageView getCommentBackground(){
        if (commentBackground ==null) {
            commentBackground = (ImageView) findViewById(R.id.comment_background);
        }
        return commentBackground;
    }

    @Override
    protected void onResume() {
        super.onResume();

        CleanupUtils.releaseMemory();
    }

    /**
     * The same icon toggles the panel: it shows the comment stored in the icon's tag when the
     * panel is not visible, and hides the panel otherwise.
     */
    private void setClickListener(final ImageButton viewComment, final ViewWrapper wrapper){
        viewComment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (getCommentLayout().getVisibility()!=View.VISIBLE){
                    String comment= (String)viewComment.getTag();
                    showPhotoComment(comment);
                }else{
                    hidePhotoComment();
                }
            }

        });
    }
    /**
     * Run on every getView, which replaces the hide button's listener each time with one that does
     * the same thing.
     */
    private void setHideCommentListener(){
        getHideComment().setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                hidePhotoComment();

            }
        });
    }

    private void setPhotoNameTextColor(ViewWrapper wrapper, Picture pict) {
        wrapper.photoName.setTextColor(Color.BLACK);
    }

    /**
     * Sets the icon backgrounds by level. With a waypoint: a comment on the default picture shows
     * icon 1 at level 0 and icon 2 at level 2 on top, and a comment alone shows icon 1 at level 2.
     * The default picture without a comment shows icon 1 at level 0. Without a waypoint, a comment
     * shows icon 1 at level 1. In every other case both icons are hidden.
     */
    private void setCommentIcon(ViewWrapper wrapper, Picture pict) {
        if (pict.getWaypointId() > 0) {
            if (pict.getComment() != null) {
                if (pict.isDefaultForWaypoint()) {
                    wrapper.photoCommentIcon1.getBackground().setLevel(0);
                    wrapper.photoCommentIcon2.getBackground().setLevel(2);
                    wrapper.photoCommentIcon2.setVisibility(View.VISIBLE);
                    wrapper.photoCommentIcon1.setVisibility(View.VISIBLE);
                    wrapper.photoCommentIcon2.bringToFront();
                } else {
                    wrapper.photoCommentIcon1.getBackground().setLevel(2);
                    wrapper.photoCommentIcon1.setVisibility(View.VISIBLE);
                    wrapper.photoCommentIcon2.setVisibility(View.INVISIBLE);
                    wrapper.photoCommentIcon1.bringToFront();
                }
            } else {
                if (pict.isDefaultForWaypoint()) {
                    wrapper.photoCommentIcon1.getBackground().setLevel(0);
                    wrapper.photoCommentIcon1.setVisibility(View.VISIBLE);
                    wrapper.photoCommentIcon2.setVisibility(View.INVISIBLE);
                    wrapper.photoCommentIcon1.bringToFront();
                } else {
                    wrapper.photoCommentIcon1.setVisibility(View.INVISIBLE);
                    wrapper.photoCommentIcon2.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            if (pict.getComment() != null) {
                wrapper.photoCommentIcon1.getBackground().setLevel(1);
                wrapper.photoCommentIcon1.setVisibility(View.VISIBLE);
                wrapper.photoCommentIcon2.setVisibility(View.INVISIBLE);
                wrapper.photoCommentIcon1.bringToFront();
            } else {
                wrapper.photoCommentIcon1.setVisibility(View.INVISIBLE);
                wrapper.photoCommentIcon2.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * A null comment leaves the previous text in the field, so the panel shows whatever was last
     * set.
     */
    private void showPhotoComment(String comment){
        if(comment!=null){
            getPhotoComment().setText(comment);
        }
        commentAnimation = new TranslateAnimation(0,0,FROM_Y_DELTA,0);

        commentAnimation.setDuration(COMMENT_ANIMATION_DURATION);
        // Visibility is set before the animation starts so that the panel is drawn while it slides
        // down.
        getCommentLayout().setVisibility(View.VISIBLE);

        commentAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                getCommentLayout().setVisibility(View.VISIBLE);
            }
        });

        getCommentLayout().startAnimation(commentAnimation);
    }

    /**
     * The panel is marked invisible right after the slide-up starts, so the next icon click
     * already sees it as hidden and shows it again.
     */
    private void hidePhotoComment(){
        TranslateAnimation hideAnimation=new TranslateAnimation(0,0,0,FROM_Y_DELTA);
        hideAnimation.setDuration(COMMENT_ANIMATION_DURATION);
        getCommentLayout().startAnimation(hideAnimation);
        getCommentLayout().setVisibility(View.INVISIBLE);

    }

}
