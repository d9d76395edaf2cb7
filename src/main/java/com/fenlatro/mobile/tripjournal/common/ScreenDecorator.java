/*
 * Applies an activity's orientation and navigation decorators and later releases them, skipping
 * whichever decorator is null.
 */
package com.fenlatro.mobile.tripjournal.common;

/**
 * This is a helper class that will apply the various decorators on the current Activity, 
 * for example NavigationDecorator and OrientationDecorator
 *
 */
public class ScreenDecorator {
    private static final String TAG = "ScreenDecorator"; 

    private NavigationDecorator navDec;
    private OrientationDecorator orientationDecorator;
    
    /**
     * Both decorators are taken from the activity once; decorate and recycle act on these fields.
     */
    public ScreenDecorator (BaseActivity targetActivity){
        navDec = targetActivity.getNavigationDecorator();
        orientationDecorator = targetActivity.getOrientationDecorator();
    }


    public void decorate(BaseActivity targetActivity) {

        LoggingUtil.d(TAG,"Decorate: "+targetActivity.getClass().getSimpleName());
        
        if (orientationDecorator!=null) {
            orientationDecorator.updateOrientation(targetActivity);
        }
        
        if (navDec != null) {
            navDec.decorate(targetActivity);
        }
    }

    /**
     * Only the navigation decorator gets a recycle call. Both references are then dropped, so a
     * later decorate on this instance only logs.
     */
    public void recycle(BaseActivity targetActivity) {
        
        LoggingUtil.d(TAG,"Recycle: "+targetActivity.getClass().getSimpleName());
        
        if (navDec != null) {
            navDec.recycle(targetActivity);
        }
        
        navDec = null ;
        orientationDecorator = null;
    }

}
