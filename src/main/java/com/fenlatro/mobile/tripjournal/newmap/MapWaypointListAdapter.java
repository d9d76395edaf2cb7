/*
 * Shows a list of Track items (waypoints, pictures and plain tracks) as rows inflated from
 * mps_wp_list_item, each with the item's name and an icon chosen by the item's exact runtime
 * class. getView reuses recycled row views through a WpHolder kept in the view's tag, and the
 * holder finds the title and icon child views once per row view. Rows alternate between two
 * background drawables by position parity.
 */
package com.fenlatro.mobile.tripjournal.newmap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.newmap.provider.IconProvider;
import com.fenlatro.mobile.tripjournalfull.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for waypoint list in Map Preview screen.
 *
 */
public class MapWaypointListAdapter extends BaseAdapter {
    /** Empty view first element id */
    private static int EMPTY_ITEM_ID = -1;

    /** icon providers map */
    private Map<Class, IconProvider> iconMap = new HashMap<Class, IconProvider>();

    /**
     * Returns the backing list itself, so any change made through it is what getCount, getItem and
     * getView read next.
     */
    public List<Track> getItems() {
        return allItems;
    }

    /** items list */
    private List<Track> allItems;

    /**
     * Icons are looked up with getClass, not instanceof, so only items whose exact class is one of
     * these three have a provider.
     */
    public MapWaypointListAdapter(final Context context, final List<Track> allItems) {
        iconMap.put(Waypoint.class, new IconProvider.WaypointIconProvider());
        iconMap.put(Picture.class, new IconProvider.PictureIconProvider());
        iconMap.put(Track.class, new IconProvider.TrackIconProvider());
        this.allItems = allItems;
        mInflater = LayoutInflater.from(context);
    }

    private LayoutInflater mInflater;

    public int getCount() {
        return allItems.size();
    }

    public Object getItem(final int pos) {
        return allItems.get(pos);
    }

    public long getItemId(final int pos) {
        return pos;
    }

    public View getView(final int position, View view, final ViewGroup parent) {
        // id stays EMPTY_ITEM_ID when position is past the end of the list, and also when an
        // item's own id is -1; such a row keeps its old title and icon and only gets a background.
        int id = EMPTY_ITEM_ID;
        if(position < allItems.size()) {
            id = allItems.get(position).getId();
        }

        WpHolder holder;

        // Inflating with attachToRoot false takes layout params from the parent without adding the
        // view; the holder is stored in the tag so a recycled view skips the child lookups.
        if (view == null) {
            view = mInflater.inflate(R.layout.mps_wp_list_item, parent, false);
            holder = new WpHolder(view);
            view.setTag(holder);
        } else {
            holder = (WpHolder) view.getTag();
        }

        if(id != EMPTY_ITEM_ID) {
            Track currentTrack = allItems.get(position);

            holder.getTitle().setText(currentTrack.getName());
            holder.getIcon().setBackgroundResource(
                    iconMap.get(currentTrack.getClass()).getIconResourceId(currentTrack));
        }
        // Position 0 gets tas_list_element_2, position 1 gets tas_list_element_1, position 2 gets
        // element_2 again, and so on.
        view.setBackgroundResource(position % 2 == 1 ? R.drawable.tas_list_element_1
            : R.drawable.tas_list_element_2);
        return view;
    }

    private static class WpHolder {
        private TextView title;
        private ImageView icon;
        private View baseView;

        public WpHolder(final View baseView) {
            this.baseView = baseView;
        }

        /**
         * Finds the child view on first use and caches it; synchronized keeps the lazy lookup to a
         * single assignment.
         */
        public synchronized TextView getTitle() {
            if(title == null) {
                title = (TextView)baseView.findViewById(R.id.mps_wp_list_item_title_text_view);
            }
            return title;
        }

        public synchronized ImageView getIcon() {
            if(icon == null) {
                icon = (ImageView)baseView.findViewById(R.id.mps_wp_list_item_icon_image_view);
            }
            return icon;
        }

    }
}
