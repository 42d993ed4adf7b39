package ru.zenrenix.www;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.RoutePoints;

/**
 * An order as the dispatch server describes it: where from, the stops, where to and when.
 * Text fields are never null.
 */
public class Order {
    public int id;

    public String sourceAddress = "";
    public String sourcePointDescription = "";
    /**
     * Unix time (seconds) the client is to be picked up; 0 when not set.
     */
    public int sourceTime;
    public boolean isShowSourceTime;
    /**
     * Distance from the crew to the pickup point, km.
     */
    public double distFromCrew;

    public String[] stops = new String[0];

    public String destAddress = "";
    public String destPointDescription = "";

    /**
     * The route points on the map (pickup, stops, destination), empty when unknown.
     */
    public RoutePoints routePoints = new RoutePoints();

    /**
     * The pickup address; without its house (the part after the last comma) while the server's
     * settings hide it in this state.
     */
    public String getSourceAddress(Enums.OrderState orderState) {
        final int house = sourceAddress.lastIndexOf(',');
        if (house > 0 && !ServerSettings.isVisibleSourceHouse(orderState, false))
            return sourceAddress.substring(0, house);
        return sourceAddress;
    }

    public String getDistFromCrewText() {
        return Core.getStringDist(distFromCrew);
    }

    public String getSourceTimeStr() {
        if (sourceTime <= 0)
            return "";
        return new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(new Date(sourceTime * 1000L));
    }

    /**
     * Whether the destination may be shown: as the server's settings allow in this state.
     */
    public boolean isVisibleDest(Enums.OrderState orderState, boolean isCrewOrder) {
        return ServerSettings.isVisibleDest(orderState, isCrewOrder);
    }

    public RoutePoints getRoutePoints() {
        return routePoints;
    }
}
