/*
 * A parcelable holder for one wifi option's name, type and device id, all nullable and mutable.
 */
package com.brabefen.luna.ui.setup.chooseWifi.version2.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ChooseWifiOptionsDataModel(
    var name: String? = null,
    var type: String? = null,
    var deviceId: String? = null
) : Parcelable
