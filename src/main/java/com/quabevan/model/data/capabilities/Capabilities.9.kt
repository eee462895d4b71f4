package com.quabevan.model.data.capabilities

import android.os.Parcelable
import com.quabevan.base.device.model.HostLockProtocol
import kotlinx.parcelize.Parcelize

/**
 * Capabilities reported for a device. LockCapabilities is the parcelable variant that
 * carries the lock's supported features and settings as read-only properties.
 */
sealed class Capabilities {
    @Parcelize
    class LockCapabilities(
        val type: Int?,
        val supportsFastBridge: Boolean?,
        val zwave: Boolean?,
        val rtc: Boolean?,
        val scheduledSmartAlerts: Boolean?,
        val led: Boolean?,
        val standalone: Boolean?,
        val integratedDeadbolt: Boolean?,
        val validAccessories: List<AccessoryProfile>?,
        val wifiFrequencies: List<WifiFrequency>?,
        val lockPositionDetection: LockPositionDetection?,
        val supportedProtocols: List<HostLockProtocol>?,
        val integratedKeypad: Boolean?,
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
        val questionnaireID: String?,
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
        val supportsFaceCredential: Boolean?,
        val supportsFaceOnlyAccess: Boolean?,
        val supportedDoorPositionSensors: List<String>?,
        val supportsShabbatMode: Boolean?,
        val supportsBluetoothMTUExchange: Boolean?,
        val supportedDots: List<String>?,
        val supportsRotation: Boolean?,
        val supportsInsideDoorPinCredential: Boolean,
        val supportsAutoUnlockScheduled: Boolean?,
        val operates: List<String>?,
        val supportsMultiPointLockingNotification: Boolean?,
        val supportedExtendedFunctions: SupportedExtendedFunctions?,
        val matter: MatterInfo?,
        val supportedRingtoneVolumes: List<SupportedRingtoneVolume>?,
        val supportedRingtones: List<SupportedRingtone>?,
        val supportsManualOperate: Boolean?,
        val supportsPalmCredential: Boolean?,
        val supportsPalmOnlyAccess: Boolean?,
        val wifiSetupMode: Int?,
        val supportsVideoStreaming: Boolean?,
        val supportsMotionDetection: Boolean?,
        val requiresManualLock: Boolean?
    ) : Capabilities(), Parcelable
}
