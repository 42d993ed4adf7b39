package ru.zenrenix.www.Storage.RoadEvent;

import org.osmdroid.util.GeoPoint;

/**
 * A road event in force, as the dispatch server lists it: its type (RoadEventType.id) and place.
 */
public class RoadEvent {
    private int typeId;
    private double lat;
    private double lon;

    public int getTypeId() {
        return typeId;
    }

    public GeoPoint getPoint() {
        return new GeoPoint(lat, lon);
    }
}
