// Stand-in for com.google.android.maps.MapActivity (Google Maps v1 add-on, served by no
// registry): the Activity that hosts a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    /** Whether the map shows route information (the Maps terms asked apps to say so). */
    protected abstract boolean isRouteDisplayed();
}
