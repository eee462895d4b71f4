/*
 * Lists the alarm push notification statuses and sorts them into channel groups. The full status
 * list is the whole set. Three hand-written lists pick out alarm triggers, arming changes and
 * device events. The system group holds every remaining status and is computed when the companion
 * is initialised, so a new status added only to the full list lands in the system group.
 */
package com.brabefen.luna.alarms

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
class AlarmNotifications {
    companion object {
        /**
         * Order here carries into the system group; "alarm_area_device_triggered" appears twice,
         * under User Codes and under Alarm Device.
         */
        val alarmPushNotificationStatuses = listOf(
                // Security Hub
                "alarm_hub_online",
                "alarm_hub_offline",
                "alarm_hub_tamper_resolved",
                "alarm_hub_tamper",
                // Security Devices
                "alarm_device_input_change",
                "alarm_device_online",
                "alarm_device_offline",
                "alarm_device_tamper",
                "alarm_device_removed",
                "alarm_device_added",
                "alarm_device_updated",
                "alarm_device_tamper_resolved",
                "alarm_battery_low",
                // Code Configs
                "alarm_code_tamper",
                // Alarm Areas
                "alarm_arm_state_updated",
                "alarm_area_added",
                "alarm_area_removed",
                "alarm_arm_area_away",
                "alarm_arm_area_home",
                "alarm_disarm_area",
                // User Codes
                "alarm_code_changed",
                "alarm_invalid_code_tamper",
                "alarm_fire_triggered",
                "alarm_panic_triggered",
                "alarm_device_triggered",
                "alarm_area_device_triggered",
                "alarm_remote_panic_triggered",
                "alarm_hub_triggered",
                // Alarm Device
                "alarm_contact_opened",
                "alarm_contact_closed",
                "alarm_rf_button_pressed",
                "alarm_motion_detected",
                "alarm_arm_home",
                "alarm_arm_away",
                "alarm_disarm",
                "alarm_quickset_arm_home",
                "alarm_quickset_arm_away",
                "alarm_area_device_triggered",
                "alarm_user_added",
                "alarm_user_removed",
            )

        /**
         * "alarm_area_device_triggered" is listed twice; this changes no contains check, and the
         * subtraction below removes every copy.
         */
        val alarmNotificationsChannel =
            listOf(
                "alarm_fire_triggered",
                "alarm_panic_triggered",
                "alarm_area_device_triggered",
                "alarm_device_triggered",
                "alarm_remote_panic_triggered",
                "alarm_hub_triggered",
                "alarm_area_device_triggered",
            )

        /**
         * Covers area-scoped, whole-hub and quickset arming and disarming.
         */
        val armingNotificationsChannel =
            listOf(
                "alarm_arm_area_away",
                "alarm_arm_area_home",
                "alarm_disarm_area",
                "alarm_arm_home",
                "alarm_arm_away",
                "alarm_disarm",
                "alarm_quickset_arm_home",
                "alarm_quickset_arm_away",
            )

        /**
         * Includes "alarm_invalid_code_tamper", which the full list groups under User Codes.
         */
        val alarmDeviceNotificationsChannel =
            listOf(
                "alarm_contact_opened",
                "alarm_contact_closed",
                "alarm_rf_button_pressed",
                "alarm_invalid_code_tamper",
                "alarm_motion_detected",
            )

        /**
         * List minus a collection removes every occurrence of the listed values and keeps the
         * order: "alarm_hub_online" is in no group and stays, while "alarm_motion_detected" is in
         * the device group and is dropped.
         */
        val alarmSystemNotificationsChannel =
            alarmPushNotificationStatuses - alarmNotificationsChannel - armingNotificationsChannel - alarmDeviceNotificationsChannel
    }
}
