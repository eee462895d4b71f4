/*
 * Handles version 2 push messages. It reads the data map, drops the message when there is no
 * status or no current user, and then routes by status. Doorbell events go to
 * CameraPushMessageHandler, statuses in the critical alarm set become a full-screen critical
 * notification, and all other statuses become a regular push notification. A regular notification
 * gets its channel from the status and an id and request code from the uptime clock. It opens
 * KeychainActivity with alarm extras unless a destination intent is supplied.
 */
package com.brabefen.luna.system.notifications.handler

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.brabefen.luna.R
import com.brabefen.luna.alarms.AlarmNotifications
import com.brabefen.luna.alarms.CriticalNotificationActivity
import com.brabefen.luna.constants.GsonSingleton
import com.brabefen.luna.model.User
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.system.notifications.ChannelManager
import com.brabefen.luna.system.notifications.LunaNotifications
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.ui.main.keychain.KeychainActivity
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject

import javax.inject.Inject

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * houseRepository is consulted only for statuses that are neither doorbell nor alarm statuses, to
 * decide whether tapping should open the house screen.
 */
class GcmMessageHandlerV2 @Inject constructor(
    private val houseRepository: HouseRepository,
    private val cameraPushMessageHandler: CameraPushMessageHandler
) : GcmMessageHandler {

    /**
     * Builds a call-category, max-priority, publicly visible notification on the critical-alarm
     * channel. Its collapsed and expanded views are the same custom layout, and the same
     * PendingIntent serves as both tap intent and full-screen intent.
     */
    private fun buildCriticalNotification(context: Context, title: String, message: String, houseId: String?): Notification {
        val channelId = ChannelManager.getChannelId(ChannelManager.ChannelType.ALARM_CRITICAL_NOTIFICATIONS)

        val customView = createCriticalRemoteViews(context, title, message)
        val pendingIntent = createCriticalPendingIntent(context, title, message, houseId)

        return NotificationCompat.Builder(context, channelId)
            .setVibrate(longArrayOf(500, 300))
            .setSmallIcon(R.drawable.ic_app_icon_notification)
            .setAutoCancel(true)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(customView)
            .setCustomBigContentView(customView)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .build()
    }

    private fun createCriticalRemoteViews(context: Context, title: String, message: String): RemoteViews {
        return RemoteViews(context.packageName, R.layout.notification_critical).apply {
            setTextViewText(R.id.criticalTitle, title)
            setTextViewText(R.id.criticalMessage, message)
        }
    }

    private fun createCriticalPendingIntent(context: Context, title: String, message: String, houseId: String?): PendingIntent? {
        val intent = Intent(context, CriticalNotificationActivity::class.java).apply {
            putExtra("HOUSE_ID", houseId)
            putExtra("TITLE", title)
            putExtra("MESSAGE", message)
        }

        // The request code is fixed at 0, so FLAG_CANCEL_CURRENT replaces any earlier critical
        // PendingIntent and the new one carries the latest extras. The two flags are distinct
        // bits, so adding them equals OR-ing them.
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT + PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Sets are checked in this order and the first match wins. A status found in none of the sets
     * and not named below falls through to DEVICE_OPERATION.
     */
    private fun getChannelIdForStatus(status: String): String {
        return when {
            status in AlarmNotifications.alarmNotificationsChannel -> ChannelManager.getChannelId(ChannelManager.ChannelType.ALARM_CRITICAL_NOTIFICATIONS)
            status in AlarmNotifications.alarmDeviceNotificationsChannel -> ChannelManager.getChannelId(ChannelManager.ChannelType.ALARM_DEVICE_ACTIVITY_NOTIFICATION)
            status in AlarmNotifications.armingNotificationsChannel -> ChannelManager.getChannelId(ChannelManager.ChannelType.ARMING_NOTIFICATIONS)
            status in AlarmNotifications.alarmSystemNotificationsChannel -> ChannelManager.getChannelId(ChannelManager.ChannelType.ALARM_SYSTEM_MESSAGES)
            status == "lock_battery_alert" || status == "low_battery" -> ChannelManager.getChannelId(ChannelManager.ChannelType.DEVICE_LOW_BATTERY)
            status == "user_added_to_lock" -> ChannelManager.getChannelId(ChannelManager.ChannelType.DEVICE_INVITATION)
            status == "device_offline" -> ChannelManager.getChannelId(ChannelManager.ChannelType.DEVICE_OFFLINE)
            else -> ChannelManager.getChannelId(ChannelManager.ChannelType.DEVICE_OPERATION)
        }
    }

    @SuppressLint("MissingPermission")
    private fun postCriticalNotification(context: Context, title: String, message: String, houseId: String?) {
        val notification = buildCriticalNotification(context, title, message, houseId)
        val notificationManagerCompat = NotificationManagerCompat.from(context)
        LOG.info("Posting critical notification")
        notificationManagerCompat.notify(LunaNotifications.CRITICAL_NOTIFICATION_ID, notification)
    }

    @SuppressLint("MissingPermission")
    private fun postPushNotification(
        context: Context,
        title: String,
        message: String,
        destinationIntent: Intent?,
        status: String,
        alarmId: String?
    ) {

        LOG.debug("Creating push notification")
        val logo: Int
        val priority: Int
        // "door_open" is the only status that gets the door icon and max priority; every other
        // status uses the app icon at default priority.
        if (status != "door_open") {
            logo = R.drawable.ic_app_icon_notification
            priority = NotificationCompat.PRIORITY_DEFAULT
        } else {
            logo = R.drawable.ic_notification_door_open
            priority = NotificationCompat.PRIORITY_MAX
        }
        // Deriving the request code from uptime milliseconds makes successive PendingIntents
        // differ, so FLAG_CANCEL_CURRENT does not cancel the intent of a notification that is
        // already shown. Two posts within the same millisecond would share one code.
        val uniqueRequestCode = uniqueRequestCode()
        val intent = Intent(context, KeychainActivity::class.java)
            .addAlarmExtras(status, alarmId)
        // A supplied destination intent replaces the Keychain intent entirely, so the alarm extras
        // are absent in that case.
        val launchIntent = destinationIntent ?: intent
        val pendingIntent = PendingIntent.getActivity(
            context,
            uniqueRequestCode,
            launchIntent,
            PendingIntent.FLAG_CANCEL_CURRENT + PendingIntent.FLAG_IMMUTABLE
        )

        val channelId = getChannelIdForStatus(status)

        // DEFAULT_ALL applies the default sound, vibration and lights. BigTextStyle lets the full
        // message show when the notification is expanded.
        val noti = NotificationCompat.Builder(context, channelId)
            .setDefaults(Notification.DEFAULT_ALL)
            .setSmallIcon(logo)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .setPriority(priority)
            .setContentIntent(pendingIntent)

        val notificationMgr = NotificationManagerCompat.from(context)
        notificationMgr.notify(uniqueNotificationId(), noti.build())
    }

    override fun handleMessage(context: Context, remoteMessage: RemoteMessage) {
        val messageData = remoteMessage.data
        LOG.debug("received a v2 push notification! {}", messageData)

        // A missing status drops the message silently, while a missing message throws
        // IllegalStateException from error().
        val status = messageData["status"] ?: return
        val message = messageData["message"] ?: error("Message happens to be null")
        val title: String
        val remoteMessageExtra = messageData["extra"]
        // The extra field is a JSON string parsed with Gson; malformed JSON makes fromJson throw.
        val remoteMessageExtraJson = if (remoteMessageExtra != null) {
            GsonSingleton.get().fromJson(remoteMessageExtra, JsonObject::class.java)
        } else {
            null
        }
        // alarmId is null when there is no extra or when the extra has no alarmID key.
        val alarmId = remoteMessageExtraJson?.get("alarmID")?.asString
        val houseId = messageData["houseID"]

        // Without a current user nothing is posted, whatever the status.
        if (User.currentUser() == null) {
            LOG.warn("There is no current user available. Ignoring message.")
            return
        }

        if (status == "doorbell_motion_detected" || status == "buttonpush") {
            // Doorbell events with a missing or empty doorbellID or houseName are dropped here.
            // The error() calls below therefore only narrow the types to non-null String.
            if (messageData["doorbellID"].isNullOrEmpty() || messageData["houseName"].isNullOrEmpty()) {
                return
            }

            val doorbellId = messageData["doorbellID"] ?: error("doorbellID is null")
            val houseName = messageData["houseName"] ?: error("houseName is null")
            cameraPushMessageHandler.processNotification(context, remoteMessage, status, message, doorbellId, houseName)
        } else if (status in AlarmNotifications.alarmPushNotificationStatuses) {
            // Alarm statuses fall back to the localized alarm string when no title is sent.
            title = messageData["title"] ?: context.getString(R.string.alarm)
            if (status in AlarmNotifications.alarmNotificationsChannel) {
                postCriticalNotification(context, title, message, houseId)
            } else {
                // Non-critical alarm statuses pass no destination intent, so they open
                // KeychainActivity with the alarm extras.
                postPushNotification(context, title, message, null, status, alarmId)
            }
        } else {
            // For all remaining statuses a title is required. The house screen opens only when the
            // house exists in the local database; otherwise the Keychain intent is used.
            title = messageData["title"] ?: error("Title is null")

            val house = houseRepository.houseFromDB(houseId)
            val intent: Intent? =
                if (house != null) HouseActivity.createIntent(context, houseId) else null
            postPushNotification(context, title, message, intent, status, alarmId)
        }
    }

    /**
     * uptimeMillis is a Long. toInt keeps its low 32 bits, so after about 24.8 days of uptime the
     * ids become negative numbers.
     */
    private fun uniqueNotificationId() = SystemClock.uptimeMillis().toInt()

    private fun uniqueRequestCode() = SystemClock.uptimeMillis().toInt()

    private fun Intent.addAlarmExtras(pushNotificationStatus: String, alarmId: String?): Intent {
        // Only the statuses listed here set alarmTriggered to true; for example,
        // "alarm_fire_triggered" yields true and "door_open" yields false.
        val alarmTriggered = when (pushNotificationStatus) {
            "alarm_panic_triggered",
            "alarm_remote_panic_triggered",
            "alarm_arm_area_away",
            "alarm_arm_area_home",
            "alarm_fire_triggered",
            "alarm_hub_triggered",
            "alarm_area_added",
            "alarm_device_triggered",
            "alarm_arm_state_updated",
            "alarm_area_removed",
            "alarm_disarm_area" -> true

            else -> false
        }
        this.run {
            putExtra("alarmTriggeredAlarmId", alarmId)
            putExtra("alarmTriggered", alarmTriggered)
            // Navigation to the activity feed depends on the alarmPushNotificationStatuses set,
            // not on the list above, so the two extras can disagree for a status.
            if (pushNotificationStatus in AlarmNotifications.alarmPushNotificationStatuses) {
                putExtra("alarmNavigation", "navigateToActivityFeed")
            } else {
                putExtra("alarmNavigation", "")
            }
        }
        // The extras are written into this same Intent, which is returned for chaining.
        return this
    }

    companion object {
        /**
         * The logger is named by the class's simple name rather than its full name.
         */
        private val LOG: Logger = LoggerFactory.getLogger(GcmMessageHandlerV2::class.java.simpleName)
    }
}
