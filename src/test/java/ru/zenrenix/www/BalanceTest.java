/*
 * These tests sign in as driver 101, open the menu with the menu key and follow its Balance and
 * Priority rows, then check the text and views on the screens they reach. setUp does not return
 * until the account list is non-empty and priority use is on, so every test starts with both
 * storages filled. The helpers build on each other: openAccount and openPriority go through
 * openMenu and settle, and shows calls settle before it looks, so each text check also moves the
 * main looper's clock on by 100 ms. Some tests change the session or the server partway through,
 * on the same host.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;

import ru.zenrenix.www.Storage.Accounts.AccountsStorage;
import ru.zenrenix.www.Storage.Priority.PriorityStorage;
import ru.zenrenix.www.Storage.Priority.SellPriority;
import ru.zenrenix.www.ui.AccountOperationsAct;
import ru.zenrenix.www.ui.DriverBalanceAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.MessageAct;
import ru.zenrenix.www.ui.OperationInfoAct;
import ru.zenrenix.www.ui.PriorityAct;
import ru.zenrenix.www.utils.Utils;

/** Balance and priority of driver 101 of stubs/dispatch.json, through the menu's Profile rows, on a phone's screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h740dp")
public class BalanceTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.signIn("101", "1111");
        // The menu's Balance and Priority rows read these two singletons, so the tests wait for
        // both answers rather than race them.
        host.runUntil(() -> AccountsStorage.INSTANCE.getAccounts() != null && !AccountsStorage.INSTANCE.getAccounts().isEmpty()
                && PriorityStorage.INSTANCE.isUsePriority());
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void balanceRowShowsTheBalanceAndOpensTheAccounts() throws Exception {
        final Activity main = openMenu();
        assertTrue(AppHost.shows(main.getWindow().getDecorView(), "1000.00 RUB"));

        AppHost.click(main.getWindow().getDecorView(), "Balance:");
        final Activity balance = settle();

        assertTrue(balance instanceof DriverBalanceAct);
        assertTrue(shows("Main account"));
        assertTrue(shows("Bonus account"));
        assertTrue(shows("120.50 RUB"));
    }

    @Test
    public void aDriverWithoutBalanceDataOpensABalanceWithoutAccounts() throws Exception {
        // Signs driver 101 out, then waits until the server no longer counts 101 as signed in,
        // before driver 103 signs in.
        Core.closeApplication(0);
        host.runUntil(() -> !host.server.isSignedIn(101));
        // Without this, driver 101's main account would still be held by the singleton, and 103's
        // balance screen would list it.
        AccountsStorage.INSTANCE.setMainAccount(null); // as in a new process
        host.signIn("103", "3333");
        host.runUntil(() -> Core.getSuccessAuth() && host.top() instanceof MainActivity);

        AppHost.click(openMenu().getWindow().getDecorView(), "Balance:");
        assertTrue(settle() instanceof DriverBalanceAct);
        assertFalse(shows("Main account"));
    }

    @Test
    public void operationsChangeWithTheDay() throws Exception {
        openAccount("Main account");
        // The screen opens on today, whose operations are Shift fee and Order payment; Top-up is a
        // day earlier.
        host.runUntil(() -> shows("Shift fee") && shows("Order payment"));
        assertFalse(shows("Top-up"));

        // Each arrow moves the shown day by one, so Prev and then Next come back to today's list.
        host.top().findViewById(R.id.imageCalendarPrev).performClick();
        host.runUntil(() -> shows("Top-up") && !shows("Shift fee"));
        host.top().findViewById(R.id.imageCalendarNext).performClick();
        host.runUntil(() -> shows("Shift fee"));

        host.top().findViewById(R.id.textDate).performClick();
        host.run();
        final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from zero, hence the minus one: for a day in March, 2 is
        // passed.
        final LocalDate day = LocalDate.now().minusDays(2);
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Commission is the operation of the day two days back.
        host.runUntil(() -> shows("Commission"));
        // Three days are allowed: the third day back is the last.
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.imageCalendarPrev).getVisibility());
    }

    @Test
    public void anotherAccountShowsNoneOfTheFirstOnesOperations() throws Exception {
        openAccount("Main account");
        host.runUntil(() -> shows("Shift fee"));
        host.top().findViewById(R.id.imageViewBack).performClick();
        host.run();
        // The first account's operations are already loaded, so any Shift fee on the next screen
        // could only be carried over from them.
        host.server.stop(); // the next account's operations don't come

        AppHost.click(host.screen(), "Bonus account");
        settle();

        assertTrue(host.top() instanceof AccountOperationsAct);
        // The title comes from the row clicked, because no answer can come from the stopped
        // server.
        assertEquals("Bonus account", ((TextView) host.top().findViewById(R.id.textTop)).getText().toString());
        assertFalse(shows("Shift fee"));
    }

    @Test
    public void operationDetailsPageThroughTheDay() throws Exception {
        openAccount("Main account");
        host.runUntil(() -> shows("Shift fee"));
        AppHost.click(host.screen(), "Shift fee");
        final Activity info = settle();

        assertTrue(info instanceof OperationInfoAct);
        // The title is the formatted start time of the operation at that index in AccountsStorage,
        // here the first one.
        assertEquals(timeOf(0), ((TextView) info.findViewById(R.id.textTop)).getText().toString());
        assertTrue(shows("1250.00")); // 1550 before, 300 debited
        ((ViewPager) info.findViewById(R.id.viewPagerOperations)).setCurrentItem(1);
        // After the page changes, settle lets the title catch up before it is read.
        settle();
        assertEquals(timeOf(1), ((TextView) info.findViewById(R.id.textTop)).getText().toString());
        assertTrue(shows("Order payment"));
    }

    @Test
    public void priorityRowAndScreenShowTheDriversPriority() throws Exception {
        final Activity main = openMenu();
        assertTrue(AppHost.shows(main.getWindow().getDecorView(), " (4.6)"));
        assertTrue(AppHost.shows(main.getWindow().getDecorView(), "15"));

        AppHost.click(main.getWindow().getDecorView(), "Priority");
        final Activity priority = settle();

        assertTrue(priority instanceof PriorityAct);
        assertEquals("15", text(R.id.commonPriority));
        assertEquals("10", text(R.id.staticValue));
        assertEquals("2", text(R.id.dynamicValue));
        assertEquals("3", text(R.id.ratingValue));
    }

    @Test
    public void dynamicPriorityHistoryFollowsTheDayShown() throws Exception {
        openPriority();
        host.runUntil(() -> shows("Night shift") && shows("Airport queue"));
        // The date strip is shown with the dynamic history.
        assertTrue(host.top().findViewById(R.id.linearLayoutDate).isShown());

        host.top().findViewById(R.id.back).performClick();
        host.runUntil(() -> shows("Late arrival") && !shows("Night shift"));
        // Back shows yesterday: the current Unix time in seconds, less 24 × 3600, formatted the
        // same way as the date label.
        assertEquals(Utils.unixDate2Text(host.top(), (int) (System.currentTimeMillis() / 1000) - 24 * 3600), text(R.id.dynamic_date));
    }

    @Test
    public void buyingAPriorityChargesTheBalanceAndRaisesThePriority() throws Exception {
        buy("Priority +5");
        // Buying +5 raises the total from 15 to 20 and the dynamic part from 2 to 7, and takes the
        // balance from 1000 down to 900.
        host.runUntil(() -> "20".equals(text(R.id.commonPriority)) && Core.getDriverBalanceSum() == 900);

        assertEquals(host.app.getString(R.string.priority_buy_success), ShadowToast.getTextOfLatestToast());
        assertEquals("7", text(R.id.dynamicValue));
    }

    @Test
    public void buyingWithTooLittleMoneyIsRefused() throws Exception {
        buy("Priority +20");
        // The refusal opens a MessageAct. Its text is the error string with the not-enough-money
        // string appended, and the balance stays at 1000.
        host.runUntil(() -> host.top() instanceof MessageAct);

        assertTrue(shows(host.app.getString(R.string.priority_buy_error) + host.app.getString(R.string.priority_buy_not_money)));
        assertEquals(1000.0, Core.getDriverBalanceSum(), 0.001);
    }

    private Activity openMenu() {
        final Activity main = host.top();
        // The key event goes straight to the activity's onKeyDown. The menu then opens inside the
        // same activity, so callers search this activity's decor view for its rows.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        host.run();
        return main;
    }

    private void openAccount(String name) {
        // The Balance row, then the account row named by the caller; each click is followed by
        // settle so the next screen is laid out.
        AppHost.click(openMenu().getWindow().getDecorView(), "Balance:");
        settle();
        AppHost.click(host.screen(), name);
        settle();
    }

    private void openPriority() {
        AppHost.click(openMenu().getWindow().getDecorView(), "Priority");
        settle();
    }

    /** Improve, pick the priority in the list, confirm. */
    private void buy(String name) throws Exception {
        openPriority();
        host.top().findViewById(R.id.btn_up_priority).performClick();
        host.run();
        // The priority choices are in a ListView inside the latest dialog's window, and its items
        // are SellPriority objects.
        final ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Only rows whose name matches are clicked. If none match, no row is picked, but the
        // dialog's positive button below is still pressed.
        for (int i = 0; i < list.getCount(); i++)
            if (name.equals(((SellPriority) list.getItemAtPosition(i)).getName()))
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        host.run();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Runs the app with the clock moved on a little: lays the screen out and lets the rows take their clicks. */
    private Activity settle() {
        host.run();
        // The looper is paused, so posted tasks delayed by up to 100 ms run only when the clock is
        // moved on like this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        host.run();
        return host.top();
    }

    private boolean shows(String text) {
        // Settling first means a check made inside runUntil also moves the clock on each time it
        // is evaluated.
        settle();
        return AppHost.shows(host.screen(), text);
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    private String timeOf(int index) {
        // Formats the start time held in AccountsStorage, so callers compare against the data
        // rather than a fixed string.
        return Utils.unixDateTime2Text(host.top(), AccountsStorage.INSTANCE.getOperations().get(index).getStartTime());
    }

    /**
     * Searches depth-first in child order and returns the first view of that type, or null if
     * there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
