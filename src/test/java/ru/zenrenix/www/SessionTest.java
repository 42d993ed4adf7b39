/*
 * Robolectric tests of signing in and ending the session against the stub server behind AppHost.
 * They cover a good and a wrong password, a blocked driver, falling back to the second server, a
 * banned app found on the device, and Exit in the menu. Each test gets a new host in setUp, closed
 * in tearDown. Each waits on the app's static Core flags or on the stub's own record of who is
 * signed in.
 */
package ru.zenrenix.www;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import io.reactivex.disposables.Disposable;

import ru.zenrenix.www.service.TMService;
import ru.zenrenix.www.ui.AuthorizationAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.fragments.HomeFragment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void signInOpensTheHomeScreen() throws Exception {
        host.signIn("101", "1111");
        host.runUntil(Core::driverIsAvailable);

        assertTrue(host.server.isSignedIn(101));
        final MainActivity main = (MainActivity) host.top();
        boolean home = false;
        // The home screen counts as shown when any fragment of the main activity is a visible
        // HomeFragment.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            home |= f instanceof HomeFragment && f.isVisible();
        assertTrue(home);
        // The currency name comes from the settings the stub sends at sign-in.
        assertEquals("RUB", ServerSettings.getCurrencyName());
    }

    @Test
    public void wrongPasswordIsRefusedAndTheSignInScreenComesBack() throws Exception {
        host.signIn("101", "0000");
        // The refusal is reported as a toast, so the test waits for any toast and then checks its
        // text.
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(host.app.getString(R.string.auth_refused_password), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof AuthorizationAct);
        assertFalse(Core.getSuccessAuth());
        assertFalse(host.server.isSignedIn(101));
    }

    @Test
    public void blockedDriverIsSignedInButNotAvailable() throws Exception {
        host.signIn("102", "2222");
        // Login 102 is a blocked driver at the stub, and the test waits for Core to flag the
        // block.
        host.runUntil(Core::getDriverBlock);

        assertTrue(Core.getSuccessAuth());
        assertFalse(Core.driverIsAvailable());
        // The stub's remaining block time, one hour in seconds.
        assertEquals(3600, Core.getDriverBlockRemainderSec());
    }

    @Test
    public void secondServerIsUsedWhileTheFirstIsDown() throws Exception {
        final int closedPort;
        // Binding port 0 takes a free port, which is closed when the try block ends, so nothing
        // listens on it.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // The port the stub listens on is saved before the first server is pointed at the closed
        // port; the second server then gets the stub at the loopback address.
        final String stubPort = Preferences.getString(Preferences.KEY_SERVER_PORT_1, "");
        android.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(Preferences.KEY_SERVER_PORT_1, String.valueOf(closedPort))
                .putString(Preferences.KEY_SERVER_ADDRESS_2, "127.0.0.1")
                .putString(Preferences.KEY_SERVER_PORT_2, stubPort).commit();
        host.signIn("101", "1111");
        // Sign-in gets through even though the first server's port has no listener.
        host.runUntil(Core::getSuccessAuth);

        assertTrue(host.server.isSignedIn(101));
    }

    @Test
    public void installedBannedAppClosesTheApp() throws Exception {
        // The package is given a launcher activity so it shows up as an installed app that can be
        // launched.
        final PackageInfo banned = new PackageInfo();
        banned.packageName = "com.example.banned.cheat";
        banned.applicationInfo = new ApplicationInfo();
        banned.applicationInfo.packageName = banned.packageName;
        shadowOf(host.app.getPackageManager()).installPackage(banned);
        final ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = banned.packageName;
        launcher.activityInfo.name = "Main";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(banned.packageName), launcher);

        host.signIn("101", "1111");
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Cheat tool"));
        // Back does not dismiss the warning: until its button is pressed, the app stays open and
        // the session stays on the server.
        dialog.onBackPressed();
        host.run();
        assertTrue(dialog.isShowing());
        assertFalse(Core.isClosedApp());
        assertTrue(host.server.isSignedIn(101));

        // The positive button closes the app: the stub ends the session and the service instance
        // is gone.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> !host.server.isSignedIn(101));

        assertTrue(Core.isClosedApp());
        assertNull(TMService.getInstance());
    }

    @Test
    public void exitInTheMenuEndsTheServiceAndTheSession() throws Exception {
        // The stub driver is put on shift before sign-in, and the wait also needs the stub's text
        // Airport on screen.
        host.server.driver(101).addProperty("onShift", 1);
        host.signIn("101", "1111");
        host.runUntil(() -> Core.getSuccessAuth() && AppHost.shows(host.screen(), "Airport"));
        final Activity main = host.top();
        // The third child of the fragment container's parent, kept as the main screen's navigation
        // panel.
        final View mainPanel = ((ViewGroup) main.findViewById(R.id.fragment_container).getParent()).getChildAt(2);
        // Home and the orders screen each have their own nav_panel, so one is caught before the
        // tap and one after.
        final View homePanel = main.findViewById(R.id.fragment_container).findViewById(R.id.nav_panel);
        host.tap(main.getString(R.string.btn_my_order));
        final View ordersPanel = main.findViewById(R.id.fragment_container).findViewById(R.id.nav_panel);
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        host.run();

        AppHost.click(main.getWindow().getDecorView(), main.getString(R.string.menu_exit));
        host.runUntil(() -> !host.server.isSignedIn(101));

        assertNull(TMService.getInstance());
        assertTrue(main.isFinishing());
        assertNull(Core.getMainActivity());
        // the navigation panels of the screens no longer follow the app-wide counts
        for (View panel : asList(mainPanel, homePanel, ordersPanel))
            for (Field field : panel.getClass().getDeclaredFields())
                if (field.getType() == Disposable.class) {
                    // setAccessible lets the test read the field whatever its access modifier.
                    field.setAccessible(true);
                    assertTrue(panel + " " + field.getName(), ((Disposable) field.get(panel)).isDisposed());
                }

        // signed in again, the new service runs in the foreground
        host.signIn("101", "1111");
        // A new sign-in after Exit must start the service again, and in the foreground.
        host.runUntil(() -> Core.getSuccessAuth() && TMService.getInstance() != null);
        assertNotNull(shadowOf(TMService.getInstance()).getLastForegroundNotification());
    }
}
