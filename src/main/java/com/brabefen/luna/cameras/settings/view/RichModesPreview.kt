/*
 * Shows the doorbell notification modes screen for default settings with only their notification
 * settings replaced. The notification mode is RICH, the doorbell mode is TEXT_ONLY, and a
 * schedule-override geofence sits at coordinates 0.0, 0.0.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.runtime.Composable
import com.brabefen.luna.alarms_cameras_common.geofence.DoorbellModeGeoFenceActionEntity
import com.brabefen.luna.alarms_cameras_common.geofence.GeoFenceEntity
import com.brabefen.luna.alarms_cameras_common.geofence.LocationData
import com.brabefen.luna.model.doorbell.settings.EagleSettings

object RichModesPreview {
    @Composable
    fun Content() {
        val deviceSettings = EagleSettings.default
        DoorbellNotificationModesContent(
            modifiedDeviceSettings = deviceSettings.copy(
                notificationSettings = EagleSettings.NotificationSettings(
                    false,
                    true,
                    EagleSettings.NotificationMode.RICH,
                    true,
                    EagleSettings.DoorbellNotificationMode.TEXT_ONLY,
                    null
                )
            ),
            onModeSelected = ::onModeSelected,
            onRichNotificationChecked = ::onToggle,
            onClickDone = ::onDismiss,
            overrideScheduleGeoFence = GeoFenceEntity("", LocationData(0.0, 0.0)),
            overrideScheduleGeoFenceActionEntity = DoorbellModeGeoFenceActionEntity(
                deviceUuid = "",
                modeUuid = ""
            )
        )
    }

    private fun onModeSelected(mode: EagleSettings.DoorbellNotificationMode) {}
    private fun onToggle(isChecked: Boolean) {}
    private fun onDismiss() {}
}
