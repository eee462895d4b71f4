/*
 * Renders CameraSubFirmwareUpdate in its in-progress state with a mock doorbell, so it can be
 * previewed without a device. The companion's content() delegates to one shared instance, and
 * every callback goes to an empty handler.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.runtime.Composable
import com.brabefen.luna.model.doorbell.Doorbell

internal class FirmwareUpdatePreviewActive {
    companion object {
        private val instance = FirmwareUpdatePreviewActive()

        @Composable
        fun content() {
            instance.content()
        }
    }

    @Composable
    fun content() {
        CameraSubFirmwareUpdate(
            updateClick = { onUpdateClick() },
            doorbell = Doorbell.createMockDoorbell(),
            updateVersion = "",
            isUpdateInProgress = true,
            startLiveStream = false,
            onCheckedChange = { onCheckedChange(it) },
            onDismiss = { onDismiss() }
        )
    }

    /**
     * Empty, so tapping update leaves the preview unchanged.
     */
    private fun onUpdateClick() {
    }

    private fun onCheckedChange(it: Boolean) {
    }

    private fun onDismiss() {
    }
}
