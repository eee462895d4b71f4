package com.brabefen.luna.alarms.device_test

import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.AlarmDeviceVolume
import com.brabefen.luna.commons.model.AAEDeviceType

/**
 * The device test screen's state: the device under test (once the cloud's copy is read), whether the
 * hub is in test mode, how the last test request went, whether the hub waits for a firmware update
 * (checked when the screen closes a setup), a siren's volume and the dialog shown.
 */
data class AlarmDeviceTestState(
    val deviceType: AAEDeviceType,
    val device: AlarmDevice? = null,
    val testModeEnabled: Boolean = false,
    val testResult: TestResult = TestResult.IDLE,
    val firmwareAvailable: Boolean = false,
    val sirenVolume: AlarmDeviceVolume? = null,
    val dialogState: AlarmDeviceTestDialogState = AlarmDeviceTestDialogState.NONE,
) {
    enum class TestResult { IDLE, SENDING, SENT, FAILED }
}

/** The dialog over the test screen: none, or no network to open a help page. */
enum class AlarmDeviceTestDialogState { NONE, NO_INTERNET }
