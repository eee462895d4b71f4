/*
 * Waits up to standbyTimeout for the "camera_standby" status and restarts the doorbell's stream if
 * a device is returned; without a deviceOnlineHelper it does nothing.
 */
package com.brabefen.luna.cameras.livestream.viewmodel

import com.brabefen.luna.model.doorbell.Doorbell

suspend fun CameraLiveStreamViewModel.restartIfCameraWentToStandby(doorbell: Doorbell) {
    val deviceOnlineHelper = deviceOnlineHelper ?: return
    val device = deviceOnlineHelper.waitForStatus("camera_standby", CameraLiveStreamViewModel.standbyTimeout)
    device?.let {
        logger.warn("Camera went to standby while we were setting up call! trying restart stream.")
        restartStream(doorbell)
    }
}
