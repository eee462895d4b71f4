/*
 * Builds analytics events for the DeviceFound setup screen by choosing one of four event families.
 * Each public function passes one constructor per family to selectByDeviceType. It then applies
 * the chosen one to the button name, Unit or description. The duration getter instead returns the
 * constructor itself, so the caller supplies the duration later. The choice depends first on a
 * feature flag read on each call, then on showInstallationOptional, then on the device type.
 */
package com.brabefen.luna.analytics.setup.common.devicefound.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.constants.SetupResourceDeviceTypes
import com.brabefen.luna.model.intermediary.AppFeaturesModel

/**
 * Events that represent the clicking of buttons on the DeviceFound screen.
 */
fun getButtonClickedEvent(
    showInstallationOptional: Boolean,
    deviceType: SetupResourceDeviceTypes?,
    buttonName: String,
): Event.ClickEvent? {
    // When no family is chosen, the safe call gives null instead of an event. For example, with
    // the flag on, showInstallationOptional false and deviceType null, there is no click event.
    return selectByDeviceType<String, Event.ClickEvent>(
        showInstallationOptional,
        deviceType,
        { DeviceFoundPageV1Events.DeviceFoundPageContinueClicked(it) },
        { DeviceFoundPageOptionalEvents.DeviceFoundPageMyDeviceClicked(it) },
        { DeviceFoundMandatoryEvents.DeviceFoundPageBeginSetupClicked(it) },
        { DeviceFoundBridgeEvents.DeviceFoundPageContinueClicked(it) },
    )?.invoke(buttonName)
}

fun getCloseClickEvent(
    showInstallationOptional: Boolean,
    deviceType: SetupResourceDeviceTypes?,
): Event? {
    // Close events take no data, so U is Unit and Unit is passed only to fit the shared selector
    // signature.
    return selectByDeviceType<Unit, Event>(
        showInstallationOptional,
        deviceType,
        { DeviceFoundPageV1Events.DeviceFoundPageCloseClicked },
        { DeviceFoundPageOptionalEvents.DeviceFoundPageCloseClicked },
        { DeviceFoundMandatoryEvents.DeviceFoundPageCloseClicked },
        { DeviceFoundBridgeEvents.DeviceFoundPageCloseClicked },
    )?.invoke(Unit)
}

/**
 * Events that represent the duration the user was on the DeviceFound screen.
 */
fun getPageDurationEvent(
    showInstallationOptional: Boolean,
    deviceType: SetupResourceDeviceTypes?,
): ((Double) -> Event.DurationEvent)? = selectByDeviceType<Double, Event.DurationEvent>(
    showInstallationOptional,
    deviceType,
    { DeviceFoundPageV1Events.DeviceFoundPageDuration(it) },
    { DeviceFoundPageOptionalEvents.DeviceFoundPageDuration(it) },
    { DeviceFoundMandatoryEvents.DeviceFoundPageDuration(it) },
    { DeviceFoundBridgeEvents.DeviceFoundPageDuration(it) },
)

/**
 * Events that represent the viewing of different elements on the DeviceFound screen.
 */
fun getPageExposureEvent(
    showInstallationOptional: Boolean,
    deviceType: SetupResourceDeviceTypes?,
    description: String?,
): Event.PageViewEvent? {
    // The description may be null and is passed unchanged to whichever exposure event is chosen.
    return selectByDeviceType<String?, Event.PageViewEvent>(
        showInstallationOptional,
        deviceType,
        { DeviceFoundPageV1Events.DeviceFoundPageExposure(it) },
        { DeviceFoundPageOptionalEvents.DeviceFoundPageExposure(it) },
        { DeviceFoundMandatoryEvents.DeviceFoundPageExposure(it) },
        { DeviceFoundBridgeEvents.DeviceFoundPageExposure(it) },
    )?.invoke(description)
}

/**
 * Helper function to return the correct value based on device type selected.
 */
private fun <U, T : Any> selectByDeviceType(
    showInstallationOptional: Boolean,
    deviceType: SetupResourceDeviceTypes?,
    onV1: ((U) -> T)?,
    onOptional: ((U) -> T)?,
    onMandatory: ((U) -> T)?,
    onBridge: ((U) -> T)?,
): ((U) -> T)? {
    // With the flag off, V1 is returned whatever the other two arguments are, even when deviceType
    // is null.
    return if (AppFeaturesModel.isLockSetupEntireFlowEnabled()) {
        when {
            // This check comes before the device type, so true picks the optional family even for
            // LOCK or BRIDGE.
            showInstallationOptional -> onOptional
            else -> when (deviceType) {
                // Reached only when the flag is on and showInstallationOptional is false.
                SetupResourceDeviceTypes.LOCK -> onMandatory
                SetupResourceDeviceTypes.BRIDGE -> onBridge
                else -> null
            }
        }
    } else {
        onV1
    }
}
