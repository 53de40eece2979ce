/*
 * Keeps one process-wide record of which activity is resumed, fed by the lifecycle callbacks the
 * app registers on its Application, and holds the ScreenState that other code sets. The activity
 * sits behind a weak reference, so the tracker never keeps a finished activity alive, and callers
 * of getCurrentActivity must handle null. Resume replaces the reference; the other callbacks do
 * nothing.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Follows the app's resumed activity; the app registers it on its Application. Also holds the
 * state of the current screen.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static final ActivityTracker instance = new ActivityTracker();

    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private ScreenState currentScreen;

    public static ActivityTracker getInstance() {
        return instance;
    }

    /** The resumed activity, or null when none is. */
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public ScreenState getCurrentScreen() {
        return currentScreen;
    }

    public void setCurrentScreen(ScreenState screen) {
        currentScreen = screen;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Compares identity, so a pause of an activity other than the one recorded leaves the
        // record as it is.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
