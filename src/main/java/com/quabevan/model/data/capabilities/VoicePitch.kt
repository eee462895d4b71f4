/*
 * One Parcelable voice pitch choice: an integer pitch plus its texts and icon.
 */
package com.quabevan.model.data.capabilities

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class VoicePitch(
    val pitch: Int,
    val text: String,
    val displayText: String,
    val icon: String
): Parcelable
