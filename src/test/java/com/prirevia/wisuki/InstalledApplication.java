package com.prirevia.wisuki;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * The app as Android starts it once installed: the manifest's normal permissions are granted before the app
 * starts (Robolectric grants none), so what the app sets up at start, such as Parse's queue of saves, sees them.
 * Named in src/test/resources/robolectric.properties.
 */
public class InstalledApplication extends WisukiApplication {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        super.onCreate();
    }
}
