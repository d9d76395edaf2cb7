/*
 * Screen for writing a photo comment of up to 500 characters. It prefills the text from the
 * photo_comment extra and takes the mode word from the comment extra for the prompt and title. It
 * also shows the photo's name and creation date, loaded by PHOTO_ID. A text watcher keeps the next
 * button and warning label in step with the text. The navigation callback saves the trimmed text
 * as the photo's comment and finishes the activity.
 */
package com.fenlatro.mobile.tripjournal.photo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.OrientationDecorator;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournalfull.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class PhotoCommentActivity extends BaseActivity {

	private static final String TAG = "PhotoCommentActivity";
	
	private EditText commentEditText;
	private TextView photoName;
	
    private TextView date;
    private int currentTripId;
    private int currentPhotoId;
    private String dateOut;
    private TextView warningLabel;
    private ImageView warningImage;
	
	/**
	 * The exact-500 checks below use the literal 500, not this constant.
	 */
	private static final int PHOTO_COMMENT_MAX_NR_CHARS = 500;
	
	private Picture pict;
	
	/**
	 * These are the same key strings as PhotoAdmin.COMMENT and PhotoAdmin.PHOTO_COMMENT, which the
	 * intent built by startAttachComment fills.
	 */
	public static final String COMMENT = "comment";
	public static final String PHOTO_COMMENT = "photo_comment";

	@Override
	protected int getLayoutId() {
		return R.id.photo_comment_layout;
	}

	@Override
	protected void finishViewUpdate(Bundle bundle) {
		
		
		commentEditText = (EditText) findViewById(R.id.comment_editText);
		commentEditText.setBackgroundColor(Color.TRANSPARENT);
		
		if ((getIntent().getStringExtra(PHOTO_COMMENT) != null) && (getIntent().getStringExtra(PHOTO_COMMENT).toString()!="")) {
			
			 commentEditText.setText(getIntent().getStringExtra(PHOTO_COMMENT).toString());
			 
			 // Prefilled text gets the cursor after its last character, so typing continues the
			 // existing comment.
			 positionCursorToEnd();
			 
		}
		else{
			commentEditText.setText("");
		} 
		final Button attachCommentButton = (Button) findViewById(R.id.nav_next_button);
		
		// The button starts disabled even when a comment is prefilled. Only an edit seen by the
		// watcher can enable it.
		attachCommentButton.setEnabled(false);
		
		warningLabel = (TextView) findViewById(R.id.warning_label);
		warningImage = (ImageView) findViewById(R.id.warning_imageView);
		
		// Prefilled text of exactly 500 characters shows the limit message in its own text colour.
		// Otherwise the prompt inserts the lower-cased mode word, e.g. "add" for Add.
		if (commentEditText.getText().toString().length() == 500) {
			warningLabel.setText(getString(R.string.Max_number_characters));
			warningLabel.setTextColor(0xFF64231C);
		} else {
			warningLabel.setText(getString(R.string.PhotoComment_please_type, getIntent().getStringExtra(COMMENT).toLowerCase()));		
			
		}
		
		commentEditText.addTextChangedListener(new TextWatcher() {

		      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    	  
		      }
		      public void onTextChanged(CharSequence s, int start, int before, int count) {
		      }
		      // Non-blank text under 500 characters enables the button and hides the warning.
		      // Exactly 500 enables it but shows the limit message. Anything else, meaning empty,
		      // whitespace-only or over 500, disables it and shows the prompt again. A run of 500
		      // spaces still enables the button, because the 500 branch does not trim.
		      public void afterTextChanged(Editable s) {
		    	  if ((commentEditText.getText().toString().length() != 0) && 
		    			  (!"".equals(commentEditText.getText().toString().trim())) && 
		    			  (commentEditText.getText().toString().length() < PHOTO_COMMENT_MAX_NR_CHARS)) {
			    		  attachCommentButton.setEnabled(true);
			    		  warningImage.setVisibility(View.INVISIBLE);
			    		  warningLabel.setVisibility(View.INVISIBLE);
			   	  } else if (commentEditText.getText().toString().length() == 500) {
			   		 	attachCommentButton.setEnabled(true);
			   		 	warningImage.setVisibility(View.VISIBLE);
			    		warningLabel.setVisibility(View.VISIBLE);
			    		warningLabel.setTextColor(0xFF64231C);
			    		warningLabel.setText(getString(R.string.Max_number_characters));
			    		
			   	  } else{
			   		 	attachCommentButton.setEnabled(false);
			   		 	warningImage.setVisibility(View.VISIBLE);
			    		warningLabel.setVisibility(View.VISIBLE);
			    		warningLabel.setTextColor(0xFF111111);
			    		warningLabel.setText(getString(R.string.PhotoComment_please_type, getIntent().getStringExtra(COMMENT).toLowerCase()));
			   	  }
		    	  
		    	  
		    	  
		         
		      }
		});

		// -100 marks a missing extra. Only a missing trip id is logged, and the photo id is used
		// as it is for the load below.
		currentTripId = getIntent().getIntExtra("TRIP_ID", -100);
		currentPhotoId = getIntent().getIntExtra("PHOTO_ID", -100);
		

		if (currentTripId == -100) {
			LoggingUtil.e(TAG,
					"No trip ID has been set to intent. An empty screen is going to be displayed!!");
		}
		pict =  PersistenceClient.getDaoFactory()
				.getMediaDao().getMediaItem(currentPhotoId, true);
		
		DateFormat dateFormatter = new SimpleDateFormat(getText(R.string.Date_format).toString());
		
		// getCreated must be non-null here, because the formatter receives it without a check.
		dateOut = dateFormatter.format(pict.getCreated());		
		photoName = (TextView) findViewById(R.id.comment_photo_name);
		date = (TextView) findViewById(R.id.photo_date);
			
		photoName.setText(pict.getName());
		date.setText(getString(R.string.Creation_date, dateOut));
		
		Display display = 
			      ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
			// Rotation 1 gives the text box a 400 px width and rotation 0 a 250 px width. Any
			// other rotation keeps the layout's width.
			int orientation = display.getOrientation();
		
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) commentEditText.getLayoutParams();

		if (orientation == 1) {
			params.width = 400 ;
		} else if (orientation == 0) {
			
			params.width = 250 ;;
		}

	}
	
	/**
	 * Collapses the selection at the text length, e.g. 12 for a 12-character comment, which leaves
	 * the cursor after the last character.
	 */
	private void positionCursorToEnd() {
		
		Editable editable = commentEditText.getText();
		int position = editable.length();
		Selection.setSelection(editable, position);
	}

	@Override
	protected int[] getBackgrounds() {
		return new int[] { R.drawable.book_background_left, R.drawable.book_background_right };
	}
	
	@Override
	protected int getContentViewId() {
		return R.layout.photo_comment;
	}
	
	private NavigationDecorator.NavigationItem.Callback getAttachCommentCallback(){
		return new NavigationDecorator.NavigationItem.Callback() {
			
			// The comment is saved and the activity finished before navigation goes on, and true
			// is returned to the decorator.
			public boolean beforeStartNavigation() {
				
				attachComment();
				finish();
				
				return true;
			}
		};
	}
	
	/**
	 * The picture is reloaded rather than reusing pict, which was loaded with the other flag
	 * value. Whitespace-only text is saved as an empty string rather than null, so
	 * startAttachComment later opens it in Edit mode.
	 */
	private void attachComment(){ 
		Picture perPicture = PersistenceClient.getDaoFactory().getMediaDao().getMediaItem(currentPhotoId, false);
		perPicture.setComment(commentEditText.getText().toString().trim());
		PersistenceClient.getDaoFactory().getMediaDao().saveMediaItem(perPicture, false);
	}
	
	/**
	 * Only nextItem is handed to the decorator. It returns to the previous screen once its
	 * callback has saved the comment. The title inserts the mode word from the comment extra, e.g.
	 * Edit.
	 */
	@Override
	protected NavigationDecorator getNavigationDecorator() {
		NavigationDecorator.NavigationItem previousItem = new NavigationDecorator.NavigationItem();
		previousItem.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;
	
		
		NavigationDecorator.NavigationItem nextItem = new NavigationDecorator.NavigationItem();
		Intent intent = IntentFactory.PREVIOUS_SCREEN_INTENT;
		nextItem.targetIntent = intent;
		nextItem.targetLabel = getText(R.string.PhotoComment_next_label).toString();
		
		nextItem.navigationCallback = getAttachCommentCallback();
		
		String title = getString(R.string.PhotoComment_title, getIntent().getStringExtra(COMMENT).toString());
		return new NavigationDecorator(title, nextItem);
	}
	
	@Override
    protected OrientationDecorator getOrientationDecorator() {
        OrientationDecorator orientationDecorator = super.getOrientationDecorator();
       
        return orientationDecorator;
    }
}
