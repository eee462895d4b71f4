/*
 * Wraps a single reset code string that Gson maps to the JSON key resetCode and that Parcelize
 * makes Parcelable.
 */
package com.brabefen.luna.settings.keypad.model

import android.os.Parcelable

import androidx.compose.runtime.internal.StabilityInferred

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

@StabilityInferred(parameters = 1)
@Parcelize
data class KeypadResetCode(
    @SerializedName("resetCode")
    val resetCode: String
) : Parcelable
