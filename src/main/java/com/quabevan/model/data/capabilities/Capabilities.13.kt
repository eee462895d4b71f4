package com.quabevan.model.data.capabilities

import android.os.Parcelable
import com.quabevan.base.device.model.HostLockProtocol
import kotlinx.parcelize.Parcelize

// The lock capabilities subclass of Capabilities: its backing fields and the
// constructor that fills them from the supplied lock features.
// The properties listed below are declared elsewhere in the class and are
// only assigned here.
//
// private val supportedDots: List<String>?
// private val supportsRotation: Boolean?
// private val supportsInsideDoorPinCredential: Boolean
// private val insideDoorPinRegex: String?
// private val supportsAutoUnlockScheduled: Boolean?
// private val supportsMultiPointLockingNotification: Boolean?
// private val supportedExtendedFunctions: SupportedExtendedFunctions?
// private val matter: MatterInfo?
// private val supportedRingtoneVolumes: List<SupportedRingtoneVolume>?
// private val supportedRingtones: List<SupportedRingtone>?
// private val supportsManualOperate: Boolean?
// private val supportsPalmCredential: Boolean?
// private val supportsPalmOnlyAccess: Boolean?
// private val wifiSetupMode: Int?
// private val supportsVideoStreaming: Boolean?
// private val supportsMotionDetection: Boolean?
// private val hasDoorbell: Boolean?
// private val requiresManualLock: Boolean?
// private val disableExternalOneTouchLock: Boolean?
sealed class Capabilities {

    /**
     * Lock variant of the sealed Capabilities hierarchy. Every parameter has a default, so a
     * caller can pass any subset. Pass arguments by name: `operates` sits between the plain
     * parameters, so inserting a parameter would silently shift positional calls.
     */
    @Parcelize
    class LockCapabilities(
        private val type: Int? = null,
        private val bluetooth: Boolean? = null,
        private val concurrentBLE: Int? = null,
        private val supportsFastBridge: Boolean? = null,
        private val doorSense: Boolean? = false,
        private val zwave: Boolean? = null,
        private val homekit: Boolean? = null,
        private val hasSpeaker: Boolean? = null,
        private val rtc: Boolean? = null,
        private val scheduledSmartAlerts: Boolean? = null,
        private val led: Boolean? = null,
        private val standalone: Boolean? = null,
        private val integratedDeadbolt: Boolean? = null,
        private val hasIntegratedWiFi: Boolean? = null,
        private val hasQRCode: Boolean? = null,
        private val autolock: List<AutoLockCapability>? = null,
        private val chipset: List<Chipset>? = null,
        private val chipSets: ChipSets? = null,
        private val hardwareProfiles: List<AccessoryProfile>? = null,
        private val validAccessories: List<AccessoryProfile>? = null,
        private val wifiFrequencies: List<WifiFrequency>? = null,
        private val batteryType: Battery? = null,
        private val lockPositionDetection: LockPositionDetection? = null,
        private val calibrationType: Calibration? = null,
        private val installInstructions: LockCapabilitiesInstallInstructions? = null,
        private val hostLock: HostLockCapabilities? = null,
        private val supportedProtocols: List<HostLockProtocol>? = null,
        private val hostLockRequiresAuthorization: Boolean? = null,
        private val factoryResetRequiresBLEConnection: Boolean? = null,
        private val integratedKeypad: Boolean? = null,
        private val autoUnlock: Boolean? = null,
        private val operatingModes: List<String>? = null,
        private val pinLengthMin: Int? = null,
        private val pinLengthMax: Int? = null,
        private val masterPinSlot: Int? = null,
        private val wrongCode: Boolean? = null,
        private val shutdownTime: Boolean? = null,
        private val volume: List<String>? = null,
        private val oneTouch: Boolean? = null,
        private val supportedModules: List<String>? = null,
        private val supportsFingerprintCredential: Boolean? = false,
        private val supportsExternalFingerprintCredential: Boolean? = null,
        private val supportsFingerprintOnlyAccess: Boolean? = false,
        private val manufacturer: String? = null,
        private val isFirstAugustLock: Boolean? = false,
        private val hasMagnetometer: Boolean? = null,
        private val questionnaireID: String? = null,
        private val hostHardwareLockInfo: HostHardwareLockCapabilities? = null,
        private val insideLED: Boolean? = null,
        private val hasModelNumber: Boolean? = false,
        private val hasSerialNumber: Boolean? = false,
        private val entryCodeSlots: Boolean? = false,
        private val languages: List<String>? = null,
        private val supportsIntegrationMode: Boolean? = null,
        private val supportsRFIDCredential: Boolean? = false,
        private val supportsRFIDLegacy: Boolean? = false,
        private val supportsRFIDOnlyAccess: Boolean? = false,
        private val supportsRFIDWithCode: Boolean? = false,
        private val supportsSecureMode: Boolean? = null,
        private val supportsSecureModeCodeDisable: Boolean? = null,
        private val supportsSecureModeMobileControl: Boolean? = null,
        private val supportsDeliveryMode: Boolean? = false,
        private val supportsSchedulePerUser: Boolean? = false,
        private val pinLength: Int? = null,
        private val supportsLowBatteryAutoUnlock: Boolean? = null,
        private val supportedLockLanguages: List<SupportedLockLanguages>? = null,
        private val supportedPartners: List<String>? = null,
        private val supportsDualLockPrimary: Boolean? = null,
        private val supportsDualLockSecondary: Boolean? = null,
        private val uxCapabilities: LockUxCapabilities? = null,
        private val hasConfigurableTamperNotifications: Boolean? = null,
        private val supportsFaceCredential: Boolean? = null,
        private val supportsFaceOnlyAccess: Boolean? = null,
        private val supportedDoorPositionSensors: List<String>? = null,
        private val supportsShabbatMode: Boolean? = null,
        private val supportsBluetoothMTUExchange: Boolean? = null,
        private val autoclose: List<String>? = null,
        private val autoOpen: Boolean? = null,
        private val doorAjarTiming: DoorAjarTiming? = null,
        private val hasHandlePositionSensor: Boolean? = null,
        supportedDots: List<String>? = null,
        supportsRotation: Boolean? = null,
        supportsInsideDoorPinCredential: Boolean = false,
        insideDoorPinRegex: String? = null,
        supportsAutoUnlockScheduled: Boolean? = null,
        private val operates: List<String>? = null,
        supportsMultiPointLockingNotification: Boolean? = null,
        supportedExtendedFunctions: SupportedExtendedFunctions? = null,
        matter: MatterInfo? = null,
        supportedRingtoneVolumes: List<SupportedRingtoneVolume>? = null,
        supportedRingtones: List<SupportedRingtone>? = null,
        supportsManualOperate: Boolean? = null,
        supportsPalmCredential: Boolean? = null,
        supportsPalmOnlyAccess: Boolean? = null,
        wifiSetupMode: Int? = null,
        supportsVideoStreaming: Boolean? = null,
        supportsMotionDetection: Boolean? = null,
        hasDoorbell: Boolean? = null,
        requiresManualLock: Boolean? = null,
        disableExternalOneTouchLock: Boolean? = null
    ): Capabilities(), Parcelable {

        // The last nineteen parameters are plain parameters, not properties. This block copies
        // each one into the private property of the same name. `this.` is required because the
        // parameter shadows the property; without it the line would assign to the read-only
        // parameter and fail to compile. Each property is a val, so this is its only assignment
        // and the values cannot change after construction.
        init {
            this.supportedDots = supportedDots
            this.supportsRotation = supportsRotation
            // This is the only non-null flag copied here. An omitted argument stores false, while
            // the other values in this block stay null when omitted.
            this.supportsInsideDoorPinCredential = supportsInsideDoorPinCredential
            // Stored as the raw string. Nothing here compiles or checks the pattern, and null
            // passes through unchanged.
            this.insideDoorPinRegex = insideDoorPinRegex
            this.supportsAutoUnlockScheduled = supportsAutoUnlockScheduled
            this.supportsMultiPointLockingNotification = supportsMultiPointLockingNotification
            this.supportedExtendedFunctions = supportedExtendedFunctions
            this.matter = matter
            this.supportedRingtoneVolumes = supportedRingtoneVolumes
            this.supportedRingtones = supportedRingtones
            this.supportsManualOperate = supportsManualOperate
            this.supportsPalmCredential = supportsPalmCredential
            this.supportsPalmOnlyAccess = supportsPalmOnlyAccess
            this.wifiSetupMode = wifiSetupMode
            this.supportsVideoStreaming = supportsVideoStreaming
            this.supportsMotionDetection = supportsMotionDetection
            this.hasDoorbell = hasDoorbell
            this.requiresManualLock = requiresManualLock
            this.disableExternalOneTouchLock = disableExternalOneTouchLock
        }
    }
}
