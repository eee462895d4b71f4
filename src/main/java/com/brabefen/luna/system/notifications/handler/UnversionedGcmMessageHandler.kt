/*
 * Turns a push into a notification on the device-operation channel. GcmMessageHandlerV3 extends
 * this class and hands it every push that is not an access request, so a change here reaches both
 * versions.
 */
package com.brabefen.luna.system.notifications.handler

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.brabefen.luna.R
import com.brabefen.luna.model.User
import com.brabefen.luna.system.notifications.ChannelManager
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.ui.main.keychain.KeychainActivity
import com.google.firebase.messaging.RemoteMessage
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Shows a push without a known payload version as a device-activity notification of its "title" and "message",
 * opening the house it names ("houseID") or else the keychain. Nothing shows while nobody is signed in, or
 * when the message has no text.
 */
open class UnversionedGcmMessageHandler : GcmMessageHandler {

    @SuppressLint("MissingPermission")
    override fun handleMessage(context: Context, remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        val message = data["message"]
        // isNullOrEmpty catches both a missing "message" key and an empty one, so a push with only
        // a title is dropped too.
        if (User.currentUser() == null || message.isNullOrEmpty()) {
            LOG.warn("Push not shown: no signed-in user or no message")
            return
        }
        val houseId = data["houseID"]
        val intent = if (houseId != null) HouseActivity.createIntent(context, houseId) else Intent(context, KeychainActivity::class.java)
        // Each push gets a fresh id from uptime truncated to Int, so it adds its own notification
        // instead of replacing the last. The same id is the PendingIntent request code, which
        // keeps each notification's tap intent apart from the others.
        val id = SystemClock.uptimeMillis().toInt()
        // The title falls back to the app name. BigTextStyle lets a long message expand.
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code.
        // Auto-cancel removes the notification once it is tapped.
        val notification = NotificationCompat.Builder(context, ChannelManager.getChannelId(ChannelManager.ChannelType.DEVICE_OPERATION))
            .setSmallIcon(R.drawable.ic_app_icon_notification)
            .setContentTitle(data["title"] ?: context.getString(R.string.app_name))
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build()
        NotificationManagerCompat.from(context).notify(id, notification)
    }

    private companion object {
        val LOG: Logger = LoggerFactory.getLogger(UnversionedGcmMessageHandler::class.java)
    }
}
