/*
 * Receives Parse push messages and decides, from the user's stored notification settings, whether
 * to show a forecast notification. onPushReceive parses the payload and loads the settings into
 * mNotifications before calling shouldShowNotification. That check needs three things: the push
 * switch reads "on", the alert's cycle is among the chosen cycles, and today's weekday is among
 * the chosen days. generateNotification then posts a notification whose tap sends the push intent
 * back with the Parse open action. ParsePushBroadcastReceiver routes that action to onPushOpen,
 * which launches MainActivity.
 */
package com.prirevia.wisuki.notifications_receivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.util.NotificationChannels;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.shared_prefereces.Notifications;
import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class NewForecastReceiver extends ParsePushBroadcastReceiver {

    /**
     * Settings for the current push, reloaded on every onPushReceive; isRequiredCycle and
     * isRequiredDay read it, so it must be set before they run.
     */
    private Notifications mNotifications;
    private static final String CHANNEL_ID = NotificationChannels.FORECAST;
    @Override
    protected void onPushReceive(Context context, Intent intent) {
        try {
            // A missing "com.parse.Data" extra or malformed JSON throws here and ends in the catch
            // below, so no notification is shown.
            JSONObject pushData = new JSONObject(intent.getExtras().getString("com.parse.Data"));
            // Get the notifications local preferences
            mNotifications = AppPreferences.getInstance(context).getNotifications();
            if(shouldShowNotification(context, pushData)) {
                generateNotification(context, R.drawable.ic_splash, context.getString(R.string.Forecast_Updated), intent);
            }
        } catch (Exception e) {
            // Any failure while parsing or building the notification is only logged at debug
            // level, and the push is dropped.
            Log.d("HOLA","JSONException: " + e.getMessage());
        }
    }

    boolean isRequiredCycle(Context context, String cycle) {
        // The payload's cycle string goes through stringToCycle before the membership test against
        // the user's chosen cycles.
        return mNotifications.getNotificationCycles().contains(mNotifications.stringToCycle(cycle));
    }

    boolean isRequiredDay() {
        // Calendar numbers weekdays from 1 for Sunday to 7 for Saturday. On a Wednesday, for
        // example, day is 4 and the result is whether WEDNESDAY is selected.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        switch (day){
            // Sunday
            case 1:
                return mNotifications.getNotificationDays().contains(Notifications.NotificationDays.SUNDAY);
            // Monday
            case 2:
                return mNotifications.getNotificationDays().contains(Notifications.NotificationDays.MONDAY);
                // Tuesday
            case 3:
                return mNotifications.getNotificationDays().contains(Notifications.NotificationDays.TUESDAY);
                // Wednesday
            case 4:
                return mNotifications.getNotificationDays().contains(Notifications.NotificationDays.WEDNESDAY);
                // Thursday
            case 5:
                return mNotifications.getNotificationDays().contains(Notifications.NotificationDays.THURSDAY);
                // Friday
            case 6:
                return mNotifications.getNotificationDays().contains(Notifications.NotificationDays.FRIDAY);
                // Saturday
            case 7:
                return mNotifications.getNotificationDays().contains(Notifications.NotificationDays.SATURDAY);
            // Any value outside 1 to 7 counts as not selected.
            default:
                return false;
        }

    }

    /**
     * Returns a boolean value that indicates whether the notification should be shown or not, depending on
     * the user configuration (used SharedPreferences) and the notification data payload.
     *
     * @param context   The current context.
     * @param pushData  The notification data payload.
     *
     * @return  True if the notification should be displayed, and false otherwise.
     */
    private boolean shouldShowNotification(Context context, JSONObject pushData) {
        // The switch is stored as a string, so any value other than exactly "on" suppresses the
        // notification.
        if (mNotifications.getPushNotification().equals("on")) {
            if (pushData.has("alert")) {
                try {
                    // The "alert" field carries a JSON object encoded as a string, so it is parsed
                    // a second time. If it is not JSON or lacks "cycle", the catch below returns
                    // false, and the day is checked only when the cycle matches.
                    JSONObject alert = new JSONObject(pushData.getString("alert"));
                    // We check if the cycle and the current day are the selected by the user in the settings
                    return isRequiredCycle(context, alert.getString("cycle")) && isRequiredDay();
                } catch (JSONException e) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        Intent gotoIntent = new Intent(context, MainActivity.class);
        // Records with Parse Analytics that the app was opened from this push.
        ParseAnalytics.trackAppOpenedInBackground(intent);
        // NEW_TASK is needed to start an activity from a receiver's context. SINGLE_TOP reuses an
        // instance already on top, and NO_HISTORY keeps MainActivity off the back stack once it is
        // left.
        gotoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(gotoIntent);
    }

    private static void generateNotification(Context context, int icon, String message, Intent intent) {
        // The first value is a delay and the rest alternate on and off: wait 500 ms, vibrate 250,
        // pause 200, vibrate 250.
        long[] mVibratePattern = { 500, 250, 200, 250};
        intent.setAction("com.parse.push.intent.OPEN");
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for request code 0, so the tap
        // carries this push's extras.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder notification = new Notification.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle("Wisuki")
                .setContentText(message)
                .setVibrate(mVibratePattern)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.primary_color))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(contentIntent);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        createNotificationChannel(context, notificationManager);
        // The notification goes to that channel; without one Android 8 and later drop it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.setChannelId(CHANNEL_ID);
        }
        // A fixed id means each new forecast notification replaces the one still showing rather
        // than stacking.
        notificationManager.notify(2, notification.build());
    }

    /**
     * It runs before every notification; creating a channel that already exists with this id only
     * updates its name and description.
     */
    private static void createNotificationChannel(Context context, NotificationManager notificationManager) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = context.getString(R.string.Forecast);
            String description = context.getString(R.string.Forecast);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }

    }
}
