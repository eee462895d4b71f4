package com.quabevan.model.data.capabilities

import android.os.Parcelable
import com.quabevan.base.device.model.HostLockProtocol
import kotlinx.parcelize.Parcelize

/**
 * Base type for capability models, so callers can hold a Capabilities and branch on the concrete
 * type with an is check.
 */
abstract class Capabilities {

    /**
     * Parcelize generates the Parcelable code from the constructor properties, so every property
     * type here must itself be writable to a Parcel. Every property is nullable, so a capability
     * the source left out stays null rather than defaulting to false or 0.
     */
    @Parcelize
    data class LockCapabilities(
        val type: Int?,
        val bluetooth: Boolean?,
        val concurrentBLE: Int?,
        val supportsFastBridge: Boolean?,
        val doorSense: Boolean?,
        val zwave: Boolean?,
        val homekit: Boolean?,
        val hasSpeaker: Boolean?,
        val rtc: Boolean?,
        val scheduledSmartAlerts: Boolean?,
        val led: Boolean?,
        val standalone: Boolean?,
        val integratedDeadbolt: Boolean?,
        val hasIntegratedWiFi: Boolean?,
        val hasQRCode: Boolean?,
        val autolock: List<AutoLockCapability>?,
        val chipset: List<Chipset>?,
        val chipSets: ChipSets?,
        val hardwareProfiles: List<AccessoryProfile>?,
        val validAccessories: List<AccessoryProfile>?,
        val wifiFrequencies: List<WifiFrequency>?,
        val batteryType: Battery?,
        val lockPositionDetection: LockPositionDetection?,
        val calibrationType: Calibration?,
        val installInstructions: LockCapabilitiesInstallInstructions?,
        val hostLock: HostLockCapabilities?,
        val supportedProtocols: List<HostLockProtocol>?,
        val hostLockRequiresAuthorization: Boolean?,
        val factoryResetRequiresBLEConnection: Boolean?,
        val integratedKeypad: Boolean?,
        val autoUnlock: Boolean?,
        val operatingModes: List<String>?,
        val pinLengthMin: Int?,
        val pinLengthMax: Int?,
        val masterPinSlot: Int?,
        val wrongCode: Boolean?,
        val shutdownTime: Boolean?,
        val volume: List<String>?,
        val oneTouch: Boolean?,
        val supportedModules: List<String>?,
        val supportsFingerprintCredential: Boolean?,
        val supportsExternalFingerprintCredential: Boolean?,
        val supportsFingerprintOnlyAccess: Boolean?,
        val manufacturer: String?,
        val isFirstAugustLock: Boolean?,
        val hasMagnetometer: Boolean?,
        val questionnaireID: String?,
        val hostHardwareLockInfo: HostHardwareLockCapabilities?,
        val insideLED: Boolean?,
        val hasModelNumber: Boolean?,
        val hasSerialNumber: Boolean?,
        val entryCodeSlots: Boolean?,
        val languages: List<String>?,
        val supportsIntegrationMode: Boolean?,
        val supportsRFIDCredential: Boolean?,
        val supportsRFIDLegacy: Boolean?,
        val supportsRFIDOnlyAccess: Boolean?,
        val supportsRFIDWithCode: Boolean?,
        val supportsSecureMode: Boolean?,
        val supportsSecureModeCodeDisable: Boolean?,
        val supportsSecureModeMobileControl: Boolean?,
        val supportsDeliveryMode: Boolean?,
        val supportsSchedulePerUser: Boolean?,
        val pinLength: Int?,
        val supportsLowBatteryAutoUnlock: Boolean?,
        val supportedLockLanguages: List<SupportedLockLanguages>?,
        val supportedPartners: List<String>?,
        val supportsDualLockPrimary: Boolean?,
        val supportsDualLockSecondary: Boolean?,
        val uxCapabilities: LockUxCapabilities?,
        val hasConfigurableTamperNotifications: Boolean?,
        val supportsFaceCredential: Boolean?,
        val supportsFaceOnlyAccess: Boolean?,
        val supportedDoorPositionSensors: List<String>?,
        val supportsShabbatMode: Boolean?,
        val supportsBluetoothMTUExchange: Boolean?,
        val autoclose: List<String>?,
        val autoOpen: Boolean?,
        val doorAjarTiming: DoorAjarTiming?,
        val hasHandlePositionSensor: Boolean?,
        val insideDoorPinRegex: String?,
        val operates: List<String>?,
        val hasDoorbell: Boolean?,
        val disableExternalOneTouchLock: Boolean?
    ) : Capabilities(), Parcelable {

        // Hand-written equality: two instances are equal only when every compared property
        // matches. The data class still generates hashCode from the constructor properties, so
        // objects equal here must also produce equal hash codes, or hash-based collections will
        // misbehave. A property added to the constructor must also be added to the comparison
        // below. Otherwise two objects that differ only in that property would compare equal.
        override fun equals(other: Any?): Boolean {
            // Same reference is always equal, which skips the long property-by-property
            // comparison.
            if (this === other) return true
            // A data class cannot be open, so this check also rejects any other Capabilities type.
            // The smart cast that follows lets other's properties be read directly.
            if (other !is LockCapabilities) return false

            // Each check uses Kotlin's null-aware inequality. Null equals only null, so a missing
            // flag and an explicit false are different, and so are a null list and an empty list.
            // Lists compare element by element and in order, so [a, b] does not equal [b, a]. The
            // || chain stops at the first difference, so the order of the checks affects only
            // speed, never the result.
            if (
                type != other.type ||
                bluetooth != other.bluetooth ||
                concurrentBLE != other.concurrentBLE ||
                supportsFastBridge != other.supportsFastBridge ||
                doorSense != other.doorSense ||
                zwave != other.zwave ||
                homekit != other.homekit ||
                hasSpeaker != other.hasSpeaker ||
                rtc != other.rtc ||
                scheduledSmartAlerts != other.scheduledSmartAlerts ||
                led != other.led ||
                standalone != other.standalone ||
                integratedDeadbolt != other.integratedDeadbolt ||
                hasIntegratedWiFi != other.hasIntegratedWiFi ||
                hasQRCode != other.hasQRCode ||
                autolock != other.autolock ||
                chipset != other.chipset ||
                chipSets != other.chipSets ||
                hardwareProfiles != other.hardwareProfiles ||
                validAccessories != other.validAccessories ||
                wifiFrequencies != other.wifiFrequencies ||
                batteryType != other.batteryType ||
                lockPositionDetection != other.lockPositionDetection ||
                calibrationType != other.calibrationType ||
                installInstructions != other.installInstructions ||
                hostLock != other.hostLock ||
                supportedProtocols != other.supportedProtocols ||
                hostLockRequiresAuthorization != other.hostLockRequiresAuthorization ||
                factoryResetRequiresBLEConnection != other.factoryResetRequiresBLEConnection ||
                integratedKeypad != other.integratedKeypad ||
                autoUnlock != other.autoUnlock ||
                operatingModes != other.operatingModes ||
                pinLengthMin != other.pinLengthMin ||
                pinLengthMax != other.pinLengthMax ||
                masterPinSlot != other.masterPinSlot ||
                wrongCode != other.wrongCode ||
                shutdownTime != other.shutdownTime ||
                volume != other.volume ||
                oneTouch != other.oneTouch ||
                supportedModules != other.supportedModules ||
                supportsFingerprintCredential != other.supportsFingerprintCredential ||
                supportsExternalFingerprintCredential != other.supportsExternalFingerprintCredential ||
                supportsFingerprintOnlyAccess != other.supportsFingerprintOnlyAccess ||
                manufacturer != other.manufacturer ||
                isFirstAugustLock != other.isFirstAugustLock ||
                hasMagnetometer != other.hasMagnetometer ||
                questionnaireID != other.questionnaireID ||
                hostHardwareLockInfo != other.hostHardwareLockInfo ||
                insideLED != other.insideLED ||
                hasModelNumber != other.hasModelNumber ||
                hasSerialNumber != other.hasSerialNumber ||
                entryCodeSlots != other.entryCodeSlots ||
                languages != other.languages ||
                supportsIntegrationMode != other.supportsIntegrationMode ||
                supportsRFIDCredential != other.supportsRFIDCredential ||
                supportsRFIDLegacy != other.supportsRFIDLegacy ||
                supportsRFIDOnlyAccess != other.supportsRFIDOnlyAccess ||
                supportsRFIDWithCode != other.supportsRFIDWithCode ||
                supportsSecureMode != other.supportsSecureMode ||
                supportsSecureModeCodeDisable != other.supportsSecureModeCodeDisable ||
                supportsSecureModeMobileControl != other.supportsSecureModeMobileControl ||
                supportsDeliveryMode != other.supportsDeliveryMode ||
                supportsSchedulePerUser != other.supportsSchedulePerUser ||
                pinLength != other.pinLength ||
                supportsLowBatteryAutoUnlock != other.supportsLowBatteryAutoUnlock ||
                supportedLockLanguages != other.supportedLockLanguages ||
                supportedPartners != other.supportedPartners ||
                supportsDualLockPrimary != other.supportsDualLockPrimary ||
                supportsDualLockSecondary != other.supportsDualLockSecondary ||
                uxCapabilities != other.uxCapabilities ||
                hasConfigurableTamperNotifications != other.hasConfigurableTamperNotifications ||
                supportsFaceCredential != other.supportsFaceCredential ||
                supportsFaceOnlyAccess != other.supportsFaceOnlyAccess ||
                supportedDoorPositionSensors != other.supportedDoorPositionSensors ||
                supportsShabbatMode != other.supportsShabbatMode ||
                supportsBluetoothMTUExchange != other.supportsBluetoothMTUExchange ||
                autoclose != other.autoclose ||
                autoOpen != other.autoOpen ||
                doorAjarTiming != other.doorAjarTiming ||
                hasHandlePositionSensor != other.hasHandlePositionSensor ||
                supportedDots != other.supportedDots ||
                supportsRotation != other.supportsRotation ||
                supportsInsideDoorPinCredential != other.supportsInsideDoorPinCredential ||
                insideDoorPinRegex != other.insideDoorPinRegex ||
                supportsAutoUnlockScheduled != other.supportsAutoUnlockScheduled ||
                operates != other.operates ||
                supportsMultiPointLockingNotification != other.supportsMultiPointLockingNotification ||
                supportedExtendedFunctions != other.supportedExtendedFunctions ||
                matter != other.matter ||
                supportedRingtoneVolumes != other.supportedRingtoneVolumes ||
                supportedRingtones != other.supportedRingtones ||
                supportsManualOperate != other.supportsManualOperate ||
                supportsPalmCredential != other.supportsPalmCredential ||
                supportsPalmOnlyAccess != other.supportsPalmOnlyAccess ||
                wifiSetupMode != other.wifiSetupMode ||
                supportsVideoStreaming != other.supportsVideoStreaming ||
                supportsMotionDetection != other.supportsMotionDetection ||
                hasDoorbell != other.hasDoorbell ||
                requiresManualLock != other.requiresManualLock ||
                disableExternalOneTouchLock != other.disableExternalOneTouchLock
            ) {
                // A single mismatched property is enough to make the objects unequal.
                return false
            }

            // Reached only when every compared property matched.
            return true
        }
    }
}
