/*
 * Pairs a language code with its voice pitch options, which Gson reads from the JSON keys named in
 * the annotations.
 */
package com.brabefen.luna.model.capability

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class VoiceChangerPitch(
    @SerializedName("languageCode")
    val languageCode: String,
    @SerializedName("voiceChangerPitches")
    val voiceChangerPitches: List<VoicePitch>
) : Parcelable
