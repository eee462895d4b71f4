/*
 * Routes version-3 pushes. One whose "type" is not "orchestra" goes to the unversioned handler
 * unchanged. An access request is posted under one fixed notification id and then broadcast within
 * the app; OrihsNotificationBroadcastReceiver clears that notification when the open list screen
 * takes the push.
 */
package com.brabefen.luna.system.notifications.handler.v3

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.brabefen.luna.R
import com.brabefen.luna.model.User
import com.brabefen.luna.orchestra.v1.dashboard.AccessRequestListActivity
import com.brabefen.luna.system.notifications.ChannelManager
import com.brabefen.luna.system.notifications.LunaNotifications
import com.brabefen.luna.system.notifications.handler.UnversionedGcmMessageHandler
import com.brabefen.luna.system.notifications.handler.v3.orihs.OrihsNotificationBroadcastReceiver
import com.google.firebase.messaging.RemoteMessage

/**
 * Version-3 pushes: the app reads the same fields from them (title, message, houseID) as from unversioned
 * ones. An access-request push ("type" "orchestra") shows on the access-request channel, opens the
 * access-request list, and is passed to that list when it is on screen.
 */
class GcmMessageHandlerV3 : UnversionedGcmMessageHandler() {

    @SuppressLint("MissingPermission")
    override fun handleMessage(context: Context, remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        // The type check runs first, so other pushes still get the base handler's checks on the
        // signed-in user and the message.
        if (data[KEY_TYPE] != TYPE_ORCHESTRA) return super.handleMessage(context, remoteMessage)
        // Only a signed-out user drops an access request; unlike the base handler, a missing
        // message does not.
        if (User.currentUser() == null) return
        // A push without "message" shows the pending-request string, and the broadcast carries
        // that same text.
        val message = data["message"] ?: context.getString(R.string.request_access_pending)
        val intent = AccessRequestListActivity.newIntent(context)
        val notification = NotificationCompat.Builder(context, ChannelManager.getChannelId(ChannelManager.ChannelType.ORCHESTRA_ACCESS_REQUEST_NOTIFICATION))
            .setSmallIcon(R.drawable.ic_app_icon_notification)
            .setContentTitle(data["title"] ?: context.getString(R.string.app_name))
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, LunaNotifications.ORCHESTRA_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build()
        // The fixed id, also used as the request code, makes a newer access request replace the
        // one shown instead of stacking.
        NotificationManagerCompat.from(context).notify(LunaNotifications.ORCHESTRA_NOTIFICATION_ID, notification)
        // setPackage keeps the broadcast inside the app, and the receiver listens on the same
        // action(context) string. It is sent after notify, so a screen that takes it can cancel
        // the notification just posted.
        context.sendBroadcast(Intent(OrihsNotificationBroadcastReceiver.action(context)).setPackage(context.packageName).putExtra("message", message))
    }

    private companion object {
        const val KEY_TYPE = "type"
        const val TYPE_ORCHESTRA = "orchestra"
    }
}
