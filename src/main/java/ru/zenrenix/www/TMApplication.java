/*
 * Keeps a static reference to itself and a count of activities between onStart and onStop. Both
 * are set up in onCreate, which registers the object for its own lifecycle callbacks. The other
 * callbacks do nothing.
 */
package ru.zenrenix.www;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application object. It counts started activities to tell whether the app is in the
 * background.
 */
public class TMApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Set in onCreate, so getInstance returns null until the application object has been created.
     */
    private static TMApplication instance;
    private int startedActivities = 0;

    static TMApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
    }

    /** True while none of the app's screens is visible. */
    public boolean isApplicationBroughtToBackground() {
        return startedActivities <= 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Android starts the next activity before it stops the previous one, so switching screens
        // raises the count before lowering it and does not touch zero in between.
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
