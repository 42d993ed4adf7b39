/*
 * Callbacks for taps and long presses on map overlay items and for long taps on the map; each
 * returns a boolean.
 */
package ru.zenrenix.www.interfaces;

import org.osmdroid.util.GeoPoint;

import ru.zenrenix.www.view.tmnavigator.overlays.MyOverlayItem;

public interface IOsmMapListener {
    boolean onItemSingleTapUp(int index, MyOverlayItem item);

    boolean onItemLongPress(int index, MyOverlayItem item);

    boolean onLongTap(GeoPoint geoPoint);
}
