package com.fenlatro.mobile.tripjournal.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.PhotoUtils;
import com.fenlatro.mobile.tripjournal.menu.NotificationActivity;
import com.fenlatro.mobile.tripjournalfull.R;

/**
 * Setup a {@code VideoView} and attaches it to a the Video taken by the user.
 * 
 * 
 */
public class PlayVideoActivity extends Activity {
    /**
     * Request code for the notice shown when the video file is gone.
     */
    private static final int VIDEO_DELETED = 9991;
    public static final String VIDEO_FULLSIZE_ID = "VideoId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setup the media player to work with video
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // inflate the content view
        setContentView(R.layout.play_video);

        // find the video view
        VideoView vv = (VideoView) findViewById(R.id.video_view);
        // A missing extra yields 0 from getLong; the extras bundle itself must be present.
        Long fullSizeId = getIntent().getExtras().getLong(VIDEO_FULLSIZE_ID);
        String videoPath = PhotoUtils.getVideoPath(getContentResolver(), fullSizeId);
        // if the video is not available display a
        // notification about this
        if (videoPath != null) {
            // set the video path and play the video
            vv.setVideoPath(videoPath);
            MediaController mc = new MediaController(this);
            vv.setMediaController(mc);
            vv.requestFocus();
            vv.start();
            mc.show();
        } else {
            Intent intent = IntentFactory.getInstance().createIntent(this, IntentFactory.NOTIFICATION_ACTIVITY);
            intent.putExtra(
                    "StorageNotificationType",
                    NotificationActivity.Notification.VIDEO_DELETED.name());
            startActivityForResult(intent, VIDEO_DELETED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VIDEO_DELETED && resultCode == RESULT_OK) {
            finish();
        }
    };

}
