/*
 * Robolectric tests that run the app through an AppHost against a stub dispatch server and check
 * three things: the driver's history of closed orders, rating the last order, and the bill at the
 * end of a trip. Each test builds a fresh AppHost in setUp and then signs in through signIn, which
 * keeps the top activity as main. Most helpers (text, tap, openMenu, calc) look up views in that
 * main, so signIn or trip must run first. Bill tests go trip, then calc, then act on the bill's
 * buttons, and check both the screen and the closed orders the server records. tearDown closes the
 * host, stops any printer stub and resets the server settings the bill tests change, because those
 * live in static state.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;

import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.ui.ListAct;
import ru.zenrenix.www.ui.MainAct;
import ru.zenrenix.www.utils.Utils;
import stub.PrinterServer;

/**
 * Driver 101 of stubs/dispatch.json after a trip: the bill and closing the order, card payment, printing the check, driver
 * release; the order history and rating the last order, through the menu's Profile rows.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderHistoryTest {
    /**
     * The app under test with its stub server; a new one for every test, closed in tearDown.
     */
    private AppHost host;
    /**
     * The activity on top just after sign-in; text, tap and openMenu all search it, so it is null
     * until signIn has run.
     */
    private Activity main;
    /**
     * Set only by the printing test; tearDown stops it only when it is not null.
     */
    private PrinterServer printer;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.app.deleteFile("taximeter"); // the meter an earlier test saved
    }

    @After
    public void tearDown() {
        host.close();
        if (printer != null) printer.stop();
        // the server's settings of the bill tests stay in the app's statics
        ServerSettings.update(JsonParser.parseString("{usePrintAct: false, useDriverRelease: false, autoCloseBill: false}").getAsJsonObject());
    }

    /**
     * Signs in as driver 101 and runs the app until Orders reports that the last order can be
     * rated; only then is the top activity taken as main.
     */
    private void signIn() throws Exception {
        host.signIn("101", "1111");
        host.runUntil(Orders::isCanSetRatingForLastOrder);
        main = host.top();
    }

    /**
     * history() drops each row's finish time, so rows compare as address: amount.
     */
    @Test
    public void todaysClosedOrdersAreListedAndOpenTheirCards() throws Exception {
        signIn();
        assertEquals(Arrays.asList("Lenina av., 12: 800.00", "Arbat st., 10: 350.00"), history());

        tapRow(0);
        // The order card opens as a dialog, so its text is searched in the latest dialog's decor
        // view.
        final View card = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(AppHost.shows(card, "Lenina av., 12"));
        assertTrue(AppHost.shows(card, row(R.string.order_str_tariff, "Business")));
        assertTrue(AppHost.shows(card, row(R.string.s_cash, Utils.amnt2Str(500))));
        assertTrue(AppHost.shows(card, row(R.string.s_bank_card, Utils.amnt2Str(200))));
        assertTrue(AppHost.shows(card, row(R.string.s_balance_change, Utils.amnt2Str(-40))));
        // A payment kind whose sum is zero gets no row on the card.
        assertFalse(AppHost.shows(card, row(R.string.s_cashless, Utils.amnt2Str(0))));
    }

    @Test
    public void theLastOrderIsRatedOnceAndItsRowGoes() throws Exception {
        signIn();
        // The set-rating row is in the menu only while the last order has no rating.
        assertTrue(AppHost.shows(openMenu(), main.getString(R.string.set_rating)));
        AppHost.click(main.getWindow().getDecorView(), main.getString(R.string.set_rating));
        host.run();
        assertTrue(host.top() instanceof ListAct);
        // Tapping row 3 of the rating list leads to the rating 4 asserted below.
        tapRow(3);

        // Both the server's record and the app's flag are awaited before the menu is checked
        // again.
        host.runUntil(() -> closed(2).has("rating") && !Orders.isCanSetRatingForLastOrder());
        assertEquals(4, closed(2).get("rating").getAsInt());
        assertFalse(AppHost.shows(openMenu(), main.getString(R.string.set_rating)));
    }

    @Test
    public void anOrderClosedLaterJoinsTodaysHistoryAndIsTheOneToRate() throws Exception {
        signIn();
        // A further order 404 that the server closes after sign-in; it must become the third row
        // of today's history.
        final JsonObject order = new JsonObject();
        order.addProperty("id", 404);
        order.addProperty("sourceAddress", "Port");
        order.addProperty("amount", 150);
        host.server.closeOrder(101, order);
        assertEquals(Arrays.asList("Lenina av., 12: 800.00", "Arbat st., 10: 350.00", "Port: 150.00"), history());
        // Finishes the history list and lets main come back before its menu is opened.
        host.top().finish();
        host.run();

        AppHost.click(openMenu(), main.getString(R.string.set_rating));
        host.run();
        // This rates the new order; closed order 2, the previous last one, must stay unrated.
        tapRow(4);
        host.runUntil(() -> closed(3).has("rating"));
        assertFalse(closed(2).has("rating"));
    }

    // ----- The bill, card payment, printing, driver release ----- //

    /**
     * Driver 101 signs in on shift with the server's settings, the dispatcher gives it order 501 with the data (its money
     * side) and the client gets in; started, a minute goes by.
     */
    private void trip(String settings, String data) throws Exception {
        // The driver's server record is edited before sign-in, so the app gets the shift and the
        // settings when it signs in.
        host.server.driver(101).addProperty("onShift", 1);
        host.server.driver(101).add("settings", JsonParser.parseString(settings));
        signIn();
        // Waits for the Airport parking on Home before the dispatcher assigns the order.
        host.runUntil(() -> AppHost.shows(host.screen(), "Airport"));
        order(501, data);
    }

    /**
     * Assigns the order to driver 101, attaches its money data and puts the client inside. Once
     * the meter reads ready, it is started and one minute of clock passes; the bills below charge
     * that as a minute at 5 on top of 100 to start, 105 in all.
     */
    private void order(int id, String data) throws Exception {
        assertTrue(host.server.assignOrder(101, id));
        host.server.currentOrder(101).add("data", JsonParser.parseString(data));
        assertTrue(host.server.setOrderState(101, "Inside"));
        host.runUntil(() -> AppHost.shows(host.screen(), main.getString(R.string.taximeter_caption_ready)));
        tap(R.id.btnStartPause);
        host.idleFor(Duration.ofMinutes(1));
    }

    /** Calc, held: the bill is up. */
    private void calc() throws Exception {
        // A long press, not a click, opens the bill; the wait ends once the good-term button is on
        // screen.
        main.findViewById(R.id.btnCalc).performLongClick();
        host.runUntil(() -> main.findViewById(R.id.goodTermBtn) != null && main.findViewById(R.id.goodTermBtn).isShown());
    }

    @Test
    public void paidClosesTheOrderAndTheServerRecordsItsResult() throws Exception {
        // payTypeWait 30 holds the good-term button while the app waits 30 s for the client's
        // payment type.
        trip("{}", "{waitPayType: true, payTypeWait: 30}");
        calc();
        // the server's rows: the tariff; 100 to start and a minute at 5
        assertTrue(AppHost.shows(host.screen(), "Per minute") && AppHost.shows(host.screen(), "5.00"));
        // 100 to start plus 1 minute at 5 gives 105.00, all of it cash because no other payment
        // came in.
        assertEquals("105.00", text(R.id.totalAmntText));
        assertEquals("105.00", text(R.id.cashAmntText));
        // the server's 30 s for the client's payment type
        host.idleFor(Duration.ofSeconds(10));
        // 10 s into the 30 s wait, the timer shows 20 or 21 seconds left, depending on where the
        // tick falls.
        assertTrue(text(R.id.tv_timer).matches(main.getString(R.string.waiting_for_pay_type_defined) + " 2[01]"));
        assertFalse(main.findViewById(R.id.goodTermBtn).isEnabled());
        // 10 + 25 = 35 s passes the 30 s wait, so the button is enabled.
        host.idleFor(Duration.ofSeconds(25));
        assertTrue(main.findViewById(R.id.goodTermBtn).isEnabled());

        tap(R.id.goodTermBtn);
        // The stub's history starts with three closed orders (indexes 0 to 2), so a size of 4
        // means order 501 was recorded at index 3.
        host.runUntil(() -> history(101).size() == 4);
        final JsonObject closed = closed(3);
        assertEquals(501, closed.get("id").getAsInt());
        assertTrue(closed.get("paid").getAsBoolean() && closed.get("byDriver").getAsBoolean());
        assertEquals(105, closed.get("amount").getAsDouble(), 0.01);
        assertEquals(105, closed.get("cashSum").getAsDouble(), 0.01);
        assertEquals(0, closed.get("handSum").getAsDouble(), 0.01);
        // One minute of trip is 60 s, and nothing moved, so the distance is 0.
        assertEquals(60, closed.get("tripTime").getAsInt());
        assertEquals(0, closed.get("distance").getAsDouble(), 0.001);
        // The order is gone in the app and on the server, and the bill is no longer shown.
        assertFalse(Core.isExistOrder());
        assertNull(host.server.currentOrder(101));
        assertFalse(main.findViewById(R.id.goodTermBtn) != null && main.findViewById(R.id.goodTermBtn).isShown());
    }

    @Test
    public void whileTheClientMayPayInTheAppTheBillWaitsThenClosesByItself() throws Exception {
        // autoCloseBill in the server's settings with autoCloseWait 20 in the order lets the bill
        // close 20 s after the client pays, without the driver.
        trip("{autoCloseBill: true}", "{payInApp: true, autoCloseWait: 20}");
        calc();
        assertEquals(main.getString(R.string.ask_client_finish_pay), text(R.id.tv_payStatus));
        host.idleFor(Duration.ofSeconds(5));
        assertTrue(text(R.id.tv_timer).startsWith(main.getString(R.string.bill_auto_close_bill)));

        // After the stub reports the in-app payment, the pay-type line shows the take_cash text
        // while the order stays open.
        assertTrue(host.server.clientPaid(101));
        host.runUntil(() -> main.getString(R.string.take_cash).equals(text(R.id.tv_payTypeDefined)));
        assertTrue(Core.isExistOrder());
        host.idleFor(Duration.ofSeconds(20));
        host.runUntil(() -> history(101).size() == 4);
        // Closed by the timer, not by a tap, so byDriver is false.
        assertFalse(closed(3).get("byDriver").getAsBoolean());
        assertFalse(Core.isExistOrder());
    }

    @Test
    public void aSecondOrderAfterAClosedOneShowsAFreshBill() throws Exception {
        trip("{}", "{}");
        calc();
        // A card payment of 50 for order 501 comes in through the payment callback; 105 - 50
        // leaves 55.00 in cash.
        PaymentInfoStorage.responseLifePay(Uri.parse(PaymentInfoStorage.CALLBACK + "?orderId=501&sum=50&result=ok"));
        host.run();
        assertEquals("55.00", text(R.id.cashAmntText));
        main.findViewById(R.id.badTermBtn).performLongClick(); // not paid
        host.runUntil(() -> history(101).size() == 4 && !Core.isExistOrder());
        // Closed unpaid, yet the 50 paid by card is still recorded.
        assertFalse(closed(3).get("paid").getAsBoolean());
        assertEquals(50, closed(3).get("bankCardSum").getAsDouble(), 0.01);

        // The next order, 502, gets a fresh bill: the full 105.00 in cash and no card row left
        // over from 501.
        order(502, "{}");
        calc();
        host.idleFor(Duration.ofSeconds(2));
        assertTrue(main.findViewById(R.id.goodTermBtn).isShown());
        assertEquals("105.00", text(R.id.cashAmntText));
        assertFalse(main.findViewById(R.id.bankcardRow).isShown());
    }

    @Test
    public void theCardReaderPaysTheCashAndItsLinkBackReachesTheBillAndTheServer() throws Exception {
        // With the card-reader setting on, the cash_less button hands payment to another app by a
        // VIEW intent, which the host collects in others.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean(Preferences.KEY_USE_MPOS_READER, true).commit();
        trip("{}", "{phone: '+79001112233'}");
        calc();
        tap(R.id.cash_less);
        // The last intent sent out of the app is the payment request; its query carries the order,
        // the sum and the phone.
        final Intent pay = host.others.get(host.others.size() - 1);
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("501", pay.getData().getQueryParameter("orderId"));
        assertEquals(105, Float.parseFloat(pay.getData().getQueryParameter("sum")), 0.01);
        assertEquals("+79001112233", pay.getData().getQueryParameter("phone"));

        // the card reader is done and opens its link back, which Android gives to the activity whose filter takes it
        host.others.remove(pay);
        // The app is brought to the foreground before the link back is delivered.
        host.foreground();
        // The link back is the request's callback with the result appended; CATEGORY_BROWSABLE
        // lets it match a browsable intent filter.
        final Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(pay.getData().getQueryParameter("callback")
                + "?orderId=501&sum=105.00&result=ok")).addCategory(Intent.CATEGORY_BROWSABLE);
        // The package manager must resolve the link to MainAct, so the manifest's filter is what
        // routes the card reader's return.
        final ResolveInfo target = host.app.getPackageManager().resolveActivity(back, 0);
        assertEquals(MainAct.class.getName(), target.activityInfo.name);
        // Started explicitly at the resolved class; NEW_TASK is needed because the start comes
        // from the application context, not an activity.
        host.app.startActivity(back.setClassName(host.app, target.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The full 105.00 moves to the card row, cash drops to 0.00 and the card button is no
        // longer enabled.
        host.runUntil(() -> host.top() == main && main.findViewById(R.id.bankcardRow).isShown());
        assertEquals("105.00", text(R.id.bankCardAmntText));
        assertEquals("0.00", text(R.id.cashAmntText));
        assertFalse(main.findViewById(R.id.cash_less).isEnabled());
        // The card sum also reaches the data of the server's current order, so it is awaited
        // there.
        host.runUntil(() -> host.server.currentOrder(101).getAsJsonObject("data").has("bankCardSum"));
        assertEquals(105, host.server.currentOrder(101).getAsJsonObject("data").get("bankCardSum").getAsDouble(), 0.01);
    }

    @Test
    public void theCheckIsPrintedAndThePrintClosesTheOrder() throws Exception {
        // The printer stub is built with port 0, and its actual port is read back through port()
        // for the printer address.
        printer = new PrinterServer(0);
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean(Preferences.KEY_USE_PRINTER, true)
                .putString(Preferences.KEY_PRINTER_ADDRESS, "127.0.0.1:" + printer.port()).commit();
        // With usePrintAct, the good-term tap leaves the order open behind a close button, which
        // stays disabled until the fiscal data arrives.
        trip("{usePrintAct: true}", "{fiscalWait: 30}");
        calc();
        Core.getTaximeterData().setFiscalInfo(501, ""); // no fiscal data: no QR code
        tap(R.id.goodTermBtn);
        assertTrue(main.findViewById(R.id.closeOrderBtn).isShown());
        // the server has the result and sends the fiscal data: the close button is free and the QR code is drawn
        host.runUntil(() -> main.findViewById(R.id.closeOrderBtn).isEnabled());
        final ViewGroup details = main.findViewById(R.id.detailsLayout);
        // The QR code is the last child added to the details layout.
        assertTrue(details.getChildAt(details.getChildCount() - 1) instanceof ImageView);
        // The server already holds the result (4 closed orders) while the order stays open in the
        // app.
        assertTrue(history(101).size() == 4 && Core.isExistOrder());

        // Printing stays disabled until a printer is found through search_printer.
        assertFalse(main.findViewById(R.id.print_current_order).isEnabled());
        tap(R.id.search_printer);
        host.runUntil(() -> main.findViewById(R.id.print_current_order).isEnabled());
        // Without paper, the print fails with a toast and the order stays open; only a successful
        // print closes it.
        printer.setPaper(false);
        tap(R.id.print_current_order);
        host.runUntil(() -> main.getString(R.string.printer_print_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Core.isExistOrder());

        printer.setPaper(true);
        tap(R.id.print_current_order);
        host.runUntil(() -> !Core.isExistOrder());
        // The check holds bill number 0, each tariff line and the total 105.00, one per line.
        assertEquals(Core.getString(R.string.bill_number, 0) + "\nStart: 100.00\nPer km: 20.00\nPer minute: 5.00\n"
                + "Per minute stopped: 2.00\n" + main.getString(R.string.s_stat_text_summ) + ": 105.00", printer.printed().get(0));
    }

    @Test
    public void theServersReleaseTimeCountsDownOnTheReleaseButton() throws Exception {
        // With useDriverRelease, the release button first reads s_free; a long press asks for a
        // release time.
        trip("{useDriverRelease: true}", "{}");
        assertEquals(main.getString(R.string.s_free), text(R.id.btn_release));
        main.findViewById(R.id.btn_release).performLongClick();
        host.runUntil(() -> Core.getDriverRelease().getSecondsLeft() > 0);
        host.idleFor(Duration.ofSeconds(1));
        final String label = text(R.id.btn_release);
        // The label is mm:ss, from 04:00 to 05:59.
        assertTrue(label, label.matches("0[45]:[0-5][0-9]"));
        host.idleFor(Duration.ofMinutes(1));
        // A minute later the label is exactly 60 s lower; for example 04:58 becomes 03:58.
        assertEquals(seconds(label) - 60, seconds(text(R.id.btn_release)));
    }

    /**
     * Reads mm:ss as the two digits before the colon times 60 plus the digits after it, so 04:58
     * is 4 * 60 + 58 = 298.
     */
    private static int seconds(String minutesAndSeconds) {
        return Integer.parseInt(minutesAndSeconds.substring(0, 2)) * 60 + Integer.parseInt(minutesAndSeconds.substring(3));
    }

    private String text(int id) {
        // Casts to TextView, so the id must name a TextView in main.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a view of main, then runs the app so the click's effects are done before the next
     * check.
     */
    private void tap(int id) {
        main.findViewById(id).performClick();
        host.run();
    }

    /**
     * The server's raw closedOrders array for the driver; its size counts the closed orders.
     */
    private JsonArray history(int login) {
        return (JsonArray) host.server.driver(login).get("closedOrders");
    }

    /**
     * Sends a menu key press to main, runs the app and returns main's whole window, where the
     * menu's rows are searched.
     */
    private View openMenu() {
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        host.run();
        return main.getWindow().getDecorView();
    }

    /** Opens today's history from the menu: each row's text without its finish time. */
    private ArrayList<String> history() throws Exception {
        // Fails the test at once if the menu has no history row to click.
        assertTrue(AppHost.click(openMenu(), main.getString(R.string.menu_orders_hist)));
        host.runUntil(() -> host.top() instanceof ListAct);
        final ListView list = host.top().findViewById(R.id.linearLayout);
        final ArrayList<String> rows = new ArrayList<>();
        // A row's name has the finish time on its first line; index 1 keeps the address: amount
        // line.
        for (int i = 0; i < list.getCount(); i++)
            rows.add(((TMDriverClasses.ListItem) list.getItemAtPosition(i)).name.split("\n")[1]);
        return rows;
    }

    /**
     * Builds the row's view through the adapter and reports a click at that position, using the
     * position as the id too.
     */
    private void tapRow(int position) {
        final ListView list = host.top().findViewById(R.id.linearLayout);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.run();
    }

    private String row(int label, String value) {
        // The label: value form in which the order card shows a sum.
        return main.getString(label) + ": " + value;
    }

    /** The driver's closed order as the server holds it, by its place in the history. */
    private JsonObject closed(int index) {
        // Index 3 is the first order a test closes, after the three the stub starts with.
        return ((JsonArray) host.server.driver(101).get("closedOrders")).get(index).getAsJsonObject();
    }
}
