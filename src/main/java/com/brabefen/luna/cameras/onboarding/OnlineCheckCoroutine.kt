/*
 * Decides whether onboarding succeeded once the camera reboots. It first waits up to one minute on
 * the device-online helper, and if that fails it checks the stored doorbell's online-or-standby
 * status. A positive result marks onboarding successful and tracks a Success event. Otherwise it
 * tracks a Failure event and reports the failure to the view model.
 */
package com.brabefen.luna.cameras.onboarding

import com.brabefen.luna.cameras.onboarding.analytics.OnboardingEvent
import com.brabefen.luna.cameras.onboarding.analytics.OnboardingStage
import com.brabefen.luna.cameras.onboarding.analytics.OnboardingState
import com.brabefen.luna.ui.setup.common.DeviceOnlineHelper
import com.brabefen.luna.utils.valueOrNull
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.onlineCheckCoroutine(deviceOnlineHelper: DeviceOnlineHelper, viewModel: CameraOnboardViewModel) {
    // If the scope was cancelled during the wait, this returns without tracking or reporting
    // anything.
    var isOnline = deviceOnlineHelper.waitForCameraOnline(1.minutes).also { if (!isActive) return } ||
            viewModel.doorbellId?.let {
                viewModel.doorbellRepository.getDoorbell(it).valueOrNull()?.isOnlineOrStandby()
            } == true

    val serialNumber = viewModel.mutableOnBoardingData.value.serialNumber
    if (isOnline) {
        CameraOnboardViewModel.logger.info("Camera is alive after received ota_success!")
        viewModel.markOnboardingSuccess()
        viewModel.analytics.trackEvent(
            OnboardingEvent(
                stage = OnboardingStage.WifiProvisioning,
                state = OnboardingState.Success,
                detail = "Camera came online after OTA",
                cameraSerialNumber = serialNumber,
                deviceId = viewModel.doorbellId
            )
        )
    } else {
        viewModel.analytics.trackEvent(
            OnboardingEvent(
                stage = OnboardingStage.WifiProvisioning,
                state = OnboardingState.Failure,
                detail = "Camera failed to come online",
                cameraSerialNumber = serialNumber,
                deviceId = viewModel.doorbellId
            )
        )
        viewModel.reportFailure("Camera didn't to come online after reboot")
    }
}
