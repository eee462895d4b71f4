package com.quabevan.model.data.capabilities

import android.os.Parcelable
import com.quabevan.base.device.model.HostLockProtocol
import kotlinx.parcelize.Parcelize

/**
 * Sealed, so every subclass is declared in this package and module, and a `when` over Capabilities
 * can be exhaustive without an else branch.
 */
sealed class Capabilities {

    @Parcelize
    data class LockCapabilities(
        // Product capabilities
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
        val integratedDeadbolt: Boolean? = null,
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
        val operates: List<String>? = null,
    ) : Capabilities(), Parcelable {

        // This replaces the data-class hash, but the generated equals still compares the
        // constructor properties. Any two instances that equals reports as equal must produce the
        // same value here. Each step multiplies the running total by 31 and adds one field's hash,
        // so a field's position sets its weight. Moving lines changes every resulting number
        // without changing which objects compare equal.
        override fun hashCode(): Int {
            // A null field contributes 0 at every step. Worked through the first two steps with
            // type = null and bluetooth = true: 31 * 0 + 1231 = 1231. With bluetooth = false it is
            // 31 * 0 + 1237 = 1237, so null, false and true stay distinct for a single Boolean.
            var result = type.hashCode()
            // Int arithmetic wraps silently on overflow, so after enough steps the result is often
            // negative; it never throws.
            result = 31 * result + (bluetooth?.hashCode() ?: 0)
            // Int fields add their raw value, which equals Int.hashCode(). A null count and a
            // count of 0 therefore contribute the same.
            result = 31 * result + (concurrentBLE ?: 0)
            result = 31 * result + (supportsFastBridge?.hashCode() ?: 0)
            result = 31 * result + (doorSense?.hashCode() ?: 0)
            result = 31 * result + (zwave?.hashCode() ?: 0)
            result = 31 * result + (homekit?.hashCode() ?: 0)
            result = 31 * result + (hasSpeaker?.hashCode() ?: 0)
            result = 31 * result + (rtc?.hashCode() ?: 0)
            result = 31 * result + (scheduledSmartAlerts?.hashCode() ?: 0)
            result = 31 * result + (led?.hashCode() ?: 0)
            result = 31 * result + (standalone?.hashCode() ?: 0)
            result = 31 * result + (integratedDeadbolt?.hashCode() ?: 0)
            result = 31 * result + (hasIntegratedWiFi?.hashCode() ?: 0)
            result = 31 * result + (hasQRCode?.hashCode() ?: 0)
            // A List hash folds its element hashes in order. The same entries in a different order
            // usually give a different value, and an empty list differs from null.
            result = 31 * result + (autolock?.hashCode() ?: 0)
            result = 31 * result + (chipset?.hashCode() ?: 0)
            result = 31 * result + (chipSets?.hashCode() ?: 0)
            result = 31 * result + (hardwareProfiles?.hashCode() ?: 0)
            result = 31 * result + (validAccessories?.hashCode() ?: 0)
            result = 31 * result + (wifiFrequencies?.hashCode() ?: 0)
            result = 31 * result + (batteryType?.hashCode() ?: 0)
            // Without ?. this calls Kotlin's Any?.hashCode() extension, which returns 0 for null.
            // That matches the ?: 0 used on the other lines.
            result = 31 * result + (lockPositionDetection.hashCode())
            result = 31 * result + (calibrationType?.hashCode() ?: 0)
            result = 31 * result + (installInstructions?.hashCode() ?: 0)
            result = 31 * result + (hostLock?.hashCode() ?: 0)
            result = 31 * result + (supportedProtocols?.hashCode() ?: 0)
            result = 31 * result + (hostLockRequiresAuthorization?.hashCode() ?: 0)
            result = 31 * result + (factoryResetRequiresBLEConnection?.hashCode() ?: 0)
            result = 31 * result + (integratedKeypad?.hashCode() ?: 0)
            result = 31 * result + (autoUnlock?.hashCode() ?: 0)
            result = 31 * result + (operatingModes?.hashCode() ?: 0)
            // Same raw-value form as concurrentBLE, so a null limit and a limit of 0 hash alike.
            result = 31 * result + (pinLengthMin ?: 0)
            result = 31 * result + (pinLengthMax ?: 0)
            result = 31 * result + (masterPinSlot ?: 0)
            result = 31 * result + (wrongCode?.hashCode() ?: 0)
            result = 31 * result + (shutdownTime?.hashCode() ?: 0)
            result = 31 * result + (volume?.hashCode() ?: 0)
            result = 31 * result + (oneTouch?.hashCode() ?: 0)
            result = 31 * result + (supportedModules?.hashCode() ?: 0)
            result = 31 * result + (supportsFingerprintCredential?.hashCode() ?: 0)
            result = 31 * result + (supportsExternalFingerprintCredential?.hashCode() ?: 0)
            result = 31 * result + (supportsFingerprintOnlyAccess?.hashCode() ?: 0)
            // A String hash depends only on its characters, so the same manufacturer name always
            // contributes the same amount regardless of which instance holds it.
            result = 31 * result + (manufacturer?.hashCode() ?: 0)
            result = 31 * result + (isFirstAugustLock?.hashCode() ?: 0)
            result = 31 * result + (hasMagnetometer?.hashCode() ?: 0)
            result = 31 * result + (questionnaireID?.hashCode() ?: 0)
            result = 31 * result + (hostHardwareLockInfo?.hashCode() ?: 0)
            result = 31 * result + (insideLED?.hashCode() ?: 0)
            result = 31 * result + (hasModelNumber?.hashCode() ?: 0)
            result = 31 * result + (hasSerialNumber?.hashCode() ?: 0)
            result = 31 * result + (entryCodeSlots?.hashCode() ?: 0)
            result = 31 * result + (languages?.hashCode() ?: 0)
            result = 31 * result + (supportsIntegrationMode?.hashCode() ?: 0)
            result = 31 * result + (supportsRFIDCredential?.hashCode() ?: 0)
            result = 31 * result + (supportsRFIDLegacy?.hashCode() ?: 0)
            result = 31 * result + (supportsRFIDOnlyAccess?.hashCode() ?: 0)
            result = 31 * result + (supportsRFIDWithCode?.hashCode() ?: 0)
            result = 31 * result + (supportsSecureMode?.hashCode() ?: 0)
            result = 31 * result + (supportsSecureModeCodeDisable?.hashCode() ?: 0)
            result = 31 * result + (supportsSecureModeMobileControl?.hashCode() ?: 0)
            result = 31 * result + (supportsDeliveryMode?.hashCode() ?: 0)
            result = 31 * result + (supportsSchedulePerUser?.hashCode() ?: 0)
            // Gives the same result as the raw-value form used for pinLengthMin and pinLengthMax.
            result = 31 * result + (pinLength?.hashCode() ?: 0)
            result = 31 * result + (supportsLowBatteryAutoUnlock?.hashCode() ?: 0)
            result = 31 * result + (supportedLockLanguages?.hashCode() ?: 0)
            result = 31 * result + (supportedPartners?.hashCode() ?: 0)
            result = 31 * result + (supportsDualLockPrimary?.hashCode() ?: 0)
            result = 31 * result + (supportsDualLockSecondary?.hashCode() ?: 0)
            result = 31 * result + (uxCapabilities?.hashCode() ?: 0)
            result = 31 * result + (hasConfigurableTamperNotifications?.hashCode() ?: 0)
            result = 31 * result + (supportsFaceCredential?.hashCode() ?: 0)
            result = 31 * result + (supportsFaceOnlyAccess?.hashCode() ?: 0)
            result = 31 * result + (supportedDoorPositionSensors?.hashCode() ?: 0)
            result = 31 * result + (supportsShabbatMode?.hashCode() ?: 0)
            result = 31 * result + (supportsBluetoothMTUExchange?.hashCode() ?: 0)
            result = 31 * result + (autoclose?.hashCode() ?: 0)
            result = 31 * result + (autoOpen?.hashCode() ?: 0)
            result = 31 * result + (doorAjarTiming?.hashCode() ?: 0)
            result = 31 * result + (hasHandlePositionSensor?.hashCode() ?: 0)
            result = 31 * result + (supportedDots?.hashCode() ?: 0)
            result = 31 * result + (supportsRotation.hashCode())
            result = 31 * result + (supportsInsideDoorPinCredential.hashCode())
            result = 31 * result + (insideDoorPinRegex.hashCode())
            result = 31 * result + (supportsAutoUnlockScheduled?.hashCode() ?: 0)
            result = 31 * result + (operates?.hashCode() ?: 0)
            result = 31 * result + (supportsMultiPointLockingNotification?.hashCode() ?: 0)
            result = 31 * result + (supportedExtendedFunctions?.hashCode() ?: 0)
            result = 31 * result + (matter?.hashCode() ?: 0)
            result = 31 * result + (supportedRingtoneVolumes?.hashCode() ?: 0)
            result = 31 * result + (supportedRingtones?.hashCode() ?: 0)
            result = 31 * result + (supportsManualOperate?.hashCode() ?: 0)
            result = 31 * result + (supportsPalmCredential?.hashCode() ?: 0)
            result = 31 * result + (supportsPalmOnlyAccess?.hashCode() ?: 0)
            result = 31 * result + (wifiSetupMode ?: 0)
            result = 31 * result + (supportsVideoStreaming.hashCode())
            result = 31 * result + (supportsMotionDetection.hashCode())
            result = 31 * result + (hasDoorbell?.hashCode() ?: 0)
            result = 31 * result + (requiresManualLock.hashCode())
            result = 31 * result + (disableExternalOneTouchLock?.hashCode() ?: 0)
            return result
        }
    }
}
