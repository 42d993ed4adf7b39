package ru.zenrenix.www.misc;

import org.osmdroid.util.GeoPoint;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The points of a route in order (start, stops, destination). It travels to the map screen as an
 * intent extra, hence Serializable.
 */
public class RoutePoints extends ArrayList<GeoPoint> implements Serializable {
    private static final long serialVersionUID = 1L;

    public RoutePoints() {
        super();
    }

    @SuppressWarnings("unchecked")
    public RoutePoints(ArrayList points) {
        super(points);
    }
}
