/*
 * A base screen for e-mail progress that shows a full-screen, untitled layout with an action
 * label, a progress value, a progress bar, a cancel button and an OK button. onCreate binds these
 * views, sends Cancel to the subclass's cancelProgress and OK to finish, and then calls
 * startProgress. Subclasses do the work and call showDonePopup to replace the progress views with
 * the success message.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournalfull.R;

public abstract class EmailProgressActivity extends Activity {
    
	/**
	 * Keys under which the starting intent carries its extras; the sender and the subclass must
	 * use the same constants.
	 */
	public static final String INTENT_EMAIL_ADDRESS = "EmailAddress";
	public static final String INTENT_EMAIL_USER_NAME = "UserName";
	public static final String INTENT_EMAIL_SUBJECT = "EmailSubject";
	public static final String INTENT_EMAIL_BODY = "EmailBody";
	public static final String INTENT_EMAIL_ATTACHMENT = "EmailAttachment";

	/**
	 * Status codes for subclasses. They are not contiguous (3 is skipped), so treat them as labels
	 * and not as a range.
	 */
	protected static final int TYPE_COMPOSING = 0;
    protected static final int TYPE_SUCCESS = 1;
    protected static final int TYPE_EXCEPTION = 2;
    protected static final int TYPE_INTERRUPTION = 4;
    protected static final int TYPE_ATTACHING = 5;
    protected static final int TYPE_SENDING = 6;
    protected static final int TYPE_STARTING = 7;

	protected static final String YES = "yes";
	protected static final String NO = "no";
    
    private TextView actionTextView;
    private TextView progressTextView;
    private ProgressBar popupProgressBar;
    private TextView successMessageTextView;
    private Button cancelButton;
    private Button okButton;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which follows below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
          	             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.kmz_export_progress);

        actionTextView = (TextView)findViewById(R.id.kmz_export_action_name);
        progressTextView = (TextView)findViewById(R.id.kmz_export_progress_value);
        popupProgressBar = (ProgressBar)findViewById(R.id.kmz_export_progress_bar);
        successMessageTextView = (TextView)findViewById(R.id.kmz_export_done_message);
        cancelButton = (Button)findViewById(R.id.kmz_export_cancel_button);

        okButton = (Button)findViewById(R.id.kmz_export_ok_button);
        okButton.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			finish();
    		}
        });
	    // Cancel does not finish the activity itself; ending the screen is left to the subclass's
	    // cancelProgress.
	    cancelButton.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    		    cancelProgress();		    
    		}
    	    });
	    // Runs last, after every view is found and its listener is set, so a subclass's
	    // startProgress can update the views right away.
	    startProgress();
    }
    

	/**
	 * Changes view visibility, so it must run on the UI thread. Afterwards the only visible button
	 * is OK, which finishes the activity.
	 */
	protected void showDonePopup() {
		progressTextView.setVisibility(View.INVISIBLE);
		actionTextView.setVisibility(View.INVISIBLE);
		popupProgressBar.setVisibility(View.INVISIBLE);
		successMessageTextView.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.INVISIBLE);
		okButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Called once at the end of onCreate; a subclass starts its work here.
	 */
	public abstract void startProgress();

	public abstract void cancelProgress();

}
