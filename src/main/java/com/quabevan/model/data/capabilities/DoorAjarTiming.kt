package com.quabevan.model.data.capabilities

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * Door ajar timing data class
 * @property min minimum value
 * @property max maximum value
 * @property steps list of steps
 */
@Parcelize
data class DoorAjarTiming(
    val min: Int,
    val max: Int,
    var steps: List<Int>
) : Parcelable
