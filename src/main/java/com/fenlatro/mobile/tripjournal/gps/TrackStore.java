/*
 * Saves one accepted location fix under the trip it belongs to.
 */
package com.fenlatro.mobile.tripjournal.gps;

import android.location.Location;

public interface TrackStore 
{

	void saveLocation(Location location, int tripId);

}
