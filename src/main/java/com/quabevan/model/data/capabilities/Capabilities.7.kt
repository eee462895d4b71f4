package com.quabevan.model.data.capabilities

import android.os.Parcelable
import com.quabevan.base.device.model.HostLockProtocol
import kotlinx.parcelize.Parcelize

/**
 * Shared supertype for capability models. It declares no members, so code holding a Capabilities
 * reference has to check for a concrete subtype such as LockCapabilities before it can read any
 * field.
 */
abstract class Capabilities {

    @Parcelize
    data class LockCapabilities(
        val type: Int? = null,
        val bluetooth: Boolean? = null,
        val concurrentBLE: Int? = null,
        val supportsFastBridge: Boolean? = null,
        val doorSense: Boolean? = null,
        val zwave: Boolean? = null,
        val homekit: Boolean? = null,
        val hasSpeaker: Boolean? = null,
        val rtc: Boolean? = null,
        val scheduledSmartAlerts: Boolean? = null,
        val led: Boolean? = null,
        val standalone: Boolean? = null,

        /** Lock with an integrated deadbolt */
        val integratedDeadbolt: Boolean? = null,

        /** Lock has an integrated WiFi Module */
        val hasIntegratedWiFi: Boolean? = null,

        val hasQRCode: Boolean? = null,
        val autolock: List<AutoLockCapability>? = null,
        val chipset: List<Chipset>? = null,
        val chipSets: ChipSets? = null,
        val hardwareProfiles: List<AccessoryProfile>? = null,
        val validAccessories: List<AccessoryProfile>? = null,
        val wifiFrequencies: List<WifiFrequency>? = null,
        val batteryType: Battery? = null,
        val lockPositionDetection: LockPositionDetection? = null,
        val calibrationType: Calibration? = null,
        val installInstructions: LockCapabilitiesInstallInstructions? = null,
        val hostLock: HostLockCapabilities? = null,
        val supportedProtocols: List<HostLockProtocol>? = null,
        val hostLockRequiresAuthorization: Boolean? = null,
        val factoryResetRequiresBLEConnection: Boolean? = null,
        val integratedKeypad: Boolean? = null,
        val autoUnlock: Boolean? = null,
        val operatingModes: List<String>? = null,
        val pinLengthMin: Int? = null,
        val pinLengthMax: Int? = null,
        val masterPinSlot: Int? = null,
        val wrongCode: Boolean? = null,
        val shutdownTime: Boolean? = null,
        val volume: List<String>? = null,
        val oneTouch: Boolean? = null,
        val supportedModules: List<String>? = null,
        val supportsFingerprintCredential: Boolean? = null,
        val supportsExternalFingerprintCredential: Boolean? = null,
        val supportsFingerprintOnlyAccess: Boolean? = null,
        val manufacturer: String? = null,
        val isFirstAugustLock: Boolean? = null,
        val hasMagnetometer: Boolean? = null,
        val questionnaireID: String? = null,
        val hostHardwareLockInfo: HostHardwareLockCapabilities? = null,
        val insideLED: Boolean? = null,
        val hasModelNumber: Boolean? = null,
        val hasSerialNumber: Boolean? = null,
        val entryCodeSlots: Boolean? = null,
        val languages: List<String>? = null,
        val supportsIntegrationMode: Boolean? = null,
        val supportsRFIDCredential: Boolean? = null,
        val supportsRFIDLegacy: Boolean? = null,
        val supportsRFIDOnlyAccess: Boolean? = null,
        val supportsRFIDWithCode: Boolean? = null,
        val supportsSecureMode: Boolean? = null,
        val supportsSecureModeCodeDisable: Boolean? = null,
        val supportsSecureModeMobileControl: Boolean? = null,
        val supportsDeliveryMode: Boolean? = null,
        val supportsSchedulePerUser: Boolean? = null,
        val pinLength: Int? = null,
        val supportsLowBatteryAutoUnlock: Boolean? = null,

        val supportedLockLanguages: List<SupportedLockLanguages>? = null,
        val supportedPartners: List<String>? = null,
        val supportsDualLockPrimary: Boolean? = null,
        val supportsDualLockSecondary: Boolean? = null,
        val uxCapabilities: LockUxCapabilities? = null,
        val hasConfigurableTamperNotifications: Boolean? = null,
        val supportsFaceCredential: Boolean? = null,
        val supportsFaceOnlyAccess: Boolean? = null,

        val supportedDoorPositionSensors: List<String>? = null,
        val supportsShabbatMode: Boolean? = null,
        val supportsBluetoothMTUExchange: Boolean? = null,
        val autoclose: List<String>? = null,
        val autoOpen: Boolean? = null,
        val doorAjarTiming: DoorAjarTiming? = null,

        val hasHandlePositionSensor: Boolean? = null,

        val supportedDots: List<String>? = null,
        val supportsRotation: Boolean? = null,
        val supportsInsideDoorPinCredential: Boolean = false,
        val insideDoorPinRegex: String? = null,
        val supportsAutoUnlockScheduled: Boolean? = null,
        val operates: List<String>? = null,
        val supportsMultiPointLockingNotification: Boolean? = null,
        val supportedExtendedFunctions: SupportedExtendedFunctions? = null,
        val matter: MatterInfo? = null,
        val supportedRingtoneVolumes: List<SupportedRingtoneVolume>? = null,
        val supportedRingtones: List<SupportedRingtone>? = null,
        val supportsManualOperate: Boolean? = null,
        val supportsPalmCredential: Boolean? = null,
        val supportsPalmOnlyAccess: Boolean? = null,
        val wifiSetupMode: Int? = null,
        val supportsVideoStreaming: Boolean? = null,
        val supportsMotionDetection: Boolean? = null,
        val hasDoorbell: Boolean? = null,
        val requiresManualLock: Boolean? = null,

        /** Disables external one touch locking. */
        val disableExternalOneTouchLock: Boolean? = null
    ): Capabilities(), Parcelable

}
