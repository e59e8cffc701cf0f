// Stand-in for com.google.android.gms.location.FusedLocationProviderClient
// (play-services-location, not served): answers with the device's last known location.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

    private final Context mContext;

    FusedLocationProviderClient(Context context) {
        mContext = context;
    }

    /** A task with the newest last known location of the enabled providers, or null if none. */
    public Task<Location> getLastLocation() {
        try {
            return Tasks.forResult(LocationServices.lastKnownLocation(mContext));
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }
}
