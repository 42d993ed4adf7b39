/*
 * Robolectric tests of shifts, cars and the side menu against the stub server behind AppHost, with
 * drivers 101, 103 and 104 set up differently at the stub. Each test signs in through signIn,
 * which waits for the balance push, then drives the screens with the helpers. startShift taps
 * Start shift and hands over to pickShift, which picks a row in the next shift dialog and presses
 * OK on the confirmation after it. dialogAfter tells a new dialog from the last one seen, so each
 * caller takes the latest dialog before the tap that opens the next. Results are checked both on
 * screen and in the stub's record of the driver.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.Predicate;

import ru.zenrenix.www.Storage.Cars.ReservationCarStorage;
import ru.zenrenix.www.Storage.Shift.Shift;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.ui.AvailableCarAct;
import ru.zenrenix.www.ui.FixedShiftAct;
import ru.zenrenix.www.ui.MessageAct;
import ru.zenrenix.www.ui.ReservationCarAct;
import ru.zenrenix.www.ui.ShiftHistAct;
import ru.zenrenix.www.ui.ShiftPlanAct;
import ru.zenrenix.www.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class ShiftTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Signs in and waits for the home screen and the server's pushes, the balance last (the app's state outlives a test). */
    private Activity signIn(String login, String password) throws Exception {
        // -1 marks the balance as not yet received; Core keeps the previous test's balance, which
        // would otherwise end the wait at once.
        Core.setDriverBalanceSum(-1);
        host.signIn(login, password);
        host.runUntil(() -> Core.getDriverBalanceSum() != -1 && Core.getActivityOnFirstPlane() != null);
        return host.top();
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Waits for a new dialog and gives it. */
    private Dialog dialogAfter(Dialog previous) throws Exception {
        // The latest dialog may still be the one given, so the wait needs a different dialog that
        // is also showing.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the main thread's posts due within the time given (the app posts some with a delay). */
    private void idle(long ms) {
        // idleFor moves the main looper's clock forward and runs the tasks posted with delays up
        // to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    /**
     * Only for AlertDialogs, whose OK is their positive button.
     */
    private void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
    }

    /** Taps the row of the shift named so in the first list under the view. */
    private void pick(View view, String name) {
        final ListView list = (ListView) find(view, v -> v instanceof ListView);
        // Rows are matched on Shift.name; the first match is clicked with its position as the id,
        // and no match fails the test.
        for (int i = 0; i < list.getCount(); i++)
            if (((Shift) list.getItemAtPosition(i)).name.equals(name)) {
                list.performItemClick(null, i, i);
                host.run();
                return;
            }
        throw new AssertionError("no shift " + name);
    }

    private static View find(View view, Predicate<View> which) {
        // Depth-first in child order: the view itself, then each child's subtree; the first match
        // wins, and null means there is none.
        if (which.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), which);
                if (found != null) return found;
            }
        return null;
    }

    /** Picks the shift in the shift dialog that comes after the one given, confirms it and waits for the shift. */
    private void pickShift(Dialog before, String name) throws Exception {
        // The shift list comes as a new dialog after the one given, and its OK opens one more
        // dialog, the confirmation.
        final Dialog shifts = dialogAfter(before);
        pick(shifts.getWindow().getDecorView(), name);
        ok(dialogAfter(shifts));
        // Done once ShiftManager reports the driver on shift.
        host.runUntil(ShiftManager::getOnShift);
    }

    /** Home's Start shift, the shift dialog, buying the shift if needed and starting it. */
    private void startShift(Activity main, String name) throws Exception {
        // Taken before the tap so that pickShift can wait for the dialog the tap opens.
        final Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.click(screen(main), main.getString(R.string.menu_start_shift)));
        pickShift(before, name);
    }

    private View openMenu(Activity main) {
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        host.run();
        return screen(main);
    }

    /** Menu, Profile, Shift. */
    private View myShift(Activity main) {
        assertTrue(AppHost.click(openMenu(main), main.getString(R.string.menu_shift)));
        host.run();
        return screen(main);
    }

    @Test
    public void startShiftBuysTheChosenShiftAndHomeShowsItsLists() throws Exception {
        final Activity main = signIn("101", "1111");
        startShift(main, "Day");
        // The shift's details arrive after the shift starts, so the test waits for them.
        host.runUntil(() -> ShiftManager.getCurShiftInfo(main) != null);

        // Day costs 300 at the stub: the starting balance of 1000 goes to 700, both on the server
        // and in the app.
        assertEquals(2, host.server.driver(101).get("onShift").getAsInt());
        assertEquals(700, host.server.driver(101).get("balance").getAsInt());
        assertEquals(700, Core.getDriverBalanceSum(), 0);
        assertTrue(ShiftManager.getCurShiftInfo(main).toString().startsWith("Day"));
        // On shift, home shows its navigation panel and no longer offers Start shift.
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_panel).getVisibility());
        assertFalse(AppHost.shows(screen(main), main.getString(R.string.menu_start_shift)));
    }

    @Test
    public void startWithACarTakesTheChosenCar() throws Exception {
        // For driver 103, Start shift opens the car list first.
        final Activity main = signIn("103", "3333");
        assertTrue(AppHost.click(screen(main), main.getString(R.string.menu_start_shift)));
        host.runUntil(() -> host.top() instanceof AvailableCarAct);
        final RecyclerView list = host.top().findViewById(R.id.recyclerViewCar);
        // The list is measured and laid out at an exact 720 by 1280 so that it creates the row
        // views getChildAt reads.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        // Runs the main thread's posts due within 10 ms before the row colors are read.
        idle(10);
        // Car 22's reservation ends in two hours, car 23's ended an hour ago.
        assertEquals(ContextCompat.getColor(main, R.color.green_button_pass),
                ((TextView) list.getChildAt(1).findViewById(R.id.carPeriod)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(main, R.color.red),
                ((TextView) list.getChildAt(2).findViewById(R.id.carPeriod)).getCurrentTextColor());

        final Dialog before = ShadowDialog.getLatestDialog();
        // The first row's car, which the stub then records as the crew car, 21.
        list.getChildAt(0).performClick();
        idle(10);
        // Choosing a car brings a confirmation before the shift dialog comes.
        final Dialog confirm = dialogAfter(before);
        ok(confirm);
        idle(10);
        // The shift dialog follows the car confirmation, so the confirmation is the dialog to
        // compare against.
        pickShift(confirm, "Free schedule");
        // The wait ends when DriverInfo holds the chosen car's plate.
        host.runUntil(() -> "A123AA".equals(DriverInfo.carGosnumber));

        assertEquals(21, host.server.driver(103).get("crewCar").getAsInt());
        assertEquals(1, host.server.driver(103).get("onShift").getAsInt());
    }

    @Test
    public void stopInTheMenuEndsTheShift() throws Exception {
        final Activity main = signIn("101", "1111");
        startShift(main, "Free schedule");
        // The stub places the driver at parking 1, and the test waits for the app to learn of it.
        host.server.registerAtParking(101, 1);
        host.runUntil(() -> Core.getCurrentParkingId() == 1);

        // The menu shows Stop shift in upper case, so the text is matched that way.
        assertTrue(AppHost.click(openMenu(main), main.getString(R.string.menu_stop_shift).toUpperCase()));
        // Ending the shift also clears the parking, to -1 in the app as at the stub.
        host.runUntil(() -> !ShiftManager.getOnShift() && Core.getCurrentParkingId() == -1);

        assertEquals(0, host.server.driver(101).get("onShift").getAsInt());
        assertEquals(-1, host.server.driver(101).get("parking").getAsInt());
        assertTrue(AppHost.shows(screen(main), main.getString(R.string.menu_start_shift).toUpperCase()));
    }

    /** My shift's Buy: the plan, then buying a shift of it. */
    private void buyFromPlan(String name) throws Exception {
        final Activity main = signIn("101", "1111");
        // Buy on My shift opens the shift plan, where the shift is picked and its dialog
        // confirmed.
        myShift(main).findViewById(R.id.btn_shift_buy).performClick();
        host.runUntil(() -> host.top() instanceof ShiftPlanAct);
        final Dialog before = ShadowDialog.getLatestDialog();
        pick(screen(host.top()), name);
        ok(dialogAfter(before));
    }

    @Test
    public void planShiftIsBought() throws Exception {
        buyFromPlan("Day");
        // The wait ends only when both the success toast and the new balance of 700 (1000 less the
        // Day shift's 300) are there.
        host.runUntil(() -> host.app.getString(R.string.s_shift_success_buy).equals(ShadowToast.getTextOfLatestToast())
                && Core.getDriverBalanceSum() == 700);

        // The second entry of the stub's shift list is the one bought.
        assertTrue(host.server.driver(101).getAsJsonArray("shifts").get(1).getAsJsonObject().get("bought").getAsBoolean());
        assertEquals(700, host.server.driver(101).get("balance").getAsInt());
        assertEquals(700, Core.getDriverBalanceSum(), 0);
    }

    @Test
    public void buyingWithTooLittleMoneyShowsTheMessageAndKeepsTheBalance() throws Exception {
        buyFromPlan("Night");
        // Night costs more than the balance of 1000, so a message screen opens instead and nothing
        // is taken.
        host.runUntil(() -> host.top() instanceof MessageAct);

        assertTrue(AppHost.shows(screen(host.top()), host.app.getString(R.string.s_no_balance_buy_shift)));
        assertEquals(1000, host.server.driver(101).get("balance").getAsInt());
        assertEquals(1000, Core.getDriverBalanceSum(), 0);
    }

    private static String shiftNames(View view) {
        // Every name is followed by ';', so a single shift Day gives "Day;" and an empty list
        // gives an empty string.
        final ListView list = (ListView) find(view, v -> v instanceof ListView);
        final StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) names.append(((Shift) list.getItemAtPosition(i)).name).append(';');
        return names.toString();
    }

    @Test
    public void fixedShiftsAreShownWeekByWeek() throws Exception {
        // For driver 104, My shift opens the fixed shift screen, which first lists This week.
        final Activity main = signIn("104", "4444");
        myShift(main);
        host.runUntil(() -> host.top() instanceof FixedShiftAct && shiftNames(screen(host.top())).equals("This week;"));

        // Next shows the following week's shifts.
        host.top().findViewById(R.id.next).performClick();
        host.runUntil(() -> shiftNames(screen(host.top())).equals("Next week;"));
    }

    @Test
    public void shiftSoldBackFromTheHistoryIsRefunded() throws Exception {
        final Activity main = signIn("101", "1111");
        // The history lists the bought shift Tomorrow; picking it and confirming sells it back.
        myShift(main).findViewById(R.id.btn_shift_hist).performClick();
        host.runUntil(() -> host.top() instanceof ShiftHistAct && shiftNames(screen(host.top())).equals("Tomorrow;"));
        final Activity history = host.top();
        final Dialog before = ShadowDialog.getLatestDialog();
        pick(screen(history), "Tomorrow");
        ok(dialogAfter(before));
        host.runUntil(() -> shiftNames(screen(history)).isEmpty());

        // The refund leaves the balance 300 above the starting 1000.
        assertEquals(1300, host.server.driver(101).get("balance").getAsInt());
        assertEquals(host.app.getString(R.string.s_shift_success_returned), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void crewStateTappedIsSentAndTheNewListEnablesTheGrid() throws Exception {
        final Activity main = signIn("101", "1111");
        final View menu = openMenu(main);
        // Tapping the Lunch state sends it, and the menu's list is then rebuilt with Free in place
        // of Lunch.
        assertTrue(AppHost.click(menu, "Lunch"));
        host.runUntil(() -> AppHost.shows(menu, "Free"));

        // The stub records the tapped state under its number, 3.
        assertEquals(3, host.server.driver(101).get("crewState").getAsInt());
        assertFalse(AppHost.shows(menu, "Lunch"));
        assertTrue(find(menu, v -> v instanceof TextView && "Free".contentEquals(((TextView) v).getText())).isEnabled());
    }

    @Test
    public void profileShowsTheServersDriverDataAndCallsTheDispatcher() throws Exception {
        // A dialer that answers ACTION_DIAL for the dispatcher's number, so the call can be
        // started.
        final ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "Dialer";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+79001234567")), dialer);
        final Activity main = signIn("101", "1111");
        startShift(main, "Day");
        host.runUntil(() -> ShiftManager.getCurShiftInfo(main) != null);
        final View menu = openMenu(main);

        // All of these come from the stub's driver data; the balance is formatted by
        // Utils.amnt2Str and followed by the currency.
        for (String text : new String[]{"Ivan Petrov", "A001AA", "Crew: 17", "Kia Rio, white", "My code: IVAN17",
                Utils.amnt2Str(700f) + " RUB", ShiftManager.getCurShiftInfo(main).toString()})
            assertTrue(text, AppHost.shows(menu, text));
        assertTrue(AppHost.click(menu, main.getString(R.string.menu_disp_call)));
        // The started intent carries the dispatcher's number as a tel URI.
        assertEquals(Uri.parse("tel:+79001234567"), shadowOf(host.app).getNextStartedActivity().getData());
    }

    @Test
    public void reservedCarIsAcceptedWithACommentAndReleased() throws Exception {
        // Driver 103's reserved car, B456BB, must be on the reservation screen before the test
        // goes on.
        final Activity main = signIn("103", "3333");
        assertTrue(AppHost.click(openMenu(main), main.getString(R.string.menu_car_reservation)));
        host.runUntil(() -> host.top() instanceof ReservationCarAct && AppHost.shows(screen(host.top()), "B456BB"));
        final Activity act = host.top();
        final TextView button = act.findViewById(R.id.buttonReservation);
        // Before acceptance, the button offers to accept the reservation.
        assertEquals(act.getString(R.string.s_to_accept_reserving_car), button.getText().toString());

        ((EditText) act.findViewById(R.id.editComment)).setText("At the depot by nine");
        // The comment is filled in before accepting.
        button.performClick();
        // the server's "on the car" follows its answer
        host.runUntil(() -> act.getString(R.string.s_to_release).contentEquals(button.getText()) && button.isEnabled()
                && ReservationCarStorage.INSTANCE.getCarIsAlreadyReserved());
        // The toast confirms that the reservation was accepted.
        assertEquals(act.getString(R.string.s_car_reserving_car_is_accepted), ShadowToast.getTextOfLatestToast());

        button.performClick();
        // the server's "not on the car" follows its answer
        host.runUntil(() -> host.top() != act && !ReservationCarStorage.INSTANCE.getCarIsAlreadyReserved());
        // Releasing closes the reservation screen and ends with its own toast.
        assertEquals(act.getString(R.string.s_car_is_released), ShadowToast.getTextOfLatestToast());
    }
}
