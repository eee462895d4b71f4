/*
 * Lists the setup steps; being Parcelable lets a value travel in a fragment's argument Bundle.
 */
package com.brabefen.luna.ui.setup.setupSteps

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
enum class SetupStepType: Parcelable {
    SetupStepTypeBlueScreen,
    BridgeSetupStepType,
    IntegratedWifiSetupStepType,
    SetupCompletedSetupStepType,
    SetupStepSetupNewDevice,
    SetupStepUnknown

}
