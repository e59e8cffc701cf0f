/*
 * Wraps LocalBroadcastManager so app components exchange in-process events named by the
 * BroadcastTypes enum. Each type maps to an action string through getBroadcastKey, and the typed
 * register and send helpers pass their type to registerForBroadcast or sendBroadcast, which build
 * the IntentFilter or Intent from that same string. Every registration is also recorded in a
 * static list so unregisterAllReceivers can release all receivers in one call. A payload, when
 * present, travels as an intent extra whose name equals the action string.
 */
package com.prirevia.wisuki.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prirevia.wisuki.community.models.AlertPush;
import com.prirevia.wisuki.objects.Spot;

import java.io.Serializable;
import java.util.ArrayList;

public class Broadcaster {

    /**
     * Process-wide record of receivers. An entry is added on every registerForBroadcast call, even
     * when a null context skips the real registration, so a receiver registered for two types
     * appears twice.
     */
    private static ArrayList<BroadcastReceiver> broadcastReceivers = new ArrayList<>();
    public enum BroadcastTypes {
        FAVORITES_UPDATED, MOON_SWITCH_UPDATED, UNITS_UPDATED, NEW_SESSION,
        EXPLORE_UPDATES, PRO_UPDATES, POST_UPDATES, NEW_POST, NEW_NOTIFICATION_RECEIVED,
        POST_STATUS_UPDATE, CONNECTION_STATUS, BLOCKED_USER
    }

    /**
     * Sent as the payload of CONNECTION_STATUS; as an enum it is Serializable and goes through the
     * Serializable branch of sendBroadcast.
     */
    public enum ConnectionStatus {
        CONNECTED, CONNECTION_LOST
    }

    /**
     * Senders and receivers both derive their action strings here, so a string changed here
     * changes it for both sides. Each constant has its own case, so the default throws only for a
     * constant added without one.
     */
    public static String getBroadcastKey(BroadcastTypes broadcastType) {
        switch (broadcastType) {
            case FAVORITES_UPDATED:
                return "favorites-updated";
            case MOON_SWITCH_UPDATED:
                return "moon-switch-updated";
            case UNITS_UPDATED:
                return "units-update";
            case NEW_SESSION:
                return "new-session";
            case EXPLORE_UPDATES:
                return "explore-update";
            case PRO_UPDATES:
                return "pro-update";
            case POST_UPDATES:
                return "post-update";
            case NEW_POST:
                return "new-post";
            case NEW_NOTIFICATION_RECEIVED:
                return "new-notification-received";
            case POST_STATUS_UPDATE:
                return "post-status-update";
            case CONNECTION_STATUS:
                return "connection-status";
            case BLOCKED_USER:
                return "blocked-user";
            default:
                throw new RuntimeException("Exhaustive switch shouldn't get here.");
        }
    }

    /**
     * Attaches the spot as the extra, which receivers read back under the key "favorites-updated".
     */
    public static void sendFavoritesUpdatedBroadcast(final Context context, final Spot spot) {
        sendBroadcast(context, BroadcastTypes.FAVORITES_UPDATED, spot);
    }

    public static void registerForFavoriteUpdates(final Context context, final BroadcastReceiver broadcastReceiver) {
        registerForBroadcast(context, broadcastReceiver, BroadcastTypes.FAVORITES_UPDATED);
    }

    public static void registerForProUpdates(final Context context, final BroadcastReceiver broadcastReceiver) {
        registerForBroadcast(context, broadcastReceiver, BroadcastTypes.PRO_UPDATES);
    }

    public static void registerForSessionChanges(final Context context, final BroadcastReceiver broadcastReceiver) {
        registerForBroadcast(context, broadcastReceiver, BroadcastTypes.NEW_SESSION);
    }

    public static void registerForExploreUpdates(final Context context, final BroadcastReceiver broadcastReceiver) {
        registerForBroadcast(context, broadcastReceiver, BroadcastTypes.EXPLORE_UPDATES);
    }

    public static void registerForMoonSwitchUpdates(final Context context, final BroadcastReceiver broadcastReceiver) {
        registerForBroadcast(context, broadcastReceiver, BroadcastTypes.MOON_SWITCH_UPDATED);
    }

    public static void registerForUnitsUpdates(final Context context, final BroadcastReceiver broadcastReceiver) {
        registerForBroadcast(context, broadcastReceiver, BroadcastTypes.UNITS_UPDATED);
    }

    public static void registerForPostUpdates(final Context context, final BroadcastReceiver broadcastReceiver) {
        registerForBroadcast(context, broadcastReceiver, BroadcastTypes.POST_UPDATES);
    }

    public static void registerForNewPostCreated(final Context context, final BroadcastReceiver broadcastReceiver) {
        registerForBroadcast(context, broadcastReceiver, BroadcastTypes.NEW_POST);
    }

    public static void registerForPostStatusUpdates(final Context context, final BroadcastReceiver broadcastReceiver) {
        registerForBroadcast(context, broadcastReceiver, BroadcastTypes.POST_STATUS_UPDATE);
    }

    public static void registerForNewNotificationReceived(final Context context, final BroadcastReceiver broadcastReceiver) {
        registerForBroadcast(context, broadcastReceiver, BroadcastTypes.NEW_NOTIFICATION_RECEIVED);
    }

    public static void registerForConnectionStatus(final Context context, final BroadcastReceiver broadcastReceiver) {
        registerForBroadcast(context, broadcastReceiver, BroadcastTypes.CONNECTION_STATUS);
    }

    public static void registerForBlockedUser(final Context context, final BroadcastReceiver broadcastReceiver) {
        registerForBroadcast(context, broadcastReceiver, BroadcastTypes.BLOCKED_USER);
    }

    /**
     * A null extra leaves the intent with no extras, so receivers of these signals get only the
     * action.
     */
    public static void sendNewPostBroadcast(final Context context) {
        sendBroadcast(context, BroadcastTypes.NEW_POST, null);
    }

    public static void sendPostStatusChangedBroadcast(final Context context) {
        sendBroadcast(context, BroadcastTypes.POST_STATUS_UPDATE, null);
    }


    public static void sendExploreUpdateBroadcast(final Context context) {
        sendBroadcast(context, BroadcastTypes.EXPLORE_UPDATES, null);
    }

    public static void sendUnitsUpdatedBroadcast(final Context context) {
        sendBroadcast(context, BroadcastTypes.UNITS_UPDATED, null);
    }

    public static void sendProUpdateBroadcast(final Context context) {
        sendBroadcast(context, BroadcastTypes.PRO_UPDATES, null);
    }

    /**
     * Receivers read the status back as a Serializable extra under the key "connection-status".
     */
    public static void sendConnectionStatusBroadcast(final Context context, ConnectionStatus connectionStatus) {
        sendBroadcast(context, BroadcastTypes.CONNECTION_STATUS, connectionStatus);
    }

    /**
     * The alert type is attached under the key "new-notification-received" by whichever type
     * checks in sendBroadcast it matches.
     */
    public static void sendNewNotificationBroadcast(final Context context, AlertPush.AlertType alertType) {
        sendBroadcast(context, BroadcastTypes.NEW_NOTIFICATION_RECEIVED, alertType);
    }

    public static void sendNewSessionBroadcast(final Context context) {
        sendBroadcast(context, BroadcastTypes.NEW_SESSION, null);
    }

    public static void sendMoonSwitchUpdatedBroadcast(Context context) {
        sendBroadcast(context, BroadcastTypes.MOON_SWITCH_UPDATED, null);
    }

    public static void sendPostUpdatedBroadcast(final Context context) {
        sendBroadcast(context, BroadcastTypes.POST_UPDATES, null);
    }

    public static void sendBlockedUserBroadcast(final Context context) {
        sendBroadcast(context, BroadcastTypes.BLOCKED_USER, null);
    }

    /**
     * The receiver is recorded before the null check, so a null context still leaves an entry for
     * the unregister methods. Registration goes through the manager for the application context.
     */
    public static void registerForBroadcast(final Context context, BroadcastReceiver broadcastReceiver, final BroadcastTypes broadcastType) {
        broadcastReceivers.add(broadcastReceiver);
        if (context == null) {
            Log.d("Receiver", "Context Null");
            return;
        }
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(
                broadcastReceiver, new IntentFilter(getBroadcastKey(broadcastType)));
    }

    /**
     * Requires a non-null context, because getApplicationContext is called on it unconditionally.
     */
    private static void sendBroadcast(final Context context, BroadcastTypes broadcastType, final Object extra) {
        String key = getBroadcastKey(broadcastType);
        Intent intent = new Intent(key);

        // An extra is attached only if it is Parcelable, Integer, String or Serializable; any
        // other object is dropped without error.
        if (extra != null) {
            if (extra instanceof Parcelable) intent.putExtra(getBroadcastKey(broadcastType), ((Parcelable) extra));
            if (extra instanceof Integer) intent.putExtra(getBroadcastKey(broadcastType), ((Integer) extra));
            if (extra instanceof String) intent.putExtra(getBroadcastKey(broadcastType), ((String) extra));
            // Strings and Integers are also Serializable, so this branch runs for them too and,
            // using the same name, replaces the value put just before.
            if (extra instanceof Serializable)
                intent.putExtra(getBroadcastKey(broadcastType), ((Serializable) extra));
        }

        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }


    /**
     * Removes only the first matching list entry, so a receiver registered for several types keeps
     * its other entries until unregisterAllReceivers.
     */
    public static void unregisterReceiver(final Context context, BroadcastReceiver broadcastReceiver) {
        broadcastReceivers.remove(broadcastReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Unregisters every recorded receiver and then empties the list; new registrations after this
     * start a fresh record.
     */
    public static void unregisterAllReceivers(final Context context) {
        for(BroadcastReceiver receiver: broadcastReceivers) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
        broadcastReceivers.clear();
    }
}
