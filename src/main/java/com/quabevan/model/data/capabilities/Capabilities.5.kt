package com.quabevan.model.data.capabilities

import android.os.Parcelable
import com.quabevan.base.device.model.HostLockProtocol
import kotlinx.parcelize.Parcelize

sealed class Capabilities {

    /**
     * The capabilities of the Keypad are represented here.
     */
    @Parcelize
    data class KeypadCapabilities(
        val supportsPinCodes: Boolean,
        val supportsKeyTags: Boolean,
        val supportsFingerprintCredential: Boolean,
        val pinLengthMin: Int,
        val pinLengthMax: Int,
        val usesSlots: Boolean,
        val isStandAlone: Boolean,
        val alexaModelName: String?,
        val supportsDoorbellButtonPush: Boolean?,
        val otaVersion: Int?,
        val settingsVersion: String?,
        val xSlotMin: Int?,
        val xSlotMax: Int?,
        val supportsBluetoothMTUExchange: Boolean?
    ) : Parcelable, Capabilities()

    /**
     * The capabilities of the lock are represented here.
     */
    @Parcelize
    data class LockCapabilities(
        private val type: Int?,
        private val bluetooth: Boolean?,
        private val concurrentBLE: Int?,
        private val supportsFastBridge: Boolean?,
        private val doorSense: Boolean?,
        private val zwave: Boolean?,
        private val homekit: Boolean?,
        private val hasSpeaker: Boolean?,
        private val rtc: Boolean?,
        private val scheduledSmartAlerts: Boolean?,
        private val led: Boolean?,
        private val standalone: Boolean?,
        private val integratedDeadbolt: Boolean?,
        private val hasIntegratedWiFi: Boolean?,
        private val hasQRCode: Boolean?,
        private val autolock: List<AutoLockCapability>?,
        private val chipset: List<Chipset>?,
        private val chipSets: ChipSets?,
        private val hardwareProfiles: List<AccessoryProfile>?,
        private val validAccessories: List<AccessoryProfile>?,
        private val wifiFrequencies: List<WifiFrequency>?,
        private val batteryType: Battery?,
        private val lockPositionDetection: LockPositionDetection?,
        private val calibrationType: Calibration?,
        private val installInstructions: LockCapabilitiesInstallInstructions?,
        private val hostLock: HostLockCapabilities?,
        private val supportedProtocols: List<HostLockProtocol>?,
        private val hostLockRequiresAuthorization: Boolean?,
        private val factoryResetRequiresBLEConnection: Boolean?,
        private val integratedKeypad: Boolean?,
        private val autoUnlock: Boolean?,
        private val operatingModes: List<String>?,
        private val pinLengthMin: Int?,
        private val pinLengthMax: Int?,
        private val masterPinSlot: Int?,
        private val wrongCode: Boolean?,
        private val shutdownTime: Boolean?,
        private val volume: List<String>?,
        private val oneTouch: Boolean?,
        private val supportedModules: List<String>?,
        private val supportsFingerprintCredential: Boolean?,
        private val supportsExternalFingerprintCredential: Boolean?,
        private val supportsFingerprintOnlyAccess: Boolean?,
        private val manufacturer: String?,
        private val isFirstAugustLock: Boolean?,
        private val hasMagnetometer: Boolean?,
        private val questionnaireID: String?,
        private val hostHardwareLockInfo: HostHardwareLockCapabilities?,
        private val insideLED: Boolean?,
        private val hasModelNumber: Boolean?,
        private val hasSerialNumber: Boolean?,
        private val entryCodeSlots: Boolean?,
        private val languages: List<String>?,
        private val supportsIntegrationMode: Boolean?,
        private val supportsRFIDCredential: Boolean?,
        private val supportsRFIDLegacy: Boolean?,
        private val supportsRFIDOnlyAccess: Boolean?,
        private val supportsRFIDWithCode: Boolean?,
        private val supportsSecureMode: Boolean?,
        private val supportsSecureModeCodeDisable: Boolean?,
        private val supportsSecureModeMobileControl: Boolean?,
        private val supportsDeliveryMode: Boolean?,
        private val supportsSchedulePerUser: Boolean?,
        private val pinLength: Int?,
        private val supportsLowBatteryAutoUnlock: Boolean?,
        private val supportedLockLanguages: List<SupportedLockLanguages>?,
        private val supportedPartners: List<String>?,
        private val supportsDualLockPrimary: Boolean?,
        private val supportsDualLockSecondary: Boolean?,
        private val uxCapabilities: LockUxCapabilities?,
        private val hasConfigurableTamperNotifications: Boolean?,
        private val supportsFaceCredential: Boolean?,
        private val supportsFaceOnlyAccess: Boolean?,
        private val supportedDoorPositionSensors: List<String>?,

        private val supportsShabbatMode: Boolean?,
        private val supportsBluetoothMTUExchange: Boolean?,

        private val autoclose: List<String>?,
        private val autoOpen: Boolean?,
        private val doorAjarTiming: DoorAjarTiming?,

        private val hasHandlePositionSensor: Boolean?,
        private val supportedDots: List<String>?,
        private val supportsRotation: Boolean?,

        private val supportsInsideDoorPinCredential: Boolean,
        private val insideDoorPinRegex: String?
    ) : Parcelable, Capabilities()
}
