package com.quabevan.model.data.capabilities

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * Data class representing a chip set.
 * details about the chip in three separate tiers
 *
 * primary: primary chip
 * secondary: secondary chip
 * tertiary: tertiary chip
 */
@Parcelize
data class ChipSets(
    val primary: String?,
    val secondary: String?,
    val tertiary: String?,
) : Parcelable
