package com.quabevan.model.data.capabilities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
/**
 * Lock UX capabilities. Defines various UX capabilities of the lock device.
 *
 * @property supportsAutoHandingLock Whether the device supports auto handing lock.
 * @property supportsMasterCodeSetup Whether the device supports master code setup.
 * @property supportsMasterCodeLockSetting Whether the device supports master code lock setting.
 * @property supportsStatusDashboard Whether the device supports status dashboard.
 * @property supportsEnrollDotInLockSetup Whether the device supports enroll dot in lock setup.
 * @property batteryLevelVisualization [BatteryLevelVisualization] enum.
 * @property showBatteryLevelIcon Whether to show battery level icon.
 * @property isHiddenDoorAjarNotification Whether the door ajar notification is hidden.
 *
 * @property quickMessages List of [QuickMessage]. List of Quick message.
 * @property voiceChangerPitches List of [VoiceChangerPitch]. List of pitches supported by the device for voice changer.
 * @property isForceInstallationInstruction Whether installation instructions are forced.
 * @property showInstallationOptionalButton Whether to show the optional installation button.
 */
data class LockUxCapabilities(
    val supportsAutoHandingLock: Boolean?,
    val supportsMasterCodeSetup: Boolean?,
    val supportsMasterCodeLockSetting: Boolean?,
    val noEntryCodeSchedule: Boolean?,
    val supportsStatusDashboard: Boolean?,
    val supportsEnrollDotInLockSetup: Boolean?,
    val batteryLevelVisualization: BatteryLevelVisualization?,
    val showBatteryLevelIcon: Boolean?,
    val isHiddenDoorAjarNotification: Boolean?,
    val quickMessages: List<QuickMessage>?,
    val voiceChangerPitches: List<VoiceChangerPitch>?,
    val isForceInstallationInstruction: Boolean?,
    val showInstallationOptionalButton: Boolean?
) : Parcelable
