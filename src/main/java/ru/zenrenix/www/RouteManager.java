package ru.zenrenix.www;

import java.util.List;

import ru.zenrenix.www.misc.GeoInfo;

/**
 * Route building for the order screens. It holds the callbacks the geocoder
 * (utils.YandexGeoCoding) answers through.
 */
public class RouteManager {

    /**
     * Receives the addresses found for a search string, or null when the search failed.
     */
    public interface IGeoInfoListener {
        void onResult(List<GeoInfo> geoInfoList);
    }

    /**
     * Receives the address of a point ("" when none was found).
     */
    public interface IAddressListener {
        void onResult(String address);
    }
}
