package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.ui.ListAct;
import ru.zenrenix.www.utils.Utils;

/** Order history and rating the last order of driver 101 of stubs/dispatch.json, through the menu's Profile rows. */
@RunWith(RobolectricTestRunner.class)
public class OrderHistoryTest {
    private AppHost host;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.signIn("101", "1111");
        host.runUntil(Orders::isCanSetRatingForLastOrder);
        main = host.top();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void todaysClosedOrdersAreListedAndOpenTheirCards() throws Exception {
        assertEquals(Arrays.asList("Lenina av., 12: 800.00", "Arbat st., 10: 350.00"), history());

        tapRow(0);
        final View card = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(AppHost.shows(card, "Lenina av., 12"));
        assertTrue(AppHost.shows(card, row(R.string.order_str_tariff, "Business")));
        assertTrue(AppHost.shows(card, row(R.string.s_cash, Utils.amnt2Str(500))));
        assertTrue(AppHost.shows(card, row(R.string.s_bank_card, Utils.amnt2Str(200))));
        assertTrue(AppHost.shows(card, row(R.string.s_balance_change, Utils.amnt2Str(-40))));
        assertFalse(AppHost.shows(card, row(R.string.s_cashless, Utils.amnt2Str(0))));
    }

    @Test
    public void theLastOrderIsRatedOnceAndItsRowGoes() throws Exception {
        assertTrue(AppHost.shows(openMenu(), main.getString(R.string.set_rating)));
        AppHost.click(main.getWindow().getDecorView(), main.getString(R.string.set_rating));
        host.run();
        assertTrue(host.top() instanceof ListAct);
        tapRow(3);

        host.runUntil(() -> closed(2).has("rating") && !Orders.isCanSetRatingForLastOrder());
        assertEquals(4, closed(2).get("rating").getAsInt());
        assertFalse(AppHost.shows(openMenu(), main.getString(R.string.set_rating)));
    }

    @Test
    public void anOrderClosedLaterJoinsTodaysHistoryAndIsTheOneToRate() throws Exception {
        final JsonObject order = new JsonObject();
        order.addProperty("id", 404);
        order.addProperty("sourceAddress", "Port");
        order.addProperty("amount", 150);
        host.server.closeOrder(101, order);
        assertEquals(Arrays.asList("Lenina av., 12: 800.00", "Arbat st., 10: 350.00", "Port: 150.00"), history());
        host.top().finish();
        host.run();

        AppHost.click(openMenu(), main.getString(R.string.set_rating));
        host.run();
        tapRow(4);
        host.runUntil(() -> closed(3).has("rating"));
        assertFalse(closed(2).has("rating"));
    }

    private View openMenu() {
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        host.run();
        return main.getWindow().getDecorView();
    }

    /** Opens today's history from the menu: each row's text without its finish time. */
    private ArrayList<String> history() throws Exception {
        assertTrue(AppHost.click(openMenu(), main.getString(R.string.menu_orders_hist)));
        host.runUntil(() -> host.top() instanceof ListAct);
        final ListView list = host.top().findViewById(R.id.linearLayout);
        final ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            rows.add(((TMDriverClasses.ListItem) list.getItemAtPosition(i)).name.split("\n")[1]);
        return rows;
    }

    private void tapRow(int position) {
        final ListView list = host.top().findViewById(R.id.linearLayout);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.run();
    }

    private String row(int label, String value) {
        return main.getString(label) + ": " + value;
    }

    /** The driver's closed order as the server holds it, by its place in the history. */
    private JsonObject closed(int index) {
        return ((JsonArray) host.server.driver(101).get("closedOrders")).get(index).getAsJsonObject();
    }
}
