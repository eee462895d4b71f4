/*
 * Parcelable group of voice pitch choices for one language code.
 */
package com.quabevan.model.data.capabilities

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class VoiceChangerPitch(
    val languageCode: String,
    val voiceChangerPitches: List<VoicePitch>
): Parcelable
