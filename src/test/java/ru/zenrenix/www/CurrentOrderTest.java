/*
 * Drives a signed-in driver's current order in Robolectric against host.server, which assigns
 * orders, changes their state, cancels them and records alarms. The app's answers are read from
 * its screens and from Core, Orders and the taximeter data: order states, trip time, distance from
 * simulated GPS fixes, price, tariff extras, hand-typed sums, street orders, the order queue and
 * the SOS alarm. Most tests start with signInOnShift, which stores the main activity in main,
 * where text, tap and hold look for views. After the app restarts, main must be set again, as
 * aRestartedAppGoesOnWithTheMeter does. host.idleFor moves the clock, so the meter counts minutes
 * without real waiting.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import com.google.gson.JsonParser;

import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.ui.ListAct;
import ru.zenrenix.www.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class CurrentOrderTest {
    private AppHost host;
    /**
     * Set by signInOnShift and again after a restart; text, tap and hold look up views in it.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.app.deleteFile("taximeter"); // the meter an earlier test saved
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Driver 101 signs in on shift and Home shows the parking grid. */
    private void signInOnShift() throws Exception {
        // Driver 101 is put on shift in the server's data before sign-in, so the app starts on
        // shift.
        host.server.driver(101).addProperty("onShift", 1);
        host.signIn("101", "1111");
        // Waits for an activity in front and the parking grid's "Airport" on screen.
        host.runUntil(() -> Core.getActivityOnFirstPlane() != null && AppHost.shows(host.screen(), "Airport"));
        main = host.top();
    }

    private boolean shows(String text) {
        return AppHost.shows(host.screen(), text);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
        host.run();
    }

    /** Press and hold: the button's long click. */
    private void hold(int id) {
        // The long click, used for the stop, calc and hand-sum buttons.
        main.findViewById(id).performLongClick();
        host.run();
    }

    /** The phone's GPS reports a position. */
    private void driverAt(double lat, double lon) {
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        // The fix is stamped with both the wall clock and the elapsed-realtime clock of now.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix is given to the shadow LocationManager, and run lets the app receive it.
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        host.run();
    }

    /** Taps the row of the list on top that reads so. */
    private void pick(String row) {
        // Rows are matched by their toString(); the first equal one is clicked, with a null view,
        // and a missing row fails the test.
        final ListView list = host.top().findViewById(R.id.linearLayout);
        for (int i = 0; i < list.getCount(); i++)
            if (row.equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(null, i, i);
                host.run();
                return;
            }
        throw new AssertionError("no row " + row);
    }

    /** The dispatcher gives the driver the order and the client gets in: the taximeter is up, ready. */
    private void inside(int orderId) throws Exception {
        // Both server calls must report success before the wait for the ready caption.
        assertTrue(host.server.assignOrder(101, orderId));
        assertTrue(host.server.setOrderState(101, "Inside"));
        host.runUntil(() -> shows(main.getString(R.string.taximeter_caption_ready)));
    }

    @Test
    public void anOrderArrivesAndTheOrdersTabFollowsTheDispatchersStates() throws Exception {
        signInOnShift();
        assertTrue(host.server.assignOrder(101, 501));
        host.runUntil(() -> Orders.isShowingOrder() && shows("Tverskaya st., 7"));
        // The order's comment is shown after its caption and ": ".
        assertTrue(shows(main.getString(R.string.order_str_comment) + ": Child seat, please"));
        // An order just assigned is Accepted in the taximeter data.
        assertEquals(Enums.OrderState.Accepted, Core.getTaximeterData().getOrderState());

        host.server.setOrderState(101, "Waiting");
        host.runUntil(() -> Core.getTaximeterData().getState() == TaximeterState.Waiting);
        assertTrue(shows("Tverskaya st., 7"));

        host.server.setOrderState(101, "Inside");
        host.runUntil(() -> shows(main.getString(R.string.taximeter_caption_ready)));
        // With the client inside, the meter is ready but not running: its button offers Start.
        assertEquals(main.getString(R.string.btn_start), text(R.id.btnStartPause));

        host.server.cancelOrder(101);
        // A cancelled order leaves no current order and takes the ready caption away.
        host.runUntil(() -> Orders.getCurrentOrder() == null && !shows(main.getString(R.string.taximeter_caption_ready)));
        assertFalse(Orders.isShowingOrder());
        assertFalse(Core.isExistOrder());
    }

    @Test
    public void theTaximeterMetersTheTripByTheTariffAndCalcReachesTheBill() throws Exception {
        signInOnShift();
        inside(501);
        tap(R.id.btnStartPause);
        // Latitude 44.9955 to 45.0045 is 0.009° (1.000 km); the next leg, to 45.0135, is another
        // km.
        driverAt(44.9955, 37);
        host.idleFor(Duration.ofMinutes(4));
        driverAt(45.0045, 37); // 0.009° of latitude is 1.000 km at 45°N
        tap(R.id.btnStartPause); // a pause of 2 minutes is not counted
        assertEquals(main.getString(R.string.taximeter_caption_paused), text(R.id.tx_status));
        host.idleFor(Duration.ofMinutes(2));
        tap(R.id.btnStartPause);
        // The resumed trip starts from a fix at the same point, so the second leg measures from
        // 45.0045.
        driverAt(45.0045, 37);
        host.idleFor(Duration.ofMinutes(4));
        driverAt(45.0135, 37);
        hold(R.id.btnStopping); // the client asks to stop for 3 minutes
        host.idleFor(Duration.ofMinutes(3));
        // 4 minutes, then 4 more on the way, then 3 stopped: 11:00; the 2 paused minutes are not
        // counted.
        assertEquals("11:00", Core.getTaximeterData().getTripTimeSecInStr());
        // Two legs of 1 km each give "2.0".
        assertEquals("2.0", text(R.id.tx_way_value));

        hold(R.id.btnCalc);
        host.runUntil(() -> main.findViewById(R.id.goodTermBtn) != null && main.findViewById(R.id.goodTermBtn).isShown());
        // The tariff of dispatch.json: 100 to start, 2 km at 20, 8 minutes on the way at 5, 3 minutes stopped at 2
        assertEquals(100 + 2 * 20 + 8 * 5 + 3 * 2, Float.parseFloat(text(R.id.totalAmntText)), 0.05);
        assertEquals(TaximeterState.Terminated, Core.getTaximeterData().getState());
    }

    @Test
    public void aRestartedAppGoesOnWithTheMeter() throws Exception {
        signInOnShift();
        inside(501);
        tap(R.id.btnStartPause);
        hold(R.id.btnStopping);
        host.idleFor(Duration.ofMinutes(2));
        // The app is closed while the meter is stopped, and the wait is for the server to see
        // driver 101 signed out.
        Core.closeApplication(0);
        host.runUntil(() -> !host.server.isSignedIn(101));

        host.signIn("101", "1111");
        host.runUntil(() -> host.top() instanceof MainActivity && shows(main.getString(R.string.taximeter_caption_stopping)));
        // The restarted app has a new MainActivity, so main must point to it again.
        main = host.top();
        // The clock goes on while the app starts again: a few seconds at most
        assertEquals("02:00", Core.getTaximeterData().getTripTimeSecInStr());
        host.idleFor(Duration.ofMinutes(1));
        // 100 to start and 3 minutes stopped at 2
        assertEquals(106, Float.parseFloat(text(R.id.tx_price)), 0.05);
    }

    @Test
    public void aTariffButtonTakesTheServersChange() throws Exception {
        signInOnShift();
        inside(501);
        // The tariff's start sum alone, with the client inside.
        assertEquals("100.00", text(R.id.tx_price));
        assertTrue(shows("Tariff: City"));

        tap(R.id.btn_more);
        pick("Luggage");
        host.runUntil(() -> shows("Luggage: +50"));
        // 100 + 50 for luggage.
        assertEquals("150.00", text(R.id.tx_price));
        tap(R.id.btn_more);
        final ListView list = host.top().findViewById(R.id.linearLayout);
        // Luggage, once taken, is not offered again: only "Out of town" is left.
        assertEquals(1, list.getCount());
        assertEquals("Out of town", list.getItemAtPosition(0).toString());
    }

    @Test
    public void theServerSumsTheRouteWhenTheOrderSaysSo() throws Exception {
        signInOnShift();
        assertTrue(host.server.assignOrder(101, 501));
        // The flag is set on the server's copy of the order before "Inside", so the app has it
        // when the trip starts.
        host.server.currentOrder(101).getAsJsonObject("terms").addProperty("useCalcTMRoute", true);
        assertTrue(host.server.setOrderState(101, "Inside"));
        host.runUntil(() -> shows(main.getString(R.string.taximeter_caption_ready)));
        tap(R.id.btnStartPause);
        host.idleFor(Duration.ofMinutes(1));

        hold(R.id.btnCalc);
        // Waits until the last route's sum is reached before looking for the result screen.
        host.runUntil(() -> !Core.getTaximeterData().IsNotLastRouteCalculated());
        host.idleFor(Duration.ofSeconds(1));
        host.runUntil(() -> main.findViewById(R.id.goodTermBtn) != null && main.findViewById(R.id.goodTermBtn).isShown());
        // The meter says 105 (100 and a minute at 5); the server's tariff asks 150 at least
        assertEquals("150.00", text(R.id.totalAmntText));
    }

    /** An order whose sum the driver types, at least 200; the client is inside. */
    private EditText handSumOrder() throws Exception {
        return handSumOrder("");
    }

    /** The same, its data with more fields. */
    private EditText handSumOrder(String moreData) throws Exception {
        host.server.addOrder(JsonParser.parseString("{\"id\": 601, \"sourceAddress\": \"Ring rd., 1\", "
                + "\"data\": {\"handSum\": true, \"minHandSum\": 200" + moreData + "}}").getAsJsonObject());
        signInOnShift();
        assertTrue(host.server.assignOrder(101, 601));
        assertTrue(host.server.setOrderState(101, "Inside"));
        // The hand-sum order shows textSumEdit in place of the meter once the client is inside.
        host.runUntil(() -> main.findViewById(R.id.textSumEdit) != null && main.findViewById(R.id.textSumEdit).isShown());
        return main.findViewById(R.id.textSumEdit);
    }

    @Test
    public void aHandSumFinishesTheTripAndOneBelowTheMinimumIsRefused() throws Exception {
        final EditText sum = handSumOrder();
        sum.setText("150");
        hold(R.id.calcBtn);
        // 150 is below the minimum of 200: refused with a toast, and the sum screen stays.
        assertEquals(main.getString(R.string.min_hand_sum_oper), ShadowToast.getTextOfLatestToast());
        assertTrue(sum.isShown());

        sum.setText("250.5");
        hold(R.id.calcBtn);
        host.runUntil(() -> main.findViewById(R.id.goodTermBtn) != null && main.findViewById(R.id.goodTermBtn).isShown());
        // A valid sum of 250.5 ends the trip, shown to two places as both the total and the cash.
        assertEquals("250.50", text(R.id.totalAmntText));
        assertEquals("250.50", text(R.id.cashAmntText));
    }

    @Test
    public void aHandSumWithCombinedOrdersEndsTheTripOnlyWhenTheDriverSaysSo() throws Exception {
        // The order carries one combined order, 602, which makes ending the trip a question to the
        // driver.
        handSumOrder(", \"combinedOrders\": [{\"id\": 602, \"sourceAddress\": \"Ring rd., 5\"}]");
        // the tariff buttons open from the hand-sum screen too
        tap(R.id.btn_more);
        assertTrue(host.top() instanceof ListAct);
        host.top().finish();
        host.run();

        final EditText sum = main.findViewById(R.id.textSumEdit); // the screen's view, made again on its return
        sum.setText("300");
        hold(R.id.calcBtn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.run();
        assertTrue(sum.isShown());

        hold(R.id.calcBtn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> main.findViewById(R.id.goodTermBtn) != null && main.findViewById(R.id.goodTermBtn).isShown());
        assertEquals("300.00", text(R.id.totalAmntText));
    }

    @Test
    public void theHandSumScreenKeepsTheSumTypedAndLeavesWhenTheOrderIsCancelled() throws Exception {
        final EditText sum = handSumOrder();
        sum.setText("150.05");
        // Leaving for the Main tab and coming back to My order makes the screen again.
        host.tap(main.getString(R.string.main));
        host.tap(main.getString(R.string.btn_my_order));
        assertEquals("150.05", ((EditText) main.findViewById(R.id.textSumEdit)).getText().toString());
        // The typed text is kept in the taximeter data as a number as well as in the field.
        assertEquals(150.05, Core.getTaximeterData().getCurHandSum(), 0.001);

        host.server.cancelOrder(101);
        // The field may be gone or only hidden after the cancellation; either counts.
        host.runUntil(() -> main.findViewById(R.id.textSumEdit) == null || !main.findViewById(R.id.textSumEdit).isShown());
        assertFalse(Core.isExistOrder());
    }

    @Test
    public void aStreetOrderOfTheChosenTypeRunsOnTheTaximeter() throws Exception {
        signInOnShift();
        host.tap(main.getString(R.string.btn_my_order));
        // The street order is made from the border menu of the My order tab, its type picked from
        // the list.
        host.tap(main.getString(R.string.menu_border));
        pick("Out of town");
        host.runUntil(() -> shows(main.getString(R.string.taximeter_caption_ready)));
        assertEquals(Enums.OrderState.Border, Core.getTaximeterData().getOrderState());
        // 200.00 is the start sum of "Out of town", where a City order started at 100.00.
        assertEquals("200.00", text(R.id.tx_price)); // the start sum of its type
    }

    @Test
    public void whenTheCurrentOrderEndsTheNextInTheQueueIsShown() throws Exception {
        signInOnShift();
        assertTrue(host.server.assignOrder(101, 501));
        assertTrue(host.server.assignOrder(101, 502)); // queued with 505, which the driver had already
        // Two orders in the queue, 502 and 505, while 501 is current.
        host.runUntil(() -> Orders.getQueueOrderList().size() == 2 && shows("Tverskaya st., 7"));

        host.server.cancelOrder(101);
        // With 501 cancelled, the next queued order's address is shown, but it is not yet the
        // current order.
        host.runUntil(() -> !Core.isExistOrder() && shows("Airport, terminal B"));
        assertEquals(502, Orders.getQueueOrderList().get(0).id);

        // The dispatcher makes it the current order.
        assertTrue(host.server.assignOrder(101, 502));
        // Made current by the server, 502 leaves the queue, leaving one queued order.
        host.runUntil(() -> Orders.getCurrentOrder() != null && Orders.getCurrentOrder().id == 502 && Orders.getQueueOrderList().size() == 1);
    }

    @Test
    public void sosSendsTheLastPositionAndTheDriverIsTold() throws Exception {
        signInOnShift();
        driverAt(55.75, 37.62);
        host.tap(main.getString(R.string.btn_my_order));
        host.tap(main.getString(R.string.btn_alarm));
        host.runUntil(() -> main.getString(R.string.alarm_sent).equals(ShadowToast.getTextOfLatestToast()));
        // The server records the driver's ID, then latitude and longitude of the last fix.
        assertEquals(Collections.singletonList("101 55.75 37.62"), host.server.alarms());
    }
}
