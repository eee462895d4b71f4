/*
 * Shows the doorbell notification modes screen for default settings with replaced notification
 * settings. These use RICH notification mode, TEXT_ONLY doorbell mode and false as the final
 * argument, plus a schedule-override geofence at 0.0, 0.0.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.runtime.Composable
import com.brabefen.luna.alarms_cameras_common.geofence.DoorbellModeGeoFenceActionEntity
import com.brabefen.luna.alarms_cameras_common.geofence.GeoFenceEntity
import com.brabefen.luna.alarms_cameras_common.geofence.LocationData
import com.brabefen.luna.model.doorbell.settings.EagleSettings

object TextOnlyModesPreview {
    @Composable
    fun Content() {
        val deviceSettings = EagleSettings.default
        // Unlike RichModesPreview, the action entity here is built with the four-argument
        // positional constructor rather than the named deviceUuid and modeUuid form.
        DoorbellNotificationModesContent(
            modifiedDeviceSettings = deviceSettings.copy(
                notificationSettings = EagleSettings.NotificationSettings(
                    false,
                    true,
                    EagleSettings.NotificationMode.RICH,
                    true,
                    EagleSettings.DoorbellNotificationMode.TEXT_ONLY,
                    false
                )
            ),
            onModeSelected = ::onModeSelected,
            onRichNotificationChecked = ::onToggle,
            onClickDone = ::onDismiss,
            overrideScheduleGeoFence = GeoFenceEntity("", LocationData(0.0, 0.0)),
            overrideScheduleGeoFenceActionEntity = DoorbellModeGeoFenceActionEntity(0, "", "", false)
        )
    }

    /**
     * Handler bodies are empty, so mode picks, toggles and Done go nowhere.
     */
    private fun onModeSelected(mode: EagleSettings.DoorbellNotificationMode) {}
    private fun onToggle(isChecked: Boolean) {}
    private fun onDismiss() {}
}
