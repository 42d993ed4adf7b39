package ru.zenrenix.www.misc;

import org.osmdroid.util.GeoPoint;

import java.io.Serializable;

/**
 * An address found by the geocoder with its point on the map.
 */
public class GeoInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String street;
    private final String house;
    private final String settlement;
    private final GeoPoint point;

    public GeoInfo(String street, String house, String settlement, GeoPoint point) {
        this.street = street;
        this.house = house;
        this.settlement = settlement;
        this.point = point;
    }

    /**
     * The full address, never null.
     */
    public String getAddress() {
        return makeFullAddress(street, house, settlement);
    }

    public GeoPoint getPoint() {
        return point;
    }

    /**
     * "street house, settlement"; missing parts are left out, all missing gives "".
     */
    public static String makeFullAddress(String street, String house, String settlement) {
        StringBuilder sb = new StringBuilder();
        if (street != null && !street.isEmpty())
            sb.append(street);
        if (house != null && !house.isEmpty()) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(house);
        }
        if (settlement != null && !settlement.isEmpty()) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(settlement);
        }
        return sb.toString();
    }
}
