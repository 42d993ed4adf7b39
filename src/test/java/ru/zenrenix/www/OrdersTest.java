/*
 * Robolectric tests of Home after driver 101 signs in on shift against the stub server. They cover
 * the parking grid and registering at a parking, the order lists of the nav panel and the Orders
 * tab, an order's card and what the server's settings hide on it, the menu's distributions and
 * filters, and the bundle types and attributes fetched at sign-in. Each test makes a fresh
 * AppHost, and signInOnShift must run before any helper that uses main. Checks wait with
 * host.runUntil on the screen or on the stub server's driver record, and also read statics such as
 * Core's parking list and the storages directly.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import ru.zenrenix.www.Storage.Attributes.Attributes;
import ru.zenrenix.www.Storage.Attributes.AttributesStorage;
import ru.zenrenix.www.Storage.OrderBundle.OrderBundleStorage;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.view.HomeNavigationPanel;
import ru.zenrenix.www.view.ParkButton;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    /**
     * The app under test with its stub server; a new one for every test, closed in tearDown.
     */
    private AppHost host;
    /**
     * Top activity once sign-in is done; tab, back, regButton and regText all use it.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Driver 101 signs in on shift (the server has him on shift 1) and Home shows the parking grid. */
    private void signInOnShift() throws Exception {
        // onShift is set on the server record before sign-in, so the app starts on shift and Home
        // shows the grid.
        host.server.driver(101).addProperty("onShift", 1);
        host.signIn("101", "1111");
        // Waits for an activity in front, the Airport parking on screen and no current parking
        // (-1) before taking main.
        host.runUntil(() -> Core.getActivityOnFirstPlane() != null && AppHost.shows(host.screen(), "Airport")
                && Core.getCurrentParkingId() == -1);
        main = host.top();
    }

    /** A tap on a tab of the screen's tab bar. */
    private void tab(int tabLayout, int index) {
        ((TabLayout) main.findViewById(tabLayout)).getTabAt(index).select();
        // Runs the app so the chosen tab's page is up before the next check.
        host.run();
    }

    private void back() {
        // Sends Back to main as a key press; run lets the screen change finish.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.run();
    }

    /**
     * Depth-first search of the view tree for the ParkButton whose text equals the name; returns
     * the first match in child order, or null.
     */
    private ParkButton parkButton(View view, String name) {
        if (view instanceof ParkButton && name.contentEquals(((ParkButton) view).getText())) return (ParkButton) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final ParkButton found = parkButton(((ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        return null;
    }

    private boolean isCurrent(String parking) {
        // A parking is the driver's when its button's background was made from the green rounding
        // drawable; the Robolectric shadow records that resource id.
        return shadowOf(parkButton(host.screen(), parking).getBackground()).getCreatedFromResId() == R.drawable.sel_rounding_button_green;
    }

    private Button regButton() {
        return main.findViewById(R.id.regParkingButton);
    }

    /**
     * The register button's text: the action's string, then the parking in brackets on a second
     * line.
     */
    private String regText(int action, String parking) {
        return main.getString(action) + "\n(" + parking + ")";
    }

    /** Waits for the open order list to show these source addresses, in order. */
    private void listShows(String... sources) throws Exception {
        // The list is looked up again on each check, since it may not exist yet; the addresses
        // must match exactly and in order, and the list must be on screen.
        host.runUntil(() -> {
            final ArrayList<String> shown = new ArrayList<>();
            final ListView list = main.findViewById(R.id.lv_orders);
            for (int i = 0; list != null && i < list.getCount(); i++)
                shown.add(((OrderListItem) list.getItemAtPosition(i)).sourceAddress);
            // If the list is null, shown stays empty, so for any non-empty sources the && stops
            // before isShown() is called.
            return shown.equals(java.util.Arrays.asList(sources)) && list.isShown();
        });
    }

    @Test
    public void theGridShowsTheServersParkingsAndTheOneTheDriverStandsAt() throws Exception {
        signInOnShift();
        for (String parking : new String[]{"Airport", "Station", "Centre", "Mall", "Port"})
            assertTrue(AppHost.shows(host.screen(), parking));
        assertFalse(isCurrent("Centre"));

        // The server registers the driver at parking 3 by itself; the grid marks Centre without
        // any tap.
        host.server.registerAtParking(101, 3);
        host.runUntil(() -> isCurrent("Centre"));
        assertFalse(isCurrent("Airport"));
        assertEquals(3, Core.getCurrentParkingId());
    }

    @Test
    public void anUpdateOnPageTwoKeepsThePage() throws Exception {
        // A one-by-one grid puts each parking on a page of its own, so the five parkings make five
        // pages.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(Preferences.KEY_PORT_PARK_ROWS, "1").putString(Preferences.KEY_PORT_PARK_COLS, "1").commit();
        signInOnShift();
        final ViewPager pager = main.findViewById(R.id.viewPagerParking);
        pager.setCurrentItem(1);
        // Page 2 of 5 must be on screen before the server's update arrives.
        host.runUntil(() -> AppHost.shows(host.screen(), main.getString(R.string.s_page) + "2/5"));

        host.server.registerAtParking(101, 2);
        host.runUntil(() -> isCurrent("Station"));
        // The pager stays on index 1 after the grid redraws for the new current parking.
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void theDriverRegistersAtAParkingAndLeavesIt() throws Exception {
        signInOnShift();
        host.tap("Station");
        assertEquals(regText(R.string.btn_reg, "Station"), regButton().getText().toString());

        regButton().performClick();
        host.runUntil(() -> regButton().isEnabled());
        // Station is parking 2 on the server's record.
        assertEquals(2, host.server.driver(101).get("parking").getAsInt());
        assertEquals(regText(R.string.btn_leavefrompark, "Station"), regButton().getText().toString());

        // Back to the grid, the parking shows as the driver's; a second visit offers to leave it.
        back();
        host.runUntil(() -> AppHost.shows(host.screen(), "Station") && isCurrent("Station"));
        host.tap("Station");
        host.runUntil(() -> regButton().isEnabled() && regButton().getText().toString().equals(regText(R.string.btn_leavefrompark, "Station")));

        regButton().performClick();
        host.runUntil(() -> regButton().isEnabled());
        // Leaving sets the server's parking to -1, the same value the app uses for no current
        // parking.
        assertEquals(-1, host.server.driver(101).get("parking").getAsInt());
        assertEquals(regText(R.string.btn_reg, "Station"), regButton().getText().toString());
    }

    @Test
    public void registeringAtAParkingTheServerDoesNotKnowIsRefused() throws Exception {
        signInOnShift();
        // The grid still holds a parking the dispatcher has closed since.
        final ArrayList<ParkingItem> parkings = new ArrayList<>(Core.getParkingList());
        parkings.add(new ParkingItem(9, "Depot"));
        // The grid subscribes to the list's updates from an io thread after each resume.
        host.runUntil(() -> {
            // The list is set again on each check until a subscribed grid draws Depot.
            Core.setParkingList(parkings);
            return AppHost.shows(host.screen(), "Depot");
        });
        host.tap("Depot");

        regButton().performClick();
        // The button is disabled at once while the request is out.
        assertFalse(regButton().isEnabled());
        host.runUntil(() -> regButton().isEnabled());
        assertEquals(regText(R.string.btn_reg, "Depot"), regButton().getText().toString());
        // The refusal leaves no parking field on the server's record, and the app's current
        // parking stays at -1.
        assertFalse(host.server.driver(101).has("parking"));
        assertEquals(-1, Core.getCurrentParkingId());
    }

    @Test
    public void aParkingShowsItsOrdersAndItsCrews() throws Exception {
        signInOnShift();
        host.tap("Airport");
        listShows("Airport, terminal B");

        tab(R.id.parkingTabLayout, 1);
        // The parking's second tab lists its crews, here the one at Airport.
        host.runUntil(() -> AppHost.shows(host.screen(), "31 Lada Vesta blue E404EE"));
        assertFalse(AppHost.shows(host.screen(), main.getString(R.string.s_no_data)));
    }

    @Test
    public void theOrderListsShowTheirOrdersWhileOpen() throws Exception {
        signInOnShift();
        host.tap(main.getString(R.string.free));
        listShows("Tverskaya st., 7", "Airport, terminal B");
        // The second child of the nav panel is the free list's item; its counter shows the two
        // free orders.
        assertEquals("2", ((TextView) ((ViewGroup) main.findViewById(R.id.fragment_container).findViewById(R.id.nav_panel)).getChildAt(1).findViewById(R.id.textCounter)).getText());

        // A new free order from the dispatcher reaches the open list.
        host.server.addOrder(JsonParser.parseString("{\"id\": 507, \"sourceAddress\": \"Ring rd., 1\"}").getAsJsonObject());
        // The order the dispatcher adds is appended after the two already shown.
        listShows("Tverskaya st., 7", "Airport, terminal B", "Ring rd., 1");

        host.tap(main.getString(R.string.prior));
        listShows("Mira av., 5");
        // Once the prior list is chosen, the server no longer has the free list among the driver's
        // watched lists.
        assertFalse(host.server.watchedOrderLists(101).contains((long) Orders.FREE));
        // A pre-order the dispatcher adds comes with its pickup time, two hours before the one at 5 hours.
        host.server.addOrder(JsonParser.parseString("{\"id\": 508, \"prior\": true, \"at\": 3, \"isShowSourceTime\": true, "
                + "\"sourceAddress\": \"Ring rd., 3\"}").getAsJsonObject());
        listShows("Mira av., 5", "Ring rd., 3");
        final ListView prior = main.findViewById(R.id.lv_orders);
        final OrderListItem added = (OrderListItem) prior.getItemAtPosition(1);
        // sourceTime is in seconds: the 2 hours between the pickups are 2 * 3600 = 7200.
        assertEquals(((OrderListItem) prior.getItemAtPosition(0)).sourceTime - 2 * 3600, added.sourceTime);
        assertTrue(AppHost.shows(host.screen(), added.getSourceTimeStr()));

        // The driver's own lists on the Orders tab: another driver's queued order is not among them.
        host.tap(main.getString(R.string.btn_my_order));
        host.tap(main.getString(R.string.menu_in_queue));
        // Each of the driver's own lists shows only its one order.
        listShows("Station sq., 1");
        host.tap(main.getString(R.string.menu_my_prior));
        listShows("Sadovaya st., 3");
    }

    @Test
    public void parkingsHiddenFromTheDriverLeaveTheFreeOrdersOnHome() throws Exception {
        host.server.driver(101).add("settings", JsonParser.parseString("{\"dontShowParks\": true}"));
        host.server.driver(101).addProperty("onShift", 1);
        host.signIn("101", "1111");
        // Both the settings flag and the five parkings must be in before Home is rebuilt.
        host.runUntil(() -> ServerSettings.isDontShowParks() && Core.getParkingList().size() == 5);
        main = host.top();
        // Going to the background and back rebuilds Home with dontShowParks on, and it then shows
        // the free list without the grid.
        host.background();
        host.foreground();

        listShows("Tverskaya st., 7", "Airport, terminal B");
    }

    @Test
    public void theHomePanelKeepsTheListChosenAfterAnSos() throws Exception {
        signInOnShift();
        host.tap(main.getString(R.string.free));
        host.tap(main.getString(R.string.btn_alarm));
        host.background();
        host.foreground();
        host.tap(main.getString(R.string.prior));
        host.background();
        host.foreground();

        final HomeNavigationPanel panel = main.findViewById(R.id.fragment_container).findViewById(R.id.nav_panel);
        // Prior, the last choice, survives the SOS and two rounds of background and foreground.
        assertEquals(HomeNavigationPanel.PRIOR, panel.getSelectedItem());
    }

    @Test
    public void anOrderOfAListOpensItsCard() throws Exception {
        signInOnShift();
        host.tap(main.getString(R.string.free));
        listShows("Tverskaya st., 7", "Airport, terminal B");
        host.tap("Tverskaya st., 7");

        // The card's time is formatted by the order item itself, so the check does not depend on
        // the clock.
        final OrderListItem order = Orders.getOrderList(Orders.FREE).get(0);
        for (String text : new String[]{"Tverskaya st., 7", "Entrance 2", "Arbat st., 10", "Lenina av., 12", "2.4",
                order.getSourceTimeStr(), main.getString(R.string.order_str_services) + ": Child seat",
                main.getString(R.string.order_str_jur_person) + ": Horns and Hooves",
                main.getString(R.string.order_str_comment) + ": Child seat, please",
                main.getString(R.string.s_stat_text_summ) + ": 450.00",
                main.getString(R.string.order_str_type) + ": " + main.getString(R.string.order_str_country)})
            assertTrue("no " + text, AppHost.shows(host.screen(), text));

        // another order of the list, opened while the card is up, takes the card
        Orders.showOrder(Orders.FREE, Orders.getOrderList(Orders.FREE).get(1));
        // The second order replaces the first on the card, and none of the first's stops remains.
        host.run();
        assertTrue(AppHost.shows(host.screen(), "Airport, terminal B"));
        assertFalse(AppHost.shows(host.screen(), "Lenina av., 12"));
    }

    @Test
    public void theServersSettingsHideTermsOfAnOrderNotTheDriversYet() throws Exception {
        // For an order not yet the driver's, the server hides the house, the destination and the
        // comment, and names in client group 7 are hidden too.
        host.server.driver(101).add("settings", JsonParser.parseString(
                "{\"visibleSourceHouse\": false, \"visibleDest\": false, \"visibleComment\": false, \"hiddenNameClientGroups\": [7]}"));
        signInOnShift();
        // Waits for the settings to be applied before the card is opened.
        host.runUntil(() -> !ServerSettings.isVisibleDest(Enums.OrderState.None, false));
        host.tap(main.getString(R.string.free));
        listShows("Tverskaya st., 7", "Airport, terminal B");
        // The row is found by its street alone, since the house number is hidden.
        host.tap("Tverskaya st.");

        assertFalse(AppHost.shows(host.screen(), "Tverskaya st., 7"));
        assertFalse(AppHost.shows(host.screen(), "Lenina av., 12"));
        assertFalse(AppHost.shows(host.screen(), main.getString(R.string.order_str_comment) + ": Child seat, please"));
        assertFalse(AppHost.shows(host.screen(), main.getString(R.string.order_str_jur_person) + ": Horns and Hooves"));
        // Once the order is the driver's, all of it shows; a group's client names stay hidden.
        final OrderListItem order = Orders.getOrderList(Orders.FREE).get(0);
        assertEquals("Tverskaya st., 7", order.getSourceAddress(Enums.OrderState.Accepted));
        // The same item gives the destination once Accepted, and in None when the last argument is
        // true.
        assertTrue(order.isVisibleDest(Enums.OrderState.Accepted, false) && order.isVisibleDest(Enums.OrderState.None, true));
        // Group 7's client name stays hidden even with the client inside.
        assertFalse(Orders.isClientNameVisible(Enums.OrderState.Inside, 7, false));
    }

    @Test
    public void myDistributionsAndMyFiltersAreTheServersAndAChoiceIsSent() throws Exception {
        signInOnShift();
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        host.run();
        assertTrue(AppHost.shows(host.screen(), main.getString(R.string.my_filters)));
        host.tap(main.getString(R.string.my_distribs));
        host.runUntil(() -> AppHost.shows(host.screen(), "By queue"));

        host.tap("By queue");
        // Choosing By queue checks item 1 of the server's distribs and unchecks item 0.
        host.runUntil(() -> host.server.driver(101).getAsJsonObject("distribs").getAsJsonArray("items").get(1)
                .getAsJsonObject().get("checked").getAsBoolean());
        assertFalse(host.server.driver(101).getAsJsonObject("distribs").getAsJsonArray("items").get(0)
                .getAsJsonObject().get("checked").getAsBoolean());
        host.run();
        // radio() takes only shown buttons, so these read the page on screen.
        assertTrue(((android.widget.RadioButton) radio("By queue")).isChecked());
        assertFalse(((android.widget.RadioButton) radio("Nearest first")).isChecked());

        // The crew-state page of the menu lists the filters too; a tap turns one on.
        back();
        // Tab 1 of the menu's tab bar is the crew-state page.
        tab(R.id.menuTabLayout, 1);
        host.tap("No intercity");
        host.runUntil(() -> host.server.driver(101).getAsJsonObject("filters").getAsJsonArray("items").get(0)
                .getAsJsonObject().get("checked").getAsBoolean());
    }

    /**
     * Returns the last shown RadioButton with this text in the view tree, or null.
     */
    private View radio(String text) {
        final View[] found = new View[1];
        find(host.screen(), text, found);
        return found[0];
    }

    /**
     * A one-element array carries the result out of the recursion; a later match overwrites an
     * earlier one.
     */
    private static void find(View view, String text, View[] found) {
        if (view instanceof android.widget.RadioButton && text.contentEquals(((TextView) view).getText()) && view.isShown())
            found[0] = view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), text, found);
    }

    @Test
    public void orderBundleTypesArriveAtSignInAndShowOnACard() throws Exception {
        signInOnShift();
        // Bundle type 2, Two cars, is loaded at sign-in, and the card shows it as the special
        // type.
        host.runUntil(() -> "Two cars".equals(OrderBundleStorage.INSTANCE.getNameById(2)));
        host.tap(main.getString(R.string.free));
        listShows("Tverskaya st., 7", "Airport, terminal B");
        host.tap("Tverskaya st., 7");
        assertTrue(AppHost.shows(host.screen(), main.getString(R.string.order_str_special_type) + ": Two cars"));

        Core.closeApplication(0);
        // closeApplication(0) clears the bundle names, so id 2 reads null afterwards.
        assertNull(OrderBundleStorage.INSTANCE.getNameById(2));
    }

    @Test
    public void attributesOfANewVersionAreTakenAndDroppedAtSignOut() throws Exception {
        // Attributes of version 1 are set first, so sign-in takes the server's version 2.
        AttributesStorage.getInstance().setAttributes(new Attributes(1));
        signInOnShift();
        host.runUntil(() -> AttributesStorage.getInstance().getVersion() == 2);
        assertEquals("Child seat", AttributesStorage.getInstance().getAttributeById(1).name);
        // 0xFFFF0000 is opaque red in ARGB.
        assertEquals(0xFFFF0000, AttributesStorage.getInstance().getAttributeById(1).getBackgroundColor());

        Core.closeApplication(0);
        // Closing the app also drops the attributes.
        assertNull(AttributesStorage.getInstance().getAttributeById(1));
    }
}
