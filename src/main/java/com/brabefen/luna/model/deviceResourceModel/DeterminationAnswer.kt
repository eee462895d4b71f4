/*
 * Describes one answer, deserialized from JSON with Gson and made Parcelable so it can travel
 * between Android components.
 */
package com.brabefen.luna.model.deviceResourceModel

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * The JSON key typeID fills the property value, and any absent key leaves its field null.
 */
@Parcelize
data class DeterminationAnswer(
    @SerializedName("type") val type: String? = null,
    @SerializedName("typeID") val value: String? = null,
    @SerializedName("text") val text: String? = null,
    @SerializedName("device") val device: String? = null,
    @SerializedName("setting") val setting: String? = null,
    @SerializedName("destination") val destination: String? = null
) : Parcelable
