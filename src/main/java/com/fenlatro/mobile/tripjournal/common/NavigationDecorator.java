/*
 * Sets an activity's title text and wires its optional next-screen button from a NavigationItem.
 * decorate fills the title view, then either shows the button with the item's label and a click
 * listener or hides it. On click, the item's callback, when present, can veto navigation. The
 * intent then either closes the current activity or starts a new one carrying the incremented
 * activity index.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournalfull.R;

public class NavigationDecorator {

	   private static String TAG = "NavigationDecorator";

	   /**
	    * Describes one navigation target: targetIntent must be non-null for the button to appear,
	    * and navigationCallback may be null.
	    */
	   public static class NavigationItem {

	      public static interface Callback {
	         /**
	          * Returning false cancels navigation for that click.
	          */
	         boolean beforeStartNavigation();
	      }

	      public String            targetLabel;
	      public Intent             targetIntent;
	      
	      public Callback           navigationCallback;

	   }

	   String screenTitle;

	   private NavigationItem  nextItem;

	   public NavigationDecorator(String title, NavigationItem nextItem) {
	      this.screenTitle = title;
	      this.nextItem = nextItem;
	   }

	   public void recycle(BaseActivity view){
	   }
	   
	   public void decorate(BaseActivity view) {
	      TextView titleView = (TextView) view.findViewById(R.id.Screenname_tag);
	      if (titleView != null) {
	         titleView.setText(screenTitle);
	      }

	      Button nextBtn = (Button) view.findViewById(R.id.nav_next_button);
	      if (nextBtn != null) {
	         if (nextItem != null && nextItem.targetIntent != null) {
	            nextBtn.setOnClickListener(createOnClickListener(nextItem, view, 1));
	            nextBtn.setText(nextItem.targetLabel);
	            nextBtn.setVisibility(View.VISIBLE);
	         } else {
	            // INVISIBLE hides the button but keeps its layout space, and clearing the
	            // background leaves no drawable showing.
	            nextBtn.setVisibility(View.INVISIBLE);
	            nextBtn.setBackgroundDrawable(null);
	         }
	      }

	   }

	   private View.OnClickListener createOnClickListener(final NavigationItem navigationItem,
	                                                      final BaseActivity view, final int activityIncrement) {
	      return new View.OnClickListener() {

	         @Override
	         public void onClick(View v) {
	        	 // A null callback means the listener navigates directly.
	        	 boolean startNavigation = navigationItem.navigationCallback == null;
	        	 if (! startNavigation){
	        		 LoggingUtil.d(TAG, "Perform navigation callback.");
	        		 startNavigation = navigationItem.navigationCallback.beforeStartNavigation();
	        		 LoggingUtil.d(TAG, "Navigation callback ended with: " + startNavigation);
	        	 }
	        	 if (startNavigation){
	        		// An intent matching PREVIOUS_SCREEN_INTENT finishes the current activity
	        		// instead of starting a new one.
	        		if ( navigationItem.targetIntent.equals(IntentFactory.PREVIOUS_SCREEN_INTENT)) {
		        		 LoggingUtil.d(TAG, "Closing current activity");
		        		 view.finish();
		        	 } else {
		        		 // The extra is written onto the item's own intent on every click, so
		        		 // index 2 with increment 1 stores 3 and replaces the value from any
		        		 // earlier click.
		        		 navigationItem.targetIntent.putExtra("CURRENT_ACTVITY_INDEX", view.activityIndex + activityIncrement );
		        		 LoggingUtil.d(TAG, "Start new activity");
		        		 view.startActivity(navigationItem.targetIntent);
		        	 }
	        	 } 
	         }
	      };
	   }
	}
