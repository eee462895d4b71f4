package com.quabevan.model.data.capabilities

import android.os.Parcelable
import com.quabevan.base.device.model.HostLockProtocol
import java.util.ArrayList
import kotlinx.parcelize.Parcelize

abstract class Capabilities {

    /**
     * @param type This determines what type of lock this is, all of the locks specific
     * capabilities are tied to this main type.
     * @param bluetooth Whether this lock has bluetooth.
     * @param concurrentBLE The number of concurrent connections that Bluetooth will allow.
     * @param supportsFastBridge Whether this lock supports the Fast Bridge.
     * @param doorSense Whether this lock has a door sensor.
     * @param zwave Whether this lock supports the Z-Wave protocol.
     * @param homekit Whether this lock has Apple HomeKit support.
     * @param hasSpeaker Whether this lock has a speaker.
     * @param rtc Whether this lock has a Real Time Clock.
     * @param scheduledSmartAlerts Whether this lock supports Scheduled Smart Alerts.
     * @param led Whether this lock has an LED.
     * @param standalone Whether this lock should be used in Standalone Mode.
     * @param integratedDeadbolt Whether this lock has an integrated deadbolt.
     * @param hasIntegratedWiFi Whether this lock has an integrated WiFi chip.
     * @param hasQRCode Whether this lock has a QR code that can be used to setup the lock.
     * @param autolock Tells us which type of autolock this lock uses and what settings it can use.
     * Defaults to an empty list.
     * @param chipset The chipsets of this lock as a list.
     * @param chipSets This contains data about the chipsets in this lock.
     * @param hardwareProfiles The hardware accessory profiles of this lock.
     * @param validAccessories The valid accessory profiles of this lock.
     * @param wifiFrequencies This tells us what frequencies a locks WiFi chip can transmit.
     * @param batteryType This tells us what type of battery this lock uses.
     * @param lockPositionDetection The lock position detection data of this lock.
     * @param calibrationType The calibration type of this lock.
     * @param installInstructions This contains the installation instructions for the lock.
     * @param hostLock This contains data relating to the host hardware lock if eligible.
     * @param supportedProtocols This tells us what protocols the lock's bluetooth chipset support.
     * @param hostLockRequiresAuthorization Whether the host lock requires authorization.
     * @param factoryResetRequiresBLEConnection Whether the lock requires a Bluetooth connection to
     * perform a factory reset.
     * @param integratedKeypad Whether this lock has an integrated keypad.
     * @param autoUnlock Whether this lock supports auto unlock.
     * @param operatingModes These are the operating modes that this lock can support.
     * @param pinLengthMin The shortest code users can use to unlock/lock a lock.
     * @param pinLengthMax The longest code users can use to unlock/lock a lock.
     * @param masterPinSlot The dedicated slot for the master PIN.
     * @param wrongCode Whether this lock reacts to a wrong code.
     * @param shutdownTime Whether this lock supports a shutdown time.
     * @param volume The volume settings this lock supports.
     * @param oneTouch Whether the lock supports One Touch Lock.
     * @param supportedModules The modules this lock supports.
     * @param supportsFingerprintCredential Whether this lock has fingerprint credential feature.
     * @param supportsExternalFingerprintCredential Whether this lock supports external fingerprint
     * credentials.
     * @param supportsFingerprintOnlyAccess Whether this lock supports fingerprint only access.
     * @param manufacturer The manufacturer of the lock.
     * @param isFirstAugustLock Whether this lock is a first-generation lock.
     * @param hasMagnetometer Whether this lock has a magnetometer, it detects the strength and
     * direction of a magnet.
     * @param questionnaireID The ID used to identify a questionnaire.
     * @param hostHardwareLockInfo The host hardware lock info.
     * @param insideLED Whether this lock has an inside LED.
     * @param hasModelNumber Whether this lock has a model number.
     * @param hasSerialNumber Whether this lock has a serial number.
     * @param entryCodeSlots Whether this lock supports entry code slots.
     * @param languages The languages of this lock.
     * @param supportsIntegrationMode Whether this lock supports integration mode.
     * @param supportsRFIDCredential Whether this lock has RFID credential feature.
     * @param supportsRFIDLegacy Whether this lock has legacy RFID reading ability.
     * @param supportsRFIDOnlyAccess Whether this lock has an RFID only mode.
     * @param supportsRFIDWithCode Whether this lock allows you to authenticate with a code once
     * an RFID credential has been read.
     * @param supportsSecureMode This lock supports secure mode.
     * @param supportsSecureModeCodeDisable Whether this supports the disable auto-lock code
     * feature.
     * @param supportsSecureModeMobileControl Whether this supports the mobile access feature.
     * @param supportsDeliveryMode Whether this lock has the delivery mode feature.
     * @param supportsSchedulePerUser Whether this lock supports schedules per user.
     * @param pinLength The PIN length of this lock.
     * @param supportsLowBatteryAutoUnlock Whether this lock supports LBA.
     * @param supportedLockLanguages The supported lock languages.
     * @param supportedPartners The supported partners.
     * @param supportsDualLockPrimary Whether this supports the dual lock primary feature.
     * @param supportsDualLockSecondary Whether this supports the dual lock secondary feature.
     * @param uxCapabilities This contains our lock's user interface capabilities.
     * @param hasConfigurableTamperNotifications Whether this lock can configure tamper notifications.
     * @param supportsFaceCredential Whether this lock supports the facial credentials feature.
     * @param supportsFaceOnlyAccess Whether this lock supports the facial credentials only mode.
     * @param supportedDoorPositionSensors This tells us what door position sensors this lock
     * supports.
     * @param supportsShabbatMode Whether this lock supports the shabbat mode feature.
     * @param supportsBluetoothMTUExchange Whether this lock supports bluetooth MTU exchange feature.
     * @param autoclose Auto close options supported by the lock.
     * @param autoOpen Whether the device supports auto open.
     * @param doorAjarTiming The door ajar timing data.
     * @param hasHandlePositionSensor Whether this lock has a handle position sensor.
     * @param supportedDots The dots this lock supports.
     * @param supportsRotation Supports UI rotation for this device.
     * @param supportsInsideDoorPinCredential Whether this lock supports inside door PIN.
     * @param insideDoorPinRegex The constraints for the inside door PIN.
     * @param supportsAutoUnlockScheduled Whether this lock supports auto unlock schedules.
     * @param operates Indicates how a lock operates.
     * @param supportsMultiPointLockingNotification Whether this multi-point locking notification is supported.
     * @param supportedExtendedFunctions object describing the supported extended functions of the product.
     * @param matter The Matter related information of the device.
     * @param supportedRingtoneVolumes Different Ringtone Volumes values from lock capabilities.
     * @param supportedRingtones Supported Ringtones from lock capabilities.
     * @param supportsManualOperate Whether this lock supports manual operation
     * @param supportsPalmCredential Whether this lock supports palm credentials.
     * @param supportsPalmOnlyAccess Whether this lock supports palm only access.
     * @param wifiSetupMode Indicates the WiFi setup mode.
     * @param supportsVideoStreaming Indicates if video streaming is supported for the lock.
     * @param supportsMotionDetection Indicates if motion detection is supported for the lock.
     * @param hasDoorbell Indicates if the device has a doorbell.
     * @param requiresManualLock Whether this lock requires manual locking.
     * @param disableExternalOneTouchLock Whether the external One Touch Lock is disabled.
     */
    @Parcelize
    data class LockCapabilities(
        val type: Int?,
        private val bluetooth: Boolean?,
        private val concurrentBLE: Int?,
        private val supportsFastBridge: Boolean?,
        private val doorSense: Boolean?,
        private val zwave: Boolean?,
        private val homekit: Boolean?,
        private val hasSpeaker: Boolean?,
        private val rtc: Boolean?,
        val scheduledSmartAlerts: Boolean?,
        private val led: Boolean?,
        private val standalone: Boolean?,
        private val integratedDeadbolt: Boolean?,
        private val hasIntegratedWiFi: Boolean?,
        private val hasQRCode: Boolean?,
        private val autolock: List<AutoLockCapability>? = ArrayList(),
        private val chipset: List<Chipset>? = ArrayList(),
        private val chipSets: ChipSets?,
        private val hardwareProfiles: List<AccessoryProfile>? = ArrayList(),
        private val validAccessories: List<AccessoryProfile>? = ArrayList(),
        private val wifiFrequencies: List<WifiFrequency>? = ArrayList(),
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
        private val operatingModes: List<String>? = ArrayList(),
        private val pinLengthMin: Int?,
        private val pinLengthMax: Int?,
        private val masterPinSlot: Int?,
        private val wrongCode: Boolean?,
        private val shutdownTime: Boolean?,
        private val volume: List<String>? = ArrayList(),
        private val oneTouch: Boolean?,
        private val supportedModules: List<String>? = ArrayList(),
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
        private val languages: List<String>? = ArrayList(),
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
        private val supportedLockLanguages: List<SupportedLockLanguages>? = ArrayList(),
        private val supportedPartners: List<String>? = ArrayList(),
        private val supportsDualLockPrimary: Boolean?,
        private val supportsDualLockSecondary: Boolean?,
        private val uxCapabilities: LockUxCapabilities?,
        private val hasConfigurableTamperNotifications: Boolean?,
        private val supportsFaceCredential: Boolean?,
        private val supportsFaceOnlyAccess: Boolean?,
        private val supportedDoorPositionSensors: List<String>? = ArrayList(),
        private val supportsShabbatMode: Boolean?,
        private val supportsBluetoothMTUExchange: Boolean?,
        private val autoclose: List<String>? = ArrayList(),
        private val autoOpen: Boolean?,
        private val doorAjarTiming: DoorAjarTiming?,
        private val hasHandlePositionSensor: Boolean?,
        internal val supportedDots: List<String> = ArrayList(),
        internal val supportsRotation: Boolean?,
        internal val supportsInsideDoorPinCredential: Boolean = false,
        private val insideDoorPinRegex: String?,
        private val supportsAutoUnlockScheduled: Boolean?,
        private val operates: List<String>? = ArrayList(),
        internal val supportsMultiPointLockingNotification: Boolean?,
        private val supportedExtendedFunctions: SupportedExtendedFunctions?,
        private val matter: MatterInfo?,
        private val supportedRingtoneVolumes: List<SupportedRingtoneVolume>? = ArrayList(),
        private val supportedRingtones: List<SupportedRingtone>? = ArrayList(),
        private val supportsManualOperate: Boolean?,
        private val supportsPalmCredential: Boolean?,
        private val supportsPalmOnlyAccess: Boolean?,
        internal val wifiSetupMode: Int?,
        private val supportsVideoStreaming: Boolean?,
        private val supportsMotionDetection: Boolean?,
        private val hasDoorbell: Boolean?,
        private val requiresManualLock: Boolean?,
        private val disableExternalOneTouchLock: Boolean?
    ) : Capabilities(), Parcelable
}
