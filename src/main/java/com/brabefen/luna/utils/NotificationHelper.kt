/*
 * Registers the app's notification channels and channel groups with the system as soon as a helper
 * is constructed. The init block works through each feature area in a fixed order. For each area
 * it first creates the group through ChannelManager, then calls createChannel once per channel
 * type. createChannel takes the name, id, importance, optional raw-resource sound, optional
 * vibration pattern and group id from ChannelManager, then registers the channel. The alarm area
 * differs: createAllChannels first deletes the legacy alarm channel and then builds the alarm
 * group.
 */
package com.brabefen.luna.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Context
import android.content.ContextWrapper
import android.media.AudioAttributes
import android.net.Uri

import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.system.notifications.ChannelManager

class NotificationHelper(context: Context) : ContextWrapper(context) {

    /**
     * Fetched once from this wrapper's context; createChannel registers every channel through it,
     * while deleteLegacyChannel looks up its own manager from the context passed in.
     */
    private val notificationManager: NotificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Builds an android.resource uri for the given raw resource.
     * @param resourceName   raw resource name
     * @return the resource uri
     */
    fun buildRawResourceUri(resourceName: String): Uri {
        return Uri.Builder()
            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(packageName)
            .appendPath("raw")
            .appendPath(resourceName)
            .build()
    }

    /**
     * Runs during construction, so every new NotificationHelper registers all channels again; in
     * each create…Channels method the group is created before the channels assigned to it.
     */
    init {
        createDeviceChannels(context)
        createCameraChannels(context)
        // When the feature is off, neither the orchestra group nor its access-request channel is
        // created.
        if (AppFeaturesModel.isOrchestraEnabled()) {
            createOrchestraChannels(context)
        }
        createRemoteFactoryResetChannel(context)
        // Deletes the legacy alarm channel, then creates the alarm group and its four channels.
        createAllChannels(context)
        createVideoStreamChannels(context)
    }

    fun createAlarmChannels(context: Context) {
        ChannelManager.createNotificationChannelGroup(context, ChannelManager.GroupType.ALARM_CHANNEL)

        createChannel(context, ChannelManager.ChannelType.ALARM_CRITICAL_NOTIFICATIONS)
        createChannel(context, ChannelManager.ChannelType.ARMING_NOTIFICATIONS)
        createChannel(context, ChannelManager.ChannelType.ALARM_DEVICE_ACTIVITY_NOTIFICATION)
        createChannel(context, ChannelManager.ChannelType.ALARM_SYSTEM_MESSAGES)
    }

    fun createChannel(
        context: Context,
        type: ChannelManager.ChannelType
    ) {
        // create android channel
        val channelName = ChannelManager.getChannelName(context, type)
        // The same id is what deleteLegacyChannel passes for the legacy type, so ids must stay
        // stable per type.
        val id = ChannelManager.getChannelId(type)
        val androidChannel = NotificationChannel(
            id,
            channelName, ChannelManager.getChannelImportance(type)
        )

        val soundUriName = ChannelManager.getChannelCustomSound(type)
        // With no custom sound name, the channel keeps the platform default notification sound.
        if (soundUriName != null) {
            val soundUri = buildRawResourceUri(soundUriName)
            // The sonification content type and notification usage make the system play the sound
            // in the notification audio stream.
            val attributesBuilder = AudioAttributes.Builder()
            // Play the custom sound as a notification sound
            attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            attributesBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION)

            androidChannel.setSound(soundUri, attributesBuilder.build())
        }

        val vibrationPattern = ChannelManager.getChannelCustomVibration(type)
        // With a null pattern, the channel keeps the platform's default vibration behaviour.
        if (vibrationPattern != null) {
            androidChannel.setVibrationPattern(vibrationPattern)
        }

        // Sets the channel description.
        // This is visible to the user in the notification settings to describe the channel.
        androidChannel.description = channelName

        //Sets the group this channel belongs to
        androidChannel.group = ChannelManager.getChannelGroupId(type)

        // registering to system
        notificationManager.createNotificationChannel(androidChannel)
    }

    /**
     * Device operation, invitation, offline and low battery
     * @param context
     */
    fun createDeviceChannels(context: Context) {
        ChannelManager.createNotificationChannelGroup(context, ChannelManager.GroupType.DEVICE_CHANNEL)
        createChannel(context, ChannelManager.ChannelType.DEVICE_OPERATION)
        createChannel(context, ChannelManager.ChannelType.DEVICE_INVITATION)
        createChannel(context, ChannelManager.ChannelType.DEVICE_OFFLINE)
        createChannel(context, ChannelManager.ChannelType.DEVICE_LOW_BATTERY)
    }

    fun createCameraChannels(context: Context) {
        ChannelManager.createNotificationChannelGroup(context, ChannelManager.GroupType.CAMERA_CHANNEL)
        createChannel(context, ChannelManager.ChannelType.DOORBELL_CALL_NOTIFICATION)
        createChannel(context, ChannelManager.ChannelType.CAMERA_MOTION_NOTIFICATION)
    }

    fun createOrchestraChannels(context: Context) {
        ChannelManager.createNotificationChannelGroup(context, ChannelManager.GroupType.ORCHESTRA_CHANNEL)
        createChannel(context, ChannelManager.ChannelType.ORCHESTRA_ACCESS_REQUEST_NOTIFICATION)
    }

    fun createRemoteFactoryResetChannel(context: Context) {
        ChannelManager.createNotificationChannelGroup(context, ChannelManager.GroupType.REMOTE_FACTORY_RESET_CHANNEL)
        createChannel(context, ChannelManager.ChannelType.REMOTE_FACTORY_RESET_NOTIFICATION)
    }

    fun createVideoStreamChannels(context: Context) {
        ChannelManager.createNotificationChannelGroup(context, ChannelManager.GroupType.VIDEO_STREAM_CHANNEL)
        createChannel(context, ChannelManager.ChannelType.VIDEO_STREAM_MOTION)
        createChannel(context, ChannelManager.ChannelType.VIDEO_STREAM_DOORBELL)
    }

    fun deleteLegacyChannel(context: Context) {
        // Uses the context argument instead of the field, so this method works without relying on
        // the helper's own manager.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        notificationManager.deleteNotificationChannel(
            ChannelManager.getChannelId(ChannelManager.ChannelType.ALARM_LEGACY_NOTIFICATIONS)
        )
    }

    fun createAllChannels(context: Context) {
        // delete old channel
        deleteLegacyChannel(context)

        // Runs after the deletion, so the legacy channel is already gone when the alarm channels
        // are created.
        createAlarmChannels(context)
    }
}
