/*
 * Turns a camera push's NotificationData into a posted Android notification. buildNotification
 * fills a NotificationCompat builder from the data's channel, title, content, house and camera
 * name, and postNotification builds it and posts it under the caller's id.
 */
package com.brabefen.luna.system.notifications.handler

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.brabefen.luna.R

fun CameraPushMessageHandler.NotificationData.buildNotification(context: Context, contentIntent: PendingIntent?) =
    NotificationCompat.Builder(context, channelId)
        .setShowWhen(true)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setSmallIcon(R.drawable.ic_app_icon_notification)
        .setContentTitle(title)
        .setContentText(content)
        .setAutoCancel(true)
        .setContentIntent(contentIntent)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setGroup(houseId)
        .setExtras(
            Bundle().apply {
                // The camera name travels in the notification's extras under this fixed key, so
                // code reading the posted notification can recover it.
                putString("com.brabefen.luna.extras.doorbell", cameraName)
            }
        )

@SuppressLint("MissingPermission")
fun CameraPushMessageHandler.NotificationData.postNotification(context: Context, notificationId: Int, pendingIntent: PendingIntent?) {
    val doorbellNotification = buildNotification(context, pendingIntent)
    // Posting again with the same notificationId replaces the notification already shown under
    // that id.
    NotificationManagerCompat.from(context).notify(notificationId, doorbellNotification.build())
}
