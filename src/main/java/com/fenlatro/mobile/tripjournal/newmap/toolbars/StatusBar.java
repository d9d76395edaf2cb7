/*
 * Shows the selected track's name in the map's status bar label. A map from track class to
 * IconProvider is filled in the constructor for waypoints, pictures and plain tracks. cleanup
 * releases that map.
 */
package com.fenlatro.mobile.tripjournal.newmap.toolbars;

import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.newmap.provider.IconProvider;
import com.fenlatro.mobile.tripjournalfull.R;

import java.util.HashMap;
import java.util.Map;

public class StatusBar {

    private TextView locationTextView;

    private Map<Class<? extends Track>, IconProvider> iconMap;

    public StatusBar(RelativeLayout statusBar) {
        locationTextView = (TextView) statusBar.findViewById(R.id.Screenname_tag);

        iconMap = new HashMap<Class<? extends Track>, IconProvider>();
        iconMap.put(Waypoint.class, new IconProvider.WaypointIconProvider());
        iconMap.put(Picture.class, new IconProvider.PictureIconProvider());
        iconMap.put(Track.class, new IconProvider.TrackIconProvider());
    }

    /**
     * Clears the map and sets it to null. The null check makes repeat calls harmless.
     */
    public void cleanup() {
        if (iconMap != null) {
            iconMap.clear();
            iconMap = null;
        }
    }

    /**
     * A null track clears the label by passing an empty name.
     */
    public void setStatus(Track track) {
        if (track == null) {
            setStatus(null, "");
        } else {
            setStatus(track.getClass(), track.getName());
        }
    }

    /**
     * Sets the label to the given name.
     */
    public void setStatus(Class<? extends Track> trackClass, String name) {
        locationTextView.setText(name);
    }
}
