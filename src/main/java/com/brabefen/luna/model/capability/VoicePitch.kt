/*
 * Describes one voice changer pitch option with an integer pitch, text, display text and icon,
 * mapped by Gson from same-named JSON keys.
 */
package com.brabefen.luna.model.capability

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class VoicePitch(
    @SerializedName("pitch")
    val pitch: Int,
    @SerializedName("text")
    val text: String,
    @SerializedName("displayText")
    val displayText: String,
    @SerializedName("icon")
    val icon: String
) : Parcelable
