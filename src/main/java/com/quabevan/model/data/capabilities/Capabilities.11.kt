package com.quabevan.model.data.capabilities

import android.os.Parcelable
import com.quabevan.base.device.model.HostLockProtocol
import kotlinx.parcelize.Parcelize

// LockCapabilities holds the lock's capability fields and builds its string form.
// Members read in toString but declared in other parts of Capabilities:
//   private val supportedDots: List<String>?
//   private val supportsRotation: Boolean?
//   private val supportsInsideDoorPinCredential: Boolean
//   private val insideDoorPinRegex: String?
//   private val supportsAutoUnlockScheduled: Boolean?
//   private val supportsMultiPointLockingNotification: Boolean?
//   private val supportedExtendedFunctions: SupportedExtendedFunctions?
//   private val matter: MatterInfo?
//   private val supportedRingtoneVolumes: List<SupportedRingtoneVolume>?
//   private val supportedRingtones: List<SupportedRingtone>?
//   private val supportsManualOperate: Boolean?
//   private val supportsPalmCredential: Boolean?
//   private val supportsPalmOnlyAccess: Boolean?
//   private val wifiSetupMode: Int?
//   private val supportsVideoStreaming: Boolean?
//   private val supportsMotionDetection: Boolean?
//   private val hasDoorbell: Boolean?
//   private val requiresManualLock: Boolean?
//   private val disableExternalOneTouchLock: Boolean?
abstract class Capabilities {
    /**
     * Parcelize generates the Parcelable code from the primary constructor's properties only. A
     * property declared in the class body is not written to or read back from the parcel, so any
     * field that must survive parceling has to be added to this constructor.
     */
    @Parcelize
    class LockCapabilities(
        private val type: Int? = null,
        private val bluetooth: Boolean? = null,
        private val concurrentBLE: Int? = null,
        private val supportsFastBridge: Boolean? = null,
        private val doorSense: Boolean? = null,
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
        private val supportsFingerprintCredential: Boolean? = null,
        private val supportsExternalFingerprintCredential: Boolean? = null,
        private val supportsFingerprintOnlyAccess: Boolean? = null,
        private val manufacturer: String? = null,
        val isFirstAugustLock: Boolean? = null,
        private val hasMagnetometer: Boolean? = null,
        private val questionnaireID: String? = null,
        private val hostHardwareLockInfo: HostHardwareLockCapabilities? = null,
        private val insideLED: Boolean? = null,
        private val hasModelNumber: Boolean? = null,
        private val hasSerialNumber: Boolean? = null,
        private val entryCodeSlots: Boolean? = null,
        private val languages: List<String>? = null,
        private val supportsIntegrationMode: Boolean? = null,
        private val supportsRFIDCredential: Boolean? = null,
        private val supportsRFIDLegacy: Boolean? = null,
        private val supportsRFIDOnlyAccess: Boolean? = null,
        private val supportsRFIDWithCode: Boolean? = null,
        private val supportsSecureMode: Boolean? = null,
        private val supportsSecureModeCodeDisable: Boolean? = null,
        private val supportsSecureModeMobileControl: Boolean? = null,
        private val supportsDeliveryMode: Boolean? = null,
        private val supportsSchedulePerUser: Boolean? = null,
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
        private val operates: List<String>? = null
    ) : Capabilities(), Parcelable {

        // This class is not a data class, so without this override toString would return the class
        // name and an identity hash. Every field is listed here by hand, and a newly added
        // property stays out of this string until it is added here too.
        override fun toString(): String =
            "LockCapabilities(type=$type, bluetooth=$bluetooth, concurrentBLE=$concurrentBLE, " +
                "supportsFastBridge=$supportsFastBridge, doorSense=$doorSense, zwave=$zwave, homekit=$homekit, " +
                "hasSpeaker=$hasSpeaker, " +
                "rtc=$rtc, scheduledSmartAlerts=$scheduledSmartAlerts, led=$led, standalone=$standalone, " +
                "integratedDeadbolt=$integratedDeadbolt, hasIntegratedWiFi=$hasIntegratedWiFi, " +
                "hasQRCode=$hasQRCode, autolock=$autolock, chipset=$chipset, chipSets=$chipSets, " +
                "hardwareProfiles=$hardwareProfiles, validAccessories=$validAccessories, wifiFrequencies=$wifiFrequencies, " +
                "batteryType=$batteryType, lockPositionDetection=$lockPositionDetection, calibrationType=$calibrationType, " +
                "installInstructions=$installInstructions, hostLock=$hostLock, " +
                "supportedProtocols=$supportedProtocols, hostLockRequiresAuthorization=$hostLockRequiresAuthorization, " +
                "factoryResetRequiresBLEConnection=$factoryResetRequiresBLEConnection, " +
                "integratedKeypad=$integratedKeypad, " +
                "autoUnlock=$autoUnlock, operatingModes=$operatingModes, pinLengthMin=$pinLengthMin, " +
                "pinLengthMax=$pinLengthMax, " +
                "masterPinSlot=$masterPinSlot, wrongCode=$wrongCode, shutdownTime=$shutdownTime, volume=$volume, " +
                "oneTouch=$oneTouch, supportedModules=$supportedModules, " +
                "supportsFingerprintCredential=$supportsFingerprintCredential, " +
                "supportsExternalFingerprintCredential=$supportsExternalFingerprintCredential, " +
                "supportsFingerprintOnlyAccess=$supportsFingerprintOnlyAccess, manufacturer=$manufacturer, " +
                "isFirstAugustLock=$isFirstAugustLock, hasMagnetometer=$hasMagnetometer, " +
                "questionnaireID=$questionnaireID, hostHardwareLockInfo=$hostHardwareLockInfo, " +
                "insideLED=$insideLED, hasModelNumber=$hasModelNumber, " +
                "hasSerialNumber=$hasSerialNumber, entryCodeSlots=$entryCodeSlots, languages=$languages, " +
                "supportsIntegrationMode=$supportsIntegrationMode, supportsRFIDCredential=$supportsRFIDCredential, " +
                "supportsRFIDLegacy=$supportsRFIDLegacy, supportsRFIDOnlyAccess=$supportsRFIDOnlyAccess, " +
                "supportsRFIDWithCode=$supportsRFIDWithCode, supportsSecureMode=$supportsSecureMode, " +
                "supportsSecureModeCodeDisable=$supportsSecureModeCodeDisable, " +
                "supportsSecureModeMobileControl=$supportsSecureModeMobileControl, " +
                "supportsDeliveryMode=$supportsDeliveryMode, supportsSchedulePerUser=$supportsSchedulePerUser, " +
                "pinLength=$pinLength, supportsLowBatteryAutoUnlock=$supportsLowBatteryAutoUnlock, " +
                "supportedLockLanguages=$supportedLockLanguages, supportedPartners=$supportedPartners, " +
                "supportsDualLockPrimary=$supportsDualLockPrimary, supportsDualLockSecondary=$supportsDualLockSecondary, " +
                "uxCapabilities=$uxCapabilities, hasConfigurableTamperNotifications=$hasConfigurableTamperNotifications, " +
                "supportsFaceCredential=$supportsFaceCredential, supportsFaceOnlyAccess=$supportsFaceOnlyAccess, " +
                "supportedDoorPositionSensors=$supportedDoorPositionSensors, " +
                "supportsShabbatMode=$supportsShabbatMode, " +
                "supportsBluetoothMTUExchange=$supportsBluetoothMTUExchange, autoclose=$autoclose, autoOpen=$autoOpen, " +
                "doorAjarTiming=$doorAjarTiming, hasHandlePositionSensor=$hasHandlePositionSensor, " +
                "supportedDots=$supportedDots, supportsRotation=$supportsRotation, " +
                "supportsInsideDoorPinCredential=$supportsInsideDoorPinCredential, " +
                "insideDoorPinRegex=$insideDoorPinRegex, supportsAutoUnlockScheduled=$supportsAutoUnlockScheduled, " +
                "operates=$operates, supportsMultiPointLockingNotification=$supportsMultiPointLockingNotification, " +
                "supportedExtendedFunctions=$supportedExtendedFunctions, matter=$matter, " +
                "supportedRingtoneVolumes=$supportedRingtoneVolumes, supportedRingtones=$supportedRingtones, " +
                "supportsManualOperate=$supportsManualOperate, supportsPalmCredential=$supportsPalmCredential, " +
                "supportsPalmOnlyAccess=$supportsPalmOnlyAccess, wifiSetupMode=$wifiSetupMode, " +
                "supportsVideoStreaming=$supportsVideoStreaming, supportsMotionDetection=$supportsMotionDetection, " +
                "hasDoorbell=$hasDoorbell, requiresManualLock=$requiresManualLock, " +
                "disableExternalOneTouchLock=$disableExternalOneTouchLock)"
    }
}
