/*
 * Carries integer actuator and remote values, which Gson reads from JSON keys of the same names,
 * as a Parcelable.
 */
package com.quabevan.model.data.capabilities

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
data class HubSupportedDeviceType(
    @SerializedName("actuator")val actuator: Int,
    @SerializedName("remote")val remote: Int
) : Parcelable
