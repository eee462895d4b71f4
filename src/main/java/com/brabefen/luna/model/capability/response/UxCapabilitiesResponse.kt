/*
 * Holds a device's user-interface capability flags, battery display mode and lists of quick
 * messages and voice changer pitches, read from JSON by Gson using the SerializedName keys. It is
 * also Parcelable, so it can be passed between Android components. Every property is nullable, and
 * a key missing from the JSON leaves its property null, so callers should treat null as "not
 * reported" rather than false.
 */
package com.brabefen.luna.model.capability.response

import android.os.Parcelable
import com.quabevan.model.data.capabilities.BatteryLevelVisualization
import com.brabefen.luna.model.capability.QuickMessage
import com.brabefen.luna.model.capability.VoiceChangerPitch
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the parcel code from the primary constructor properties, so any new property
 * must be of a type Parcelize can write; that includes the element types of the two lists.
 */
@Parcelize
data class UxCapabilitiesResponse (
    @SerializedName("supportsAutoHandingLock") val supportsAutoHandingLock: Boolean?,
    @SerializedName("supportsMasterCodeSetup") val supportsMasterCodeSetup: Boolean?,
    @SerializedName("supportsMasterCodeLockSetting") val supportsMasterCodeLockSetting: Boolean?,
    @SerializedName("noEntryCodeSchedule") val noEntryCodeSchedule: Boolean?,
    @SerializedName("supportsStatusDashboard") val supportsStatusDashboard: Boolean?,
    @SerializedName("supportsEnrollDotInLockSetup") val supportsEnrollDotInLockSetup: Boolean?,
    @SerializedName("batteryLevelVisualization") val batteryLevelVisualization: BatteryLevelVisualization?,
    @SerializedName("showBatteryLevelIcon") val showBatteryLevelIcon: Boolean?,
    @SerializedName("isHiddenDoorAjarNotification") val isHiddenDoorAjarNotification: Boolean?,
    @SerializedName("quickMessages") val quickMessages: List<QuickMessage>?,
    @SerializedName("voiceChangerPitches") val voiceChangerPitches: List<VoiceChangerPitch>?,
    @SerializedName("isForceInstallationInstruction") val isForceInstallationInstruction: Boolean?,
    @SerializedName("showInstallationOptionalButton") val showInstallationOptionalButton: Boolean?,
    @SerializedName("warnBeforeLocking") val warnBeforeLocking: Boolean?,
    @SerializedName("showInsideButtonUnlockSetting") val showInsideButtonUnlockSetting: Boolean?
): Parcelable {

}
