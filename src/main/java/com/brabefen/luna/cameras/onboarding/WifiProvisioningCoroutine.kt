/*
 * Runs the Wi-Fi provisioning step of camera onboarding as an extension on CameraOnboardViewModel.
 * It aborts when the setup info marks the camera as not onboarding-ready. Otherwise it sends the
 * camera AP and network credentials through the Eagle setup manager. On success it gets the
 * doorbell record, either from the local DB when reonboarding or by adding the camera to a house,
 * and hands that record to the device-online helper. It then waits along one of two paths,
 * depending on whether the camera supports onboarding signalling. Each failure reports through
 * reportFailure and returns early.
 */
package com.brabefen.luna.cameras.onboarding

import com.brabefen.luna.cameras.onboarding.analytics.OnboardingEvent
import com.brabefen.luna.cameras.onboarding.analytics.OnboardingStage
import com.brabefen.luna.cameras.onboarding.analytics.OnboardingState
import com.brabefen.luna.cameras.wifiprovisioning.EagleWifiSetupManager
import com.brabefen.luna.ui.common.universal.setup.WifiFailureType
import kotlinx.coroutines.flow.update

internal suspend fun CameraOnboardViewModel.wifiProvisioningCoroutine(
    apSsid: String,
    apBssid: String,
    wifiSsid: String,
    wifiPassword: String,
    wifiMask: String
) {
    analytics.trackEvent(
        OnboardingEvent(
            stage = OnboardingStage.WifiProvisioning,
            state = OnboardingState.Processing,
            cameraSerialNumber = mutableOnBoardingData.value.serialNumber,
            deviceId = doorbellId,
            onboardingType = reonboarding
        )
    )

    // Only an explicit false aborts here. A missing setup info or a missing flag lets provisioning
    // continue.
    if (cameraSetupInfo?.deviceInfo?.onboardingReady == false) {
        CameraOnboardViewModel.logger.warn("Camera not onboarding_ready, battery low? ${cameraSetupInfo?.deviceInfo?.batterySoc}")
        reportFailure(
            "Error, aborting onboarding because camera charge not ok",
            CameraWifiProvisioningError(WifiFailureType.BATTERY_TOO_LOW, cameraSetupInfo?.deviceInfo?.batterySoc?.toString())
        )
        analytics.trackEvent(
            OnboardingEvent(
                stage = OnboardingStage.WifiProvisioning,
                state = OnboardingState.Failure,
                detail = "Battery low, ${cameraSetupInfo?.deviceInfo}",
                cameraSerialNumber = mutableOnBoardingData.value.serialNumber,
                deviceId = doorbellId
            )
        )
        // The manager is disconnected only on this battery path; the other failure paths leave it
        // connected.
        eagleWifiSetupManager.disconnect()
        return
    }

    analytics.trackEvent(
        OnboardingEvent(
            stage = OnboardingStage.WifiProvisioning,
            state = OnboardingState.Processing,
            detail = "${cameraSetupInfo?.deviceInfo}",
            cameraSerialNumber = mutableOnBoardingData.value.serialNumber,
            deviceId = doorbellId,
            onboardingType = reonboarding
        )
    )
    // The call returns a Boolean, and false means provisioning failed.
    val result = eagleWifiSetupManager.provisionWifiNetwork(
        deviceAPInfo = EagleWifiSetupManager.CameraAP(apSsid, apBssid),
        wifiInfo = EagleWifiSetupManager.WifiNetworkInfo(wifiSsid, wifiPassword),
        publicKeyString = wifiMask
    )

    if (!result) {
        reportFailure("Error during wifi provisioning for Eagle camera!")
        analytics.trackEvent(
            OnboardingEvent(
                stage = OnboardingStage.WifiProvisioning,
                state = OnboardingState.Failure,
                detail = "Error during wifi provisioning for Eagle camera!",
                cameraSerialNumber = mutableOnBoardingData.value.serialNumber,
                deviceId = doorbellId,
                onboardingType = reonboarding
            )
        )
        return
    }

    // When reonboarding, the camera is looked up by serial number, and houseId is taken from that
    // record or blanked if no record is found.
    val doorbell = if (reonboarding) {
        val doorbell = doorbellRepository.doorbellFromDbBySerialNumber(mutableOnBoardingData.value.serialNumber)
        mutableOnBoardingData.update { it.copy(houseId = doorbell?.houseID ?: "") }
        doorbell

    } else {
        // Stores the new id on the view model so that later events and the online wait carry it.
        doorbellId = addCameraToHouse(cameraSetupInfo?.signature)
        doorbellId ?: return reportFailure("Error adding camera to house")
        // doorbellId is a mutable property, so it cannot be smart-cast after the null check; the
        // !! relies on that check.
        fetchDoorbell(doorbellId!!)
    }
    // A null record from either branch ends the step here.
    doorbell ?: return reportFailure("Error adding/getting camera to/from local DB")

    // A missing flag is treated as no signalling support.
    val supportsOnboardingSignalling = cameraSetupInfo?.deviceInfo?.onboardingSignalling == true
    // The helper's channel must be set before either wait below runs.
    deviceOnlineHelper.channel = doorbell
    mutableWifiProvisioningState.value =
        CameraOnboardViewModel.WifiProvisioningState.AwaitingCameraOnlineAndOTA(supportsOnboardingSignalling)
    analytics.trackEvent(
        OnboardingEvent(
            stage = OnboardingStage.WifiProvisioning,
            state = OnboardingState.Processing,
            detail = "Waiting for camera to come online, (supportsOnboardingSignalling=${supportsOnboardingSignalling})",
            cameraSerialNumber = mutableOnBoardingData.value.serialNumber,
            deviceId = doorbellId,
            onboardingType = reonboarding
        )
    )

    // Reads the property once, so both branches use the same helper instance.
    val deviceOnlineHelper = deviceOnlineHelper
    // Cameras without signalling are waited on through the doorbell record; the others go through
    // the new-onboarding wait.
    if (!supportsOnboardingSignalling) {
        waitForCameraOnline(doorbell, deviceOnlineHelper)
    } else {
        waitForNewOnboarding(deviceOnlineHelper)
    }
    return
}
