package com.quabevan.model.data.capabilities

import android.os.Parcelable
import androidx.collection.ArrayMap

import com.quabevan.base.device.model.HostLockProtocol
import com.quabevan.base.logging.BrabeFenLogging
import com.quabevan.base.logging.Logger
import com.quabevan.model.data.capabilities.Capabilities.DoorPositionSensorCapabilities
import com.quabevan.model.data.capabilities.Capabilities.HubCapabilities
import com.quabevan.model.data.capabilities.Capabilities.LockCapabilities
import java.util.ArrayList
import kotlinx.parcelize.Parcelize

/**
 * Closed set of per-device capability types; a `when` used as an expression must cover every
 * subtype, so adding one breaks those until updated. The base class is not Parcelable, only each
 * subtype is, so a value must be held by its subtype to go into a Parcel. Parcelize writes every
 * constructor property, so new properties need Parcelable-supported types. wifiFrequencies and
 * videoFormatOptions default to empty but may still be null.
 */
sealed class Capabilities {

    /**
     * This is the parcelize class for Capabilities of Bridge
     */
    @Parcelize
     data class BridgeCapabilities(val numberOfDevicesSupported: Int, val standAlone: Boolean, val supportsQR: Boolean, val setupTypeSupported: List<String> = listOf(), val wifiFrequencies: List<String>? = listOf()) : Capabilities(), Parcelable

    /**
     * This is the parcelize class for Capabilities of DoorPosition Sensor
     */
    @Parcelize
     data class DoorPositionSensorCapabilities(val chipset: List<String> = ArrayList(), val supportsBluetoothMTUExchange: Boolean, val disableBatteryAlert: Boolean, val uxCapabilities: DoorPositionSensorUxCapabilities) : Capabilities(), Parcelable

    /**
     * This is the parcelize class for Capabilities of Doorbell
     */
    @Parcelize
     data class DoorbellCapabilities(val setupIP: String?, val hasDock: Boolean = false, val hasFloodlight: Boolean, val canDisableWiredChime: Boolean,
                                     val supportsPowerModes: Boolean, val supportsImageQualityAdjustment: Boolean, val hasIntegratedBridge: Boolean,
                                     val supportsAugustChime: Boolean, val videoAspectRatio: String?, val videoFormatOptions: List<VideoFormatOptions>? = listOf(),
                                     val batteryPoweredOnly: Boolean, val hasReplaceableFaceplate: Boolean, val motionSensitivityBounds: String?,
                                     val minVoltage: Int, val resetPatternType: Int, val installationInstructionsUrl: String?, val troubleshootingUrl: String?, val type: String?,
                                     val supportsWAC: Boolean, val aiModule: Boolean, val hasClientCertificate: Boolean, val localStorage: Boolean,
                                     val marsAuthMechanism: String?, val ringButton: Boolean, val softAPVersion: Int, val tcpKeepAlive: Boolean) : Capabilities(), Parcelable

    /**
     * This is the parcelize class for Capabilities of Intercom
     */
    @Parcelize
     data class IntercomCapabilities(val unknown: Boolean = false) : Capabilities(), Parcelable

    @Parcelize
    data class HubCapabilities(
        val deviceVersion: String?,
        val modelID: String?,
        val wifiFrequencies: List<String>?,
        val numberOfDevicesSupported: HubSupportedDeviceType?,
        val standAlone: Boolean?,
        val chipSets: ChipSets?,
        val uxCapabilities: HubUxCapabilities?
    ) : Capabilities(), Parcelable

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
        val disableExternalOneTouchLock: Boolean? = null,

        // The capabilities of the other lock families, which the same class carries.
        val aaPhone: Boolean = false,
        val createEkeyFlag: Boolean = false,
        val pushUnlock: Boolean = false,
        val wappAdministration: Boolean = false,
        val accessoryVersion: Int? = null,
        val isCalibrationSupported: Boolean? = null,
        val isMobileKeySupported: Boolean? = null,
        val isBleConnectedHaloSupported: Boolean? = null,
        val isBatteryHealthSupported: Boolean? = null,
        val isAutoLockDisableSupported: Boolean? = null,
        val isPolicySupported: Boolean? = null,
        val isBluetoothDisableSupported: Boolean? = null,
        val isMobileKeyServiceSupported: Boolean? = null,
        val isAutoLockAutoScheduleSupported: Boolean? = null,
        val isAdaptiveAutoLockSupported: Boolean? = null,
        val isAutoLockInitialDrivePauseSupported: Boolean? = null,
        val isAutoUnlockPauseSupported: Boolean? = null,
        val isSideButtonPauseAutoUnlocks: Boolean? = null,
        val supportedAutoLockValues: List<AutoLockCapability>? = null,
        val buildInWebPrograms: List<Parcelable>? = null,
        val languageCapabilityList: List<AccessoryProfile>? = null,
        val languagePairingList: List<AccessoryProfile>? = null,
        val wifiFrequencyBandSupportedList: List<WifiFrequency>? = null,
        val batteryInfo: Battery? = null,
        val autoCorrectConfig: LockPositionDetection? = null,
        val calibrationV2: Calibration? = null,
        val accessoryInstallInfo: LockCapabilitiesInstallInstructions? = null,
        val hostCapabilities: HostLockCapabilities? = null,
        val hostProtocols: List<HostLockProtocol>? = null,
        val isSyncInputEvent: Boolean? = null,
        val isFactoryImageExtended: Boolean? = null,
        val isLedSequenceSupported: Boolean? = null,
        val isDiagnosticsSupported: Boolean? = null,
        val wifiNetworkSecurity: List<String?>? = null,
        val wifiNetworkAutoRegister: Int? = null,
        val wifiHostWpaCompat: Int? = null,
        val wifiLockWpaCompat: Int? = null,
        val isWifiSymmetricKey: Boolean? = null,
        val isFunctionFlagSupported: Boolean? = null,
        val accessoryTimeExtensions: List<String?>? = null,
        val isWifiMultiEssid: Boolean? = null,
        val syncLockStates: List<String?>? = null,
        val isPinCodeOverride: Boolean? = null,
        val isAutoRelockSupported: Boolean? = null,
        val isLockTamperResponseSupported: Boolean? = null,
        val lockUXCapabilitiesString: String? = null,
        val isReportBluetoothSignalStrengthSupported: Boolean? = null,
        val isLocalDateTimeSupported: Boolean? = null,
        val lockExtraInfo: String? = null,
        val hostHardwareCapabilities: HostHardwareLockCapabilities? = null,
        val isSideKnockSupported: Boolean? = null,
        val isSideKnobSupported: Boolean? = null,
        val isSideBonkSupported: Boolean? = null,
        val isSidePushSupported: Boolean? = null,
        val syncRemoteKeypadStates: List<String?>? = null,
        val canSupportLandmarkMatchAnalysis: Boolean? = null,
        val isSendAutoUnlockEventsSupported: Boolean? = null,
        val isPushAndTurnSupported: Boolean? = null,
        val isOneTouchPushSupported: Boolean? = null,
        val isPushAndHoldSupported: Boolean? = null,
        val isTouchActivationSupported: Boolean? = null,
        val isBsCFullRotationSupported: Boolean? = null,
        val isPinTriesSupported: Boolean? = null,
        val isSendPinCodeExpiredSupported: Boolean? = null,
        val isPinCodeManagementSupported: Boolean? = null,
        val pinRetryConfig: Int? = null,
        val isPinCodeCreationFlowSupported: Boolean? = null,
        val supportedLockSecurityFeatures: List<String?>? = null,
        val isFixedStateForPartiallyLockedDoorSupported: Boolean? = null,
        val isPartialLockingSupported: Boolean? = null,
        val lockUxCapabilities: LockUxCapabilities? = null,
        val isMobileKeyHasOwnCapabilities: Boolean? = null,
        val isRfidSupported: Boolean? = null,
        val isMasterCodeSupported: Boolean? = null,
        val liteSseSuiteV2: List<String?>? = null,
        val isUtilityCodeSupported: Boolean? = null,
        val isAutoLockScheduleSupported: Boolean? = null,
        val spsFunctionalUnits: List<String?>? = null,
        val isFeatureSetManagementSupported: Boolean? = null,
        val lockSseSupports2XBsaWrenchReactivation: Boolean? = null,
        val lockSseV2CObjectsForAllFunctionalUnits: List<String?>? = null,
        val isLockSseV2Supported: Boolean? = null,
        val isKeyesImportExportSupported: Boolean = false,
        val lockManifest: String? = null,
        val singulatedAckBeacon: Boolean? = null,
        val keyfobRangeSettings: List<String?>? = null,
        val isUwbSupported: Boolean? = null,
        val supportExtendedFunctions: SupportedExtendedFunctions? = null,
        val matterInfo: MatterInfo? = null,
        val isDeviceInfoSupported: Boolean? = null,
        val isShieldKeyUnifiedCodeSupported: Boolean? = null,
        val isHostSyncPowerBateryStates: Boolean? = null,
        val maxNumberBeyondVisionKeys: Int? = null,
        val isRegularDoorLockSupported: Boolean? = null,
        val isCSKSupported: Boolean? = null,
        val isMutualKeyAuthSupported: Boolean? = null,
        val isHalfRotationSupported: Boolean? = null,
        val isOperationSupported: Boolean? = null
    ): Capabilities(), Parcelable

    /**
     * spsFunctionalUnits and isFeatureSetManagementSupported also appear on LockCapabilities, but
     * the sealed base declares neither. Code reading them must branch on the subtype and read each
     * class's own property.
     */
    @Parcelize
    data class HomeGatewayCapabilities(
        val spsFunctionalUnits: List<String?>?,
        val isFeatureSetManagementSupported: Boolean?
    ) : Capabilities(), Parcelable
}

private val log: Logger = BrabeFenLogging.getLogger("Capabilities")

/**
 * Lock and keypad flags are nullable and count as false when absent. The sensor flag is used as
 * is, and all other types report false.
 */
fun Capabilities.supportsBluetoothMTUExchange() =
    when (this) {
        is Capabilities.LockCapabilities -> supportsBluetoothMTUExchange == true
        is Capabilities.KeypadCapabilities -> supportsBluetoothMTUExchange == true
        is Capabilities.DoorPositionSensorCapabilities -> supportsBluetoothMTUExchange
        else -> false
    }

fun Capabilities.asLockCapability() = this as? LockCapabilities

fun LockCapabilities.availableAccessories() = validAccessories ?: emptyList()

fun LockCapabilities.supportsGNP() = supportedProtocols?.contains(HostLockProtocol.GNP) ?: false

fun LockCapabilities.supportsRTC() = rtc ?: false

fun LockCapabilities.zwaveEnabled() = zwave ?: false

fun LockCapabilities.concurrentBle() = concurrentBLE ?: 0

/**
 * Null when no chipset was collected, because keys start at 1.
 */
fun Capabilities.getPrimaryChip(): Chipset? = getChipsets()[1]

// Chipsets keyed by their 1-based position (primary = 1).
fun Capabilities.getChipsets(): Map<Int, Chipset> {
    val chipNames = mutableListOf<Chipset>()

    when (val caps = this) {
        is LockCapabilities -> {
            // Empty names are skipped without leaving a gap, so an empty primary with secondary
            // "X" yields {1=X}.
            caps.chipSets?.primary?.takeIf { it.isNotEmpty() }?.let { chipNames.add(Chipset.convertStringToChipset(it)) }
            caps.chipSets?.secondary?.takeIf { it.isNotEmpty() }?.let { chipNames.add(Chipset.convertStringToChipset(it)) }
            caps.chipSets?.tertiary?.takeIf { it.isNotEmpty() }?.let { chipNames.add(Chipset.convertStringToChipset(it)) }
        }
        is DoorPositionSensorCapabilities -> {
            // Sensor names are added in list order without the empty check.
            caps.chipset.forEach { chipNames.add(Chipset.convertStringToChipset(it)) }
        }
        is HubCapabilities -> {
            caps.chipSets?.primary?.takeIf { it.isNotEmpty() }?.let { chipNames.add(Chipset.convertStringToChipset(it)) }
            caps.chipSets?.secondary?.takeIf { it.isNotEmpty() }?.let { chipNames.add(Chipset.convertStringToChipset(it)) }
            caps.chipSets?.tertiary?.takeIf { it.isNotEmpty() }?.let { chipNames.add(Chipset.convertStringToChipset(it)) }
        }
        else -> log.w("Do not support retrieving chipset name for device type : ${this::class.java}")
    }

    // Unsupported types and empty lists give an empty map.
    return chipNames.mapIndexed { index, value -> index + 1 to value }.toMap(ArrayMap())
}
