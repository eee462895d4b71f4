package com.quabevan.model.data.capabilities

import android.os.Parcelable
import com.quabevan.base.device.model.HostLockProtocol
import kotlinx.parcelize.Parcelize

/**
 * The base class itself is not Parcelable; only its subclasses are. Any parcel or Bundle code must
 * name the concrete subclass. Being sealed, its subclasses are fixed at compile time, so a `when`
 * over a Capabilities value covering both subclasses needs no else branch.
 */
sealed class Capabilities {

    @Parcelize
    data class LockCapabilities(
        val accessoryVersion: Int?,
        val isCalibrationSupported: Boolean?,
        val volume: Int?,
        val isMobileKeySupported: Boolean?,
        val isBleConnectedHaloSupported: Boolean?,
        val isBatteryHealthSupported: Boolean?,
        val isAutoLockDisableSupported: Boolean?,
        val isPolicySupported: Boolean?,
        val isBluetoothDisableSupported: Boolean?,
        val isMobileKeyServiceSupported: Boolean?,
        val isAutoLockAutoScheduleSupported: Boolean?,
        val isAdaptiveAutoLockSupported: Boolean?,
        val isAutoLockInitialDrivePauseSupported: Boolean?,
        val isAutoUnlockPauseSupported: Boolean?,
        val isSideButtonPauseAutoUnlocks: Boolean?,
        val supportedAutoLockValues: List<AutoLockCapability>?,
        val buildInWebPrograms: List<Parcelable>?,
        val chipSets: ChipSets?,
        val languageCapabilityList: List<AccessoryProfile>?,
        val languagePairingList: List<AccessoryProfile>?,
        val wifiFrequencyBandSupportedList: List<WifiFrequency>?,
        val batteryInfo: Battery?,
        val autoCorrectConfig: LockPositionDetection?,
        val calibrationV2: Calibration?,
        val accessoryInstallInfo: LockCapabilitiesInstallInstructions?,
        val hostCapabilities: HostLockCapabilities?,
        val hostProtocols: List<HostLockProtocol>?,
        val isSyncInputEvent: Boolean?,
        val isFactoryImageExtended: Boolean?,
        val isLedSequenceSupported: Boolean?,
        val isDiagnosticsSupported: Boolean?,
        val wifiNetworkSecurity: List<String?>?,
        val wifiNetworkAutoRegister: Int?,
        val wifiHostWpaCompat: Int?,
        val wifiLockWpaCompat: Int?,
        val isWifiSymmetricKey: Boolean?,
        val isFunctionFlagSupported: Boolean?,
        val accessoryTimeExtensions: List<String?>?,
        val isWifiMultiEssid: Boolean?,
        val syncLockStates: List<String?>?,
        val isPinCodeOverride: Boolean?,
        val isAutoRelockSupported: Boolean?,
        val isLockTamperResponseSupported: Boolean?,
        val lockUXCapabilitiesString: String?,
        val isReportBluetoothSignalStrengthSupported: Boolean?,
        val isLocalDateTimeSupported: Boolean?,
        val lockExtraInfo: String?,
        val hostHardwareCapabilities: HostHardwareLockCapabilities?,
        val isSideKnockSupported: Boolean?,
        val isSideKnobSupported: Boolean?,
        val isSideBonkSupported: Boolean?,
        val isSidePushSupported: Boolean?,
        val syncRemoteKeypadStates: List<String?>?,
        val canSupportLandmarkMatchAnalysis: Boolean?,
        val isSendAutoUnlockEventsSupported: Boolean?,
        val isPushAndTurnSupported: Boolean?,
        val isOneTouchPushSupported: Boolean?,
        val isPushAndHoldSupported: Boolean?,
        val isTouchActivationSupported: Boolean?,
        val isBsCFullRotationSupported: Boolean?,
        val isPinTriesSupported: Boolean?,
        val isSendPinCodeExpiredSupported: Boolean?,
        val isPinCodeManagementSupported: Boolean?,
        val pinRetryConfig: Int?,
        val isPinCodeCreationFlowSupported: Boolean?,
        val supportedLockLanguages: List<SupportedLockLanguages>?,
        val supportedLockSecurityFeatures: List<String?>?,
        val isFixedStateForPartiallyLockedDoorSupported: Boolean?,
        val isPartialLockingSupported: Boolean?,
        val lockUxCapabilities: LockUxCapabilities?,
        val isMobileKeyHasOwnCapabilities: Boolean?,
        val isRfidSupported: Boolean?,
        val isMasterCodeSupported: Boolean?,
        val liteSseSuiteV2: List<String?>?,
        val isUtilityCodeSupported: Boolean?,
        val isAutoLockScheduleSupported: Boolean?,
        val spsFunctionalUnits: List<String?>?,
        val isFeatureSetManagementSupported: Boolean?,
        val doorAjarTiming: DoorAjarTiming?,
        val lockSseSupports2XBsaWrenchReactivation: Boolean?,
        val lockSseV2CObjectsForAllFunctionalUnits: List<String?>?,
        val isLockSseV2Supported: Boolean?,
        val isKeyesImportExportSupported: Boolean,
        val lockManifest: String?,
        val singulatedAckBeacon: Boolean?,
        val keyfobRangeSettings: List<String?>?,
        val isUwbSupported: Boolean?,
        val supportExtendedFunctions: SupportedExtendedFunctions?,
        val matterInfo: MatterInfo?,
        val supportedRingtoneVolumes: List<SupportedRingtoneVolume>?,
        val supportedRingtones: List<SupportedRingtone>?,
        val isDeviceInfoSupported: Boolean?,
        val isShieldKeyUnifiedCodeSupported: Boolean?,
        val isHostSyncPowerBateryStates: Boolean?,
        val maxNumberBeyondVisionKeys: Int?,
        val isRegularDoorLockSupported: Boolean?,
        val isCSKSupported: Boolean?,
        val isMutualKeyAuthSupported: Boolean?,
        val isHalfRotationSupported: Boolean?,
        val isOperationSupported: Boolean?
    ) : Capabilities(), Parcelable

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
