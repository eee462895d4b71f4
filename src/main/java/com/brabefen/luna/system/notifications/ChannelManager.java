/*
 * Maps each notification channel type to the settings a channel needs: group id, importance,
 * channel id, display name, and an optional sound and vibration. It also registers channel groups
 * with the system. All members are static and keep no state. Callers pick a ChannelType, query
 * each getter, and create the matching group through createNotificationChannelGroup with a
 * GroupType. The group ids returned by getChannelGroupId must equal the ones written in
 * createNotificationChannelGroup, because nothing but the two switches links them. Display names
 * come from string resources read through the passed Context.
 */
package com.brabefen.luna.system.notifications;

import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

/**
 * Helper class for notification channel and channel group settings.
 */
public class ChannelManager {

    /**
     * Creates a notification channel group based on {@link GroupType}.
     *
     * @param context the context object
     * @param type    {@link GroupType}
     */
    public static void createNotificationChannelGroup(Context context, GroupType type) {
        // Every current GroupType constant has a case below that replaces these starting values,
        // so they take effect only if a constant is added without one. A null type throws
        // NullPointerException at the switch.
        String groupId = "com.brabefen.notif.channel.group..default.id";
        String groupName = context.getString(2132083067);

        switch (type) {
            case DEVICE_CHANNEL:
                groupId = "com.brabefen.notif.channel.group.device.id";
                groupName = context.getString(2132084279);
                break;
            case AU_CHANNEL:
                groupId = "com.brabefen.notif.channel.group.au.id";
                groupName = context.getString(2132083216);
                break;
            case CAMERA_CHANNEL:
                // CAMERA_CHANNEL uses the doorbell group id, the same id getChannelGroupId returns
                // for DOORBELL_CALL_NOTIFICATION and CAMERA_MOTION_NOTIFICATION.
                groupId = "com.brabefen.notif.channel.group.doorbell.id";
                groupName = context.getString(2132084491);
                break;
            case ORCHESTRA_CHANNEL:
                groupId = "com.brabefen.notif.channel.group.orchestra.id";
                // This resource id is also the name getChannelName gives
                // ORCHESTRA_ACCESS_REQUEST_NOTIFICATION. The alarm and remote factory reset group
                // names likewise reuse the names of their channels.
                groupName = context.getString(2132086169);
                break;
            case REMOTE_FACTORY_RESET_CHANNEL:
                groupId = "com.brabefen.notif.channel.group.rfr.id";
                groupName = context.getString(2132086729);
                break;
            case ALARM_CHANNEL:
                groupId = "com.brabefen.notif.channel.group.alarm.id";
                groupName = context.getString(2132082899);
                break;
            case VIDEO_STREAM_CHANNEL:
                groupId = "com.brabefen.notif.channel.group.videostream.id";
                groupName = context.getString(2132087817);
                break;
        }

        // getSystemService may return null. In that case no group is created, no error is raised,
        // and the caller gets no sign of it.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannelGroup(new NotificationChannelGroup(groupId, groupName));
        }
    }

    /**
     * Gets the notification channel group id for the corresponding {@link ChannelType}.
     *
     * @param type {@link ChannelType}
     * @return notification group id
     */
    public static String getChannelGroupId(ChannelType type) {

        // Each branch must return a group id that createNotificationChannelGroup writes. Of the
        // current constants only DVR_VIDEO_DOWNLOAD reaches the default, a group id that no
        // GroupType case produces.
        switch (type) {
            case AU_OPERATION:
            case AU_SERVICE:
            case AU_NOTIFICATION:
            case AU_DEV_DEBUG:
                return "com.brabefen.notif.channel.group.au.id";

            case DEVICE_OPERATION:
            case DEVICE_INVITATION:
            case DEVICE_OFFLINE:
            case DEVICE_LOW_BATTERY:
                return "com.brabefen.notif.channel.group.device.id";

            case DOORBELL_CALL_NOTIFICATION:
            case CAMERA_MOTION_NOTIFICATION:
                return "com.brabefen.notif.channel.group.doorbell.id";

            case ORCHESTRA_ACCESS_REQUEST_NOTIFICATION:
                return "com.brabefen.notif.channel.group.orchestra.id";

            case REMOTE_FACTORY_RESET_NOTIFICATION:
                return "com.brabefen.notif.channel.group.rfr.id";

            case ALARM_LEGACY_NOTIFICATIONS:
            case ARMING_NOTIFICATIONS:
            case ALARM_DEVICE_ACTIVITY_NOTIFICATION:
            case ALARM_SYSTEM_MESSAGES:
            case ALARM_CRITICAL_NOTIFICATIONS:
                return "com.brabefen.notif.channel.group.alarm.id";

            case VIDEO_STREAM_MOTION:
            case VIDEO_STREAM_DOORBELL:
                return "com.brabefen.notif.channel.group.videostream.id";

            default:
                return "com.brabefen.notif.channel.group..default.id";
        }
    }

    /**
     * Gets the appropriate notification importance for the corresponding {@link ChannelType}.
     *
     * @param type {@link ChannelType}
     * @return notification importance level
     */
    public static int getChannelImportance(ChannelType type) {

        // Importance runs from most to least intrusive: fourteen types get IMPORTANCE_HIGH, four
        // get IMPORTANCE_DEFAULT, and DEVICE_LOW_BATTERY alone gets IMPORTANCE_LOW.
        // DVR_VIDEO_DOWNLOAD has no case here, so it gets IMPORTANCE_MIN.
        switch (type) {
            case AU_OPERATION:
            case AU_NOTIFICATION:
            case DEVICE_OPERATION:
            case REMOTE_FACTORY_RESET_NOTIFICATION:
            case DOORBELL_CALL_NOTIFICATION:
            case CAMERA_MOTION_NOTIFICATION:
            case ORCHESTRA_ACCESS_REQUEST_NOTIFICATION:
            case ALARM_LEGACY_NOTIFICATIONS:
            case ARMING_NOTIFICATIONS:
            case ALARM_DEVICE_ACTIVITY_NOTIFICATION:
            case ALARM_SYSTEM_MESSAGES:
            case ALARM_CRITICAL_NOTIFICATIONS:
            case VIDEO_STREAM_MOTION:
            case VIDEO_STREAM_DOORBELL:
                return NotificationManager.IMPORTANCE_HIGH;

            case AU_SERVICE:
            case AU_DEV_DEBUG:
            case DEVICE_INVITATION:
            case DEVICE_OFFLINE:
                return NotificationManager.IMPORTANCE_DEFAULT;

            case DEVICE_LOW_BATTERY:
                return NotificationManager.IMPORTANCE_LOW;

            default:
                return NotificationManager.IMPORTANCE_MIN;
        }
    }

    /**
     * Gets the default channel id based on {@link ChannelType}.
     *
     * @param type {@link ChannelType}
     * @return the default notification channel id
     */
    public static String getChannelId(ChannelType type) {

        // Every current ChannelType has its own case and every returned id is distinct, so no two
        // types share a channel. The default id is reached only by a constant added later without
        // a case.
        switch (type) {
            // AU related
            case AU_OPERATION:
                return "com.brabefen.notif.channel.au.operation";
            case AU_SERVICE:
                return "com.brabefen.notif.channel.au.service";
            case AU_NOTIFICATION:
                return "com.brabefen.notif.channel.au.notification";
            case AU_DEV_DEBUG:
                return "com.brabefen.notif.channel.au.dev.debug";

            // Device notifications
            case DEVICE_OPERATION:
                return "com.brabefen.notif.channel.device.operation";
            case DEVICE_INVITATION:
                return "com.brabefen.notif.channel.device.invitation";
            case DEVICE_OFFLINE:
                return "com.brabefen.notif.channel.device.offline";
            case DEVICE_LOW_BATTERY:
                return "com.brabefen.notif.channel.device.lowbattery";

            // Doorbell notifications
            case DOORBELL_CALL_NOTIFICATION:
                return "com.brabefen.notif.channel.doorbell.call";

            // motion notifications
            case CAMERA_MOTION_NOTIFICATION:
                // The id sits under the doorbell prefix, in line with the doorbell group
                // getChannelGroupId gives this type.
                return "com.brabefen.notif.channel.doorbell.pr";

            // DVR download notifications
            case DVR_VIDEO_DOWNLOAD:
                return "com.brabefen.notif.channel.dvr";

            // orchestra ar
            case ORCHESTRA_ACCESS_REQUEST_NOTIFICATION:
                return "com.brabefen.notif.channel.orchestra.ar";

            // Remote Factory Reset request
            case REMOTE_FACTORY_RESET_NOTIFICATION:
                return "com.brabefen.notif.channel.rfr.request";

            case ALARM_LEGACY_NOTIFICATIONS:
                return "com.brabefen.notif.channel.alarm.alarm";
            case ARMING_NOTIFICATIONS:
                return "com.brabefen.notif.channel.alarm.arming";
            case ALARM_DEVICE_ACTIVITY_NOTIFICATION:
                return "com.brabefen.notif.channel.alarm.activity";
            case ALARM_SYSTEM_MESSAGES:
                return "com.brabefen.notif.channel.alarm.system";
            case ALARM_CRITICAL_NOTIFICATIONS:
                return "com.brabefen.notif.channel.alarm.critical";

            case VIDEO_STREAM_MOTION:
                return "com.brabefen.notif.channel.vs.motion";
            case VIDEO_STREAM_DOORBELL:
                return "com.brabefen.notif.channel.vs.doorbell";

            default:
                return "com.brabefen.notif.channel.default.id";
        }
    }

    /**
     * Gets the human readable channel name based from {@link ChannelType}.
     *
     * @param context the context object
     * @param type    {@link ChannelType}
     * @return human readable channel name
     */
    public static String getChannelName(Context context, ChannelType type) {

        // Names are string resources read through the Context, so the text follows the current
        // configuration, such as the locale. Every current constant has a case, and the default
        // uses the same resource as the default group name in createNotificationChannelGroup.
        switch (type) {
            // AU related
            case AU_OPERATION:
                return context.getString(2132083154);
            case AU_SERVICE:
                return context.getString(2132083155);
            case AU_NOTIFICATION:
                return context.getString(2132083153);
            case AU_DEV_DEBUG:
                return context.getString(2132083152);

            // Device notifications
            case DEVICE_OPERATION:
                return context.getString(2132084282);
            case DEVICE_INVITATION:
                return context.getString(2132084267);
            case DEVICE_OFFLINE:
                return context.getString(2132084280);
            case DEVICE_LOW_BATTERY:
                return context.getString(2132084269);

            // Doorbell notifications
            case DOORBELL_CALL_NOTIFICATION:
                return context.getString(2132084481);

            // motion notifications
            case CAMERA_MOTION_NOTIFICATION:
                return context.getString(2132084490);

            // Video download notifications
            case DVR_VIDEO_DOWNLOAD:
                return context.getString(2132083688);

            // orchestra ar
            case ORCHESTRA_ACCESS_REQUEST_NOTIFICATION:
                return context.getString(2132086169);

            // Remote Factory Reset request
            case REMOTE_FACTORY_RESET_NOTIFICATION:
                return context.getString(2132086729);

            // Legacy and critical alarm channels share one display name, which is also the alarm
            // group name; only their ids from getChannelId tell them apart.
            case ALARM_LEGACY_NOTIFICATIONS:
            case ALARM_CRITICAL_NOTIFICATIONS:
                return context.getString(2132082899);
            case ALARM_DEVICE_ACTIVITY_NOTIFICATION:
                return context.getString(2132082864);
            case ARMING_NOTIFICATIONS:
                return context.getString(2132083088);
            case ALARM_SYSTEM_MESSAGES:
                return context.getString(2132087344);

            case VIDEO_STREAM_MOTION:
                return context.getString(2132087816);
            case VIDEO_STREAM_DOORBELL:
                return context.getString(2132087815);

            default:
                return context.getString(2132083067);
        }
    }

    /**
     * @param type {@link ChannelType}
     * @return The Name of the raw file resource
     */
    @Nullable
    public static String getChannelCustomSound(@NotNull ChannelType type) {
        // Returns the name of a raw resource, not a resource id, so the caller has to resolve it.
        // Only the critical alarm and doorbell call types get a sound, and null means the type has
        // no custom sound.
        if (ChannelType.ALARM_CRITICAL_NOTIFICATIONS == type) {
            return "yale_phoenix_alarm5_15s";
        } else if (ChannelType.DOORBELL_CALL_NOTIFICATION == type) {
            return "doorbell_chime_x2";
        } else {
            return null;
        }
    }

    /**
     * @param type {@link ChannelType}
     * @return The specified vibration pattern.
     */
    @Nullable
    public static long[] getChannelCustomVibration(@NotNull ChannelType type) {
        // Read as an Android vibration pattern, this waits 500 ms and then vibrates for 300 ms. A
        // new array is built on each call, so a caller may change it without affecting later
        // calls. Every other type gets null.
        if (ChannelType.DOORBELL_CALL_NOTIFICATION == type) {
            return new long[]{500, 300};
        } else {
            return null;
        }
    }

    /**
     * Main groups of notification group channels.
     */
    public enum GroupType {
        /**
         * Each constant selects one case in createNotificationChannelGroup, and no constant
         * selects the default group id.
         */
        DEVICE_CHANNEL,
        CAMERA_CHANNEL,
        AU_CHANNEL,
        ORCHESTRA_CHANNEL,
        REMOTE_FACTORY_RESET_CHANNEL,
        ALARM_CHANNEL,
        VIDEO_STREAM_CHANNEL
    }

    /**
     * Enumerated values of notification channels.
     */
    public enum ChannelType {
        /**
         * AU related notifications.
         */
        AU_NOTIFICATION,
        AU_OPERATION,
        AU_SERVICE,
        AU_DEV_DEBUG,

        /**
         * Device related notifications.
         */
        DEVICE_OPERATION,
        DEVICE_INVITATION,
        DEVICE_OFFLINE,
        DEVICE_LOW_BATTERY,
        /**
         * DOORBELL_CALL_NOTIFICATION is the only type given both a custom sound and a custom
         * vibration.
         */
        DOORBELL_CALL_NOTIFICATION,

        CAMERA_MOTION_NOTIFICATION,
        DVR_VIDEO_DOWNLOAD,

        ORCHESTRA_ACCESS_REQUEST_NOTIFICATION,

        /**
         * Remote Factory Reset notifications.
         */
        REMOTE_FACTORY_RESET_NOTIFICATION,

        /**
         * Alarm notification category types.
         */
        ALARM_LEGACY_NOTIFICATIONS,
        ARMING_NOTIFICATIONS,
        ALARM_DEVICE_ACTIVITY_NOTIFICATION,
        ALARM_SYSTEM_MESSAGES,
        ALARM_CRITICAL_NOTIFICATIONS,

        /**
         * A new constant needs a case in getChannelGroupId, getChannelImportance, getChannelId and
         * getChannelName. Without them it quietly gets the default group, minimum importance,
         * default id and default name.
         */
        VIDEO_STREAM_MOTION,
        VIDEO_STREAM_DOORBELL
    }
}
