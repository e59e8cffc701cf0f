/*
 * Registers the app's two notification channels with the system on API 26 and above, and does
 * nothing on older versions. init calls addChannel once per channel, passing one string resource
 * as both the visible name and the description.
 */
package com.prirevia.wisuki.util

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.prirevia.wisuki.R
import kotlin.jvm.JvmStatic

class NotificationChannels {
    companion object {
        /**
         * These are the channel IDs. Android stores a channel's user settings under its ID, so
         * changing a string creates a new channel instead of renaming the old one.
         */
        const val COMMUNITY = "Community"
        const val FORECAST = "Forecast"

        @JvmStatic
        fun init(context: Context) {
            if (Build.VERSION.SDK_INT >= 26) {
                addChannel(context, R.string.Community, R.string.Community, COMMUNITY, NotificationManager.IMPORTANCE_DEFAULT)
                addChannel(context, R.string.Forecast_updates, R.string.Forecast_updates, FORECAST, NotificationManager.IMPORTANCE_DEFAULT)
            }
        }

        @TargetApi(26)
        private fun addChannel(ctx: Context, name: Int, description: Int, channel: String, importance: Int) {
            if (Build.VERSION.SDK_INT >= 26) {
                val chanName: String = ctx.getString(name)
                val chanDescription: String = ctx.getString(description)
                val ch = NotificationChannel(
                    channel,
                    chanName, importance
                )
                ch.description = chanDescription
                // If the service lookup returns null, no channel is created and no error is
                // raised. Re-creating an existing ID updates its name and description but not its
                // importance.
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
                nm?.createNotificationChannel(ch)
            }
        }
    }
}
