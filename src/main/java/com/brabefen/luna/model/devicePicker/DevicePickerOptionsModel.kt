/*
 * Carries a picker option's nullable text and routing fields as a Parcelable for passing between
 * components.
 */
package com.brabefen.luna.model.devicePicker

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class DevicePickerOptionsModel(
    val text: String?,
    val subtitle: String?,
    val destination: String?,
    val deviceSetupType: String?,
    val universalDeviceID: String?
) : Parcelable
