package com.prirevia.wisuki.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts resumed and paused activities to tell whether any screen of the app is in front. It
 * must be registered with Application.registerActivityLifecycleCallbacks.
 */
public class LifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static int sResumed;
    private static int sPaused;

    public static boolean isApplicationInForeground() {
        return sResumed > sPaused;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++sResumed;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++sPaused;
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
