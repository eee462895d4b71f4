/*
 * Parcelable enum giving each alarm credential kind a lowercase string value.
 */
package com.brabefen.luna.alarms.data.dto

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
enum class AlarmCredentialType(val value: String) : Parcelable {
    PinCode("pincode"),
    KeyFob("keyfob")
}
