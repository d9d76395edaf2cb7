/*
 * Shows a full-screen popup without a title bar. Its text is chosen by the Notification constant
 * named in the NOTIFICATION_TYPE extra, and pressing OK returns RESULT_OK with an empty Intent.
 */
package com.fenlatro.mobile.tripjournal.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournalfull.R;

/**
 * Displays a popup activity.
 */
public class NotificationActivity extends Activity {
    // used to determine the type of notification
    // String, with the name of one of the Notification enum values
    public static final String NOTIFICATION_TYPE = "StorageNotificationType";

    /**
     * Each constant maps one popup case to a string resource id. The extra must hold the
     * constant's name, because onCreate resolves it with valueOf.
     */
    public enum Notification {
        OUT_OF_STORAGE {
            @Override
            public int getMessage() {
                return R.string.main_menu_message_sd_card_full;
            }
        },
        SD_CARD_NOT_MOUNTED {
            @Override
            public int getMessage() {
                return R.string.main_menu_message_no_sd_card;
            }
        },
        VIDEO_DELETED {
            @Override
            public int getMessage() {
                return R.string.Video_deleted;
            }
        };

        /**
         * Returns the string resource id of the message. The id is resolved at the caller.
         */
        protected abstract int getMessage();
    }

    public static final String ALLOW_CONTINUE = "AllowContinue";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise Android throws. The
        // fullscreen flag also hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.main_menu_popup);

        String notificationName = getIntent().getExtras().getString(NOTIFICATION_TYPE);
        // valueOf throws IllegalArgumentException for a name matching no constant. The line above
        // also needs the intent to carry an extras bundle.
        Notification notification = Notification.valueOf(notificationName);

        TextView messageTextView = (TextView) findViewById(R.id.main_menu_popup_message);
        // getMessage returns a resource id, so it is resolved to text here.
        messageTextView.setText(getString(notification.getMessage()));

        Button okButton = (Button) findViewById(R.id.main_menu_popup_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
    }
}
