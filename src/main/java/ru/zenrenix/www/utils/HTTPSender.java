package ru.zenrenix.www.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.interfaces.ResultListener;

/**
 * HTTP requests to outside services, made on a background thread. The listener gets
 * onResult(httpCode, JSONObject) on the main thread; the JSONObject is null when the answer is not
 * a JSON object, and the code is NO_REQUEST when no answer came.
 */
public class HTTPSender {

    /**
     * Result code given when no answer came (no connection, no such server).
     */
    public static final int NO_REQUEST = 0;

    private static final int TIMEOUT_MS = 15000;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * Forward geocoding: addresses matching the query around (lat, lon) within the span, from the
     * geocoder of the settings.
     */
    public static void getYandexForwardGeoCode(Context context, String query, double lat, double lon,
                                               double spanLat, double spanLon,
                                               ResultListener listener) throws UnsupportedEncodingException {
        String encoded = URLEncoder.encode(query, "UTF-8");
        get(String.format(Locale.US, "%s?format=json&geocode=%s&ll=%f,%f&spn=%f,%f&rspn=1",
                Preferences.getGeocoderUrl(), encoded, lon, lat, spanLon, spanLat), listener);
    }

    /**
     * Reverse geocoding: the address at (lat, lon).
     */
    public static void getYandexReverseGeoCode(Context context, double lat, double lon, ResultListener listener) {
        get(String.format(Locale.US, "%s?format=json&geocode=%f,%f", Preferences.getGeocoderUrl(), lon, lat), listener);
    }

    private static void get(final String url, final ResultListener listener) {
        io.execute(new Runnable() {
            @Override
            public void run() {
                int code = NO_REQUEST;
                JSONObject json = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    code = connection.getResponseCode();
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; in != null && (n = in.read(buffer)) > 0; )
                        body.write(buffer, 0, n);
                    connection.disconnect();
                    json = new JSONObject(body.toString("UTF-8"));
                } catch (Exception e) {
                    Logger.info("GET " + url + ": " + code + " " + e);
                }
                postResult(listener, code, json);
            }
        });
    }

    private static void postResult(final ResultListener listener, final int code, final JSONObject json) {
        if (listener == null)
            return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(code, json);
            }
        });
    }
}
