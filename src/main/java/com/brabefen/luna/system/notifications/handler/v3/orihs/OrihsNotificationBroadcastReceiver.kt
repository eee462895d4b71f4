package com.brabefen.luna.system.notifications.handler.v3.orihs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.brabefen.luna.system.notifications.LunaNotifications

/**
 * Hands access-request pushes to the screen that observes it with its lifecycle, while that screen is
 * started. When the screen takes a push ([onNotification] returns true) the push's notification is
 * cleared, as the screen shows the request itself.
 */
class OrihsNotificationBroadcastReceiver(
    private val context: Context,
    private val onNotification: (Context, Intent) -> Boolean
) : BroadcastReceiver(), DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        ContextCompat.registerReceiver(context, this, IntentFilter(action(context)), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStop(owner: LifecycleOwner) {
        context.unregisterReceiver(this)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (onNotification(context, intent)) {
            NotificationManagerCompat.from(context).cancel(LunaNotifications.ORCHESTRA_NOTIFICATION_ID)
        }
    }

    companion object {
        /** The broadcast an access-request push is sent as, within the app. */
        fun action(context: Context): String = context.packageName + ".ORIHS_NOTIFICATION"
    }
}
