/*
 * Parcelable enum of module kinds; @Parcelize lets its values pass through Bundles and Intents.
 */
package com.brabefen.luna.constants

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
enum class SupportedModuleType: Parcelable {
    MatrixReloaded,
    NoModule,
    ZWaveModule,
    ZigbeeModule,
    BLEModule,
    SupportedModuleUnknown
}
