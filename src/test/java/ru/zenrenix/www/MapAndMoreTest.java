/*
 * Robolectric tests of the map, road events, the geocoder, the About screen, night mode, the file
 * browser and the on-board computer. Each test gets a new AppHost whose connectivity is switched
 * off, so the map fetches no tiles. Most tests sign in as driver 101 and open a screen from the
 * Profile page of the main screen's menu. They then drive that screen with touches and list clicks
 * and check its views, overlays, toasts and started intents. Simulated GPS fixes from driverAt,
 * and the looper idling in press, set the position and time the code under test sees.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.GeoInfo;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.ui.AboutApplicationAct;
import ru.zenrenix.www.ui.BrowseFileAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.MapActivity;
import ru.zenrenix.www.ui.OnBoardAct;
import ru.zenrenix.www.utils.YandexGeoCoding;
import stub.GeocoderServer;

/**
 * Robolectric runs the app's code in the JVM, and its shadows let the tests feed in locations,
 * permissions and network state.
 */
@RunWith(RobolectricTestRunner.class)
public class MapAndMoreTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * A new host is made in setUp and closed in tearDown; its top() is the activity in front, the
     * one the assertions inspect.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // no data connection: the map draws what it has and downloads no tiles
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void navigationCentresOnTheDriverAndARouteShowsItsPointsAndRoutesToOne() throws Exception {
        // The fix is sent before the map opens, so the plain navigation screen centres on 55.75,
        // 37.60, checked to within 1e-4 degrees.
        driverAt(55.75, 37.60, 0);
        final MapActivity plain = (MapActivity) signedInMenuProfile(R.string.menu_navigation);
        final MapView plainMap = plain.findViewById(R.id.map);
        assertEquals(55.75, plainMap.getMapCenter().getLatitude(), 1e-4);
        assertEquals(37.60, plainMap.getMapCenter().getLongitude(), 1e-4);

        // an order card's route button, the taximeter's and the hand sum's map icon open it the same way
        final RoutePoints route = new RoutePoints();
        route.add(new GeoPoint(55.76, 37.61));
        route.add(new GeoPoint(55.77, 37.63));
        route.add(new GeoPoint(55.78, 37.65));
        // Opening with a route starts another map screen above the plain one, which is why the map
        // is looked up again from host.top() after host.run().
        NavigatorManager.startNavigator(plain, route, true, Enums.OrderState.Inside);
        host.run();
        final MapView map = host.top().findViewById(R.id.map);
        // A tolerance of 0.01 accepts any centre from 55.76 to 55.78, so both the middle stop and
        // the middle of the route's span pass.
        assertEquals(55.77, map.getMapCenter().getLatitude(), 0.01);
        // The second icon overlay holds one marker per stop, three for this route.
        assertEquals(3, overlays(map, ItemizedIconOverlay.class).get(1).size());

        // A short tap on the middle stop, index 1 of the route, shows a toast built from
        // s_map_route_stop with 1.
        press(map, route.get(1), false);
        assertEquals(host.app.getString(R.string.s_map_route_stop, 1), ShadowToast.getTextOfLatestToast());

        // A long press on the last stop adds a route to it: a second polyline from the driver's
        // fix to that stop, while the stop markers stay at three.
        press(map, route.get(2), true);
        final List<Polyline> lines = overlays(map, Polyline.class);
        // Polyline 0 is still the whole route, its actual points equal to the three RoutePoints in
        // order.
        assertEquals(route, lines.get(0).getActualPoints());
        assertEquals(new GeoPoint(55.75, 37.60), lines.get(1).getActualPoints().get(0));
        assertEquals(route.get(2), lines.get(1).getActualPoints().get(1));
        assertEquals(3, overlays(map, ItemizedIconOverlay.class).get(1).size());
    }

    @Test
    public void roadEventsOfTheServerShowWithTheirIconAndOneMarkedOnTheMapReachesIt() throws Exception {
        final MapActivity act = (MapActivity) signedInMenuProfile(R.string.menu_navigation);
        final MapView map = act.findViewById(R.id.map);
        // Road events reach the map from the server after sign-in, so the test waits for the
        // marker titled Road works before reading the overlays.
        host.runUntil(() -> markers(map).contains("Road works"));
        final ItemizedIconOverlay<?> events = overlays(map, ItemizedIconOverlay.class).get(0);
        // Drawables loaded from one resource share a constant state, so comparing constant states
        // checks the icon without comparing bitmaps.
        assertEquals(act.getDrawable(R.drawable.road_event_work).getConstantState(),
                events.getItem(0).getMarker(0).getConstantState());

        // The long press opens a dialog listing event kinds; the list is found inside the dialog's
        // window and its Accident row is tapped.
        press(map, new GeoPoint(55.755, 37.62), true);
        clickRow(listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()), "Accident");
        host.runUntil(() -> markers(map).contains("Accident"));

        // markers() counts across every icon overlay, so two means the Road works event plus the
        // new Accident and nothing else.
        assertEquals(2, markers(map).size());
    }

    @Test
    public void geocoderFindsAddressesAndAPointsAddressAndNothingForAnUnknownOne() throws Exception {
        // The stub geocoder answers from stubs/geocoder.json; start(0) returns the port it listens
        // on, which goes into the URL.
        final GeocoderServer geocoder = new GeocoderServer(new File("stubs/geocoder.json"));
        final int port = geocoder.start(0);
        try {
            // commit() writes the setting synchronously, so the stub URL is in place before the
            // first lookup.
            PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                    .putString(Preferences.KEY_GEOCODER_URL, "http://127.0.0.1:" + port + "/1.x/").commit();
            final GeoPoint centre = new GeoPoint(55.7558, 37.6173);
            final List<List<GeoInfo>> found = new ArrayList<>();
            final List<String> address = new ArrayList<>();

            // Four lookups are made in a row and their callbacks append to found and address, so
            // the assertions expect answers in the order asked.
            YandexGeoCoding.forwardGeoCode(host.app, centre, "tverskaya", found::add);
            YandexGeoCoding.reverseGeoCode(host.app, new GeoPoint(55.7516, 37.5967), address::add);
            YandexGeoCoding.forwardGeoCode(host.app, centre, "Lenin avenue", found::add);
            YandexGeoCoding.reverseGeoCode(host.app, new GeoPoint(0.5, 0.5), address::add);
            // An empty result still arrives through the callback, so waiting for two of each kind
            // covers the unknown address and point as well.
            host.runUntil(() -> found.size() == 2 && address.size() == 2);

            assertEquals(2, found.get(0).size());
            assertEquals("Tverskaya street 22, Moscow", found.get(0).get(0).getAddress());
            assertEquals(new GeoPoint(55.7601, 37.6107), found.get(0).get(1).getPoint());
            assertEquals("Arbat street 10, Moscow", address.get(0));
            assertTrue(found.get(1).isEmpty()); // Khimki lies outside the span around the centre
            // The reverse lookup of 0.5, 0.5 finds no address and its callback still gets an empty
            // string.
            assertEquals("", address.get(1));
        } finally {
            geocoder.stop();
        }
    }

    @Test
    public void aboutShowsTheMissingPermissionWithItsSettingsTheCrewIdAndThePolicy() throws Exception {
        signIn();
        // Only background location is denied, so the notice names that permission and its button
        // leads to the app's settings.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        final AboutApplicationAct about = (AboutApplicationAct) menuProfile(R.string.menu_about_app);

        final TextView notice = about.findViewById(R.id.need_permission);
        assertTrue(notice.isShown());
        assertTrue(notice.getText().toString().endsWith(about.getString(R.string.s_location_permission)));
        // The crew id line shows 0, formatted through s_internal_id.
        assertEquals(about.getString(R.string.s_internal_id, 0),
                ((TextView) about.findViewById(R.id.crew_market_id)).getText().toString());
        about.findViewById(R.id.btn_settings).performClick();
        final Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings button opens this app's details page, addressed by a package: URI built
        // from its package name.
        assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
        about.findViewById(R.id.btn_confpolicy).performClick();
        assertEquals(about.getString(R.string.privacy_policy), shadowOf(host.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void nightModeChangedInTheSettingsRecreatesTheMainScreenInIt() throws Exception {
        final PreferenceActivity settings = (PreferenceActivity) signedInMenuProfile(R.string.menu_setting);
        final Activity before = Core.getMainActivity();
        final ListView list = settings.getListView();
        // The adapter is searched for the preference whose key is the night-mode key, and that row
        // is clicked as a tap would; rows that are not a Preference are skipped by the instanceof
        // check.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Preference
                    && Preferences.KEY_NIGHT_MODE.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
        // Back closes the settings; after host.run() the main screen on top must be a new
        // MainActivity, not the one saved before.
        settings.onBackPressed();
        host.run();

        final AppCompatActivity now = (AppCompatActivity) host.top();
        assertTrue(now instanceof MainActivity);
        assertNotSame(before, now);
        // The recreated screen carries night mode as its own local mode, MODE_NIGHT_YES.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, now.getDelegate().getLocalNightMode());
    }

    @Test
    public void fileBrowserWalksIntoFoldersAndReturnsTheChosenFile() throws Exception {
        // The file is trips/trip.txt inside the temporary folder, which TemporaryFolder deletes
        // after the test.
        final File file = new File(folder.newFolder("trips"), "trip.txt");
        assertTrue(file.createNewFile());
        host.launch();
        host.run();
        // show must report true, and after host.run() the browser is the activity on top.
        assertTrue(BrowseFileAct.show(host.top()));
        host.run();
        final BrowseFileAct browser = (BrowseFileAct) host.top();

        // The path is walked from the root: dropping the leading slash and splitting on / gives
        // each folder name, shown as a row "[ name ]". For /tmp/junit1/trips the rows tapped would
        // be [ tmp ], [ junit1 ], [ trips ].
        for (String name : file.getParentFile().getAbsolutePath().substring(1).split("/"))
            clickRow(browser.findViewById(R.id.linearLayout), "[ " + name + " ]");
        // After the walk the caption shows the folder reached, which is the file's parent.
        assertEquals(file.getParent(), ((TextView) browser.findViewById(R.id.tv_caption)).getText().toString());
        clickRow(browser.findViewById(R.id.linearLayout), "trip.txt");

        // Choosing the file finishes the browser with RESULT_OK and the path in the "file" extra.
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals(file.getPath(), shadowOf(browser).getResultIntent().getStringExtra("file"));
    }

    @Test
    public void onBoardComputerShowsTheTripFiguresWhenSwitchedOn() throws Exception {
        // The OBD setting is committed before sign-in, so the on-board screen opens with it
        // switched on.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean(Preferences.KEY_USE_OBD, true).commit();
        final OnBoardAct board = (OnBoardAct) signedInMenuProfile(R.string.on_board_computer);
        // The taximeter is started before the two fixes and stopped at the end, so the figures
        // cover only this trip.
        Core.getTaximeterData().start();
        driverAt(55.75, 37.60, 10);
        // Idling one second between fixes advances the clock, so the second fix comes one second
        // after the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        driverAt(55.76, 37.60, 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The last fix's speed of 20 m/s shows in km/h: 20 × 3.6 = 72.
        assertEquals("72", ((TextView) board.findViewById(R.id.tx_speed_value)).getText().toString());
        // 0.01 degrees of latitude between the fixes is about 1.11 km, shown with one decimal as
        // 1.1.
        assertEquals("1.1", ((TextView) board.findViewById(R.id.tx_way_value)).getText().toString());
        Core.getTaximeterData().stop();
    }

    private Activity signedInMenuProfile(int row) throws Exception {
        signIn();
        return menuProfile(row);
    }

    /**
     * Signs in as driver 101 with password 1111 and waits until Core reports the driver available.
     */
    private void signIn() throws Exception {
        host.signIn("101", "1111");
        host.runUntil(Core::driverIsAvailable);
    }

    /** Opens the menu of the main screen and taps the row of its Profile page. */
    private Activity menuProfile(int row) {
        final Activity main = host.top();
        // The menu key opens the main screen's menu, whose Profile page rows are then found by
        // their text.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        host.run();
        // A failed click fails the test here rather than later on the wrong screen.
        assertTrue(AppHost.click(main.getWindow().getDecorView(), main.getString(row)));
        host.run();
        return host.top();
    }

    /** The phone's GPS reports a position (and a speed in m/s). */
    private void driverAt(double lat, double lon, float speed) {
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        // The fix is stamped with the current wall clock and elapsed realtime, so it reads as
        // fresh whichever clock the receiver compares.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the listeners registered with the shadow
        // LocationManager.
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** A finger on the map just above the point (where a marker stands): a tap, or held for a long press. */
    private static void press(MapView map, GeoPoint point, boolean hold) {
        // Projects the geographic point to screen pixels in the map's current view.
        final Point xy = map.getProjection().toPixels(point, null);
        final long down = SystemClock.uptimeMillis();
        // Down and up use the same spot, 10 px above the point, so no move is seen between them.
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy.x, xy.y - 10, 0));
        // A hold idles the looper past the long-press timeout plus 100 ms, so the long press fires
        // while the finger is still down.
        if (hold)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, xy.x, xy.y - 10, 0));
        // Idling past the double-tap timeout after lifting lets a single tap be confirmed, since a
        // gesture detector waits that long for a second tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    /**
     * Keeps the map's overlays of the given class in their list order, so index 0 is the first
     * such overlay.
     */
    private static <T> List<T> overlays(MapView map, Class<T> type) {
        final List<T> found = new ArrayList<>();
        for (Overlay o : map.getOverlays())
            if (type.isInstance(o)) found.add(type.cast(o));
        return found;
    }

    /** The titles of the markers on the map. */
    private static List<String> markers(MapView map) {
        final List<String> titles = new ArrayList<>();
        // Titles are gathered over every icon overlay in turn, the first overlay's items first.
        for (ItemizedIconOverlay<?> o : overlays(map, ItemizedIconOverlay.class))
            for (int i = 0; i < o.size(); i++) titles.add(o.getItem(i).getTitle());
        return titles;
    }

    /**
     * Depth-first search for the first ListView in the view tree; null if there is none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final ListView list = listIn(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        return null;
    }

    /** Taps the row of the list that shows the text. */
    private static void clickRow(ListView list, String text) {
        // Each row is built fresh by the adapter and compared by its text; only rows that are
        // TextViews themselves can match.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final View row = list.getAdapter().getView(i, null, list);
            if (row instanceof TextView && text.contentEquals(((TextView) row).getText())) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // When no row matches, the test fails naming the text it looked for.
        throw new AssertionError("no row " + text);
    }
}
