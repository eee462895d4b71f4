package com.brabefen.luna.model.chooseWifiOptionsModel

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The ways the cloud offers to put a lock on Wi-Fi: devices to set up new (a bridge, or the
 * lock's own Wi-Fi module) and the user's bridges the lock can join.
 */
@Parcelize
data class ChooseWifiOptionsModel(
    val newWifiOptions: List<ChooseWifiOptionsNewModel> = emptyList(),
    val existingWifiOptions: List<ChooseWifiOptionsExistingModel> = emptyList(),
) : Parcelable

/** A device to set up new; [type] "module" is the lock's Wi-Fi module, any other a bridge. */
@Parcelize
data class ChooseWifiOptionsNewModel(
    val name: String? = null,
    val type: String? = null,
) : Parcelable

/** A bridge of the user that the lock can join. */
@Parcelize
data class ChooseWifiOptionsExistingModel(
    val type: String? = null,
    val existingBridgeId: String? = null,
) : Parcelable
