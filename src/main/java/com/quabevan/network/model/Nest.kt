/*
 * Holds a device name, a list of zone strings, start and end strings, and three URLs in one data
 * class, which `@Parcelize` makes Parcelable.
 */
package com.quabevan.network.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Nest(
    val deviceName: String?,
    val activityZones: List<String>,
    val animatedURL: String?,
    val imageURL: String?,
    val startTime: String?,
    val endTime: String?,
    val appURL: String?
) : Parcelable
