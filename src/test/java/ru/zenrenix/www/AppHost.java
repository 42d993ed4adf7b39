package ru.zenrenix.www;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import ru.zenrenix.www.ui.AuthorizationAct;
import stub.DispatchServer;

/**
 * Plays Android's part for the app under Robolectric: the stub dispatch server on a free port, the
 * settings pointing at it, the launcher's start of ui.MainAct, and the activities and services the
 * app then starts, stops and finishes, kept as a back stack.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final DispatchServer server;
    private final ShadowApplication shadowApp = shadowOf(app);
    private final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** What the app asked of other apps (the camera, ...), covering its top screen until answer(). */
    public final ArrayList<Intent> others = new ArrayList<>();

    public AppHost() throws Exception {
        server = new DispatchServer(new File("stubs/dispatch.json"));
        final int port = server.start(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Preferences.KEY_SERVER_ADDRESS_1, "127.0.0.1")
                .putString(Preferences.KEY_SERVER_PORT_1, String.valueOf(port)).commit();
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Starts the app as the launcher does; run() lets it go on. */
    public Activity launch() {
        startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return top();
    }

    /** Launches the app and signs in on its sign-in screen. */
    public void signIn(String login, String password) {
        launch();
        run();
        final Activity auth = top();
        if (!(auth instanceof AuthorizationAct)) throw new AssertionError("no sign-in screen: " + auth);
        ((EditText) auth.findViewById(R.id.editId)).setText(login);
        ((EditText) auth.findViewById(R.id.editPassword)).setText(password);
        auth.findViewById(R.id.btnOk).performClick();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Time goes by: the main thread runs what falls due. */
    public void idleFor(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        run();
    }

    /** The window of the screen on top. */
    public View screen() {
        return top().getWindow().getDecorView();
    }

    /** A tap on the view of the screen on top that reads so. */
    public void tap(String text) {
        if (!click(screen(), text)) throw new AssertionError("no " + text);
        run();
    }

    /**
     * Carries out what the app asked for and runs the main thread, until both are quiet. As on Android,
     * the screens change between one task of the main thread and the next.
     */
    public void run() {
        final ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int quiet = 0; quiet < 2; ) {
            boolean changed = transitions();
            // runOneTask takes the queue's head even when it is due later (behind a frame's barrier) and
            // moves the clock on to it; idle() runs only what is due
            if (!looper.isIdle() && looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis()) {
                looper.runOneTask();
                changed = true;
            } else looper.idle();
            quiet = changed ? 0 : quiet + 1;
        }
    }

    private boolean transitions() {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            changed = true;
            ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
            if (service == null) {
                service = Robolectric.buildService(classOf(intent).asSubclass(Service.class), intent).create();
                services.put(intent.getComponent().getClassName(), service);
            }
            service.startCommand(0, 1);
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            final ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
            changed = true;
        }
        final Activity top = top();
        for (int i = stack.size() - 1; i >= 0; i--)
            if (stack.get(i).get().isFinishing()) {
                end(stack.remove(i));
                changed = true;
            }
        if (top != top() && top() != null) stack.get(stack.size() - 1).restart().resume();
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) startActivity(intent);
            else {
                others.add(intent);
                stack.get(stack.size() - 1).pause().stop();
            }
            changed = true;
        }
        return changed;
    }

    /** The other app gives its result to the screen that asked, as Android does when it closes. */
    public void answer(Intent request, int resultCode, Intent data) {
        others.remove(request);
        final ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        c.restart();
        shadowOf(c.get()).receiveResult(request, resultCode, data);
        c.resume();
        run();
    }

    /** Runs the app until the condition holds, or fails after 10 s (the network answers on its own threads). */
    public void runUntil(Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.call()) {
                // the rest of the server's answer, sent with the part awaited, is taken too
                Thread.sleep(50);
                run();
                return;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there");
            Thread.sleep(20);
        }
    }

    /** The Home key: the screen on top stops and the app is in the background, until foreground(). */
    public void background() {
        stack.get(stack.size() - 1).pause().stop();
    }

    public void foreground() {
        stack.get(stack.size() - 1).restart().resume();
    }

    /** Ends the app and the server, so that the next test starts afresh. */
    public void close() {
        Core.closeApplication(0);
        run();
        while (!stack.isEmpty()) end(stack.remove(stack.size() - 1));
        // what the ended screens left to the main thread (e.g. a cancelled coroutine's last step) runs
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    private void startActivity(Intent intent) {
        final String name = intent.getComponent().getClassName();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0)
            for (ActivityController<? extends Activity> c : stack)
                if (c.get().getClass().getName().equals(name)) {
                    if (c == stack.get(stack.size() - 1)) {
                        c.newIntent(intent);
                        return;
                    }
                    stack.get(stack.size() - 1).pause().stop();
                    stack.remove(c);
                    stack.add(c);
                    c.newIntent(intent).restart().resume();
                    return;
                }
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        final ActivityController<? extends Activity> c =
                Robolectric.buildActivity(classOf(intent).asSubclass(Activity.class), intent);
        stack.add(c);
        c.setup();
    }

    private static void end(ActivityController<? extends Activity> c) {
        final Activity a = c.get();
        final Lifecycle.State state = a instanceof LifecycleOwner ? ((LifecycleOwner) a).getLifecycle().getCurrentState() : null;
        if (state == Lifecycle.State.RESUMED) c.pause();
        if (state == Lifecycle.State.RESUMED || state == Lifecycle.State.STARTED) c.stop();
        if (state != Lifecycle.State.DESTROYED) c.destroy();
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the clickable view that holds the text (or the nearest clickable parent). */
    public static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View v = view;
            while (!v.hasOnClickListeners()) v = (View) v.getParent();
            return v.performClick();
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** Whether a text view holding the text is shown. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view.isShown();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
