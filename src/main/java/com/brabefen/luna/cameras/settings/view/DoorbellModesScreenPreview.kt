/*
 * Renders the doorbell notification modes screen from the stock EagleSettings defaults. Its mode,
 * toggle and Done handlers have empty bodies, so no interaction is passed on anywhere.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.runtime.Composable
import com.brabefen.luna.alarms_cameras_common.geofence.DoorbellModeGeoFenceActionEntity
import com.brabefen.luna.model.doorbell.settings.EagleSettings

object DoorbellModesScreenPreview {

    @Composable
    fun Content() {
        val deviceSettings = EagleSettings.default
        // overrideScheduleGeoFence is not passed here, so the callee's default for that parameter
        // applies.
        DoorbellNotificationModesContent(
            modifiedDeviceSettings = deviceSettings,
            onModeSelected = ::onModeSelected,
            onRichNotificationChecked = ::onToggle,
            onClickDone = ::onDismiss,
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
