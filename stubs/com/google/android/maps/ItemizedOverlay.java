// Stand-in for com.google.android.maps.ItemizedOverlay (Google Maps v1 add-on, served by no
// registry): an overlay of marked points, drawn in index order, each marker placed by its bounds
// around the item's projected point.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;
    private volatile List<Item> items = Collections.emptyList();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Sets the bounds so the drawable's bottom centre sits on the point. */
    protected static Drawable boundCenterBottom(Drawable d) {
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        d.setBounds(-w / 2, -h, w - w / 2, 0);
        return d;
    }

    /** Sets the bounds so the drawable's centre sits on the point. */
    protected static Drawable boundCenter(Drawable d) {
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        return d;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Takes the items from createItem(0 .. size()-1); they are what draw shows until the next call. */
    protected final void populate() {
        List<Item> fresh = new ArrayList<Item>();
        for (int i = 0, n = size(); i < n; i++) {
            fresh.add(createItem(i));
        }
        items = fresh;
    }

    /** Whether the hit point, relative to the item's projected point, lies in the marker's bounds. */
    protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
        return marker.getBounds().contains(hitX, hitY);
    }

    /**
     * The shadow argument is ignored, so markers get no shadow pass; the add-on draws marker
     * shadows when it is true.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Point p = new Point();
        for (Item item : items) {
            Drawable marker = item.marker != null ? item.marker : defaultMarker;
            mapView.getProjection().toPixels(item.getPoint(), p);
            canvas.save();
            canvas.translate(p.x, p.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }
}
