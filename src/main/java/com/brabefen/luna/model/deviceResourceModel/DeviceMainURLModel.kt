/*
 * Holds a device's product image and icon strings, and can be passed in an Android Parcel.
 */
package com.brabefen.luna.model.deviceResourceModel

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates parceling from the constructor properties; the last two icons may be null.
 */
@Parcelize
data class DeviceMainURLModel(
    val productImage: String,
    val settingsIcon: String,
    val waSystemSettingsIcon: String?,
    val listIcon: String?
) : Parcelable
