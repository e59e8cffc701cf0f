package com.prirevia.wisuki.notifications_receivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.community.fragments.Community;
import com.prirevia.wisuki.community.models.AlertPush;
import com.prirevia.wisuki.community.util.WisukiNotificationManager;
import com.prirevia.wisuki.helpers.Broadcaster;
import com.prirevia.wisuki.util.LifecycleHandler;
import com.prirevia.wisuki.util.NotificationChannels;
import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralNotificationReceiver extends ParsePushBroadcastReceiver {

    private static final String CHANNEL_ID = NotificationChannels.COMMUNITY;
    public static final String PARSE_DATA_KEY = "com.parse.Data";

    @Override
    public void onPushReceive(Context context, Intent intent) {
        try {
            // Any exception in this block is swallowed, so that push produces no notification,
            // broadcast or counter change. That includes missing extras, bad JSON or a failure
            // inside AlertPush.
            JSONObject pushData = getDataFromIntent(intent);
            AlertPush alert = new AlertPush(pushData);
            generateNotification(context, R.drawable.ic_splash, alert.getTranslatedString(context), intent);
            // The in-app broadcast is sent only while the app is in the foreground. The system
            // notification above is posted either way.
            if (LifecycleHandler.isApplicationInForeground()) {
                Broadcaster.sendNewNotificationBroadcast(context, alert.getAlertType());
            }
            // Only PRIVATE and NEWS scopes bump an unread counter. Any other scope leaves both
            // counters untouched.
            switch (alert.getScope()) {
                case PRIVATE:
                    WisukiNotificationManager.getInstance().incrementPrivateNotifications(1);
                    break;
                case NEWS:
                    WisukiNotificationManager.getInstance().incrementNewsNotifications(1);
                    break;
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        // NEW_TASK is required because the activity is started from a receiver context rather than
        // an activity.
        Intent gotoIntent = new Intent(context, MainActivity.class);
        gotoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            final JSONObject pushData = getDataFromIntent(intent);
            final AlertPush alert = new AlertPush(pushData);
            // OPEN_GALLERY opens the gallery feed. Every other action, and any parse failure
            // below, falls back to the social activity feed.
            if (alert.getAlertAction() == AlertPush.AlertAction.OPEN_GALLERY) {
                gotoIntent.putExtra("feed_type", Community.FeedType.GALLERY);
                ParseAnalytics.trackAppOpenedInBackground(intent);
                context.startActivity(gotoIntent);
            } else {
                gotoIntent.putExtra("feed_type", Community.FeedType.SOCIAL_ACTIVITY);
                ParseAnalytics.trackAppOpenedInBackground(intent);
                context.startActivity(gotoIntent);
            }
        } catch (Exception e) {
            gotoIntent.putExtra("feed_type", Community.FeedType.SOCIAL_ACTIVITY);
            ParseAnalytics.trackAppOpenedInBackground(intent);
            context.startActivity(gotoIntent);
        }
    }

    private static void generateNotification(Context context, int icon, String message, Intent intent) {
        // Vibration pattern: wait 250 ms, then vibrate for 250 ms.
        long[] mVibratePattern = new long[]{250, 250};
        // This action makes a tap on the notification come back to this receiver's onPushOpen.
        intent.setAction("com.parse.push.intent.OPEN");
        // Request code 0 together with FLAG_CANCEL_CURRENT means each new push cancels the
        // previous pending intent.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder notification = new Notification.Builder(context)
                .setSmallIcon(icon).setContentTitle("Wisuki").setContentText(message).setVibrate(mVibratePattern).setAutoCancel(true)
                .setCategory(Notification.CATEGORY_SOCIAL).setPriority(Notification.PRIORITY_HIGH)
                .setColor(ContextCompat.getColor(context, R.color.primary_color)).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(contentIntent);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        createNotificationChannel(context, notificationManager);
        // The notification goes to that channel; without one Android 8 and later drop it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.setChannelId(CHANNEL_ID);
        }
        // Fixed id 1: a new community push replaces the one already shown instead of stacking.
        notificationManager.notify(1, notification.build());
    }

    private static void createNotificationChannel(Context context, NotificationManager notificationManager) {
        // NotificationChannel exists only from API 26, so older devices skip registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.Community);
            String description = context.getString(R.string.Community);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    protected int getSmallIconId(Context context, Intent intent) {
        return R.drawable.ic_wisuki;
    }

    private JSONObject getDataFromIntent(Intent intent) {
        JSONObject data = null;
        try {
            // Returns null when the extra is not valid JSON. If the intent has no extras,
            // getExtras() is null and the NullPointerException reaches the caller's catch.
            data = new JSONObject(intent.getExtras().getString(PARSE_DATA_KEY));
        } catch (JSONException e) {
        }
        return data;
    }
}
