package ru.zenrenix.www.view.tmnavigator.overlays;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * A point shown on the map: its text (shown on a tap) and the point a route can be built to.
 */
public class MyOverlayItem extends OverlayItem {
    private final String textInfo;
    private final GeoPoint routePoint;

    public MyOverlayItem(String title, String textInfo, GeoPoint routePoint) {
        super(title, textInfo, routePoint);
        this.textInfo = textInfo;
        this.routePoint = routePoint;
    }

    public String getTextInfo() {
        return textInfo;
    }

    public GeoPoint getRoutePoint() {
        return routePoint;
    }
}
