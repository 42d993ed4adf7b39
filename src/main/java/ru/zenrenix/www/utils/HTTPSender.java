package ru.zenrenix.www.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ru.zenrenix.www.interfaces.ResultListener;

/**
 * HTTP requests to outside services. The listener gets onResult(httpCode, JSONObject) on the main
 * thread; the JSONObject is null when there is no answer.
 */
public class HTTPSender {

    /**
     * Result code given when no request was made.
     */
    public static final int NO_REQUEST = 0;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Forward geocoding: addresses matching the query around (lat, lon) within the span.
     * The geocoder service is not connected yet (a later issue): the listener gets NO_REQUEST and
     * null.
     */
    public static void getYandexForwardGeoCode(Context context, String query, double lat, double lon,
                                               double spanLat, double spanLon,
                                               ResultListener listener) throws UnsupportedEncodingException {
        String encoded = URLEncoder.encode(query, "UTF-8");
        Logger.info("getYandexForwardGeoCode " + encoded + " " + lat + "," + lon + " " + spanLat + "x" + spanLon);
        postResult(listener, NO_REQUEST);
    }

    /**
     * Reverse geocoding: the address at (lat, lon). Not connected yet (a later issue): the
     * listener gets NO_REQUEST and null.
     */
    public static void getYandexReverseGeoCode(Context context, double lat, double lon, ResultListener listener) {
        Logger.info("getYandexReverseGeoCode " + lat + "," + lon);
        postResult(listener, NO_REQUEST);
    }

    private static void postResult(final ResultListener listener, final int code) {
        if (listener == null)
            return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(code, null);
            }
        });
    }
}
