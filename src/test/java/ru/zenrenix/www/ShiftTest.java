package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.www.Storage.Shift.Shift;
import ru.zenrenix.www.Storage.Shift.ShiftManager;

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

    /** Signs in and waits for the home screen and the server's pushes up to the balance (the app's state outlives a test). */
    private Activity signIn(String login, String password) throws Exception {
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
        host.runUntil(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
    }

    /** Taps the row of the shift named so in the first list under the view. */
    private void pick(View view, String name) {
        final ListView list = find(view, ListView.class);
        for (int i = 0; i < list.getCount(); i++)
            if (((Shift) list.getItemAtPosition(i)).name.equals(name)) {
                list.performItemClick(null, i, i);
                host.run();
                return;
            }
        throw new AssertionError("no shift " + name);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Home's Start shift, the shift dialog, buying the shift and starting it. */
    private void startShift(Activity main, String name) throws Exception {
        final Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.click(screen(main), main.getString(R.string.menu_start_shift)));
        final Dialog shifts = dialogAfter(before);
        pick(shifts.getWindow().getDecorView(), name);
        ok(dialogAfter(shifts));
        host.runUntil(() -> ShiftManager.getOnShift() && ShiftManager.getCurShiftInfo(main) != null);
    }

    @Test
    public void startShiftBuysTheChosenShiftAndHomeShowsItsLists() throws Exception {
        final Activity main = signIn("101", "1111");
        startShift(main, "Day");

        assertEquals(2, host.server.driver(101).get("onShift").getAsInt());
        assertEquals(700, host.server.driver(101).get("balance").getAsInt());
        assertEquals(700, Core.getDriverBalanceSum(), 0);
        assertTrue(ShiftManager.getCurShiftInfo(main).toString().startsWith("Day"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_panel).getVisibility());
        assertTrue(!AppHost.shows(screen(main), main.getString(R.string.menu_start_shift)));
    }
}
